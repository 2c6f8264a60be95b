// Stand-in for emoji2's UnprecomputeTextOnModificationSpannable: the spannable that emoji spans go on.
package androidx.emoji2.text;

import android.text.Spannable;

public final class UnprecomputeTextOnModificationSpannable {
    public final Spannable spannable;

    public UnprecomputeTextOnModificationSpannable(Spannable spannable) {
        this.spannable = spannable;
    }

    public void setSpan(Object what, int start, int end, int flags) {
        spannable.setSpan(what, start, end, flags);
    }
}
