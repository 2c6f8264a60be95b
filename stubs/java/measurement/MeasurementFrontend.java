// Stand-in for Firebase measurement's frontend: the triggers waiting to register and their retry state.
package measurement;

import java.util.ArrayDeque;
import java.util.Queue;

public class MeasurementFrontend {
    public final Object service;
    public boolean isRegistering;
    public int retryDelaySeconds = 1;
    public DelayedTask retryTask;
    /** Retries the delayed task has run so far. */
    public int retries;
    private final Queue<PendingTrigger> pending = new ArrayDeque<>();

    public MeasurementFrontend(MeasurementService service) {
        this.service = service;
    }

    /** The stand-in runs its work on the caller's thread. */
    public void ensureWorkerThread() {
    }

    public Queue<PendingTrigger> pendingTriggers() {
        return pending;
    }
}
