// Stand-in for emoji2's TypefaceEmojiRasterizer: the emoji's metadata, with its flag bits.
package androidx.emoji2.text;

public final class TypefaceEmojiRasterizer {
    public final int flags;

    public TypefaceEmojiRasterizer(int flags) {
        this.flags = flags;
    }
}
