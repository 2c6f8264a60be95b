// Stand-in for the injection library's application-context module.
package support;

import android.content.Context;

public class ContextOwner {
    public final Context context;

    public ContextOwner(Context context) {
        this.context = context;
    }
}
