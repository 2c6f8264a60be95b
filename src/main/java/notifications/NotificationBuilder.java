package notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * Notification under construction, as plain fields that callers set one by one, then build().
 * Raw fields of the notification itself (icon, sound, vibration, defaults, flags) are set on
 * {@link #notification}; build() passes everything to NotificationCompat, which applies each
 * setting where the Android version supports it (channel from API 26, timeout, silence).
 */
public class NotificationBuilder {

    // Longest text kept for a title or a text; longer texts are cut.
    private static final int MAX_TEXT = 5 * 1024;

    private final Context context;
    private final String channelId;

    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public CharSequence subText;
    public PendingIntent contentIntent;
    public PendingIntent fullScreenIntent;
    public int priority;
    public int visibility;
    public int color;
    public String category;
    public long timeoutAfter;
    public int progressMax;
    public int progress;
    public boolean silent;
    public Notification publicVersion;
    private TextStyle style;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** Texte tronqué à 5 Ko ; null reste null. */
    public static CharSequence safeText(CharSequence text) {
        return text != null && text.length() > MAX_TEXT ? text.subSequence(0, MAX_TEXT) : text;
    }

    public void setStyle(TextStyle style) {
        this.style = style;
    }

    /** Sets or clears one Notification.FLAG_* bit. */
    public void setFlag(int mask, boolean on) {
        if (on) notification.flags |= mask;
        else notification.flags &= ~mask;
    }

    public Notification build() {
        int flags = notification.flags;
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, channelId)
            .setSmallIcon(notification.icon)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setSubText(subText)
            .setContentIntent(contentIntent)
            .setPriority(priority)
            .setVisibility(visibility)
            .setColor(color)
            .setCategory(category)
            .setPublicVersion(publicVersion)
            .setTimeoutAfter(timeoutAfter)
            .setSilent(silent)
            .setOngoing((flags & Notification.FLAG_ONGOING_EVENT) != 0)
            .setOnlyAlertOnce((flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
            .setAutoCancel((flags & Notification.FLAG_AUTO_CANCEL) != 0)
            .setDefaults(notification.defaults)
            .setVibrate(notification.vibrate);
        if (notification.sound != null) b.setSound(notification.sound);
        if (progressMax > 0) b.setProgress(progressMax, progress, false);
        if (fullScreenIntent != null) {
            b.setFullScreenIntent(fullScreenIntent, (flags & Notification.FLAG_HIGH_PRIORITY) != 0);
        }
        if (style != null) b.setStyle(new NotificationCompat.BigTextStyle().bigText(style.bigText));
        Notification n = b.build();
        n.flags |= flags;
        return n;
    }
}
