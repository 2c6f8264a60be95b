package app.core;

import android.graphics.Typeface;

import fonts.FontCallback;

/** A posted call, chosen by kind: kind 3 hands a retrieved typeface to its font callback. */
public final class IndexedRunnable implements Runnable {
    private final int kind;
    private final Object target;
    private final Object value;

    public IndexedRunnable(int kind, Object target, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public void run() {
        if (kind == 3) {
            ((FontCallback) target).onTypefaceRetrieved((Typeface) value);
        }
    }
}
