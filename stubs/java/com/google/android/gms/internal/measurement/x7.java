// Stand-in for Firebase Analytics' measurement client: runs the tasks it is handed (r7, k7, n7) at once.
package com.google.android.gms.internal.measurement;

public final class x7 {
  public static final String TAG = "FirebaseAnalytics";

  public void a(Runnable task) { task.run(); }
}
