// Stand-in for androidx.core's LocationListenerCompat: a LocationListener needing only onLocationChanged.
package location;

import android.location.LocationListener;

public interface CompatLocationListener extends LocationListener {
}
