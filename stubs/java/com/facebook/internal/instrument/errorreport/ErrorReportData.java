// Stand-in for the Facebook SDK's error report: the time its handler orders reports by.
package com.facebook.internal.instrument.errorreport;

public final class ErrorReportData {
  public long timestamp;
}
