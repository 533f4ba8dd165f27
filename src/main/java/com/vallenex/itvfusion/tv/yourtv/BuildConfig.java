package com.vallenex.itvfusion.tv.yourtv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "mt.com.go.iptv.android.devices";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gomalta_gotvTelvinexAmino";
  public static final int VERSION_CODE = 9421726;
  public static final String VERSION_NAME = "2.8.4-13722_a07026d0b3";
  public static final String ANDROID_TV_DEVICE_TYPE = "stationary";
  public static final String PLAYER_VERSION = "";
  public static final String PUSH_NOTIFICATIONS_ON_BACKGROUND_POLICY = "show_on_next_launch";
  public static final String FLAVOR_device_vendor = "amino";
  public static final String FLAVOR_branding = "gomalta_gotv";
  public static final String FLAVOR_player = "telvinex";
}
