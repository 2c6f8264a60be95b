/*
 * Exposes native helpers to the web layer through a Capacitor plugin: alert notifications with
 * per-event sounds, an ongoing ride-progress notification, a one-shot location fix, window
 * controls, a foreground online service and shortcuts into system settings. Each @PluginMethod
 * reads its options from the PluginCall and ends it with exactly one resolve or reject. load
 * registers the notification channels. DrivoSounds supplies the per-event channel, sound and
 * vibration that notify and soundState use. Ordinary alerts take increasing ids, while the call
 * and live notifications reuse fixed ids so that cancelCall and hide can remove them.
 * backgroundStatus reads OnlineService's static fields and shared preferences to report on the
 * service.
 */
package cm.drivo.pro;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import channels.NotificationChannels;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import notifications.AudioAttributesHelper;
import notifications.NotificationBuilder;
import notifications.TextStyle;

/**
 * Registered with Capacitor under the name LiveRide; its single alias, notifications, maps to the
 * runtime notification permission that requestPermission asks for and permissionCallback reads.
 */
@CapacitorPlugin(
    name = "LiveRide",
    permissions = {
        @Permission(alias = "notifications", strings = {Manifest.permission.POST_NOTIFICATIONS}),
    }
)
public class LiveRidePlugin extends Plugin {

