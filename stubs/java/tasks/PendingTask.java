// Stand-in for Play services' Task: a result or a failure to come, and the tasks that follow it.
package tasks;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class PendingTask<T> {
    private final List<Runnable> followers = new ArrayList<>();
    private boolean done;
    private T result;
    private Exception error;

    public static <T> PendingTask<T> of(T result, Exception error) {
        PendingTask<T> task = new PendingTask<>();
        task.finish(result, error);
        return task;
    }

    void finish(T result, Exception error) {
        List<Runnable> ready;
        synchronized (this) {
            if (done) {
                throw new IllegalStateException("Task is already complete");
            }
            done = true;
            this.result = result;
            this.error = error;
            ready = new ArrayList<>(followers);
            followers.clear();
        }
        for (Runnable r : ready) {
            r.run();
        }
    }

    public synchronized boolean isSuccessful() {
        return done && error == null;
    }

    public synchronized T getResult() {
        if (!done) {
            throw new IllegalStateException("Task is not yet complete");
        }
        // A failed task throws IllegalStateException here, unlike Play services, whose getResult
        // throws RuntimeExecutionException.
        if (error != null) {
            throw new IllegalStateException(error);
        }
        return result;
    }

    /** Once this task is over, runs next on the executor, and the returned task follows the one it gives. */
    @SuppressWarnings("unchecked")
    public PendingTask<Bundle> continueWith(Executor executor, TaskContinuation next) {
        PendingTask<Bundle> out = new PendingTask<>();
        Runnable step = () -> executor.execute(() -> {
            try {
                PendingTask<Bundle> mapped = next.then((PendingTask<Bundle>) this);
                mapped.whenDone(() -> out.finish(mapped.result, mapped.error));
            } catch (Exception e) {
                out.finish(null, e);
            }
        });
        whenDone(step);
        return out;
    }

    private void whenDone(Runnable r) {
        synchronized (this) {
            if (!done) {
                followers.add(r);
                return;
            }
        }
        r.run();
    }
}
