package com.ixvitra;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
