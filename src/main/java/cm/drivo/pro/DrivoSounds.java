package cm.drivo.pro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Sons de notification, un réglage indépendant par événement. Chaque
 * événement choisit son mode (sons Drivo et leurs variantes, son système,
 * vibreur ou silence) ; le style global et le choix par événement sont
 * gardés dans les préférences « drivo_sounds ».
 *
 * Le son d'une notification est lié au canal à sa création : chaque mode
 * a donc son propre canal (channelId), et ensure() ne garde que celui du
 * mode choisi pour chaque événement.
 */
final class DrivoSounds {

    /** Fichier de préférences des réglages de son. */
    private static final String PREFS = "drivo_sounds";

    /** Anciens canaux, supprimés à chaque ensure(). */
    private static final String[] OBSOLETE = {
        "drivo_courses", "drivo_annulations", "drivo_suggestions", "drivo_appels",
    };

    private DrivoSounds() {}

    /** Modes de son possibles pour un évènement. */
    static final List<String> MODES = Arrays.asList("drivo", "drivo2", "drivo3", "system", "vibrate", "silent");

    /** Évènements qui ont leur propre canal. */
    static final List<String> APP = Arrays.asList(
        "call", "request", "raise", "accepted", "onboard", "cancel", "message", "credit", "debit", "bonus", "safety");

    /** Style par défaut des sons Drivo (« système » = son système d'origine). */
    static final String STYLE_DRIVO = "drivo";
    static final String STYLE_SYSTEM = "system";

    /** Évènements qui proposent les variantes drivo2 et drivo3. */
    static final List<String> VARIANTS = Arrays.asList("request", "call", "message", "arrived");

    /** L'évènement a-t-il son propre canal ? */
    public static boolean has(String event) {
        // Null is checked first so that a missing event name simply counts as having no channel of
        // its own.
        return event != null && APP.contains(event);
    }

    /** Nom de la ressource raw du son d'un évènement dans un mode ;
     *  null → pas de son embarqué (système, vibreur, silence). */
    public static String raw(String event, String mode) {
        // Only the three Drivo modes map to a bundled sound. For example, raw("call", "drivo2")
        // gives "drivo_call_2". The system, vibrate and silent modes get null.
        if (STYLE_DRIVO.equals(mode)) return "drivo_" + event;
        if ("drivo2".equals(mode)) return "drivo_" + event + "_2";
        if ("drivo3".equals(mode)) return "drivo_" + event + "_3";
        return null;
    }

    /** La suite de notifications choisie (Paramètres > Sons de notification). */
    public static String style(Context ctx) {
        // Any stored value other than "system", including a missing one, reads as the Drivo style.
        return STYLE_SYSTEM.equals(prefs(ctx).getString("style", STYLE_DRIVO))
            ? STYLE_SYSTEM : STYLE_DRIVO;
    }

    /** Le mode de son de l'évènement ; sans choix valide, celui du style global. */
    public static String mode(Context ctx, String event) {
        String base = STYLE_SYSTEM.equals(style(ctx)) ? STYLE_SYSTEM : STYLE_DRIVO;
        // sécurité/SOS : toujours le style global, quel que soit le son réglé
        if ("safety".equals(event)) return base;
        String picked = null;
        try {
            // The stored events value is a JSON object that maps an event to a mode, such as
            // {"call":"system"}. If the JSON cannot be parsed, the exception leaves picked null,
            // so the global style applies.
            picked = new JSONObject(prefs(ctx).getString("events", "{}"))
                .optString(event, null);
        } catch (Exception ignored) {}
        // A missing or unknown mode falls back to the global style rather than being used as a
        // channel suffix.
        if (picked == null || !MODES.contains(picked)) return base;
        // variante sur un évènement qui n'en a pas : son Drivo de base
        if (("drivo2".equals(picked) || "drivo3".equals(picked))
                && !VARIANTS.contains(event)) return STYLE_DRIVO;
        // silence sur une demande ou un appel : on garde la vibration
        if ("silent".equals(picked) && ("request".equals(event) || "call".equals(event))) {
            return "vibrate";
        }
        return picked;
    }