    // Fallback channel for notify when DrivoSounds returns no channel for the event.
    private static final String CH_ALERT = "drivo_alertes";
    // Channel used for the progress notification only on systems below API 36.
    private static final String CH_LIVE = "drivo_course";
    // Fixed id for the ride-progress notification; every show call re-posts under it, so the
    // notification updates in place and hide can cancel it.
    private static final int ID_LIVE = 4242;
    // Fixed id for the incoming-call notification, so a new call replaces the previous one and
    // cancelCall removes it; it lies outside the range alertId counts through upward from 5000.
    private static final int ID_CALL = 4345;
    // Écrans « démarrage automatique » connus par constructeur : {paquet, activité}
    private static final String[][] AUTOSTART = {
        {"com.transsion.phonemaster", "com.cyin.himgr.autostart.AutoStartActivity"},
        {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
        {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
        {"com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
        {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
        {"com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"},
        {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
        {"com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"}
    };

    // Next id for an ordinary alert, incremented after each post so alerts stack rather than
    // replace each other; as an instance field it starts again at 5000 for each new plugin
    // instance.
    private int alertId = 5000;

    @Override
    public void load() {
        // Channels exist only from API 26; on earlier systems notify sets sound and vibration on
        // each notification itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getContext().getSystemService(NotificationManager.class);

            // Sound, vibration and lights are configured before the channel is registered, because
            // a channel's sound and vibration cannot be changed by the app once it exists.
            NotificationChannel alert = NotificationChannels.createAlertChannel();
            NotificationChannels.setAlertSound(alert);
            NotificationChannels.setAlertVibration(alert);
            NotificationChannels.setAlertLights(alert);
            nm.createNotificationChannel(alert);

            // The live channel is silenced so progress updates make no sound.
            NotificationChannel live = NotificationChannels.createLiveChannel();
            NotificationChannels.setLiveChannelSilent(live);
            nm.createNotificationChannel(live);
        }

        // Runs on every API level, after the channels are set up.
        DrivoSounds.ensure(getContext());
    }

    // État du son du téléphone et du canal de l'événement demandé.
    @PluginMethod
    public void soundState(PluginCall call) {
        JSObject out = new JSObject();
        AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // If no AudioManager is available, the ringer is reported as normal.
        int mode = audio != null ? audio.getRingerMode() : AudioManager.RINGER_MODE_NORMAL;
        out.put("ringer", mode == AudioManager.RINGER_MODE_SILENT ? "silent"
            : mode == AudioManager.RINGER_MODE_VIBRATE ? "vibrate" : "normal");
        out.put("style", DrivoSounds.style(getContext()));
        String ev = call.getString("event");
        // channelOn is true when no event is given; otherwise it is the inverse of
        // DrivoSounds.muted for that event.
        out.put("channelOn", ev == null || !DrivoSounds.muted(getContext(), ev));
        // Uses granted(), so this is always true below API 33 even if the user has turned
        // notifications off.
        out.put("notifications", granted());
        call.resolve(out);
    }

    // Enregistre le style de son et renvoie le style actif.
    @PluginMethod
    public void setSoundStyle(PluginCall call) {
        // The style defaults to "drivo" and events may be null; the reply reads the style back
        // from DrivoSounds instead of echoing the argument.
        DrivoSounds.setStyle(getContext(), call.getString("style", "drivo"), call.getString("events"));
        JSObject out = new JSObject();
        out.put("style", DrivoSounds.style(getContext()));
        call.resolve(out);
    }

    // Garde l'écran allumé tant que « on » est vrai.
    @PluginMethod
    public void keepScreenOn(PluginCall call) {
        // A missing on counts as true; Boolean.TRUE.equals keeps a null from being unboxed.
        final boolean on = Boolean.TRUE.equals(call.getBoolean("on", true));
        // The window change is posted to the UI thread and the call resolves without waiting for
        // it; the last runnable argument is 0 here and 1 in immersive.
        getActivity().runOnUiThread(new LiveRideRunnable(this, on, 0));
        call.resolve();
    }

    // Mode plein écran immersif (barres système masquées, réaffichées par un glissement).
    @PluginMethod
    public void immersive(PluginCall call) {
        final boolean on = Boolean.TRUE.equals(call.getBoolean("on", true));
        getActivity().runOnUiThread(new LiveRideRunnable(this, on, 1));
        call.resolve();
    }

    // Capacitor finds this method by name after requestPermission asks for the notifications
    // alias, and it replies with the resulting permission state as granted.
    @PermissionCallback
    private void permissionCallback(PluginCall call) {
        JSObject out = new JSObject();
        out.put("granted", getPermissionState("notifications") == PermissionState.GRANTED);
        call.resolve(out);
    }

    // Below API 33 there is no runtime notification permission, so this returns true;
    // backgroundStatus reports the user's on/off switch separately through
    // areNotificationsEnabled.
    private boolean granted() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED;
    }

    // ── Notification d'alerte ; « order » et « call » passent aussi en plein écran.
    @PluginMethod
    public void notify(PluginCall call) {
        // Rejects before any builder work is done.
        if (!granted()) { call.reject("Notifications non autorisées"); return; }

        String kind = call.getString("kind", "alert");
        // Maps kind to a default sound event: order to request, cancel to cancel, call to call,
        // anything else to null. An explicit event argument overrides this, so kind "order" with
        // event "cancel" uses the cancel sound.
        String eventForStyle = "order".equals(kind) ? "request"
            : "cancel".equals(kind) ? "cancel"
            : "call".equals(kind) ? "call" : null;
        String event = call.getString("event", eventForStyle);
        // Canal au son du style ; sinon, canal d'alerte par défaut
        String channel = DrivoSounds.channel(getContext(), event);
        // A null channel leaves the notification on CH_ALERT and also skips the pre-Android 8
        // sound block below.
        String chan = channel != null ? channel : CH_ALERT;

        NotificationBuilder b = new NotificationBuilder(getContext(), chan);
        b.notification.icon = R.drawable.ic_stat_drivo;
        // Title and text pass through safeText, and the same text fills both the collapsed line
        // and the expanded big-text style.
        b.contentTitle = NotificationBuilder.safeText(call.getString("title", "Drivo"));
        b.contentText = NotificationBuilder.safeText(call.getString("text", ""));
        TextStyle bigText = new TextStyle();
        bigText.bigText = NotificationBuilder.safeText(call.getString("text", ""));
        b.setStyle(bigText);
        b.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        // Maximum priority and public visibility are set on the notification itself, and they take
        // effect on systems without channels and on the lock screen.
        b.priority = Notification.PRIORITY_MAX;
        b.visibility = Notification.VISIBILITY_PUBLIC;
        // An unparsable color falls back to the default through parseColor.
        b.color = parseColor(call.getString("color", "#E6485C"));
        // Tap = ouvre l'app
        b.contentIntent = openApp();

        // Android < 8 : pas de canaux, le son et la vibration sont posés sur la notification
        if (channel != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Precedence: a custom sound URI first, then the system default sound, and silent only
            // when the event also has no vibration pattern.
            Uri snd = DrivoSounds.sound(getContext(), event);
            if (snd != null) {
                Notification n = b.notification;
                n.sound = snd;
                n.audioStreamType = Notification.STREAM_DEFAULT;
                n.audioAttributes = AudioAttributesHelper.build(AudioAttributesHelper.setUsage(
                    AudioAttributesHelper.setContentType(AudioAttributesHelper.newBuilder(),
                        AudioAttributes.CONTENT_TYPE_SONIFICATION),
                    AudioAttributes.USAGE_NOTIFICATION));
            } else if (DrivoSounds.defaultSound(getContext(), event)) {
                b.notification.defaults = Notification.DEFAULT_SOUND;
            } else {
                // silent is set only when there is neither sound nor vibration, so a vibrating
                // event still alerts.
                b.silent = DrivoSounds.vibration(getContext(), event) == null;
            }
            // Vibration is applied whichever sound branch ran.
            if (DrivoSounds.vibration(getContext(), event) != null) {
                b.notification.vibrate = DrivoSounds.vibration(getContext(), event);
            }
        }

        // Commande ou appel : intention plein écran vers MainActivity
        if ("order".equals(kind) || "call".equals(kind)) {
            // With SINGLE_TOP an existing MainActivity on top is reused rather than stacked; the
            // drivo_fullscreen extra carries the kind.
            Intent full = new Intent(getContext(), MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("drivo_fullscreen", kind);
            // Separate request codes (2 for call, 1 for order, 0 in openApp) keep the
            // PendingIntents apart, and FLAG_UPDATE_CURRENT refreshes the extra when the same kind
            // is posted again.
            b.fullScreenIntent = PendingIntent.getActivity(getContext(), "call".equals(kind) ? 2 : 1,
                full, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            b.setFlag(Notification.FLAG_HIGH_PRIORITY, true);
            // Only call and order reach this point, so anything that is not a call is categorised
            // as a message.
            b.category = "call".equals(kind)
                ? Notification.CATEGORY_CALL
                : Notification.CATEGORY_MESSAGE;
            // Appel : retiré automatiquement au bout de 45 s
            if ("call".equals(kind)) b.timeoutAfter = 45000L;
        }

        Notification notif = b.build();
        if ("call".equals(kind)) notif.flags |= Notification.FLAG_INSISTENT; // l'appel sonne jusqu'à action

        try {
            // Un appel remplace l'appel précédent ; chaque alerte prend un nouvel id
            NotificationManagerCompat.from(getContext())
                .notify("call".equals(kind) ? ID_CALL : alertId++, notif);
        } catch (SecurityException e) {
            // A SecurityException while posting is reported with the same message as the
            // permission check at the top.
            call.reject("Notifications non autorisées"); return;
        }
        call.resolve();
    }

    // ── État d'arrière-plan (diagnostic) ───────────────────────────────────────────────────
    @PluginMethod
    public void backgroundStatus(PluginCall call) {
        Context ctx = getContext();
        JSObject out = new JSObject();
        // String.valueOf guards against null build fields, and Locale.ROOT keeps the lower-cased
        // values the same whatever the device language.
        out.put("manufacturer", String.valueOf(Build.MANUFACTURER).toLowerCase(Locale.ROOT));
        out.put("brand", String.valueOf(Build.BRAND).toLowerCase(Locale.ROOT));
        out.put("model", Build.MODEL);
        out.put("sdk", Build.VERSION.SDK_INT);
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // With no PowerManager, ignoringBattery defaults to true and powerSave to false, so
        // nothing is reported as restrictive.
        out.put("ignoringBattery", pm == null || pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
        out.put("powerSave", pm != null && pm.isPowerSaveMode());
        // isBackgroundRestricted needs API 28, so on older systems am stays null and the flag
        // reads false.
        ActivityManager am = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE) : null;
        out.put("backgroundRestricted", am != null && am.isBackgroundRestricted());
        // Depuis l'API 34, l'alerte plein écran dépend d'une permission que l'utilisateur peut refuser.
        boolean fullScreen = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // A missing NotificationManager counts as allowed.
            fullScreen = nm == null || nm.canUseFullScreenIntent();
        }
        out.put("fullScreen", fullScreen);
        out.put("notifications", NotificationManagerCompat.from(ctx).areNotificationsEnabled());
        // Only the channel for the request event is checked here.
        out.put("requestChannelOn", !DrivoSounds.muted(ctx, "request"));
        SharedPreferences sp = OnlineService.prefs(ctx);
        out.put("serviceRunning", OnlineService.running);
        // True when the stored preference says online but the static running flag in this process
        // is false, e.g. online=true and running=false gives true.
        out.put("killedWhileOnline", sp.getBoolean("online", false) && !OnlineService.running);
        // Reads 0 when no start time was stored.
        out.put("onlineSince", sp.getLong("startedAt", 0L));
        // Takes the newer of the in-memory and stored send times; after a process restart the
        // in-memory value of 0 loses to the stored one.
        out.put("lastSentAt", Math.max(OnlineService.lastSentAt, sp.getLong("lastSentAt", 0L)));
        // Diagnostic : dernier passage HTTP du service.
        out.put("lastHttp", OnlineService.lastHttp);
        call.resolve(out);
    }

    // ── Position unique, avec délai maximal ─────────────────────────────────────────────────
    @PluginMethod
    public void locationCheck(PluginCall call) {
        Context ctx = getContext();
        boolean fine = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
        // Either fine or coarse is enough, but coarse alone rules out GPS below.
        if (!fine && !coarse) { call.reject("Localisation non autorisée"); return; }
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) { call.reject("Localisation indisponible"); return; }
        // Only providers enabled at this moment are considered.
        List<String> enabled = lm.getProviders(true);
        String provider;
        // Préférence : fused (Android 12+), GPS si la position précise est autorisée, puis réseau
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && enabled.contains(LocationManager.FUSED_PROVIDER)) provider = LocationManager.FUSED_PROVIDER;
        else if (fine && enabled.contains(LocationManager.GPS_PROVIDER)) provider = LocationManager.GPS_PROVIDER;
        else if (enabled.contains(LocationManager.NETWORK_PROVIDER)) provider = LocationManager.NETWORK_PROVIDER;
        else provider = null;

        if (provider == null) { call.reject("Localisation désactivée"); return; }
        // The timeout is clamped to 2–30 s: 500 becomes 2000, 60000 becomes 30000, and an absent
        // value gives 10000.
        int timeoutMs = Math.max(2000, Math.min(30000, call.getInt("timeout", 10000)));
        Handler main = new Handler(Looper.getMainLooper());
        // done ensures the call is settled once: every resolve or reject path must first win
        // compareAndSet(false, true), so a fix arriving after a timeout, or a timeout after a fix,
        // is ignored.
        AtomicBoolean done = new AtomicBoolean(false);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                CancellationSignal cancel = new CancellationSignal();
                // The timeout runs on the main looper. If it fires first it cancels the request,
                // so a late result is dropped by onLocationResult.
                main.postDelayed(() -> handleCurrentLocationTimeout(done, cancel, call), timeoutMs);
                Executor executor = ContextCompat.getMainExecutor(ctx);
                // The result is delivered on the main executor, the same thread as the timeout,
                // and handed to LocationConsumer along with the shared flag and the chosen
                // provider.
                lm.getCurrentLocation(provider, cancel, executor, new LocationConsumer(done, call, provider));
            } else {
                // Path for API 29 and below: a single update through a listener on the main
                // looper.
                LocationListener listener = new LocationListener() {
                    @Override public void onLocationChanged(Location location) {
                        if (!done.compareAndSet(false, true)) return;
                        call.resolve(locationToJson(location, provider));
                    }
                    @Override public void onProviderEnabled(String p) {}
                    @Override public void onProviderDisabled(String p) {}
                    @Override public void onStatusChanged(String p, int s, Bundle e) {}
                };
                // The timeout is posted only after the request succeeds; if requestSingleUpdate
                // throws, the catch blocks settle the call instead.
                lm.requestSingleUpdate(provider, listener, Looper.getMainLooper());
                // DispatchRunnable receives the same flag, manager, listener and call that
                // onLocationListenerTimeout takes.
                main.postDelayed(new DispatchRunnable(done, lm, listener, call, 0), timeoutMs);
            }
        } catch (SecurityException e) {
            // Permission retirée entre-temps
            if (done.compareAndSet(false, true)) call.reject("Localisation non autorisée");
        } catch (IllegalArgumentException e) {
            // Fournisseur inconnu
            if (done.compareAndSet(false, true)) call.reject("Localisation indisponible");
        }
    }

