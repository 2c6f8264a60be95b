// Stand-in for a small shared holder of a kind and a flag.
package support;

public final class SharedState {
    public final int kind;
    public volatile boolean flag;

    public SharedState(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }
}
