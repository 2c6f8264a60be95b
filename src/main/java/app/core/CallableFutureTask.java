package app.core;

import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.ListenableFuture;

/** A step as a future: running it runs its job, whose future it then follows. */
public final class CallableFutureTask extends AbstractFuture<Object> implements Runnable {
    public AsyncCallableJob job;

    @Override
    public void run() {
        if (!isDone()) {
            job.run();
        }
    }

    @Override
    public boolean setFuture(ListenableFuture<?> future) {
        return super.setFuture(future);
    }

    @Override
    public boolean setException(Throwable failure) {
        return super.setException(failure);
    }
}
