// Stand-in for the Facebook SDK's error report, read from its error_log_<timestamp>.json file.
package com.facebook.internal.instrument.errorreport;

import java.io.File;

public final class ErrorReportData {
  public final long timestamp;

  public ErrorReportData(File file) {
    timestamp = Long.parseLong(file.getName().replaceAll("[^0-9]", ""));
  }
}
