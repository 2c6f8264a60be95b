/*
 * Thin static wrappers around Notification.ProgressStyle and Notification.Builder members, so
 * callers reach these newer platform types through one class.
 */
package cm.drivo.pro;

import android.app.Notification;

/**
 * Appels Notification.ProgressStyle et Notification.Builder isolés dans des méthodes statiques.
 */
public abstract class NotificationHelper {
  public static Notification.ProgressStyle.Segment newSegment() {
    // Each new segment has a length of 100.
    return new Notification.ProgressStyle.Segment(100);
  }

  public static Notification.ProgressStyle newProgressStyle() {
    return new Notification.ProgressStyle();
  }

  public static Notification.ProgressStyle styleByProgress(Notification.ProgressStyle style) {
    // Returns the same style after switching on styling by progress.
    return style.setStyledByProgress(true);
  }

  public static void setShortCriticalText(Notification.Builder builder, String text) {
    builder.setShortCriticalText(text);
  }
}
