package app.core;

import com.google.common.util.concurrent.AbstractFuture;

/** A future already cancelled: the answer of a step that must not run (again). */
public final class CancelledFuture extends AbstractFuture<Object> {
    public static final CancelledFuture SHARED = new CancelledFuture();

    public CancelledFuture() {
        cancel(false);
    }
}
