/*
 * Wraps each AudioAttributes.Builder step in a static call that returns the same builder, so a
 * caller nests newBuilder, the setters and build as one expression.
 */
package notifications;

import android.media.AudioAttributes;

/** AudioAttributes.Builder calls, one step each. */
public final class AudioAttributesHelper {

    private AudioAttributesHelper() {}

    public static AudioAttributes.Builder newBuilder() {
        return new AudioAttributes.Builder();
    }

    public static AudioAttributes.Builder setContentType(AudioAttributes.Builder b, int contentType) {
        return b.setContentType(contentType);
    }

    public static AudioAttributes.Builder setUsage(AudioAttributes.Builder b, int usage) {
        return b.setUsage(usage);
    }

    public static AudioAttributes build(AudioAttributes.Builder b) {
        return b.build();
    }
}