    // Runs on the main looper on API 30 and above; when it wins the flag it cancels the pending
    // getCurrentLocation request and then rejects.
    private static void handleCurrentLocationTimeout(AtomicBoolean done, CancellationSignal cancel, PluginCall call) {
        if (done.compareAndSet(false, true)) {
            cancel.cancel();
            call.reject("Délai dépassé : pas de position GPS");
        }
    }

    // Délai dépassé pour le LocationListener (API ≤ 29)
    static void onLocationListenerTimeout(AtomicBoolean done, LocationManager lm, LocationListener listener, PluginCall call) {
        // removeUpdates detaches the listener so it cannot deliver after the rejection.
        if (done.compareAndSet(false, true)) {
            lm.removeUpdates(listener);
            call.reject("Délai dépassé : pas de position GPS");
        }
    }

    // Matches the getCurrentLocation result: that API may deliver a null location when no fix is
    // found, and this is rejected rather than resolved.
    static void onLocationResult(AtomicBoolean done, PluginCall call, String provider, Location location) {
        if (!done.compareAndSet(false, true)) return;
        if (location == null) call.reject("Position introuvable"); else call.resolve(locationToJson(location, provider));
    }

    // accuracy is null when the fix has none, time is the fix time in epoch milliseconds, and
    // provider is the one chosen in locationCheck rather than read from the fix.
    private static JSObject locationToJson(Location loc, String provider) {
        JSObject coords = new JSObject();
        coords.put("lat", loc.getLatitude());
        coords.put("lng", loc.getLongitude());
        coords.put("accuracy", loc.hasAccuracy() ? loc.getAccuracy() : null);
        coords.put("time", loc.getTime());
        // isMock() n'existe qu'à partir de l'API 31
        coords.put("mock", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? loc.isMock() : loc.isFromMockProvider());
        coords.put("provider", provider);
        return coords;
    }

