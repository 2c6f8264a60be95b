// Stand-in for AppCompat's action-mode fade listener: hides the action-mode view once faded out.
package appcompat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import app.core.TypedHolder;

public final class FadeOutListener extends AnimatorListenerAdapter {
    private final int kind;
    private final TypedHolder owner;

    public FadeOutListener(int kind, TypedHolder owner) {
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * Only hides the view, while AppCompat also dismisses the popup and kills the action mode
     * here.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        ActivityDelegate delegate = (ActivityDelegate) owner.state;
        delegate.actionModeView.setVisibility(View.GONE);
        if (delegate.fadeAnim != null) {
            delegate.fadeAnim.setListener(null);
        }
        delegate.fadeAnim = null;
    }
}
