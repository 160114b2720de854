/*
 * Keeps a fixed pool of two AmbientLoopingSound slots and forwards each call to the slot for a
 * given id. GetSongByID returns the slot whose music_id matches, else the first slot whose
 * music_id is 0, else null. So an unknown id lands on a slot with music_id 0, and when no slot
 * matches and none has music_id 0, the call is silently dropped. Free with id 0 frees every slot
 * instead of looking one up.
 */
package de.belrifen.mobilegamedev;

import android.content.Context;

class MusicManager
	{
	final static int MAX_SONGS = 2;

	AmbientLoopingSound[] songs = new AmbientLoopingSound[MAX_SONGS];

	public MusicManager()
		{
			for(int t=0;t<MAX_SONGS;t++)
		      {
				songs[t] = new AmbientLoopingSound(true);
		      }
		}

	/**
	 * Example: the slots hold ids 5 and 0; GetSongByID(7) returns the second slot, so Play(7) acts
	 * on it even though it was never initialised with 7.
	 */
	AmbientLoopingSound GetSongByID(int p_id)
		{
			for(int t=0;t<MAX_SONGS;t++)
		      {
				if(songs[t].music_id==p_id)
				{
					return songs[t];
				}
		      }
			for(int t=0;t<MAX_SONGS;t++)
		      {
				if(songs[t].music_id==0)
				{
					return songs[t];
				}
		      }
			return null;
		}

    public void Init(int p_id,Context p_context,String p_file_name,int p_loop)
      {
		    AmbientLoopingSound l_song = GetSongByID(p_id);
	    	if(l_song!=null)
	    	{
                    l_song.Init(p_id,p_context,p_file_name,p_loop);
	    	}
      }
    
    public boolean IsValid(int p_id)
    	{
		    AmbientLoopingSound l_song = GetSongByID(p_id);
		    return (l_song!=null)?l_song.IsValid():false;
        }

    public void Free(int p_id)
	{
		if(p_id==0)
		{
			//free all
			for(int t=0;t<MAX_SONGS;t++)
	        {
				songs[t].Free();
	        }
		}
		else
		{
		    AmbientLoopingSound l_song = GetSongByID(p_id);
		    if(l_song!=null)
		    {
                l_song.Free();
		    }
		}
	}

    public void Play(int p_id)
      {
        AmbientLoopingSound l_song = GetSongByID(p_id);
    	    if(l_song!=null)
    	    {
                    l_song.Play();
    	    }
      }

    public void Pause(int p_id,boolean p_rewind)
      {
		    AmbientLoopingSound l_song = GetSongByID(p_id);
		    if(l_song!=null)
		    {
        		l_song.Pause(p_rewind);
		    }
      }

    public boolean IsPlaying(int p_id)
	   	{
         AmbientLoopingSound l_song = GetSongByID(p_id);
         return (l_song!=null)?l_song.IsPlaying():false;
	   	}
    
    public void SetVolume(int p_id,float p_volume)
	{
       AmbientLoopingSound l_song = GetSongByID(p_id);
       if(l_song!=null)
       {
           l_song.SetVolume(p_volume);
       }
	}
	}
