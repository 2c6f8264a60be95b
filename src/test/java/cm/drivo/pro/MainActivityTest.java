/*
 * Robolectric tests that boot the app through the Phone harness and check the main activity:
 * plugin calls answered at launch, orientation by screen size, theme and bar icons in night mode,
 * triple volume presses, lock-screen flags from a full-screen intent, and the visibility flag it
 * shares with OnlineService. Each test starts its own Phone. phone.call sends a page call and
 * returns its JSON answer. phone.device plays a device action and returns the lines printed in
 * response, which the events helper reduces to event names.
 */
package cm.drivo.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;

import androidx.core.view.WindowInsetsControllerCompat;

import cm.drivo.device.Phone;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Keeps only the event names, in print order, so replies and other lines without an event key
     * are not counted; an empty input gives an empty list.
     */
    private static List<String> events(List<JSONObject> lines) {
        List<String> out = new ArrayList<>();
        for (JSONObject l : lines) if (l.has("event")) out.add(l.optString("event"));
        return out;
    }

    @Test
    public void launchesWithSixPluginsAndAnswersPageCalls() throws Exception {
        Phone phone = Phone.start();
        assertTrue(phone.app instanceof DrivoApplication);
        // Each of the six plugin calls must come back with a resolve key; the call name is the
        // assert message, so a failure names the plugin that did not answer.
        for (String call : new String[] {"LiveRide.backgroundStatus", "DrivoAds.status", "DeviceAuth.isAvailable",
                "DrivoVault.info", "DrivoSecure.mockState", "SafetyRecorder.status"}) {
            assertTrue(call, phone.call(call, new JSONObject()).has("resolve"));
        }
        // not at launch: the page is not loaded yet
        assertFalse(events(phone.out).contains("window.drivoTheme"));
        // With the default test screen the activity locks itself to portrait; compare the
        // large-screen test below.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, phone.activity.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "sw600dp-w600dp-h960dp")
    public void largeScreenKeepsAFreeOrientation() {
        Phone phone = Phone.start();
        // A 600dp smallest width counts as a large screen here, so no orientation is requested.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, phone.activity.getRequestedOrientation());
    }

    @Test
    public void nightModeSendsTheThemeAndTurnsTheBarIcons() throws Exception {
        Phone phone = Phone.start();
        List<JSONObject> lines = phone.device("night", new JSONObject().put("on", true));
        // The theme event is the first line printed for the night action, and its data holds only
        // dark.
        assertEquals(new JSONObject().put("dark", true).toString(), lines.get(0).getJSONObject("data").toString());
        // The controller reads the window's current appearance flags, so one instance serves both
        // the check after night on and the one after night off.
        WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(
                phone.activity.getWindow(), phone.activity.getWindow().getDecorView());
        assertFalse(bars.isAppearanceLightStatusBars());
        lines = phone.device("night", new JSONObject().put("on", false));
        assertFalse(lines.get(0).getJSONObject("data").getBoolean("dark"));
        // Turning night off sets the navigation bar appearance back to light, the opposite of the
        // status bar state checked above.
        assertTrue(bars.isAppearanceLightNavigationBars());
    }

    @Test
    public void threeVolumePressesWithinTheWindowFireOnce() throws Exception {
        Phone phone = Phone.start();
        JSONObject up = new JSONObject().put("key", "up");
        JSONObject down = new JSONObject().put("key", "down");
        JSONObject wait = new JSONObject().put("ms", 600);
        List<JSONObject> lines = new ArrayList<>();
        // Four quick up presses give a single event: the fourth press does not fire a second one.
        for (int i = 0; i < 4; i++) lines.addAll(phone.device("volume", up));
        assertEquals(List.of("window.drivoVolumeUpTriple"), events(lines));

        // The 2 s pause puts the earlier presses outside the window, so they cannot join the next
        // three.
        phone.device("wait", new JSONObject().put("ms", 2000));
        lines.clear();
        lines.addAll(phone.device("volume", up));
        lines.addAll(phone.device("volume", down));
        lines.addAll(phone.device("volume", up));
        // A mixed up, down, up run fires the general triple event instead of the up-only one.
        assertEquals(List.of("window.drivoVolumeTriple"), events(lines));

        // 0, 600 and 1600 ms: the oldest of the three is 1600 ms old
        phone.device("wait", new JSONObject().put("ms", 2000));
        lines.clear();
        lines.addAll(phone.device("volume", up));
        phone.device("wait", wait);
        lines.addAll(phone.device("volume", up));
        phone.device("wait", new JSONObject().put("ms", 1000));
        lines.addAll(phone.device("volume", up));
        assertTrue(events(lines).isEmpty());
    }

    @Test
    public void fullScreenIntentWakesTheScreen() throws Exception {
        Phone phone = Phone.start();
        // Before any intent the activity does not ask to turn the screen on.
        assertFalse(shadowOf(phone.activity).getTurnScreenOn());
        phone.device("intent", new JSONObject());
        // An intent without the fullscreen extra leaves the show-when-locked flag off.
        assertFalse(shadowOf(phone.activity).getShowWhenLocked());
        phone.device("intent", new JSONObject().put("fullscreen", "call"));
        // The fullscreen extra set to call makes the activity show over the lock screen and wake
        // the display.
        assertTrue(shadowOf(phone.activity).getShowWhenLocked());
        assertTrue(shadowOf(phone.activity).getTurnScreenOn());
    }

    @Test
    public void visibilityFollowsStartAndStop() throws Exception {
        Phone phone = Phone.start();
        // OnlineService.appVisible is a static flag; starting the activity sets it, and the
        // background and foreground actions clear and set it again.
        assertTrue(OnlineService.appVisible);
        phone.device("background", new JSONObject());
        assertFalse(OnlineService.appVisible);
        phone.device("foreground", new JSONObject());
        assertTrue(OnlineService.appVisible);
    }
}
