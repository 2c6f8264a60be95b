/*
 * Robolectric tests of the DrivoSecure plugin and its Integrity helper. Each test starts a Phone
 * and sends page calls as JSON options built by o, then reads the reply's resolve or reject
 * member. Before that, install and the shadow managers set up packages, app-op modes, locations
 * and accessibility services. Some checks call Integrity and DrivoSecurePlugin directly instead of
 * going through the bridge. Integrity keeps static state across tests: lastMockAt is cleared
 * before each test, and overlayTouches is only compared as a difference. pass moves the main
 * looper's clock so that time windows can be crossed to the millisecond.
 */
package cm.drivo.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AppOpsManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import cm.drivo.device.Phone;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrivoSecureTest {
    /**
     * A nonce in the URL-safe base64 alphabet; the rejection test shows that its first 15
     * characters alone are refused, while the full 20 are accepted.
     */
    private static final String NONCE = "bm9uY2UtZHJpdm8tMDAx";

    /**
     * Integrity.lastMockAt is static, so it survives from one test to the next in the same
     * process; clearing it keeps mockState and lastFixMock results from depending on which test
     * ran before.
     */
    @Before
    public void noMockSeen() {
        // a mock noted by an earlier test is forgotten
        Integrity.lastMockAt = 0;
    }

    /**
     * Advances the main looper's clock by ms and runs what falls due; the mock-window test uses it
     * to land one millisecond before, and then exactly on, each window edge.
     */
    private static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Builds options from alternating names and values, so an odd count throws; Android's org.json
     * does not keep a null value, which is how the case with no project number is sent.
     */
    private static JSONObject o(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /**
     * Collapses both outcomes into one string, the token when the call resolves and the rejection
     * message otherwise, so each case is checked with a single assertEquals.
     */
    private static String integrity(Phone phone, String nonce, String project) throws Exception {
        JSONObject r = phone.call("DrivoSecure.playIntegrity", o("nonce", nonce, "cloudProjectNumber", project));
        return r.has("resolve") ? r.getJSONObject("resolve").getString("token") : r.getString("reject");
    }

    /**
     * The uid comes from the package name's length: com.lexa.fakegps has 16 characters and gets
     * 10116. Installing the same name again keeps that uid and only changes the mock-location op
     * mode, which the mockState test relies on.
     */
    private static int install(String pkg, int mockOp) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.uid = 10_100 + pkg.length();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_MOCK_LOCATION, pi.applicationInfo.uid, pkg, mockOp);
        return pi.applicationInfo.uid;
    }

    @Test
    public void playIntegrityResolvesATokenDerivedFromTheRequest() throws Exception {
        Phone phone = Phone.start();
        String token = integrity(phone, NONCE, "123456789");
        // Decodes the first dot-separated part of the token, URL-safe base64 of a JSON object, to
        // read the claims the request carried.
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[0]), StandardCharsets.UTF_8));
        assertEquals(NONCE, claims.getString("nonce"));
        assertEquals(123456789L, claims.getLong("cloudProjectNumber"));
        assertEquals("cm.drivo.pro", claims.getString("packageName"));
        // A nonce differing in one character must give another token, so the token follows the
        // request rather than being fixed.
        assertFalse(token.equals(integrity(phone, NONCE + "A", "123456789")));
    }

    @Test
    public void playIntegrityRejectsBadParametersAndFailedRequests() throws Exception {
        Phone phone = Phone.start();
        // Four refused cases: the nonce cut to 15 characters, a five-digit project number, one
        // with a letter, and no project number at all, since o drops the null; six digits pass
        // further down.
        for (String[] bad : new String[][] {{"bm9uY2UtZHJpdm8", "123456"}, {NONCE, "12345"}, {NONCE, "12a456"}, {NONCE, null}}) {
            assertEquals("Paramètres invalides", integrity(phone, bad[0], bad[1]));
        }
        // A nonce with spaces and a six-digit project pass the parameter check and reach the
        // request, whose error code and message are appended to the rejection after a colon.
        assertEquals("Google Play Integrity indisponible : -13: nonce is not base64 web-safe",
                integrity(phone, "nonce with spaces!", "123456"));
        // 20 digits pass the check but not Long.parseLong
        assertEquals("Google Play Integrity indisponible", integrity(phone, NONCE, "12345678901234567890"));
    }

    @Test
    public void protectTogglesFlagSecure() throws Exception {
        Phone phone = Phone.start();
        // protect with no on option turns protection on and check then reports screen_protect;
        // passing on false clears FLAG_SECURE from the window again.
        assertTrue(phone.call("DrivoSecure.protect", o()).getJSONObject("resolve").getBoolean("protected"));
        assertTrue((phone.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertTrue(phone.call("DrivoSecure.check", o()).getJSONObject("resolve").getBoolean("screen_protect"));
        assertFalse(phone.call("DrivoSecure.protect", o("on", false)).getJSONObject("resolve").getBoolean("protected"));
        assertEquals(0, phone.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void checkReportsTheAppTheDeviceAndObscuredTouches() throws Exception {
        Phone phone = Phone.start();
        // The package shows up among detected packages, but with its mock-location op errored it
        // is not listed among mock apps.
        install("org.lsposed.manager", AppOpsManager.MODE_ERRORED);
        // overlayTouches is static and other tests may have added to it, so only the two touches
        // sent here are counted, as the difference from before.
        int before = Integrity.overlayTouches;
        phone.device("obscuredTouch", o());
        phone.device("obscuredTouch", o());
        JSONObject r = phone.call("DrivoSecure.check", o()).getJSONObject("resolve");
        // protect was never called
        assertFalse(r.getBoolean("screen_protect"));
        assertEquals("cm.drivo.pro", r.getString("app_id"));
        // The os string pairs the Android release with the API level Robolectric runs, 35 here.
        assertEquals("Android 15 (35)", r.getString("os"));
        assertEquals("[\"org.lsposed.manager\"]", r.getJSONArray("packages").toString());
        // No mock app, no mock last location and developer options off on this fresh device;
        // comparing strings checks member order too.
        assertEquals("{\"apps\":[],\"last_fix\":false,\"dev_options\":false}", r.getJSONObject("mock").toString());
        assertEquals(0, r.getJSONObject("accessibility").getJSONArray("services").length());
        assertEquals(before + 2, r.getInt("overlay_touches"));
    }

    @Test
    public void mockStateNamesActiveMockAppsAndRecentSimulatedFixes() throws Exception {
        Phone phone = Phone.start();
        // An op mode of ignored is not taken as an active mock app, so apps stays empty.
        install("com.lexa.fakegps", AppOpsManager.MODE_IGNORED);
        assertEquals("{\"mock\":false,\"apps\":[]}", phone.call("DrivoSecure.mockState", o()).getString("resolve"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // noteFix returns whether the location was simulated; only the mock one is recorded, and
        // from then on mockState reports mock even with no mock app allowed.
        assertFalse(DrivoSecurePlugin.noteFix(fix));
        fix.setMock(true);
        assertTrue(DrivoSecurePlugin.noteFix(fix));
        assertEquals("{\"mock\":true,\"apps\":[]}", phone.call("DrivoSecure.mockState", o()).getString("resolve"));
        // Installing again with the op allowed puts the package among mock apps.
        install("com.lexa.fakegps", AppOpsManager.MODE_ALLOWED);
        assertEquals("{\"mock\":true,\"apps\":[\"com.lexa.fakegps\"]}",
                phone.call("DrivoSecure.mockState", o()).getString("resolve"));
    }

    @Test
    public void mockWindowsAreTenMinutesNotedAndThirtyMinutesLastKnown() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setMock(true);
        assertTrue(DrivoSecurePlugin.noteFix(fix));
        // the same mock fix is also the GPS provider's last known one
        fix.setTime(Integrity.lastMockAt);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The window noted by noteFix lasts 10 minutes: open at 9:59.999, closed at 10:00 while no
        // location permission is held.
        pass(10 * 60_000L - 1);
        assertTrue(Integrity.lastFixMock(app));
        pass(1);
        // without a location permission the providers are not asked
        assertFalse(Integrity.lastFixMock(app));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With coarse location granted, the GPS provider's last known mock location, timed at the
        // same instant, is read and makes the result true again at 10:00.
        assertTrue(Integrity.lastFixMock(app));
        // 10:00 plus 19:59.999 is 29:59.999, still inside the 30-minute last-known window; one
        // more millisecond closes it.
        pass(20 * 60_000L - 1);
        assertTrue(Integrity.lastFixMock(app));
        pass(1);
        assertFalse(Integrity.lastFixMock(app));
    }

    @Test
    public void knownAppsMatchExactlyInListOrder() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The .pro variant has a known name as its prefix and is still left out, and the result
        // follows the known list's order rather than install order.
        for (String pkg : new String[] {"com.lexa.fakegps", "com.lexa.fakegps.pro", "com.topjohnwu.magisk", "com.autoclicker.clicker"}) {
            install(pkg, AppOpsManager.MODE_ERRORED);
        }
        List<String> installed = Integrity.installed(app);
        assertEquals(List.of("com.autoclicker.clicker", "com.topjohnwu.magisk", "com.lexa.fakegps"), installed);
    }

    /**
     * An enabled service as the accessibility manager reports it: only its package and, when
     * asked, the gesture capability are set.
     */
    private static AccessibilityServiceInfo service(String pkg, boolean gestures) {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = pkg;
        info.setResolveInfo(ri);
        info.setCapabilities(gestures ? AccessibilityServiceInfo.CAPABILITY_CAN_PERFORM_GESTURES : 0);
        return info;
    }

    @Test
    public void accessibilitySkipsScreenReadersAndNamesOnlyKnownClickers() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        List<AccessibilityServiceInfo> services = new ArrayList<>(List.of(
                service("com.google.android.marvin.talkback", true), service("com.autoclicker.clicker", false),
                service("com.example.helper", true), service("com.example.reader", false)));
        shadowOf(app.getSystemService(AccessibilityManager.class)).setEnabledAccessibilityServiceList(services);
        // The screen reader is left out even with gestures, and the known clicker is named by its
        // package. An unknown service that can perform gestures is shown as other, and an unknown
        // one without gestures is left out.
        assertEquals("[{\"pkg\":\"com.autoclicker.clicker\",\"gestures\":false},{\"pkg\":\"other\",\"gestures\":true}]",
                Integrity.accessibility(app).toString());
        // Adding 25 unknown gesture services gives 27 reportable entries, which the result caps at
        // 20.
        for (int i = 0; i < 25; i++) services.add(service("com.example.s" + i, true));
        shadowOf(app.getSystemService(AccessibilityManager.class)).setEnabledAccessibilityServiceList(services);
        assertEquals(20, Integrity.accessibility(app).length());
    }
}
