// Stand-in for AndroidX Fragment's BackStackRecord: a transaction of fragments to add.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public class a_2 {
    private final FragmentManager manager;
    final List<Fragment> fragments = new ArrayList<>();
    final List<String> tags = new ArrayList<>();

    public a_2(FragmentManager manager) {
        this.manager = manager;
    }

    /** add(containerViewId, fragment, tag); fragments without a view take container 0. */
    public void f(int containerViewId, Fragment fragment, String tag) {
        fragments.add(fragment);
        tags.add(tag);
    }

    /** commit: queues the transaction; the manager runs it in A(...). */
    public void e(boolean allowStateLoss, boolean reordering) {
        if (!allowStateLoss && manager.stateSaved) throw new IllegalStateException("Can not perform this action after onSaveInstanceState");
        manager.pending.add(this);
    }
}
