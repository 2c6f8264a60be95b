// Stand-in for emoji2's EmojiProcessor glyph callback: handles each emoji found and gives the result.
package androidx.emoji2.text;

public interface q_2 {
    boolean h(CharSequence sequence, int start, int end, x_2 item);

    Object c();
}
