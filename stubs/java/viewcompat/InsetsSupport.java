// Stand-in for androidx.core's ViewCompat insets helpers.
package viewcompat;

import android.view.View;

public final class InsetsSupport {
    private InsetsSupport() {
    }

    public static void requestApplyInsets(View view) {
        if (view != null) {
            view.requestApplyInsets();
        }
    }
}
