/*
 * Full-screen activity that plays a movie asset through a MovieView. The file comes from the
 * static movie_file and with_sound fields, which must be set before the activity is created. The
 * view is sized to the display, and very wide screens are narrowed to a 4:3 area centred by left
 * padding. A key press, pausing the activity, or the view's own Stop ends playback and finishes
 * the activity.
 */
package de.belrifen.mobilegamedev;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

public class MoviePlayer2  extends Activity
{
	static String movie_file;
	static boolean with_sound = false;
	Handler message_handler;
	MovieView movie_view;

    @Override
    public void onCreate(Bundle savedInstanceState)
   	{
	super.onCreate(savedInstanceState);
    JNIHelpers.AdjustOrientationMode(this);
    final int display_width = getWindowManager().getDefaultDisplay().getWidth();
    final int display_height = getWindowManager().getDefaultDisplay().getHeight();
    int movie_width = display_width;
    float display_aspect_ratio = (float)display_width/display_height;
    // Example: a 1920x1080 display has a ratio of 1.78, which is above 1.68. The movie width
    // becomes 1080*4/3 = 1440, and the left padding of (1920-1440)/2 = 240 centres it.
    if(display_aspect_ratio>1.68f)
    {
    	//if the display aspect ratio is too wide compared to default (4/3) to video, we have to restrict the width of the movie
    	movie_width = (int)(display_height*(4.0f/3.0f));
    }

    movie_view = new MovieView(this,getApplication(),movie_file,movie_width,display_height,with_sound);
    RelativeLayout parent_view = new RelativeLayout(getApplication());
    parent_view.setPadding((display_width-movie_width)/2,0,0,0);
    parent_view.addView(movie_view);
    setContentView(parent_view);
    message_handler = new Handler();
   	}

    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event)
    {
    	if(movie_view!=null)
    	{
    		movie_view.Stop();
    	}
    	return super.onKeyDown(keyCode, event);
    }

    public void Start(String p_movie_file)
    {
        // Only a MovieView created after this call sees the new name. message_handler stays null
        // until onCreate has run.
        movie_file = p_movie_file;
        message_handler.post(new Runnable() { public void run() {   }  });
   }

    @Override
    protected void onPause()
    {
    super.onPause();
	// MovieView.Stop also finishes this activity, so leaving the screen ends playback for good.
	movie_view.Stop();
   	}

    @Override
    public void onConfigurationChanged(Configuration newConfig)
   	{
        super.onConfigurationChanged(newConfig);
   	}

}
