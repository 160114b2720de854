/*
 * SurfaceView that plays one movie asset with MediaPlayer once its surface exists, and ends the
 * owning MoviePlayer2 activity when playback stops. surfaceCreated builds a fresh player, hands it
 * the asset's file descriptor and the surface, then prepares asynchronously. onPrepared starts
 * playback, while completion, a tap, or a load failure all go through Stop. Stop releases the
 * player only if one exists, so repeated calls just finish the activity again.
 */
package de.belrifen.mobilegamedev;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileNotFoundException;
import java.io.IOException;

public class MovieView extends SurfaceView implements
        SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,MediaPlayer.OnCompletionListener, View.OnClickListener {

	MediaPlayer media_player;
	Context context;
	SurfaceHolder holder;
	String file_name;
	int orientation;
	int movie_width,movie_height;
	boolean with_sound;
	MoviePlayer2 app;
	
	MovieView(MoviePlayer2 p_app,Context p_context,String p_file_name,int p_movie_width,int p_movie_height,boolean p_with_sound)
	{
		super(p_context); 
		file_name = p_file_name;
		orientation = 2;
		movie_width = p_movie_width;
		movie_height = p_movie_height;
		with_sound = p_with_sound;
		app = p_app;
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(movie_width, movie_height);
		setLayoutParams(lp);
		setOnClickListener(this);
		context = p_context;
		setVisibility(VISIBLE);
		bringToFront();
		getHolder().addCallback(this);
		// Push buffers were required for MediaPlayer output on old API levels; later levels set
		// the surface type automatically.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	public void onClick(View p_view)
	{
		Stop();
	}
	
	public void Stop()
	{
        if(media_player!=null)
      	  {
    		// stop() is only valid in some player states, so it is gated on isPlaying. reset and
    		// release then free the player, and clearing the field lets IsPlaying and later Stop
    		// calls see no player.
    		if(media_player.isPlaying())
    		{
    			media_player.stop();
    		}
      	    media_player.reset();
      	    media_player.setDisplay(null);
      	    media_player.release();
      	    media_player = null;
      	  }
        // Finishing with no transition animation returns straight to the previous screen.
        app.finish();
        app.overridePendingTransition(0, 0);
	}

	public void surfaceChanged(SurfaceHolder p_holder, int format, int width, int height) 
		{
		}

	public void surfaceCreated(SurfaceHolder p_holder) 
   	{
		// A player left over from an earlier surface is dropped, so each new surface gets its own
		// player.
		if (media_player != null) 
    {
      media_player.reset();
      media_player.release();
      media_player = null;
    }
    media_player = new MediaPlayer();
    if(with_sound==false)
    {
    	// When with_sound is false, both channels are muted but the audio track is still decoded.
    	media_player.setVolume(0,0);
    }

    media_player.setOnPreparedListener(this);
    media_player.setOnCompletionListener(this);
    try 
    {
      // The player reads the asset through its file descriptor; a movie that cannot be read
      // closes at once, as its end would.
      AssetFileDescriptor afd = context.getAssets().openFd(file_name);
      try
      {
        media_player.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
      } finally
      {
        afd.close();
      }
    } catch (IllegalArgumentException | IllegalStateException e) 
    {
      Stop();
      return;
    } catch (FileNotFoundException exception)
    {
      Stop();
      return;
    } catch (IOException exception)
    {
      Stop();
      return;
    }
    holder = p_holder;
    try
    {
    	// An exception from setDisplay is swallowed, and preparation continues.
    	media_player.setDisplay(holder);
    } catch (Exception exception)
    {
    }
    media_player.setScreenOnWhilePlaying(true);
    // prepareAsync returns at once, and onPrepared on this listener starts playback when the
    // player is ready.
    media_player.prepareAsync();
   	}
	
	public void surfaceDestroyed(SurfaceHolder p_holder) 
		{
			// Only the field is cleared here; the player is neither stopped nor detached.
			holder = null;
		}

	public void onPrepared(MediaPlayer player) 
   	{
    	player.start();
   	}

	public void onCompletion(MediaPlayer player) 
   		{
    	Stop();
	   	}

    public boolean IsPlaying()
   	{
      if((media_player!=null) && (media_player.isPlaying()))
      {
        return true;
      }
	  else
      {
	    return false;
      }
   	}
}
