// Stand-in for Play services' ListenerHolder.ListenerKey of a location callback.
package locationclient;

public final class LocationCallbackKey {
}
