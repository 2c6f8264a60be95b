// Stand-in for Play services' fused location client: keeps each callback's request, then reports success.
package locationclient;

import com.google.android.gms.location.LocationRequest;

import java.util.HashMap;
import java.util.Map;

import tasks.TaskSource;

public class LocationClientImpl {
    public final Map<LocationCallbackKey, LocationRequest> requests = new HashMap<>();

    public void requestUpdates(LocationCallbackKey key, LocationRequest request, TaskSource source) {
        requests.put(key, request);
        if (source != null) {
            source.setResult(null);
        }
    }
}
