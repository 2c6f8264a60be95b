// Stand-in for emoji2's EmojiCompat config value held by the compat client.
package androidx.emoji2.text;

public class g_2 {
}
