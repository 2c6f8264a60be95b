// Stand-in for the Facebook (Meta) SDK setup: logs the app id and the switches it is given.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
  private static final String TAG = "FacebookSdk";
  private static volatile boolean initialized;

  private FacebookSdk() {}

  public static void setApplicationId(String appId) { Log.i(TAG, "app_id=" + appId); }

  // The token is a secret: only its presence is logged.
  public static void setClientToken(String token) { Log.i(TAG, "client_token=" + (token.isEmpty() ? "" : "***")); }

  public static void setIsDebugEnabled(boolean on) { Log.i(TAG, "debug=" + on); }

  public static void addLoggingBehavior(LoggingBehavior behavior) { Log.i(TAG, "logging " + behavior); }

  public static boolean isInitialized() { return initialized; }

  public static void sdkInitialize(Context context) {
    initialized = true;
    Log.i(TAG, "start");
  }

  public static void fullyInitialize() { Log.i(TAG, "fullyInitialize"); }

  public static void setAutoInitEnabled(boolean on) { Log.i(TAG, "autoInit=" + on); }

  public static void setAutoLogAppEventsEnabled(boolean on) { Log.i(TAG, "autoLogAppEvents=" + on); }

  public static void setAdvertiserIDCollectionEnabled(boolean on) { Log.i(TAG, "advertiserId=" + on); }
}
