// Stand-in for the Capacitor geolocation plugin's location failure.
package geolocation;

public class LocationError extends Exception {
    public LocationError(String message, Throwable cause) {
        super(message, cause);
    }
}
