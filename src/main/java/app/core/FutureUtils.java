package app.core;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

final class FutureUtils {
    private FutureUtils() {
    }

    /** A view of the future whose cancellation does not reach the future itself. */
    static <V> ListenableFuture<V> nonCancelling(ListenableFuture<V> future) {
        return Futures.nonCancellationPropagating(future);
    }
}
