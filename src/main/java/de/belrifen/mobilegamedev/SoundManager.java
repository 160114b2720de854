/*
 * Plays short asset sounds on a ring of eight MediaPlayer lines, each tagged with the caller's id.
 * Play advances to the next line and replaces whatever was playing there, so a ninth sound cuts
 * off the line that was started first. Stop(id) releases every line carrying that id, and StopAll
 * releases all of them. A master volume scales each sound's own volume; while it is 0.01 or less,
 * Play only advances the line index.
 */
package de.belrifen.mobilegamedev;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

class SoundManager 
	{
    final static int max_audio_lines = 8;
 
    MediaPlayer audio_line[];
    int audio_line_id[];
    int current_audio_line;
    float volume;

    public SoundManager()
      {
    	audio_line = new MediaPlayer[max_audio_lines];
    	audio_line_id = new int[max_audio_lines];
    	for(int t=0;t<max_audio_lines;t++)
          {
    		audio_line[t] = null;
    		audio_line_id[t] = 0;
          }
        current_audio_line = 0;
        volume = 1.0f;
      }
    
   public void Clear()
    	{
    	StopAll();
    	}

    public void StopAll()
      {
    	for(int t=0;t<max_audio_lines;t++)
          {
    		if(audio_line[t]!=null)
    		{
        		try
      			{
        			audio_line[t].stop();
      			}
        		catch(IllegalStateException exception)
      			{
      			}
        		// stop() throws IllegalStateException in states such as idle or error, so it is
        		// caught and release always follows.
        		audio_line[t].release();
    			audio_line[t] = null;
          	}
          }
      }
    
   	public void SetVolume(float p_vol)
		{
		// Applies only to sounds started afterwards; lines that are already playing keep their
		// volume.
		volume = p_vol;
		}

    public void Stop(int p_id)
   		{
	    for(int t=0;t<max_audio_lines;t++)
	          {
	    		  if( (audio_line[t]!=null) && (audio_line_id[t]==p_id) )
	    		  {
	        		try
		        		{
	        			audio_line[t].stop();
		        		}
	        		catch(IllegalStateException exception)
		        		{
		        		}
	        		audio_line[t].release();
	    			audio_line[t] = null;
	          	  }
	          }
   		}

    public void Play(Context p_context,int p_id,String p_file_name,boolean p_loop,float p_volume)
      {
    	current_audio_line++;
    	if(current_audio_line>=max_audio_lines)
        {
    		current_audio_line = 0;
        }
    	int l_desired_line = current_audio_line;
    	// Example: a master volume of 0.5 and p_volume of 0.8 set both channels to 0.4. A master
    	// volume of 0.01 or less skips playback and leaves the line's old player untouched.
    	if(volume>0.01f)
    	{
    		if(audio_line[l_desired_line]!=null)
        	{
    			try
                  {
    	        	audio_line[l_desired_line].stop();
                  }
	    		catch(IllegalStateException exception)
	            {
	    		}
        		audio_line[l_desired_line].release();
        	}
        	try 
            {
          	  // The id is recorded and a new player is created only after openFd succeeds.
          	  AssetFileDescriptor afd = p_context.getAssets().openFd(p_file_name);
          	audio_line_id[l_desired_line] = p_id;
    		audio_line[l_desired_line] = new MediaPlayer();
        	     try 
        	       {
        	    	 audio_line[l_desired_line].setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
        	    	 // prepare is synchronous, so the sound is made ready on the calling thread
        	    	 // before start.
        	    	 audio_line[l_desired_line].prepare();
        	    	 audio_line[l_desired_line].setLooping(p_loop);
        	    	 audio_line[l_desired_line].setVolume(volume*p_volume,volume*p_volume);
        	    	 audio_line[l_desired_line].start();
        	       } 
        	     catch (IllegalArgumentException|IllegalStateException|IOException exception) 
        	       {
        	       }
        	     // The player holds its own copy of the descriptor.
        	     afd.close();
            } 
            catch (IOException exception)
      	   	{
       	   	}
    	}
      }
	}
