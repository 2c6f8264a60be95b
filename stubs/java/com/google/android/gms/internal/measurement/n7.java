// Stand-in for Firebase Analytics' user-id task: logs the id set, or the logout (null).
package com.google.android.gms.internal.measurement;

import android.util.Log;

public final class n7 implements Runnable {
  private final String userId;

  public n7(x7 client, String userId, int unused) { this.userId = userId; }

  @Override
  public void run() { Log.i(x7.TAG, userId == null ? "logout" : "identify " + userId); }
}
