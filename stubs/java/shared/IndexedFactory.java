// Stand-in for Google datatransport's clocks (29 the wall clock, 28 the uptime clock), also emoji2's span factory.
package shared;

public final class IndexedFactory {
    public final int kind;

    public IndexedFactory(int kind) {
        this.kind = kind;
    }
}
