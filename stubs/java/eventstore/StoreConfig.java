// Stand-in for datatransport's event store configuration.
package eventstore;

public final class StoreConfig {
    public static final StoreConfig DEFAULT = new StoreConfig();
}
