/*
 * Tests the LiveRide plugin through a simulated Phone: alert, order and call notifications, the
 * ongoing ride notification, per-event sound channels, sound state, window flags, a one-shot
 * location check, and opening settings screens. Phone.call returns the plugin's immediate reply,
 * or null while it waits. Phone.device grants permissions, answers dialogs, switches location
 * providers, lets time pass, lists settings screens and started activities, and returns the
 * replies this causes. Notifications and channels are read back through the shadowed
 * NotificationManager, and location requests through the shadowed LocationManager.
 */
package cm.drivo.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import cm.drivo.device.Phone;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveRidePluginTest {

    /**
     * Takes alternating key and value arguments; each key must be a String.
     */
    private static JSONObject o(Object... kv) throws Exception {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        return j;
    }

    /**
     * Fails with the method name and the reply unless the call resolved at once, and returns the
     * resolved object.
     */
    private static JSONObject resolve(Phone phone, String method, JSONObject options) throws Exception {
        JSONObject r = phone.call("LiveRide." + method, options);
        assertTrue(method + " " + r, r.has("resolve"));
        return r.getJSONObject("resolve");
    }

    private static String reject(Phone phone, String method, JSONObject options) throws Exception {
        // getString throws if the call resolved instead of rejecting.
        return phone.call("LiveRide." + method, options).getString("reject");
    }

    private static void grant(Phone phone, String... permissions) throws Exception {
        phone.device("grant", o("permissions", new JSONArray(permissions)));
    }

    private static NotificationManager nm(Phone phone) {
        return phone.app.getSystemService(NotificationManager.class);
    }

    private static Notification posted(Phone phone, int id) {
        return shadowOf(nm(phone)).getNotification(id);
    }

    private static List<String> channels(Phone phone) {
        List<String> ids = new ArrayList<>();
        for (NotificationChannel c : nm(phone).getNotificationChannels()) ids.add(c.getId());
        return ids;
    }

    private static int perEvent(List<String> ids) {
        int n = 0;
        // The drivo2 prefix covers every per-event variant seen here (drivo2_, drivo2v_, drivo2m_,
        // drivo2s_) and none of the app channels.
        for (String id : ids) if (id.startsWith("drivo2")) n++;
        return n;
    }

    @Test
    public void requestPermissionAnswersAtOnceOrAfterTheDialog() throws Exception {
        Phone phone = Phone.start();
        // Without permission the dialog opens and the call waits; the answer's reply is then the
        // last line in phone.out.
        assertNull(phone.call("LiveRide.requestPermission", o()));
        phone.device("answer", o("grant", false));
        assertFalse(phone.out.get(phone.out.size() - 1).getJSONObject("resolve").getBoolean("granted"));
        grant(phone, Manifest.permission.POST_NOTIFICATIONS);
        // Once the permission is granted the call resolves at once.
        assertTrue(resolve(phone, "requestPermission", o()).getBoolean("granted"));
    }

    @Test
    public void notifyPostsAlertsOrdersAndCalls() throws Exception {
        Phone phone = Phone.start();
        // Posting is refused until notifications are allowed.
        assertEquals("Notifications non autorisées", reject(phone, "notify", o("title", "x")));
        grant(phone, Manifest.permission.POST_NOTIFICATIONS);

        resolve(phone, "notify", o("title", "Bonjour", "text", "Texte", "color", "#112233"));
        resolve(phone, "notify", o("kind", "order", "title", "Course", "event", "nope"));
        // Alerts take ids from 5000 upward in posting order, and the #112233 color gains full
        // alpha.
        Notification alert = posted(phone, 5000);
        assertEquals("drivo_alertes", alert.getChannelId());
        assertEquals("Bonjour", alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Texte", alert.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(0xFF112233, alert.color);
        assertTrue((alert.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // A plain alert has no full screen intent, while an order carries one tagged "order".
        assertNull(alert.fullScreenIntent);
        // an unknown event has no channel of its own
        Notification order = posted(phone, 5001);
        assertEquals("drivo_alertes", order.getChannelId());
        assertEquals("order", shadowOf(order.fullScreenIntent).getSavedIntent().getStringExtra("drivo_fullscreen"));

        resolve(phone, "notify", o("kind", "call", "title", "Appel 1"));
        resolve(phone, "notify", o("kind", "call", "title", "Appel 2"));
        // Calls share the id 4345, so the second replaces the first; three notifications remain:
        // alert, order and call.
        Notification call = posted(phone, 4345);
        assertEquals("Appel 2", call.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("drivo2_call", call.getChannelId());
        // A call times out after 45 s and keeps ringing until seen.
        assertEquals(45000L, call.getTimeoutAfter());
        assertTrue((call.flags & Notification.FLAG_INSISTENT) != 0);
        assertEquals(MainActivity.class.getName(),
            shadowOf(call.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(3, shadowOf(nm(phone)).size());

        // cancelCall removes only the call and leaves the alerts.
        resolve(phone, "cancelCall", o());
        assertNull(posted(phone, 4345));
        assertNotNull(posted(phone, 5000));
    }

    @Test
    public void notifyUsesTheChannelOfTheEventsSoundMode() throws Exception {
        Phone phone = Phone.start();
        grant(phone, Manifest.permission.POST_NOTIFICATIONS);
        // Each event maps to a mode: request in drivo3 uses the _3 variant, and cancel in silent
        // uses drivo2m_cancel.
        resolve(phone, "setSoundStyle", o("style", "drivo", "events", "{\"request\":\"drivo3\",\"cancel\":\"silent\"}"));
        resolve(phone, "notify", o("kind", "order"));
        resolve(phone, "notify", o("kind", "cancel"));
        resolve(phone, "notify", o("event", "credit"));
        // kind order posts on the request event's channel, kind cancel on the cancel event's, and
        // event names the event directly.
        assertEquals("drivo2_request_3", posted(phone, 5000).getChannelId());
        assertEquals("drivo2m_cancel", posted(phone, 5001).getChannelId());
        assertEquals("drivo2_credit", posted(phone, 5002).getChannelId());
    }

    @Test
    public void loadCreatesTheAppChannelsAndOnePerEvent() throws Exception {
        Phone phone = Phone.start();
        List<String> ids = channels(phone);
        assertTrue(ids.contains("drivo_alertes"));
        // The ongoing ride channel makes no sound and does not vibrate.
        NotificationChannel live = nm(phone).getNotificationChannel("drivo_course");
        assertNull(live.getSound());
        assertFalse(live.shouldVibrate());
        for (String event : DrivoSounds.APP) assertTrue(event, ids.contains("drivo2_" + event));
        // Exactly one per-event channel exists for each app event.
        assertEquals(DrivoSounds.APP.size(), perEvent(ids));
    }

    @Test
    public void soundStyleKeepsOneChannelPerEventInItsMode() throws Exception {
        Phone phone = Phone.start();
        String events = "{\"request\":\"silent\",\"call\":\"drivo2\",\"message\":\"drivo3\",\"cancel\":\"drivo2\","
            + "\"credit\":\"silent\",\"bonus\":\"vibrate\",\"debit\":\"loud\",\"safety\":\"silent\"}";
        // setSoundStyle resolves with the style it stored.
        assertEquals("system", resolve(phone, "setSoundStyle", o("style", "system", "events", events)).getString("style"));
        List<String> ids = channels(phone);
        // silent stays vibrate for request and call; variants only for request, call, message, arrived
        for (String id : new String[] {"drivo2v_request", "drivo2_call_2", "drivo2_message_3", "drivo2_cancel",
                "drivo2m_credit", "drivo2v_bonus", "drivo2s_debit", "drivo2s_safety", "drivo2s_raise"}) {
            assertTrue(id, ids.contains(id));
        }
        // Changing an event's mode removes its old channel, so each event still has exactly one.
        assertFalse(ids.contains("drivo2_request"));
        assertEquals(DrivoSounds.APP.size(), perEvent(ids));
        // The vibrate variant carries no sound.
        assertNull(nm(phone).getNotificationChannel("drivo2v_request").getSound());
        // an unreadable events value falls back to the style; "anything" reads as drivo
        resolve(phone, "setSoundStyle", o("style", "anything", "events", "{oops"));
        assertEquals("drivo", DrivoSounds.style(phone.app));
        // Back in the drivo style with no overrides, request uses its plain drivo2_ channel.
        assertEquals("drivo2_request", DrivoSounds.channel(phone.app, "request"));
    }

    @Test
    public void soundStateReportsRingerStyleAndBlockedChannel() throws Exception {
        Phone phone = Phone.start();
        phone.app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        JSONObject s = resolve(phone, "soundState", o("event", "request"));
        assertEquals("vibrate", s.getString("ringer"));
        assertEquals("drivo", s.getString("style"));
        assertTrue(s.getBoolean("channelOn"));
        // Notifications are reported off because no permission was granted in this test.
        assertFalse(s.getBoolean("notifications"));
        // the user blocks the channel of the event
        NotificationChannel ch = nm(phone).getNotificationChannel("drivo2_request");
        ch.setImportance(NotificationManager.IMPORTANCE_NONE);
        // After the channel is saved again with importance NONE, soundState reports it as off.
        nm(phone).createNotificationChannel(ch);
        assertFalse(resolve(phone, "soundState", o("event", "request")).getBoolean("channelOn"));
    }

    @Test
    public void showPostsTheOngoingRideAndHideRemovesIt() throws Exception {
        Phone phone = Phone.start();
        assertEquals("Notifications non autorisées", reject(phone, "show", o()));
        grant(phone, Manifest.permission.POST_NOTIFICATIONS);
        // Progress 150 is clamped to 100, and -5 later to 0. The ride notification keeps the id
        // 4242, stays ongoing and alerts only once.
        resolve(phone, "show", o("title", "En route", "progress", 150, "subText", "3 min"));
        Notification n = posted(phone, 4242);
        assertEquals("drivo_course", n.getChannelId());
        assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue((n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
        resolve(phone, "show", o("progress", -5));
        assertEquals(0, posted(phone, 4242).extras.getInt(Notification.EXTRA_PROGRESS));
        resolve(phone, "hide", o());
        assertNull(posted(phone, 4242));
    }

    @Test
    public void keepScreenOnAndImmersiveChangeTheWindow() throws Exception {
        Phone phone = Phone.start();
        // Without "on", keepScreenOn turns the flag on.
        resolve(phone, "keepScreenOn", o());
        assertTrue((phone.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        resolve(phone, "keepScreenOn", o("on", false));
        assertEquals(0, phone.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        WindowInsetsController bars = phone.activity.getWindow().getInsetsController();
        // Immersive mode hides the system bars and lets a swipe show them briefly.
        resolve(phone, "immersive", o("on", true));
        assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        resolve(phone, "immersive", o("on", false));
        assertEquals(WindowInsets.Type.systemBars(), bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
    }

    @Test
    public void locationCheckResolvesTheNextFixOrTimesOut() throws Exception {
        Phone phone = Phone.start();
        assertEquals("Localisation non autorisée", reject(phone, "locationCheck", o()));
        grant(phone, Manifest.permission.ACCESS_FINE_LOCATION);
        for (String p : new String[] {"fused", "gps", "network"}) phone.device("provider", o("provider", p, "on", false));
        // With the permission granted but fused, gps and network all off, the check is rejected as
        // disabled.
        assertEquals("Localisation désactivée", reject(phone, "locationCheck", o()));

        phone.device("provider", o("provider", "gps", "on", true));
        // 500 ms is clamped to 2 s
        assertNull(phone.call("LiveRide.locationCheck", o("timeout", 500)));
        // 1990 ms pass with no reply; the next 20 ms cross 2000 and the timeout reject arrives.
        assertTrue(phone.device("wait", o("ms", 1990)).isEmpty());
        assertEquals("Délai dépassé : pas de position GPS",
            phone.device("wait", o("ms", 20)).get(0).getString("reject"));

        // With a 60 s timeout, the injected GPS fix resolves the call with its own fields.
        assertNull(phone.call("LiveRide.locationCheck", o("timeout", 60000)));
        phone.device("location", o("provider", "gps", "lat", 5.35, "lng", -4.02, "accuracy", 8, "mock", false));
        JSONObject fix = phone.out.get(phone.out.size() - 1).getJSONObject("resolve");
        assertEquals(5.35, fix.getDouble("lat"), 1e-9);
        assertEquals(8, fix.getDouble("accuracy"), 1e-6);
        assertEquals("gps", fix.getString("provider"));
        assertFalse(fix.getBoolean("mock"));
    }

    @Test
    public void locationCheckPrefersFusedThenGpsWithFinePermissionThenNetwork() throws Exception {
        Phone phone = Phone.start();
        grant(phone, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = phone.app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled("fused", false);
        shadowOf(lm).setProviderEnabled("gps", true);
        shadowOf(lm).setProviderEnabled("network", true);
        // With coarse permission only, gps is skipped even though it is on, so the request goes to
        // network.
        phone.call("LiveRide.locationCheck", o());
        assertEquals(1, shadowOf(lm).getLocationRequests("network").size());
        grant(phone, Manifest.permission.ACCESS_FINE_LOCATION);
        phone.call("LiveRide.locationCheck", o());
        // With fine permission gps is used, and once fused is on it is preferred; each provider
        // gets one request.
        assertEquals(1, shadowOf(lm).getLocationRequests("gps").size());
        shadowOf(lm).setProviderEnabled("fused", true);
        phone.call("LiveRide.locationCheck", o());
        assertEquals(1, shadowOf(lm).getLocationRequests("fused").size());
    }

    @Test
    public void settingsScreensFallThroughToThoseThePhoneHas() throws Exception {
        Phone phone = Phone.start();
        // The phone reports which settings intents and components exist. Openers fall back to the
        // app details screen and report which screen opened, but notification settings has no such
        // fallback and rejects.
        phone.device("screens", o("has", new JSONArray().put("android.settings.APPLICATION_DETAILS_SETTINGS")
            .put("com.huawei.systemmanager/com.huawei.systemmanager.mainscreen.MainScreenActivity")));
        assertEquals("app", resolve(phone, "openAppSettings", o()).getString("opened"));
        JSONObject auto = resolve(phone, "openAutostartSettings", o());
        assertEquals("manager", auto.getString("opened"));
        assertEquals("com.huawei.systemmanager", auto.getString("component"));
        assertEquals("app", resolve(phone, "openBatterySettings", o()).getString("opened"));
        assertEquals("app", resolve(phone, "openFullScreenSettings", o()).getString("opened"));
        assertEquals("Réglages indisponibles", reject(phone, "openNotificationSettings", o()));
        List<JSONObject> started = phone.device("activities", o());
        // Only the four resolved calls started activities; the rejected one started nothing.
        assertEquals(4, started.size());
        assertTrue(started.toString().contains("component=com.huawei.systemmanager"));

        phone.device("screens", o("has", new JSONArray().put("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")
            .put("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT").put("android.settings.APP_NOTIFICATION_SETTINGS")
            .put("com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity")));
        // With the specific screens present, each opener uses its own, and this autostart activity
        // reports "autostart" rather than "manager".
        auto = resolve(phone, "openAutostartSettings", o());
        assertEquals("autostart", auto.getString("opened"));
        assertEquals("com.miui.securitycenter", auto.getString("component"));
        assertEquals("battery", resolve(phone, "openBatterySettings", o()).getString("opened"));
        assertEquals("fullscreen", resolve(phone, "openFullScreenSettings", o()).getString("opened"));
        resolve(phone, "openNotificationSettings", o());
    }
}
