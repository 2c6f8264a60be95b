// Stand-in for the Facebook SDK's ANR report handler: the order its reports are sent in, newest first.
package com.facebook.internal.instrument.anrreport;

import com.facebook.internal.instrument.InstrumentData;

public final class ANRHandler {
  private ANRHandler() {}

  public static int a(InstrumentData x, InstrumentData y) { return Long.compare(y.timestamp, x.timestamp); }
}
