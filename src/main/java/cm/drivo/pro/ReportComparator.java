/*
 * One Comparator class whose kind selects the ordering for files, voices, byte arrays or report
 * data; most kinds delegate to a static method, and kind 3 compares inline.
 */
package cm.drivo.pro;

import com.facebook.internal.instrument.InstrumentData;
import com.facebook.internal.instrument.anrreport.ANRHandler;
import com.facebook.internal.instrument.crashreport.CrashHandler;
import com.facebook.internal.instrument.errorreport.ErrorReportData;
import com.facebook.internal.instrument.errorreport.ErrorReportHandler;
import com.getcapacitor.community.tts.TextToSpeech;

import java.util.Comparator;

public final class ReportComparator implements Comparator {
    public final int kind; // 0..6 -> comparaison de tri (voir compare())
    public ReportComparator(int kind) { this.kind = kind; }

    @Override
    public final int compare(Object a, Object b) {
        switch (kind) {
            case 0: return SafetyRecorderService.compareFileNames((java.io.File) a, (java.io.File) b);
            case 1: return SafetyRecorderService.compareRecordingIds((java.io.File) a, (java.io.File) b);
            case 2: return TextToSpeech.a((android.speech.tts.Voice) a, (android.speech.tts.Voice) b);
            // Shorter arrays sort first, and equal-length arrays compare byte by byte as signed
            // values, so 0x7F sorts after 0x80; for example {1,2} against {1,5} returns 2 - 5 =
            // -3.
            case 3: { byte[] x = (byte[]) a; byte[] y = (byte[]) b;
                    if (x.length == y.length) {
                        for (int i = 0; i < x.length; i++) {
                            if (x[i] != y[i]) return x[i] - y[i];
                        }
                        return 0;
                    }
                    return x.length - y.length; }
            case 4: return ANRHandler.a((InstrumentData) a, (InstrumentData) b);
            case 5: return CrashHandler.Companion.b((InstrumentData) a, (InstrumentData) b);
            // Kind 6 and any value not handled above reach this branch, which expects
            // ErrorReportData.
            default: return ErrorReportHandler.c((ErrorReportData) a, (ErrorReportData) b);
        }
    }
}
