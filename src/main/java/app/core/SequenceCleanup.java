package app.core;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Runs when a chained step's task or its returned future finishes. A finished task lets the next
 * step follow the one before it; a returned future cancelled before the step started marks the
 * step cancelled, so its callable never runs, and cancels the task.
 */
public final class SequenceCleanup implements Runnable {
    private final CallableFutureTask task;
    private final PendingFuture next;
    private final ListenableFuture<?> previous;
    private final ListenableFuture<?> output;
    private final SequencedExecutor runState;
    private final int kind;

    public SequenceCleanup(CallableFutureTask task, PendingFuture next, ListenableFuture<?> previous,
            ListenableFuture<?> output, SequencedExecutor runState, int kind) {
        this.task = task;
        this.next = next;
        this.previous = previous;
        this.output = output;
        this.runState = runState;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (task.isDone()) {
            next.setFuture(previous);
        } else if (output.isCancelled() && runState.compareAndSet(RunState.NOT_RUN, RunState.CANCELLED)) {
            task.cancel(false);
        }
    }
}
