package app.core;

/** Calls a step's callable and binds the future it answers (or its failure) to the task. */
public final class AsyncCallableJob implements Runnable {
    private final CallableFutureTask task;
    private final FutureCallable callable;

    public AsyncCallableJob(CallableFutureTask task, FutureCallable callable) {
        this.task = task;
        this.callable = callable;
    }

    @Override
    public void run() {
        try {
            task.setFuture(callable.call());
        } catch (Throwable t) {
            task.setException(t);
        }
    }
}
