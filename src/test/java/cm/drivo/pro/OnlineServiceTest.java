/*
 * Robolectric tests for OnlineService, which posts the latest location fix to a server while the
 * app is online and hidden. Each test starts a local ApiServer that reports each answered request
 * as a JSON line with its status and stores accepted fixes in locations.jsonl in a temp folder.
 * online() starts the service through LiveRide.startOnline. fix() and waitFor() play a location or
 * a clock step and return the status of the POST it led to, if any, and status() reads
 * LiveRide.backgroundStatus. The service's static fields are reset before each test, and online
 * mode is stopped after it.
 */
package cm.drivo.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.location.LocationManager;

import cm.drivo.device.Phone;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineServiceTest {

    // The gps listener takes a fix 5 s and 10 m after the one before (minTime, minDistance).
    private static final double LAT = 4.05, LNG = 9.70, M15 = 0.000135, M30 = 0.00027;

    private File folder;
    /**
     * Filled by the server's callback with one JSON line per answered request; send() compares its
     * size before and after an action to find the request that action caused.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private ApiServer server;
    private Phone phone;

    /**
     * Builds a JSONObject from alternating key and value arguments; keys must be strings, and an
     * odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static JSONObject o(Object... kv) throws Exception {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        return j;
    }

    @Before
    public void setUp() throws Exception {
        // The service's state is static and outlives one test in the same sandbox.
        OnlineService.running = false;
        OnlineService.lastSentAt = 0;
        OnlineService.lastHttp = 0;
        folder = Files.createTempDirectory("drivo-server").toFile();
        // The port is read back through server.port() rather than fixed; jeton is the token the
        // tests below get a 200 with.
        server = new ApiServer(0, "jeton", folder, requests::add);
        phone = Phone.start();
    }

    @After
    public void tearDown() throws Exception {
        // stopOnline clears OnlineService.running (asserted in the first test), so the next test
        // starts from a stopped service.
        phone.call("LiveRide.stopOnline", o());
        server.stop();
    }

    private JSONObject status() throws Exception {
        return phone.call("LiveRide.backgroundStatus", o()).getJSONObject("resolve");
    }

    private void online(Object... credentials) throws Exception {
        // Credentials come first as key/value pairs; the server address, the device id and the
        // device name are added to every start.
        JSONObject options = o(credentials).put("server", "http://localhost:" + server.port() + "/")
                .put("device", "d-1").put("deviceName", "Pixel 8");
        assertTrue(phone.call("LiveRide.startOnline", options).has("resolve"));
    }

    /** Plays a device action and lets the POST it leads to come back: the server's answer, or null when none was sent. */
    private Integer send(String action, JSONObject args) throws Exception {
        // The request count is taken before the action, so only a POST caused by this action is
        // reported.
        int before = requests.size();
        phone.device(action, args);
        // sending is a private service field read by reflection. The loop idles the main looper in
        // 10 ms steps for at most 500 rounds (about 5 s) until the field turns false, and it does
        // not loop at all when no service is running.
        Field sending = OnlineService.class.getDeclaredField("sending");
        sending.setAccessible(true);
        OnlineService service = phone.service(OnlineService.class);
        for (int i = 0; i < 500 && service != null && sending.getBoolean(service); i++) {
            Thread.sleep(10);
            phone.idle();
        }
        // Only the first new request is read; its status is the server's HTTP answer.
        return requests.size() == before ? null : new JSONObject(requests.get(before)).getInt("status");
    }

    private Integer fix(Object lat, double lng) throws Exception {
        return send("location", o("lat", lat, "lng", lng, "accuracy", 8));
    }

    private Integer waitFor(long ms) throws Exception {
        return send("wait", o("ms", ms));
    }

    private List<String> received() throws Exception {
        File f = new File(folder, "locations.jsonl");
        // A missing file means the server has accepted nothing yet, reported as an empty list.
        return f.exists() ? Files.readAllLines(f.toPath()) : List.of();
    }

    @Test
    public void startOnlineNeedsALocationPermissionAndStopOnlineEndsIt() throws Exception {
        NotificationManager nm = phone.app.getSystemService(NotificationManager.class);
        online();
        // Without any location permission the start still resolves, but the service does not run
        // or post its notification.
        assertFalse(OnlineService.running);
        assertNull(shadowOf(nm).getNotification(OnlineService.ID));

        phone.device("grant", o("permissions", new JSONArray().put(Manifest.permission.ACCESS_COARSE_LOCATION)));
        // With coarse permission and the network provider on, the start runs the service with an
        // ongoing, low-importance notification on the drivo_en_ligne channel.
        phone.device("provider", o("provider", LocationManager.NETWORK_PROVIDER, "on", true));
        online("title", "En ligne", "text", "Prêt");
        Notification n = shadowOf(nm).getNotification(4343);
        assertEquals("drivo_en_ligne", n.getChannelId());
        assertEquals("En ligne", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("drivo_en_ligne").getImportance());
        JSONObject s = status();
        assertTrue(s.getBoolean("serviceRunning"));
        assertFalse(s.getBoolean("killedWhileOnline"));
        assertTrue(s.getLong("onlineSince") > 0);
        // lastHttp stays 0 until a POST has been answered.
        assertEquals(0, s.getInt("lastHttp"));
        assertTrue(s.has("ignoringBattery") && s.has("fullScreen") && s.has("requestChannelOn"));
        // Coarse only: the network provider, no gps.
        LocationManager lm = phone.app.getSystemService(LocationManager.class);
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());

        // The process died while online: the saved state says so.
        OnlineService.running = false;
        assertTrue(status().getBoolean("killedWhileOnline"));
        // Restores the flag before the real stop, so the effect of stopOnline on running can be
        // checked.
        OnlineService.running = true;

        assertTrue(phone.call("LiveRide.stopOnline", o()).has("resolve"));
        assertFalse(OnlineService.running);
        assertNull(shadowOf(nm).getNotification(4343));
        // After a user stop, the saved state no longer reports a kill and every location listener
        // is removed.
        assertFalse(status().getBoolean("killedWhileOnline"));
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void sendsTheLastFixToTheServerOnlyWhileTheAppIsHidden() throws Exception {
        phone.device("grant", o("permissions", new JSONArray().put(Manifest.permission.ACCESS_FINE_LOCATION)));
        online("token", "jeton");
        // While the app is in front, the fix is kept but not posted.
        assertNull(fix(LAT, LNG));
        assertTrue(received().isEmpty());

        phone.device("background", o());
        // The 5 s step meets the gps listener's minimum time, so the next fix, 30 m away, is
        // delivered.
        assertNull(waitFor(5_000));
        // In the background a fresh fix goes out at once; the asserts below check the body the
        // server stored.
        assertEquals(Integer.valueOf(200), fix(LAT + M30, LNG));
        List<String> lines = received();
        assertEquals(1, lines.size());
        JSONObject line = new JSONObject(lines.get(0));
        assertEquals("d-1", line.getString("device"));
        JSONObject body = line.getJSONObject("fix");
        assertEquals(LAT + M30, body.getDouble("lat"), 1e-9);
        assertEquals(LNG, body.getDouble("lng"), 1e-9);
        assertEquals(8, body.getInt("accuracy_m"));
        assertEquals("background", body.getString("app"));
        assertEquals("native", body.getString("source"));
        // mock is left out of the body for a fix played without it.
        assertFalse(body.has("mock"));
        JSONObject s = status();
        assertEquals(200, s.getInt("lastHttp"));
        assertTrue(s.getLong("lastSentAt") > 0);

        // Back in front: nothing goes out, even a minute later.
        phone.device("foreground", o());
        // 61 s is past the 60 s resend gap, so only the foreground state keeps the tick from
        // sending here.
        assertNull(waitFor(61_000));
        assertNull(fix(LAT, LNG));
        assertEquals(1, received().size());
    }

    @Test
    public void sendGapsFollowTheMoveAndTheAgeOfTheFix() throws Exception {
        phone.device("grant", o("permissions", new JSONArray().put(Manifest.permission.ACCESS_FINE_LOCATION)));
        online("token", "jeton");
        phone.device("background", o());
        // t = 0: the first background fix is sent and starts the 15 s gap.
        assertEquals(Integer.valueOf(200), fix(LAT, LNG));

        // Within 15 s nothing goes, even after a move.
        assertNull(waitFor(10_000));
        assertNull(fix(LAT + M30, LNG));
        // After 15 s a fix 25 m or more from the last one sent goes at once; 15 m waits.
        assertNull(waitFor(10_000));
        // t = 20 s: LAT - M15 is 15 m from LAT, the last position sent, so it is held back; the 30
        // m fix at t = 25 s goes.
        assertNull(fix(LAT - M15, LNG));
        assertNull(waitFor(5_000));
        assertEquals(Integer.valueOf(200), fix(LAT + M30, LNG));
        assertEquals(2, received().size());

        // Without a move, the tick (every 15 s) sends the last fix again once 60 s have passed.
        assertNull(waitFor(40_000));
        // From the send at t = 25 s, t = 65 s is only 40 s on; the next 30 s step passes the 60 s
        // mark, and the tick sends the same fix again.
        assertEquals(Integer.valueOf(200), waitFor(30_000));
        assertEquals(3, received().size());

        // A fix older than 5 min never goes; a fresh one does.
        phone.device("foreground", o());
        assertNull(waitFor(300_000));
        phone.device("background", o());
        // Five minutes in the foreground age the last fix past the 5 min limit, so a minute in the
        // background posts nothing until the fresh fix below.
        assertNull(waitFor(60_000));
        assertEquals(Integer.valueOf(200), fix(LAT, LNG));
    }

    @Test
    public void serverAnswersAndTheStopOn401() throws Exception {
        phone.device("grant", o("permissions", new JSONArray().put(Manifest.permission.ACCESS_FINE_LOCATION)));
        // The token is stored in the vault under drivo.jwt, and the start passes only that key.
        phone.call("DrivoVault.set", o("key", "drivo.jwt", "value", "jeton"));
        online("tokenKey", "drivo.jwt");
        phone.device("background", o());

        // A NaN latitude leaves the body without lat: 400, the time of the last send stays, the next fix goes at once.
        assertEquals(Integer.valueOf(400), fix("NaN", LNG));
        assertEquals(0, status().getLong("lastSentAt"));
        // The 5 s step meets the gps listener's minimum time, so the next fix is delivered.
        assertNull(waitFor(5_000));
        assertEquals(Integer.valueOf(200), fix(LAT, LNG));

        // The token is read from the vault at each send; a 401 stops the sends.
        phone.call("DrivoVault.set", o("key", "drivo.jwt", "value", "périmé"));
        // 71 s passes the 60 s resend gap; the tick sends the last fix again with the token now in
        // the vault and gets 401.
        assertEquals(Integer.valueOf(401), waitFor(71_000));
        phone.call("DrivoVault.set", o("key", "drivo.jwt", "value", "jeton"));
        // Putting the good token back does not resume sending: neither the tick nor a new 30 m fix
        // posts anything.
        assertNull(waitFor(61_000));
        assertNull(fix(LAT + M30, LNG));
        assertEquals(401, status().getInt("lastHttp"));
        assertEquals(1, received().size());

        // A new start with credentials sends again.
        online("tokenKey", "drivo.jwt");
        // Within one 15 s tick, the restarted service sends the last fix again.
        assertEquals(Integer.valueOf(200), waitFor(15_000));
        assertEquals(2, received().size());
    }
}
