/*
 * Application subclass whose startup only runs MGDApp's onCreate.
 */
package com.telnetro.aceofhearts;

import de.belrifen.mobilegamedev.MGDApp;

public class HAApp extends MGDApp
{
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
}
