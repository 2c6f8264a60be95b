// Stand-in for the Facebook SDK's crash or ANR report: the time its handlers order reports by.
package com.facebook.internal.instrument;

public final class InstrumentData {
  public long timestamp;
}
