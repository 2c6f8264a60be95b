// Stand-in for the Facebook SDK's error report handler: its file-name filter and report order, newest first.
package com.facebook.internal.instrument.errorreport;

import java.io.File;

public final class ErrorReportHandler {
  private ErrorReportHandler() {}

  public static boolean b(File dir, String name) { return name.matches("error_log_[0-9]+\\.json"); }

  public static int c(ErrorReportData x, ErrorReportData y) { return Long.compare(y.timestamp, x.timestamp); }
}
