// Stand-in for Play services' MessengerCompat: the compat messenger over a binder.
package rpc;

import android.os.IBinder;

public final class CompatMessenger {
    public final IBinder binder;

    public CompatMessenger(IBinder binder) {
        this.binder = binder;
    }
}
