// Stand-in for androidx.fragment's FragmentManager: its host (w), parent fragment (y) and lifecycle dispatcher (o).
package androidx.fragment.app;

import android.content.Context;

import app.core.TypedHolder;

public class t0_2 {
    public final TypedHolder o = new TypedHolder(this);
    public Host w;
    public y_2 y;

    /** The fragment host: o is its context. */
    public static final class Host {
        public Context o;
    }
}