    // Fiche de l'app dans les réglages système
    private Intent appDetails() {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getContext().getPackageName()));
    }

    // Starts the intent in a new task and turns any failure, such as no activity matching a given
    // component, into false so callers can fall through to the next screen.
    private boolean launch(Intent intent) {
        try {
            getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Tap target for notifications: setFlags replaces the launch intent's flags with
    // SINGLE_TOP|CLEAR_TOP, so the existing task is brought forward instead of stacking a new
    // activity.
    private PendingIntent openApp() {
        Context ctx = getContext();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (launch != null) launch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(ctx, 0, launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // The static entry points forward to the private window methods of the given plugin instance.
    static void applyKeepScreenOn(LiveRidePlugin plugin, boolean on) {
        plugin.applyKeepScreenOnWindow(on);
    }

    static void applyImmersive(LiveRidePlugin plugin, boolean on) {
        plugin.applyImmersiveWindow(on);
    }

    // Window flags are changed on the UI thread, which is why keepScreenOn posts through
    // runOnUiThread.
    private void applyKeepScreenOnWindow(boolean on) {
        if (on) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // When on, a swipe shows the bars briefly before they hide again; when off, the bars are shown
    // for good.
    private void applyImmersiveWindow(boolean on) {
        Window window = getActivity().getWindow();
        View decor = window.getDecorView();
        // WindowInsetsControllerCompat picks the implementation for the API level.
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decor);

        // 519 : masque de toutes les barres système
        if (on) {
            // The behavior is set before hide so the first hide already uses it.
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(519);
        } else {
            controller.show(519);
        }
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        JSObject out = new JSObject();
        // Reports "app" when the details screen opened and "none" otherwise; it never rejects.
        out.put("opened", launch(appDetails()) ? "app" : "none");
        call.resolve(out);
    }

    // Ouvre l'écran de démarrage automatique du constructeur, sinon son gestionnaire, sinon la fiche de l'app
    @PluginMethod
    public void openAutostartSettings(PluginCall call) {
        JSObject out = new JSObject();
        // The first component that launches wins, and the reply names its package in component.
        for (String[] c : AUTOSTART) {
            Intent i = new Intent().setComponent(new ComponentName(c[0], c[1]));
            if (launch(i)) {
                out.put("opened", "autostart");
                out.put("component", c[0]);
                call.resolve(out);
                return;
            }
        }
        // Aucun écran de démarrage automatique : on lance un gestionnaire connu
        String[] managers = {"com.transsion.phonemaster", "com.miui.securitycenter",
            "com.huawei.systemmanager", "com.coloros.safecenter"};
        for (String pkg : managers) {
            // getLaunchIntentForPackage returns null for packages that are not installed, so
            // absent managers are skipped without a launch attempt.
            Intent i = getContext().getPackageManager().getLaunchIntentForPackage(pkg);
            if (i != null && launch(i)) {
                out.put("opened", "manager");
                out.put("component", pkg);
                call.resolve(out);
                return;
            }
        }
        // Dernier recours : fiche de l'app
        out.put("opened", launch(appDetails()) ? "app" : "none");
        call.resolve(out);
    }

    // Opens the battery optimization settings, else the app details;
    // reports which screen opened: "battery", "app", or "none".
    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        JSObject out = new JSObject();
        if (launch(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) out.put("opened", "battery");
        else if (launch(appDetails())) out.put("opened", "app");
        else out.put("opened", "none");
        call.resolve(out);
    }

    // Opens the Android 14+ full-screen intent permission screen, else the app details.
    @PluginMethod
    public void openFullScreenSettings(PluginCall call) {
        JSObject out = new JSObject();
        boolean ok = false;
        // Below API 34 ok stays false and the method goes straight to the app details screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ok = launch(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + getContext().getPackageName())));
        }
        out.put("opened", ok ? "fullscreen" : (launch(appDetails()) ? "app" : "none"));
        call.resolve(out);
    }

    // Ouvre les réglages de notification de l'app
    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        // Unlike the other settings openers, this one rejects on failure instead of reporting
        // "none".
        Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Android < 8 : pas de réglages de notification par app, seulement la fiche de l'app
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("Réglages indisponibles");
        }
    }

    @PluginMethod
    public void cancelCall(PluginCall call) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(getContext());
        // Cancels with a null tag and ID_CALL, which matches how notify posted the call; other
        // alerts are left in place.
        nm.cancel(null, ID_CALL);
        call.resolve();
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        // Skips the prompt when permission is already granted, which is always the case below API
        // 33, so permissionCallback runs only after a real request.
        if (granted()) {
            JSObject out = new JSObject();
            out.put("granted", true);
            call.resolve(out);
            return;
        }
        // The last argument names the callback method and must match permissionCallback exactly.
        requestPermissionForAlias("notifications", call, "permissionCallback");
    }

    // ── Notification persistante « EN LIGNE » ──
    @PluginMethod
    public void startOnline(PluginCall call) {
        Intent svc = new Intent(getContext(), OnlineService.class)
            .putExtra("title", call.getString("title", "Drivo Pro en ligne"))
            .putExtra("text", call.getString("text", "En attente de commandes près de vous"));
        // Serveur et jeton transmis au service seulement s'ils sont utilisables
        String server = call.getString("server");
        String token = call.getString("token");
        String legacyKey = call.getString("tokenKey");
        // Connection settings are added only when server starts with "http" and at least one token
        // form is present; otherwise the service receives only the title and text.
        if (server != null && (token != null || legacyKey != null) && server.startsWith("http")) {
            // Trailing slashes are stripped, so a server ending in "/api//" is passed on ending in
            // "/api".
            svc.putExtra("server", server.replaceAll("/+$", ""));
            if (token != null) svc.putExtra("token", token);
            if (legacyKey != null) svc.putExtra("tokenKey", legacyKey);
            // device and deviceName are copied even when they are null.
            svc.putExtra("device", call.getString("device"))
               .putExtra("deviceName", call.getString("deviceName"));
        }
        try {
            Context ctx = getContext();
            // From API 26 the service is started through startForegroundService; any failure is
            // rejected with the exception message appended.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ContextCompat.startForegroundService(ctx, svc);
            else ctx.startService(svc);
            call.resolve();
        } catch (Exception e) {
            call.reject("Service en ligne impossible : " + e.getMessage());
        }
    }

    @PluginMethod
    public void stopOnline(PluginCall call) {
        getContext().stopService(new Intent(getContext(), OnlineService.class));
        call.resolve();
    }

    // ── Live Update (Android 16) : progression de la course ──
    @PluginMethod
    public void show(PluginCall call) {
        if (!granted()) { call.reject("Notifications non autorisées"); return; }

        String title = call.getString("title", "Course Drivo");
        String text = call.getString("text", "");
        String subText = call.getString("subText", null);
        String chip = call.getString("chip", null);
        // Progress is clamped to 0–100: 150 becomes 100 and -5 becomes 0.
        int progress = Math.max(0, Math.min(100, call.getInt("progress", 0)));
        int color = parseColor(call.getString("color", "#E6485C"));

        Notification notif;
        Context ctx = getContext();
        // On API 36 and above, a platform ProgressStyle notification is built; older systems use
        // the compat builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
            // Icône du curseur facultative, fournie en data URI ; sinon la voiture par défaut
            Icon tracker = null;
            String trackerIcon = call.getString("trackerIcon", null);
            // Only strings starting with "data:image" are accepted, and the part after the first
            // comma is Base64-decoded; any decode failure or undecodable bitmap leaves tracker
            // null.
            if (trackerIcon != null && trackerIcon.startsWith("data:image")) {
                try {
                    byte[] bytes = Base64.decode(
                        trackerIcon.substring(trackerIcon.indexOf(',') + 1), Base64.DEFAULT);
                    Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bmp != null) tracker = Icon.createWithBitmap(bmp);
                } catch (Exception ignored) { /* icône optionnelle : icône par défaut */ }
            }
            // A single segment in the notification color fills the bar, and the tracker falls back
            // to the car drawable.
            Notification.ProgressStyle style = NotificationHelper.styleByProgress(NotificationHelper.newProgressStyle()).setProgress(progress)
                .setProgressTrackerIcon(tracker != null ? tracker
                    : Icon.createWithResource(ctx, R.drawable.ic_live_car))
                .setProgressSegments(Collections.singletonList(NotificationHelper.newSegment().setColor(color)));

            // Ongoing plus only-alert-once makes repeated show calls quiet in-place updates.
            Notification.Builder lb = NotificationChannels.builder(ctx)
                .setSmallIcon(R.drawable.ic_stat_drivo)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(style)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setColor(color)
                .setCategory(Notification.CATEGORY_NAVIGATION)
                .setContentIntent(openApp());
            if (subText != null) lb.setSubText(subText);
            // Demande de promotion en notification en cours, par la clé d'extra brute
            Bundle promo = new Bundle();
            promo.putBoolean("android.requestPromotedOngoing", true);
            lb.addExtras(promo);
            // A new builder is made on each call, so a show without chip leaves no short critical
            // text.
            if (chip != null) NotificationHelper.setShortCriticalText(lb, chip);
            notif = lb.build();
        } else {
            // < API 36 : notification en cours classique avec barre de progression
            NotificationBuilder b = new NotificationBuilder(ctx, CH_LIVE);
            b.notification.icon = R.drawable.ic_stat_drivo;
            b.contentTitle = NotificationBuilder.safeText(title);
            b.contentText = NotificationBuilder.safeText(text);
            // A maximum of 100 matches the clamped 0–100 progress.
            b.progressMax = 100;
            b.progress = progress;
            b.setFlag(Notification.FLAG_ONGOING_EVENT, true);
            b.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
            b.color = color;
            b.category = Notification.CATEGORY_NAVIGATION;
            b.priority = Notification.PRIORITY_DEFAULT;
            b.contentIntent = openApp();
            if (subText != null) b.subText = NotificationBuilder.safeText(subText);
            notif = b.build();
        }

        try {
            // Both paths post under ID_LIVE, so a later show replaces this one and hide removes
            // it.
            NotificationManagerCompat.from(ctx).notify(ID_LIVE, notif);
        } catch (SecurityException e) {
            call.reject("Notifications non autorisées"); return;
        }
        call.resolve();
    }

    @PluginMethod
    public void hide(PluginCall call) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(getContext());
        // Removes only the live notification; alerts and the call notification stay.
        nm.cancel(null, ID_LIVE);
        call.resolve();
    }

    private int parseColor(String hex) {
        // Any parse failure, including a null or malformed string, returns the same default color
        // used elsewhere in this class.
        try { return Color.parseColor(hex); } catch (Exception e) { return Color.parseColor("#E6485C"); }
    }

}
