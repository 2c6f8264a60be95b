// Stand-in for the Facebook (Meta) SDK's event logger: logs the user id, purchases and events it is given.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Each call only writes a log line, whereas the Facebook SDK queues events and sends them to its
 * servers.
 */
public final class AppEventsLogger {
  private static final String TAG = "FacebookSdk";

  private AppEventsLogger() {}

  public static AppEventsLogger newLogger(Context context) { return new AppEventsLogger(); }

  public static void activateApp(Application app) { Log.i(TAG, "activateApp " + app.getPackageName()); }

  public static void setUserID(String userId) { Log.i(TAG, "identify " + userId); }

  public static void clearUserID() { Log.i(TAG, "logout"); }

  public void logPurchase(BigDecimal amount, Currency currency, Bundle params) {
    Log.i(TAG, "purchase " + amount + " " + currency + " " + params);
  }

  public void logEvent(String event, double valueToSum, Bundle params) {
    Log.i(TAG, "track " + event + " " + valueToSum + " " + params);
  }

  public void logEvent(String event, Bundle params) { Log.i(TAG, "track " + event + " " + params); }

  public void flush() { Log.i(TAG, "flush"); }
}
