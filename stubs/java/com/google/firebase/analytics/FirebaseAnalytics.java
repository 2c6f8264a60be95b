// Stand-in for Firebase Analytics: one instance per process, which logs what it is given.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

public final class FirebaseAnalytics {
  private static final String TAG = "FirebaseAnalytics";
  private static FirebaseAnalytics instance;

  public enum ConsentType { AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }

  public enum ConsentStatus { GRANTED, DENIED }

  private FirebaseAnalytics() {}

  public static synchronized FirebaseAnalytics getInstance(Context context) {
    if (instance == null) instance = new FirebaseAnalytics();
    return instance;
  }

  // Consent per type, e.g. {ANALYTICS_STORAGE=GRANTED, AD_PERSONALIZATION=DENIED}.
  public void setConsent(Map<ConsentType, ConsentStatus> consent) { Log.i(TAG, "consent " + consent); }

  public void setAnalyticsCollectionEnabled(boolean enabled) { Log.i(TAG, enabled ? "start" : "stop"); }

  // A null id is the logout.
  public void setUserId(String userId) { Log.i(TAG, userId == null ? "logout" : "identify " + userId); }

  public void logEvent(String name, Bundle params) { Log.i(TAG, "track " + name + " " + params); }
}
