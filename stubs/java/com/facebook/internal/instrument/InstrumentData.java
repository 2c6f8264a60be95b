// Stand-in for the Facebook SDK's crash or ANR report, read from its <kind>_log_<timestamp>.json file.
package com.facebook.internal.instrument;

import java.io.File;

public final class InstrumentData {
  public final long timestamp;

  public InstrumentData(File file) {
    timestamp = Long.parseLong(file.getName().replaceAll("[^0-9]", ""));
  }
}
