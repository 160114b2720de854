/*
 * Application subclass that adds nothing to the default startup.
 */
package de.belrifen.mobilegamedev;

import android.app.Application;

public class MGDApp  extends Application {

	  @Override
	    public void onCreate() {
	        super.onCreate();
	    }
}
