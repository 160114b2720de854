package com.telnetro.aceofhearts;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
