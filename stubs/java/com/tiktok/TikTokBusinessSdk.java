// Stand-in for the TikTok Business SDK: logs the start, stop, identify and events it is given.
package com.tiktok;

import android.app.Application;
import android.util.Log;

import com.tiktok.appevents.base.TTBaseEvent;

public final class TikTokBusinessSdk {
  private static final String TAG = "TikTokBusinessSdk";

  private TikTokBusinessSdk() {}

  public enum LogLevel { NONE, DEBUG }

  public static final class TTConfig {
    // What the app set, in order, e.g. "app_id=cm.drivo.pro tt_app_id=123 no_iap log=NONE".
    final StringBuilder given = new StringBuilder();

    public TTConfig(Application app, String accessToken) {}

    private TTConfig add(String what) {
      given.append(given.length() == 0 ? "" : " ").append(what);
      return this;
    }

    public TTConfig setAppId(String id) { return add("app_id=" + id); }
    public TTConfig setTTAppId(String id) { return add("tt_app_id=" + id); }
    public TTConfig disableAutoIapTrack() { return add("no_iap"); }
    public TTConfig disableAutoEnhancedDataPostbackEvent() { return add("no_postback"); }
    public TTConfig disableMonitor() { return add("no_monitor"); }
    public TTConfig setLogLevel(LogLevel level) { return add("log=" + level); }
    public TTConfig openDebugMode() { return add("debug"); }
  }

  /**
   * This only logs the settings, while the real call starts the SDK.
   */
  public static void initializeSdk(TTConfig config) { Log.i(TAG, "start " + config.given); }

  /**
   * This logs only the external id and ignores the name, phone and email, while the real SDK
   * reports the identity to TikTok.
   */
  public static void identify(String externalId, String userName, String phone, String email) {
    Log.i(TAG, "identify " + externalId);
  }

  public static void trackTTEvent(TTBaseEvent event) { Log.i(TAG, "track " + event); }

  public static void logout() { Log.i(TAG, "logout"); }

  public static void clearAll() { Log.i(TAG, "clearAll"); }

  public static void destroy() { Log.i(TAG, "stop"); }
}
