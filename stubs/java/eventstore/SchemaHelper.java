// Stand-in for datatransport's SQLite schema manager.
package eventstore;

public class SchemaHelper {
}
