// Stand-in for Firebase Analytics' collection switch task: logs start (true) or stop (false).
package com.google.android.gms.internal.measurement;

import android.util.Log;

public final class k7 implements Runnable {
  private final Boolean enabled;

  public k7(x7 client, Boolean enabled) { this.enabled = enabled; }

  @Override
  public void run() { Log.i(x7.TAG, Boolean.TRUE.equals(enabled) ? "start" : "stop"); }
}
