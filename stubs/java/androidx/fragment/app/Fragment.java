// Stand-in for AndroidX Fragment's Fragment: a part attached to its activity.
package androidx.fragment.app;

public class Fragment {
    FragmentActivity host;

    public final FragmentActivity getActivity() {
        return host;
    }

    public final String getString(int resId) {
        return host.getString(resId);
    }

    /** Called once the fragment is added to its activity. */
    protected void onCreate() {
    }
}
