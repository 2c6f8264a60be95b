package channels;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;

import notifications.AudioAttributesHelper;

/**
 * The app's fixed notification channels (API 26+): alerts, the ride in progress, the online
 * status and the safety recording. Each channel is created here, its settings are applied by the
 * setters, and the caller registers it with NotificationManager.
 */
public final class NotificationChannels {

    public static final String ALERT = "drivo_alertes";
    public static final String LIVE = "drivo_course";
    public static final String ONLINE = "drivo_en_ligne";
    public static final String SAFETY = "drivo_securite";

    private NotificationChannels() {}

    public static NotificationChannel createAlertChannel() {
        NotificationChannel ch = new NotificationChannel(ALERT, "Alertes Drivo", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Commandes, appels et messages");
        return ch;
    }

    // Son de notification par défaut du téléphone
    public static void setAlertSound(NotificationChannel ch) {
        ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            AudioAttributesHelper.build(AudioAttributesHelper.setUsage(AudioAttributesHelper.setContentType(
                AudioAttributesHelper.newBuilder(), AudioAttributes.CONTENT_TYPE_SONIFICATION),
                AudioAttributes.USAGE_NOTIFICATION)));
    }

    public static void setAlertVibration(NotificationChannel ch) {
        ch.enableVibration(true);
        ch.setVibrationPattern(new long[]{0, 400, 200, 400});
    }

    public static void setAlertLights(NotificationChannel ch) {
        ch.enableLights(true);
        ch.setLightColor(Color.parseColor("#E6485C"));
    }

    public static NotificationChannel createLiveChannel() {
        return new NotificationChannel(LIVE, "Course en cours", NotificationManager.IMPORTANCE_DEFAULT);
    }

    // Ni son ni vibration : la notification est mise à jour à chaque étape de la course
    public static void setLiveChannelSilent(NotificationChannel ch) {
        ch.setSound(null, null);
        ch.enableVibration(false);
    }

    public static NotificationChannel createOnlineChannel() {
        NotificationChannel ch = new NotificationChannel(ONLINE, "Drivo Pro en ligne", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Statut en ligne et envoi de la position");
        return ch;
    }

    public static NotificationChannel createSafetyChannel() {
        NotificationChannel ch = new NotificationChannel(SAFETY, "Enregistrement de sécurité", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Enregistrement audio pendant la course");
        return ch;
    }

    // Permanent notification: no badge on the app icon.
    public static void prepareChannel(NotificationChannel ch) {
        ch.setShowBadge(false);
    }

    // Permanent notification: shown on the lock screen, without sound or vibration.
    public static void configureChannel(NotificationChannel ch) {
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        setLiveChannelSilent(ch);
    }

    /** Builder of the ride's Live Update (API 36), on the live channel. */
    public static Notification.Builder builder(Context ctx) {
        return new Notification.Builder(ctx, LIVE);
    }
}
