// Stand-in for androidx.core's posted font-request failure: tells the callback why the request failed.
package androidx.biometric;

import fonts.FontCallback;

public final class d0_2 implements Runnable {
    private final FontCallback callback;
    private final int reason;

    public d0_2(FontCallback callback, int reason) {
        this.callback = callback;
        this.reason = reason;
    }

    @Override
    public void run() {
        callback.onTypefaceRequestFailed(reason);
    }
}
