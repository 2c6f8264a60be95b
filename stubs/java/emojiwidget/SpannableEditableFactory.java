// Stand-in for emoji2's EmojiEditableFactory: the one shared Editable.Factory of emoji EditTexts.
package emojiwidget;

import android.text.Editable;

public final class SpannableEditableFactory extends Editable.Factory {
    public static final Object lock = new Object();
    public static volatile SpannableEditableFactory instance;
    public static Class<?> watcherClass;
}
