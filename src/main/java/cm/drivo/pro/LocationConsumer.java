/*
 * Adapts a location callback to a Consumer, with the flag, call and label fixed at construction
 * and handed on with every value received.
 */
package cm.drivo.pro;

import android.location.Location;

import com.getcapacitor.PluginCall;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

// Transmet la position reçue à LiveRidePlugin.onLocationResult.
public final class LocationConsumer implements Consumer {
    public final AtomicBoolean done;
    public final PluginCall call;
    public final String label;

    public LocationConsumer(AtomicBoolean done, PluginCall call, String label) {
        this.done = done;
        this.call = call;
        this.label = label;
    }

    @Override
    public final void accept(Object value) {
        // A null value passes the cast without error, so onLocationResult may receive null.
        LiveRidePlugin.onLocationResult(done, call, label, (Location) value);
    }
}
