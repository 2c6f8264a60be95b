// Stand-in for a kind-selected factory (clocks and emoji spans in the library it stands in for).
package shared;

public final class IndexedFactory {
    public final int kind;

    public IndexedFactory(int kind) {
        this.kind = kind;
    }
}
