// Stand-in for the Facebook SDK's crash report handler: the order its reports are sent in, newest first.
package com.facebook.internal.instrument.crashreport;

import com.facebook.internal.instrument.InstrumentData;

public final class CrashHandler {
  private CrashHandler() {}

  public static final class Companion {
    private Companion() {}

    public static int b(InstrumentData x, InstrumentData y) { return Long.compare(y.timestamp, x.timestamp); }
  }
}
