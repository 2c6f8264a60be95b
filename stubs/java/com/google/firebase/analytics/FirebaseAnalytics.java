// Stand-in for Firebase Analytics: one instance per process, whose measurement client `a` logs what it is given.
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.internal.measurement.x7;

import java.util.Map;

public final class FirebaseAnalytics {
  private static FirebaseAnalytics instance;
  public final x7 a = new x7();

  private FirebaseAnalytics() {}

  public static synchronized FirebaseAnalytics getInstance(Context context) {
    if (instance == null) instance = new FirebaseAnalytics();
    return instance;
  }

  // Consent per type, e.g. {ANALYTICS_STORAGE=GRANTED, AD_PERSONALIZATION=DENIED}.
  public void a(Map<d4.b_2, d4.a_2> consent) { Log.i(x7.TAG, "consent " + consent); }
}
