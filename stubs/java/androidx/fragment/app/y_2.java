// Stand-in for androidx.fragment's Fragment: k() is its parent fragment manager.
package androidx.fragment.app;

public class y_2 {
    public t0_2 parentManager;

    public final t0_2 k() {
        return parentManager;
    }
}
