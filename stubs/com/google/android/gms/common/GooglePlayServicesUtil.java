package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services, which is not here (see GamesClient): the stand-in is always
 * installed.
 */
public class GooglePlayServicesUtil
{
  public static int isGooglePlayServicesAvailable(Context p_context)
  {
    return ConnectionResult.SUCCESS;
  }
}
