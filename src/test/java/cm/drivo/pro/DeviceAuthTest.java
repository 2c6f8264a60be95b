/*
 * Drives the DeviceAuth plugin through a simulated Phone. play sets up the biometric hardware, and
 * call sends a page request and returns its immediate reply, or null while the plugin waits.
 * device injects a user answer and returns the replies that answer produced. The tests read the
 * BiometricPrompt that Robolectric captured to check what is shown, and look up the biometric
 * fragment by tag to check that a second verify reuses it.
 */
package cm.drivo.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricManager.Authenticators;
import android.hardware.biometrics.BiometricPrompt;

import cm.drivo.device.Phone;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class DeviceAuthTest {

    /**
     * Each call reconfigures the same phone first, so one phone can be checked under several
     * hardware setups.
     */
    private static JSONObject available(Phone phone, String setup) throws Exception {
        phone.play("{\"device\":\"biometric\"," + setup + "}");
        return phone.call("DeviceAuth.isAvailable", new JSONObject()).getJSONObject("resolve");
    }

    /**
     * Requires exactly one reply, for DeviceAuth.verify, and returns its resolve part; on failure
     * the list text is the assertion message.
     */
    private static JSONObject reply(List<JSONObject> lines) throws Exception {
        assertEquals(lines.toString(), 1, lines.size());
        assertEquals("DeviceAuth.verify", lines.get(0).getString("reply"));
        return lines.get(0).getJSONObject("resolve");
    }

    @Test
    public void isAvailableTellsWhatThePhoneCanUse() throws Exception {
        Phone phone = Phone.start();
        JSONObject r = available(phone, "\"sensor\":\"none\",\"secure\":false");
        assertFalse(r.getBoolean("available"));
        assertEquals("none", r.getString("biometry"));
        // no sensor, but a lock screen code: the prompt falls back to it
        r = available(phone, "\"sensor\":\"none\",\"secure\":true");
        assertTrue(r.getBoolean("available"));
        assertEquals("device", r.getString("biometry"));
        assertEquals("face", available(phone, "\"sensor\":\"face\"").getString("biometry"));
        // fingerprint wins when the phone has several sensors
        r = available(phone, "\"sensor\":\"fingerprint\"");
        assertTrue(r.getBoolean("available"));
        assertEquals("fingerprint", r.getString("biometry"));
    }

    @Test
    public void verifyShowsThePromptAndResolvesOnSuccess() throws Exception {
        Phone phone = Phone.start();
        phone.play("{\"device\":\"biometric\",\"sensor\":\"fingerprint\",\"secure\":true}");
        // The call returns null because verify answers only once the prompt is settled.
        assertNull(phone.call("DeviceAuth.verify", new JSONObject().put("reason", "Valider le retrait")));
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        // With no title given the title is "Drivo", and the reason becomes the description.
        assertEquals("Drivo", String.valueOf(prompt.getTitle()));
        assertEquals("Valider le retrait", String.valueOf(prompt.getDescription()));
        // Strong biometrics and the device credential are both allowed, which matches the lock
        // screen fallback counted as available above.
        assertEquals(Authenticators.BIOMETRIC_STRONG | Authenticators.DEVICE_CREDENTIAL, prompt.getAllowedAuthenticators());
        // a rejected finger changes nothing: the call still waits
        assertTrue(phone.device("biometric", new JSONObject().put("answer", "fail")).isEmpty());
        JSONObject r = reply(phone.device("biometric", new JSONObject().put("answer", "success")));
        assertTrue(r.getBoolean("verified"));
        assertFalse(r.has("error"));
    }

    @Test
    public void verifyErrorResolvesUnverifiedAndASecondVerifyReusesTheFragment() throws Exception {
        Phone phone = Phone.start();
        // A custom title with no reason, so the description takes the default text.
        assertNull(phone.call("DeviceAuth.verify", new JSONObject().put("title", "Drivo Pro")));
        Object fragment = phone.activity.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment");
        assertEquals("Confirmez votre identité", String.valueOf(ShadowBiometricPrompt.getCurrentPrompt().getDescription()));
        JSONObject r = reply(phone.device("biometric",
                new JSONObject().put("answer", "error").put("code", 10).put("message", "Annulé par l'utilisateur")));
        assertFalse(r.getBoolean("verified"));
        // The error answer's code and message come back as code and error, with verified false.
        assertEquals(10, r.getInt("code"));
        assertEquals("Annulé par l'utilisateur", r.getString("error"));

        // The second verify gives no title, and the prompt shows "Drivo" again, so the first
        // call's title is not carried over.
        assertNull(phone.call("DeviceAuth.verify", new JSONObject()));
        assertSame(fragment, phone.activity.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));
        assertEquals("Drivo", String.valueOf(ShadowBiometricPrompt.getCurrentPrompt().getTitle()));
        assertTrue(reply(phone.device("biometric", new JSONObject().put("answer", "success"))).getBoolean("verified"));
    }

    @Test
    public void verifyRefusesAnEmptyTitle() throws Exception {
        Phone phone = Phone.start();
        // An empty title is rejected at once, before any prompt is shown.
        JSONObject r = phone.call("DeviceAuth.verify", new JSONObject().put("title", ""));
        assertEquals(r.toString(), "Title must be set and non-empty.", r.getString("reject"));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }
}
