// Stand-in for AndroidX Fragment's Fragment: a part attached to its activity.
package androidx.fragment.app;

public class Fragment {
    FragmentActivity host;

    /** getActivity. */
    public final FragmentActivity g() {
        return host;
    }

    /** getString. */
    public final String l(int resId) {
        return host.getString(resId);
    }

    /** Called once the fragment is added to its activity. */
    protected void onCreate() {
    }
}
