// Stand-in for the Capacitor geolocation plugin's options: timeout and maximum age, in ms.
package geolocation;

public final class LocationOptions {
    public final long timeout;
    public final long maximumAge;

    public LocationOptions(long timeout, long maximumAge) {
        this.timeout = timeout;
        this.maximumAge = maximumAge;
    }
}
