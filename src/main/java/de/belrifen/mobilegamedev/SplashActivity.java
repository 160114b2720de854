/*
 * Activity that shows a layout while a background thread rebuilds the cache from the assets, then
 * finishes itself. The first creation also calls JNIHelpers.Init, creates the shared SoundManager
 * and keeps the screen on. is_initialized becomes true only after the cache work completes without
 * an exception, so a failed run repeats that setup on the next creation.
 */
package de.belrifen.mobilegamedev;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

public class SplashActivity extends Activity 
{
	static boolean is_initialized = false;
	public static int SplashLayout = 0;		    
	SplashActivity these;
	static SoundManager sounds = null;

	@Override
	public void onCreate(Bundle  savedInstanceState)
	{
    	super.onCreate(savedInstanceState);
    	JNIHelpers.AdjustOrientationMode(this);
    	these = this;
    								
    	// A layout id stored in SplashLayout from outside before onCreate takes precedence over
    	// the default.
    	if(SplashLayout==0)
    	{
    		SplashLayout = R.layout.main;
	    }
    								
   		setContentView(SplashLayout);

   		if (!is_initialized) 
   		{
   			JNIHelpers.Init(this);

            sounds = new SoundManager();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
   		}
	     // The order matters: the cache is cleared first, then the marker file makes IsCacheEmpty
	     // report non-empty, then the assets are copied. The work runs off the UI thread, and
	     // finish() is called from it in every outcome.
	     Thread splash = new Thread()
	        {
	        public void run()
	            {
	            try
		            {
		            JNIHelpers.ClearCache();
		    		JNIHelpers.CreateDummyCacheFile();
		    		JNIHelpers.CopyAssetsToCache();
		    		MGDActivity.is_cache_cleared = false;
		            is_initialized = true;
		            } 
	            catch(Exception e)
	            	{
	            	}
	           finally
	            	{
	            	finish();
	            	}
	        }
        };
	     
        splash.start();
	}
	
    public void onPause()
	  {
		super.onPause();
	    overridePendingTransition(0, 0);
	  }

}
