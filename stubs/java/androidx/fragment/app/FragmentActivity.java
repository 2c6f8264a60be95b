// Stand-in for AndroidX Fragment's FragmentActivity: the activity that hosts fragments.
package androidx.fragment.app;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class FragmentActivity extends android.app.Activity {
    private final FragmentManager fragments = new FragmentManager(this);
    private final Map<Class<?>, Object> viewModels = new HashMap<>();

    public FragmentManager getSupportFragmentManager() {
        return fragments;
    }

    /** The view models of this activity, one per class (read by ViewModelProvider). */
    public Map<Class<?>, Object> getViewModelStore() {
        return viewModels;
    }

    @Override
    protected void onStart() {
        super.onStart();
        fragments.stateSaved = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        fragments.stateSaved = true;
    }
}
