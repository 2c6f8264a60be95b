// Stand-in for datatransport's scheduling binding of a context and its shared state.
package scheduling;

import android.content.Context;

import support.SharedState;

public final class ContextBinding {
    public final Context context;
    public final SharedState state;

    public ContextBinding(Context context, SharedState state) {
        this.context = context;
        this.state = state;
    }
}
