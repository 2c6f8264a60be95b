// Stand-in for emoji2's TypefaceEmojiSpan: the span set over one emoji.
package androidx.emoji2.text;

public final class TypefaceEmojiSpan {
    public final TypefaceEmojiRasterizer rasterizer;

    public TypefaceEmojiSpan(TypefaceEmojiRasterizer rasterizer) {
        this.rasterizer = rasterizer;
    }
}