    /**
     * Returns null for an event that is not listed here, and ensure() then skips that event. In
     * each vibration pattern the first value is the delay before vibrating. After that, values
     * alternate between vibrating and pausing. For example, {0, 400, 200, 400, 200, 400} gives
     * three 400 ms pulses with 200 ms gaps.
     */
    private static Spec spec(String event) {
        switch (event) {
            case "request": return new Spec("Nouvelles demandes", "Nouvelle demande de course près de vous", true, new long[]{0, 400, 200, 400, 200, 400}, true);
            case "suggest": return new Spec("Suggestions Drivo", "Rappels de vos trajets habituels, offres et points (coupez ce canal pour ne plus les entendre)", true, new long[]{0, 120, 80, 120}, false);
            case "call": return new Spec("Appels Drivo", "Appel entrant du chauffeur ou du passager (sonnerie répétée)", true, new long[]{0, 800, 400, 800, 400, 800}, true);
            case "message": return new Spec("Messages Drivo", "Nouveau message du chauffeur ou du passager", true, new long[]{0, 120, 80, 120}, false);
            case "raise": return new Spec("Prix augmenté", "Le passager augmente son prix, le chauffeur change son offre", true, new long[]{0, 150, 100, 150}, true);
            case "accepted": return new Spec("Course acceptée", "Course attribuée, chauffeur en route", true, new long[]{0, 250, 120, 250}, true);
            case "cancel": return new Spec("Courses annulées", "Le passager ou le chauffeur a annulé", true, new long[]{0, 300, 150, 300}, true);
            case "bonus": return new Spec("Rappels et créneaux bonus", "Créneaux à prime, rappels", false, new long[]{0, 120, 80, 120}, false);
            case "credit": return new Spec("Solde crédité", "Recharge, prime, remboursement", false, new long[]{0, 60, 40, 60}, false);
            case "debit": return new Spec("Débit et crédit faible", "Commission, crédit bientôt épuisé", false, new long[]{0, 200}, false);
            // sécurité/SOS : importance haute, vibration forte, visible sur l'écran verrouillé
            case "safety": return new Spec("Sécurité et SOS", "Alerte prise en compte, vérifications de sécurité", true, new long[]{0, 600, 200, 600}, true);
            case "offer": return new Spec("Nouvelles offres", "Un chauffeur vous propose un prix", true, new long[]{0, 200, 100, 200}, true);
            case "arrived": return new Spec("Chauffeur arrivé", "Votre chauffeur est au point de départ", true, new long[]{0, 500, 200, 500}, true);
            case "onboard": return new Spec("Passager à bord", "Course démarrée", false, new long[]{0, 150}, true);
            case "done": return new Spec("Course terminée", "Arrivée à destination, paiement", false, new long[]{0, 150}, true);
            default: return null;
        }
    }

    public static final class Spec {
        final String name;
        final String desc;
        /** true → importance haute, sinon importance par défaut. */
        final boolean high;
        /** Motif de vibration (ms). */
        final long[] vibration;
        /** Visible sur l'écran verrouillé (VISIBILITY_PUBLIC) ;
         * le reste reste en privé. */
        final boolean publicLock;

        public Spec(String name, String desc, boolean high, long[] vibration, boolean publicLock) {
            this.name = name;
            this.desc = desc;
            this.high = high;
            this.vibration = vibration;
            this.publicLock = publicLock;
        }
    }

    /**
     * A null events value keeps the per-event choices already stored. ensure() runs afterwards so
     * the channels match the new modes right away.
     */
    public static void setStyle(Context ctx, String style, String events) {
        SharedPreferences.Editor ed = prefs(ctx).edit()
            .putString("style", STYLE_SYSTEM.equals(style) ? STYLE_SYSTEM : STYLE_DRIVO);
        if (events != null) ed.putString("events", events);
        ed.apply();
        ensure(ctx);
    }

