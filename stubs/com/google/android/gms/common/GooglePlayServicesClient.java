package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Stand-in for Google Play services' sign-in service, which is not here (see GamesClient): a
 * client that connects to the service and reports back.
 */
public interface GooglePlayServicesClient
{
  void connect();
  void disconnect();
  boolean isConnected();
  boolean isConnecting();

  interface ConnectionCallbacks
  {
    void onConnected(Bundle connectionHint);
    void onDisconnected();
  }

  interface OnConnectionFailedListener
  {
    void onConnectionFailed(ConnectionResult result);
  }
}
