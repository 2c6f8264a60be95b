// Stand-in for Guava's ExecutionSequencer task-queue state (a kind and a flag), which datatransport's scheduling binding also holds.
package support;

public final class SharedState {
    public final int kind;
    public volatile boolean flag;

    public SharedState(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }
}
