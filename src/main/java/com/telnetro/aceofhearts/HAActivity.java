/*
 * Sets the shared activity's static service IDs, GL quality limit and splash layout, then hands
 * off to MGDActivity.onCreate.
 */
package com.telnetro.aceofhearts;

import android.os.Bundle;

import de.belrifen.mobilegamedev.GL2JNIView;
import de.belrifen.mobilegamedev.MGDActivity;
import de.belrifen.mobilegamedev.SplashActivity;

public class HAActivity extends MGDActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Game services are switched on exactly when the ID string is not empty.
    MGDActivity.UseGameCenter = "YOUR_GAME_SERVICES_APP_ID".length() > 0;
    MGDActivity.FacebookAppID = "YOUR_FACEBOOK_APP_ID";
    // An empty Facebook ID, and likewise an empty AdMob ID below, is turned into null; every
    // static here is assigned before super.onCreate runs.
    if (MGDActivity.FacebookAppID.length()==0)
      MGDActivity.FacebookAppID = null;
    MGDActivity.InAppPurchaseID = "YOUR_IN_APP_PURCHASE_PUBLIC_KEY";
    MGDActivity.AdMobID = "";
    if (MGDActivity.AdMobID.length()==0)
      MGDActivity.AdMobID = null;
    // Views at most 640 pixels wide get a doubled drawing buffer in GL2JNIView.PatchOpenGL.
    GL2JNIView.HIGH_QUALITY_GL = 640;

    /* Replace the splash layout here if you like */
    SplashActivity.SplashLayout = R.layout.main;

    super.onCreate(savedInstanceState);
  }
}
