// Stand-in for emoji2's TypefaceEmojiRasterizer: the emoji's metadata, c holding its flag bits.
package androidx.emoji2.text;

public final class x_2 {
    public final int c;

    public x_2(int c) {
        this.c = c;
    }
}
