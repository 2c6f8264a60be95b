// Stand-in for emoji2's EmojiProcessor: its callback handles each emoji found and gives the result.
package androidx.emoji2.text;

public final class EmojiProcessor {
    public interface EmojiProcessCallback {
        boolean handleEmoji(CharSequence sequence, int start, int end, TypefaceEmojiRasterizer item);

        Object getResult();
    }
}
