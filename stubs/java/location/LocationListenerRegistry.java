// Stand-in for androidx.core's LocationManagerCompat registry of compat listener transports.
package location;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class LocationListenerRegistry {
    public static final WeakHashMap<Object, WeakReference<Object>> listeners = new WeakHashMap<>();

    private LocationListenerRegistry() {
    }
}
