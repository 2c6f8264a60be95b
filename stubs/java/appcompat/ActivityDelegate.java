// Stand-in for AppCompat's AppCompatDelegateImpl: the action-mode state an activity delegate holds.
package appcompat;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.widget.PopupWindow;

import actionmode.SupportActionMode;

public class ActivityDelegate {
    public final Window window;
    public final Object appCompatCallback;
    public ViewGroup subDecor;
    public PopupWindow actionModePopup;
    public View actionModeView;
    public ViewPropertyAnimator fadeAnim;
    public SupportActionMode actionMode;
    /**
     * Shows the popup with gravity 0 and no fade-in, while AppCompat pins it to the top at full
     * width and fades the view in.
     */
    public final Runnable showActionModePopup = () -> {
        if (actionModePopup != null && actionModeView != null) {
            actionModePopup.showAtLocation(actionModeView, 0, 0, 0);
        }
    };

    public ActivityDelegate(Window window, Object appCompatCallback) {
        this.window = window;
        this.appCompatCallback = appCompatCallback;
    }

    /** The stand-in keeps no back-callback state to refresh. */
    public void refreshState() {
    }
}
