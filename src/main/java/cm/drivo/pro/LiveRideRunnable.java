/*
 * Carries a plugin and a boolean so a LiveRidePlugin window setting can be applied later on
 * whichever thread runs it; mode 0 selects keep-screen-on, and any other value selects immersive
 * mode.
 */
package cm.drivo.pro;

public final class LiveRideRunnable implements Runnable {
    public final int mode; // 0 -> applyKeepScreenOn, sinon -> applyImmersive
    public final boolean flag;
    public final LiveRidePlugin plugin;

    public LiveRideRunnable(LiveRidePlugin plugin, boolean flag, int mode) {
        this.mode = mode;
        this.plugin = plugin;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                LiveRidePlugin.applyKeepScreenOn(plugin, flag);
                return;
            default:
            LiveRidePlugin.applyImmersive(plugin, flag);
        }
    }
}
