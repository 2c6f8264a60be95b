/*
 * Packages one of five SafetyRecorderService actions as a Runnable, holding the service as a plain
 * Context.
 */
package cm.drivo.pro;

import android.content.Context;

public final class SafetyRecorderTask implements Runnable {
    public final int kind; // 0..4 -> tâche du service d'enregistrement (voir run())
    public final Context context;
    public SafetyRecorderTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Kinds 0 to 3 cast the context to SafetyRecorderService, so it must be the service
            // itself; only the default branch accepts any Context.
            case 0: SafetyRecorderService.rotateSegment((SafetyRecorderService) context); return;
            case 1: SafetyRecorderService.stopAtMaximum((SafetyRecorderService) context); return;
            case 2: SafetyRecorderService.giveUpTask((SafetyRecorderService) context); return;
            case 3: SafetyRecorderService.finishIfIdle((SafetyRecorderService) context); return;
            default: SafetyRecorderService.drainTask(context);
        }
    }
}
