// Stand-in for Play Core's task: the finished result or error of a request, handed to each listener on its executor.
package r3;

import java.util.concurrent.Executor;

import tasks.ErrorListener;
import tasks.SuccessListener;

public final class o_2 {
    private final Object result;
    private final Exception error;

    public o_2(Object result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public void c(Executor executor, SuccessListener listener) {
        if (error == null) executor.execute(() -> listener.onSuccess(result));
    }

    public void b(Executor executor, ErrorListener listener) {
        if (error != null) executor.execute(() -> listener.onError(error));
    }
}
