// Stand-in for emoji2's UnprecomputeTextOnModificationSpannable: the spannable that emoji spans go on.
package androidx.emoji2.text;

import android.text.Spannable;

public final class a0_2 {
    public final Spannable a;

    public a0_2(Spannable a) {
        this.a = a;
    }

    public void setSpan(Object what, int start, int end, int flags) {
        a.setSpan(what, start, end, flags);
    }
}
