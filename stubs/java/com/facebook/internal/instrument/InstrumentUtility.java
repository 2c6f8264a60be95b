// Stand-in for the Facebook SDK's instrument folder helpers: the file-name filters of its report kinds.
package com.facebook.internal.instrument;

import java.io.File;

public final class InstrumentUtility {
  private InstrumentUtility() {}

  // Report files are named <kind>_log_<timestamp>.json.
  static boolean isReport(String name, String kind) {
    return name.matches(kind + "_log_[0-9]+\\.json");
  }

  public static boolean a(File dir, String name) { return isReport(name, "anr"); }

  public static boolean b(File dir, String name) { return isReport(name, "crash"); }

  public static boolean c(File dir, String name) { return isReport(name, "analysis"); }
}
