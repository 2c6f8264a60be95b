/*
 * A single filename filter whose kind picks which static predicate judges each directory and name
 * pair, so one class serves several file listings.
 */
package cm.drivo.pro;

import com.facebook.internal.instrument.InstrumentUtility;
import com.facebook.internal.instrument.errorreport.ErrorReportHandler;

import java.io.File;
import java.io.FilenameFilter;

public final class CrashFileFilter implements FilenameFilter {
    public final int kind; // 0..5 -> filtre de fichiers (voir accept())
    public CrashFileFilter(int kind) { this.kind = kind; }

    @Override
    public final boolean accept(File dir, String name) {
        // Kinds 0 and 1 go to SafetyRecorderService; any value outside 0 to 4, including
        // negatives, takes the default branch.
        switch (kind) {
            case 0: return SafetyRecorderService.isM4aName(dir, name);
            case 1: return SafetyRecorderService.isChunkFile(dir, name);
            case 2: return InstrumentUtility.b(dir, name);
            case 3: return InstrumentUtility.c(dir, name);
            case 4: return InstrumentUtility.a(dir, name);
            default: return ErrorReportHandler.b(dir, name);
        }
    }
}