    public static boolean muted(Context ctx, String event) {
        // Channels only exist from Android O, so older systems never report an event as muted.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return false;
        String id = channel(ctx, event);
        android.app.NotificationManager nm = ctx.getSystemService(android.app.NotificationManager.class);
        if (id == null || nm == null) return false;
        android.app.NotificationChannel ch = nm.getNotificationChannel(id);
        // IMPORTANCE_NONE means the user blocked this channel in the system settings.
        return ch != null && ch.getImportance() == android.app.NotificationManager.IMPORTANCE_NONE;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Canal de l'évènement dans son mode actuel ; null si l'évènement n'a pas de canal propre. */
    public static String channel(Context ctx, String event) {
        if (!has(event)) return null;
        return channelId(event, mode(ctx, event));
    }

    /** Identifiant du canal d'un évènement pour un mode donné. */
    public static String channelId(String event, String mode) {
        // mode must not be null, because a switch on a null String throws. mode() never returns
        // null. The "drivo" mode and any unknown mode share the default id. For example, "request"
        // gives "drivo2_request", "drivo2_request_3" for drivo3, and "drivo2v_request" for
        // vibrate.
        switch (mode) {
            case "drivo2": return "drivo2_" + event + "_2";
            case "drivo3": return "drivo2_" + event + "_3";
            case "silent": return "drivo2m_" + event;
            case "system": return "drivo2s_" + event;
            case "vibrate": return "drivo2v_" + event;
            default: return "drivo2_" + event;
        }
    }

    /** L'évènement utilise-t-il le son système ? */
    public static boolean defaultSound(Context ctx, String event) {
        return has(event) && STYLE_SYSTEM.equals(mode(ctx, event));
    }

    /** Crée le canal de chaque évènement selon son mode et supprime ceux des autres modes. */
    public static void ensure(Context ctx) {
        // Below Android O there are no channels, so nothing is done.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm != null) {
                AudioAttributes eventAttrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                AudioAttributes ringAttrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                for (String old : OBSOLETE) {
                    nm.deleteNotificationChannel(old);
                }
                for (String event : APP) {
                    Spec spec = spec(event);
                    if (spec == null) continue;
                    String mode = mode(ctx, event);
                    String id = channelId(event, mode);
                    // un canal par mode : seul celui du mode choisi reste
                    for (String other : MODES) {
                        if (!channelId(event, other).equals(id)) {
                            nm.deleteNotificationChannel(channelId(event, other));
                        }
                    }
                    // Low importance makes no sound, so silent mode still shows the notification
                    // without ringing.
                    boolean silent = "silent".equals(mode);
                    NotificationChannel ch = new NotificationChannel(id, spec.name,
                        silent ? NotificationManager.IMPORTANCE_LOW
                            : spec.high ? NotificationManager.IMPORTANCE_HIGH
                            : NotificationManager.IMPORTANCE_DEFAULT);
                    ch.setDescription(spec.desc);
                    String res = raw(event, mode);
                    // Calls use ringtone audio attributes, and every other event uses
                    // notification-event attributes.
                    boolean call = "call".equals(event);
                    if (res != null) {
                        ch.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/" + res),
                            call ? ringAttrs : eventAttrs);
                    } else if (STYLE_SYSTEM.equals(mode)) {
                        // son système : la sonnerie pour les appels, le son par défaut du canal sinon
                        if (call) {
                            ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), ringAttrs);
                        }
                    } else {
                        // In vibrate and silent modes the sound is removed explicitly.
                        ch.setSound(null, null);
                    }
                    // Vibration is off only in silent mode. Vibrate and the sound modes keep the
                    // event's pattern.
                    ch.enableVibration(!silent);
                    if (!silent) {
                        ch.setVibrationPattern(spec.vibration);
                    }
                    ch.setLockscreenVisibility(spec.publicLock
                        ? Notification.VISIBILITY_PUBLIC : Notification.VISIBILITY_PRIVATE);
                    // If a channel with this id already exists, this call leaves its sound,
                    // vibration and importance unchanged. That keeps repeated calls from resetting
                    // the user's channel settings.
                    nm.createNotificationChannel(ch);
                }
            }
        }
    }

    /** URI android.resource du son de l'évènement dans son mode actuel (ou null). */
    public static Uri sound(Context ctx, String event) {
        // This is null for the system, vibrate and silent modes, and for events without a channel
        // of their own.
        String res = has(event) ? raw(event, mode(ctx, event)) : null;
        if (res == null) return null;
        return Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/" + res);
    }

    /** Motif de vibration de l'évènement ; null en silence ou sans canal propre. */
    public static long[] vibration(Context ctx, String event) {
        Spec spec = has(event) ? spec(event) : null;
        // The pattern is returned in every mode except silent, including the system and vibrate
        // modes.
        if (spec != null && !"silent".equals(mode(ctx, event))) return spec.vibration;
        return null;
    }
}
