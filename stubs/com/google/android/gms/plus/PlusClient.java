package com.google.android.gms.plus;

import android.content.Context;

import com.google.android.gms.common.LocalClient;

/**
 * Stand-in for the Google+ client of Google Play services, which is not here (see GamesClient).
 */
public class PlusClient extends LocalClient
{
  PlusClient(ConnectionCallbacks p_callbacks)
  {
    super(p_callbacks);
  }

  public void clearDefaultAccount()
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

    public PlusClient build()
    {
      return new PlusClient(callbacks);
    }
  }
}
