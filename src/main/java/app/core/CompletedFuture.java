package app.core;

import com.google.common.util.concurrent.AbstractFuture;

/** A future already done with null: the tail a new sequence starts from. */
public final class CompletedFuture extends AbstractFuture<Object> {
    public static final CompletedFuture EMPTY = new CompletedFuture();

    private CompletedFuture() {
        set(null);
    }
}
