package app.core;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The executor of one chained step: it holds the step's {@link RunState} and hands the step to
 * the caller's executor, unless the step was cancelled before it ran.
 */
public final class SequencedExecutor extends AtomicReference<RunState> implements Executor {
    public Executor executor;
    public TypedHolder sequencer;

    public SequencedExecutor(RunState initial) {
        super(initial);
    }

    @Override
    public void execute(Runnable task) {
        if (get() == RunState.CANCELLED) {
            return;
        }
        executor.execute(task);
    }
}
