// Stand-in for androidx.core's ViewCompat.animate.
package viewcompat;

import android.view.View;
import android.view.ViewPropertyAnimator;

public final class ViewSupport {
    private ViewSupport() {
    }

    /**
     * Gives the platform ViewPropertyAnimator, unlike androidx.core, which returns
     * ViewPropertyAnimatorCompat.
     */
    public static ViewPropertyAnimator animate(View view) {
        return view.animate();
    }
}
