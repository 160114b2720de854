package com.google.android.gms.appstate;

import android.content.Context;

import com.google.android.gms.common.LocalClient;

/**
 * Stand-in for the cloud save client of Google Play services, which is not here (see GamesClient).
 */
public class AppStateClient extends LocalClient
{
  AppStateClient(ConnectionCallbacks p_callbacks)
  {
    super(p_callbacks);
  }

  public void signOut()
  {
    disconnect();
  }

  public static class Builder
  {
    final ConnectionCallbacks callbacks;

    public Builder(Context p_context, ConnectionCallbacks p_callbacks, OnConnectionFailedListener p_failed_listener)
    {
      callbacks = p_callbacks;
    }

    public Builder setScopes(String... p_scopes)
    {
      return this;
    }

    public AppStateClient create()
    {
      return new AppStateClient(callbacks);
    }
  }
}
