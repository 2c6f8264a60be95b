// Stand-in for AndroidX Fragment's BackStackRecord: a transaction of fragments to add.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public class BackStackRecord {
    private final FragmentManager manager;
    final List<Fragment> fragments = new ArrayList<>();
    final List<String> tags = new ArrayList<>();

    public BackStackRecord(FragmentManager manager) {
        this.manager = manager;
    }

    /** Fragments without a view take container 0. */
    public void add(int containerViewId, Fragment fragment, String tag) {
        fragments.add(fragment);
        tags.add(tag);
    }

    /** Queues the transaction; the manager runs it in execPendingActions. */
    public void commitInternal(boolean allowStateLoss, boolean reordering) {
        if (!allowStateLoss && manager.stateSaved) throw new IllegalStateException("Can not perform this action after onSaveInstanceState");
        manager.pending.add(this);
    }
}
