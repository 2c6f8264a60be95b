// Stand-in for AndroidX's Handler executor: runs each task on the handler's thread.
package androidx.biometric;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public class n_2 implements Executor {
    private final Handler handler;

    public n_2(Handler handler, int kind) {
        this.handler = handler;
    }

    @Override
    public void execute(Runnable task) {
        if (!handler.post(task)) throw new RejectedExecutionException(handler + " is shutting down");
    }
}
