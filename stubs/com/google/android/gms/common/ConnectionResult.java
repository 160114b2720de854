package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/**
 * Stand-in for Google Play services' sign-in service, which is not here (see GamesClient): the
 * outcome of a connect, with the resolution screen that can fix a failed one.
 */
public class ConnectionResult
{
  public static final int SUCCESS = 0;

  final int error_code;
  final PendingIntent resolution;

  public ConnectionResult(int p_error_code, PendingIntent p_resolution)
  {
    error_code = p_error_code;
    resolution = p_resolution;
  }

  public int getErrorCode()
  {
    return error_code;
  }

  public boolean hasResolution()
  {
    return resolution != null;
  }

  public void startResolutionForResult(Activity p_activity, int p_request_code) throws IntentSender.SendIntentException
  {
    if (hasResolution())
      p_activity.startIntentSenderForResult(resolution.getIntentSender(), p_request_code, null, 0, 0, 0);
  }
}
