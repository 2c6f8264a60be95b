// The phone's location: fixes and providers switched on or off, through Robolectric's LocationManager.
package cm.drivo.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.json.JSONObject;

final class Gps {
    private Gps() {}

    /** {"device":"location","provider":"gps","lat":..,"lng":..,"accuracy":..,"mock":false}: every listener gets it. */
    static void fix(Context ctx, JSONObject in) throws Exception {
        Location l = new Location(in.optString("provider", LocationManager.GPS_PROVIDER));
        l.setLatitude(in.getDouble("lat"));
        l.setLongitude(in.getDouble("lng"));
        if (in.has("accuracy")) l.setAccuracy((float) in.getDouble("accuracy"));
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        l.setMock(in.optBoolean("mock", false));
        shadowOf(ctx.getSystemService(LocationManager.class)).simulateLocation(l);
    }

    /** {"device":"provider","provider":"gps","on":false}. */
    static void provider(Context ctx, JSONObject in) throws Exception {
        shadowOf(ctx.getSystemService(LocationManager.class)).setProviderEnabled(in.getString("provider"), in.getBoolean("on"));
    }
}
