package app.core;

import com.google.common.util.concurrent.ListenableFuture;

/** Work that answers with a future: the unit that {@link TypedHolder#chain} runs in turn. */
public interface FutureCallable {
    ListenableFuture<?> call() throws Exception;
}
