// Stand-in for datatransport's SQLite event store: its clocks, configuration, schema and package name.
package eventstore;

import provider.ValueSource;
import shared.IndexedFactory;

/**
 * This only holds its parts, while the real store persists events in SQLite.
 */
public class LocalEventStore {
    public final IndexedFactory wallClock;
    public final IndexedFactory monotonicClock;
    public final StoreConfig config;
    public final SchemaHelper schema;
    public final ValueSource packageName;

    public LocalEventStore(IndexedFactory wallClock, IndexedFactory monotonicClock, StoreConfig config,
            SchemaHelper schema, ValueSource packageName) {
        this.wallClock = wallClock;
        this.monotonicClock = monotonicClock;
        this.config = config;
        this.schema = schema;
        this.packageName = packageName;
    }
}
