/*
 * Tests DrivoAds, which keeps the ad provider settings and the user's consent and starts, stops
 * and forwards calls to the TikTok, Meta and Google adapters. The adapters log their calls, and
 * the tests read those logs through ShadowLog by tag. A provider becomes active only when it is
 * enabled, its keys are set and consent is granted. A later config change stops providers that are
 * no longer enabled. Settings and consent outlive stop, while the started flags are static, so
 * stop runs after each test. The page reaches the same paths through Phone calls to "DrivoAds."
 * methods.
 */
package cm.drivo.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cm.drivo.device.Phone;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DrivoAdsTest {
    /**
     * 64 lowercase hex characters, the only form of external id that identify forwards.
     */
    private static final String HEX = "0123456789abcdef".repeat(4);
    private final Context ctx = RuntimeEnvironment.getApplication();

    // The adapters' started flags are static: each test leaves them stopped.
    @After
    public void stopAdapters() {
        DrivoAds.stop(ctx);
    }

    // What an ad SDK stand-in logged, keeping only the lines that start with one of the words.
    private static List<String> logs(String tag, String... words) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // A line that starts with several of the words is added once per word.
            for (String w : words) if (item.msg.startsWith(w)) out.add(item.msg);
        }
        return out;
    }

    /**
     * Per-provider enabled flags, plus keys for TikTok and Meta only; Google's key comes from a
     * resource instead.
     */
    private static JSONObject config(boolean tiktok, boolean meta, boolean google) throws Exception {
        return new JSONObject()
                .put("enabled", new JSONObject().put("tiktok", tiktok).put("meta", meta).put("google", google))
                .put("tiktok", new JSONObject().put("tt_app_id", "7300").put("access_token", "tok"))
                .put("meta", new JSONObject().put("app_id", "4242").put("client_token", "ct"));
    }

    private static JSONObject state(Phone phone, String method, JSONObject options) throws Exception {
        return phone.call("DrivoAds." + method, options).getJSONObject("resolve");
    }

    private static boolean active(JSONObject state, String provider) throws Exception {
        return state.getJSONObject("providers").getJSONObject(provider).getBoolean("active");
    }

    @Test
    public void configureAndConsentFromThePageStartAndStopTheProviders() throws Exception {
        Phone phone = Phone.start();
        // Before configure: not configured, consent null because it was never set, and app "pro".
        JSONObject s = state(phone, "status", new JSONObject());
        assertFalse(s.getBoolean("configured"));
        assertTrue(s.isNull("consent"));
        assertEquals("pro", s.getString("app"));

        s = state(phone, "configure", new JSONObject().put("config", config(true, true, false)));
        assertTrue(s.getBoolean("configured"));
        assertTrue(s.getJSONObject("providers").getJSONObject("meta").getBoolean("configured"));
        assertFalse(s.getJSONObject("providers").getJSONObject("google").getBoolean("configured"));
        // stored, but nothing starts before consent
        assertFalse(s.getBoolean("active"));
        assertEquals(List.of(), logs("TikTokBusinessSdk", "start"));

        s = state(phone, "setConsent", new JSONObject().put("granted", true));
        assertEquals("granted", s.getString("consent"));
        assertTrue(active(s, "tiktok") && active(s, "meta"));
        assertFalse(active(s, "google"));
        // TikTok starts with its optional features off and logging NONE; the app_id is the package
        // name.
        assertEquals(List.of("start app_id=cm.drivo.pro tt_app_id=7300 no_iap no_postback no_monitor log=NONE"),
                logs("TikTokBusinessSdk", "start"));
        assertTrue(state(phone, "status", new JSONObject()).getBoolean("active"));

        // a missing "granted" is a refusal: every adapter stops
        s = state(phone, "setConsent", new JSONObject());
        assertEquals("denied", s.getString("consent"));
        assertFalse(s.getBoolean("active"));
        assertEquals(List.of("stop"), logs("TikTokBusinessSdk", "stop"));
        // Meta is stopped by turning its auto init off.
        assertEquals(List.of("autoInit=false"), logs("FacebookSdk", "autoInit=false"));
    }

    @Test
    public void identifyTrackAndLogoutFromThePageReachTheStartedProviders() throws Exception {
        Phone phone = Phone.start();
        phone.call("DrivoAds.configure", new JSONObject().put("config", config(true, true, true)));
        phone.call("DrivoAds.setConsent", new JSONObject().put("granted", true));

        // only 64 lowercase hex characters pass; the others still resolve
        for (String id : new String[] {HEX.toUpperCase(), HEX.substring(1), HEX + "0", HEX}) {
            // Uppercase, 63-character and 65-character ids are dropped silently; only the exact
            // one reaches all three providers.
            assertTrue(phone.call("DrivoAds.identify", new JSONObject().put("externalId", id)).has("resolve"));
        }
        assertEquals(List.of("identify " + HEX), logs("TikTokBusinessSdk", "identify"));
        assertEquals(List.of("identify " + HEX), logs("FacebookSdk", "identify"));
        assertEquals(List.of("identify " + HEX), logs("FirebaseAnalytics", "identify"));

        // no provider: TikTok, with the event id and the properties
        phone.call("DrivoAds.track", new JSONObject().put("event", "CompleteRegistration").put("eventId", "e1")
                .put("props", new JSONObject().put("ride", 12)));
        phone.call("DrivoAds.track", new JSONObject().put("provider", "google").put("event", "ride_done")
                .put("props", new JSONObject().put("km", 3)));
        assertEquals(List.of("track CompleteRegistration id=e1 {\"ride\":12}"), logs("TikTokBusinessSdk", "track"));
        // Firebase receives the props as a Bundle.
        assertEquals(List.of("track ride_done Bundle[{km=3}]"), logs("FirebaseAnalytics", "track"));

        assertTrue(phone.call("DrivoAds.logout", new JSONObject()).has("resolve"));
        assertEquals(List.of("logout"), logs("TikTokBusinessSdk", "logout"));
        assertEquals(List.of("logout"), logs("FacebookSdk", "logout"));
        assertEquals(List.of("logout"), logs("FirebaseAnalytics", "logout"));
    }

    @Test
    public void aProviderCountsOnlyWhenEnabledAndItsKeysAreSet() throws Exception {
        // without config TikTok alone is enabled, but it has no keys
        assertTrue(DrivoAds.enabled(ctx, "tiktok"));
        assertFalse(DrivoAds.enabled(ctx, "meta"));
        assertFalse(DrivoAds.configured(ctx));

        // a config without "enabled" disables them all
        JSONObject c = config(true, true, true);
        c.remove("enabled");
        // Configured is false here because no provider is enabled.
        DrivoAds.configure(ctx, c);
        assertFalse(DrivoAds.configured(ctx));

        c = config(true, true, true);
        c.getJSONObject("tiktok").remove("access_token");
        c.getJSONObject("meta").put("client_token", "  ");
        DrivoAds.configure(ctx, c);
        // A missing token and a blank token both count as unset.
        assertFalse(DrivoAds.configured(ctx, "tiktok"));
        assertFalse(DrivoAds.configured(ctx, "meta"));
        // Google's key is the google_app_id resource
        assertTrue(DrivoAds.configured(ctx, "google"));
        assertFalse(DrivoAds.configured(ctx, "other"));
    }

    @Test
    public void consentGatesStartAndAConfigChangeStopsDisabledProviders() throws Exception {
        DrivoAds.configure(ctx, config(true, true, true));
        DrivoAds.start(ctx);
        // Configured but without consent, start does nothing and track is dropped.
        DrivoAds.track(ctx, null, "ignored", null, null, null);
        assertFalse(DrivoAds.active());
        assertEquals(List.of(), logs("TikTokBusinessSdk", "track"));

        DrivoAds.setConsent(ctx, true);
        for (String p : DrivoAds.PROVIDERS) assertTrue(p, DrivoAds.active(p));
        // Firebase gets its consent before start: storage and user data granted, ad
        // personalization denied.
        assertEquals(List.of("consent {AD_STORAGE=GRANTED, ANALYTICS_STORAGE=GRANTED, "
                + "AD_USER_DATA=GRANTED, AD_PERSONALIZATION=DENIED}", "start"), logs("FirebaseAnalytics", "start", "consent"));

        // The new config disables TikTok and Google, which stops them at once, so their track
        // calls log nothing.
        DrivoAds.configure(ctx, config(false, true, false));
        assertFalse(DrivoAds.active("tiktok"));
        assertTrue(DrivoAds.active("meta"));
        assertFalse(DrivoAds.active("google"));
        DrivoAds.track(ctx, "tiktok", "ignored", null, null, null);
        DrivoAds.track(ctx, "google", "ignored", null, null, null);
        assertEquals(List.of(), logs("TikTokBusinessSdk", "track"));
        assertEquals(List.of(), logs("FirebaseAnalytics", "track"));
    }

    @Test
    public void metaLogsAPurchaseOnlyWithAValueAndACurrency() throws Exception {
        DrivoAds.configure(ctx, config(false, true, false));
        DrivoAds.setConsent(ctx, true);
        JSONObject eur = new JSONObject().put("fb_currency", "EUR");
        // With a value and a known currency the event is logged as a purchase.
        DrivoAds.track(ctx, "meta", "fb_mobile_purchase", eur, null, 9.99);
        // Without a currency, or without a value, the call falls back to a plain track event that
        // keeps whatever it was given.
        DrivoAds.track(ctx, "meta", "fb_mobile_purchase", new JSONObject(), null, 9.99);
        DrivoAds.track(ctx, "meta", "fb_mobile_purchase", eur, null, null);
        DrivoAds.track(ctx, "meta", "Search", null, null, null);
        // an unknown currency is swallowed, and so is an empty event
        DrivoAds.track(ctx, "meta", "fb_mobile_purchase", new JSONObject().put("fb_currency", "??"), null, 1.0);
        DrivoAds.track(ctx, "meta", "", null, null, 1.0);
        assertEquals(List.of("purchase 9.99 EUR Bundle[{fb_currency=EUR}]",
                "track fb_mobile_purchase 9.99 Bundle[{}]",
                "track fb_mobile_purchase Bundle[{fb_currency=EUR}]",
                "track Search Bundle[{}]"), logs("FacebookSdk", "purchase", "track"));
    }

    @Test
    public void launchRestoresTheAdaptersOnlyAfterConsent() throws Exception {
        DrivoApplication app = (DrivoApplication) RuntimeEnvironment.getApplication();
        DrivoAds.configure(app, config(true, false, false));
        // onCreate restores the adapters from the stored consent; none is stored yet, so nothing
        // starts.
        app.onCreate();
        assertFalse(DrivoAds.active());

        DrivoAds.setConsent(app, true);
        // the process ends: the adapters stop, the consent stays
        DrivoAds.stop(app);
        // The consent stored before stop lets onCreate start TikTok again.
        app.onCreate();
        assertTrue(DrivoAds.active("tiktok"));

        DrivoAds.setConsent(app, false);
        // Withdrawn consent keeps onCreate from starting anything.
        app.onCreate();
        assertFalse(DrivoAds.active());
    }
}
