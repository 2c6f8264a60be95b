// Stand-in for emoji2's TypefaceEmojiSpan: the span set over one emoji.
package androidx.emoji2.text;

public final class y_2 {
    public final x_2 a;

    public y_2(x_2 a) {
        this.a = a;
    }
}
