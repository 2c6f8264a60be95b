// Stand-in for AndroidX Fragment's FragmentManager: adds fragments by tag to their activity.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FragmentManager {
    final FragmentActivity host;
    final List<BackStackRecord> pending = new ArrayList<>();
    private final Map<String, Fragment> added = new LinkedHashMap<>();
    boolean stateSaved;

    FragmentManager(FragmentActivity host) {
        this.host = host;
    }

    /** True between onSaveInstanceState and the next onStart. */
    public boolean isStateSaved() {
        return stateSaved;
    }

    public Fragment findFragmentByTag(String tag) {
        return added.get(tag);
    }

    /** Runs the committed transactions. */
    public boolean execPendingActions(boolean allowStateLoss) {
        if (!allowStateLoss && stateSaved) throw new IllegalStateException("Can not perform this action after onSaveInstanceState");
        boolean ran = !pending.isEmpty();
        while (!pending.isEmpty()) {
            BackStackRecord t = pending.remove(0);
            for (int i = 0; i < t.fragments.size(); i++) {
                Fragment f = t.fragments.get(i);
                f.host = host;
                added.put(t.tags.get(i), f);
                f.onCreate();
            }
        }
        return ran;
    }

    /** This stand-in postpones none. */
    public void forcePostponedTransactions() {
    }
}
