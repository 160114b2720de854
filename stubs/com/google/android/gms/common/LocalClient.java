package com.google.android.gms.common;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Play services' sign-in service, which is not here (see GamesClient): every
 * connect signs in the one local player and reports onConnected on the main thread, as the service
 * does; disconnect ends the connection.
 */
public abstract class LocalClient implements GooglePlayServicesClient
{
  final ConnectionCallbacks callbacks;
  boolean connected = false;
  boolean connecting = false;

  protected LocalClient(ConnectionCallbacks p_callbacks)
  {
    callbacks = p_callbacks;
  }

  public void connect()
  {
    if (connected || connecting)
      return;
    connecting = true;
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
      public void run()
      {
        if (!connecting)
          return; // disconnected meanwhile
        connecting = false;
        connected = true;
        callbacks.onConnected(null);
      }
    });
  }

  public void disconnect()
  {
    connecting = false;
    connected = false;
  }

  public boolean isConnected()
  {
    return connected;
  }

  public boolean isConnecting()
  {
    return connecting;
  }
}
