// Stand-in for Firebase Analytics' log-event task: logs the event and its parameters.
package com.google.android.gms.internal.measurement;

import android.os.Bundle;
import android.util.Log;

public final class r7 implements Runnable {
  private final String name;
  private final Bundle params;

  public r7(x7 client, String origin, String name, Bundle params, boolean fromApp) {
    this.name = name;
    this.params = params;
  }

  @Override
  public void run() { Log.i(x7.TAG, "track " + name + " " + params); }
}
