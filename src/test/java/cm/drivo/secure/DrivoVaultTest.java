/*
 * Robolectric tests of the DrivoVault plugin, each on a fresh Phone. Values are written and read
 * through page calls, while the stored form is checked by reading the VaultStore.PREFS preferences
 * directly. The page's snapshot is read through the device's snapshot action. The tests cover
 * encryption at rest, name and length limits, dropping an entry copied under another name, and the
 * one-read-per-page rule for the snapshot, which a navigation re-arms only for the app's own
 * origin.
 */
package cm.drivo.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import cm.drivo.device.Phone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrivoVaultTest {

    /**
     * Builds call options from alternating names and values.
     */
    private static JSONObject o(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /**
     * The entries map of getAll's resolved reply, from name to plain value.
     */
    private static JSONObject entries(Phone phone) throws Exception {
        return phone.call("DrivoVault.getAll", o()).getJSONObject("resolve").getJSONObject("entries");
    }

    /**
     * The snapshot action prints one line; its value is the vault's JSON text, or the string null
     * when a read is refused.
     */
    private static String snapshot(Phone phone) throws Exception {
        return phone.device("snapshot", o()).get(0).getString("snapshot");
    }

    @Test
    public void setGetAllRemoveAndInfoKeepValuesEncrypted() throws Exception {
        Phone phone = Phone.start();
        assertTrue(phone.call("DrivoVault.set", o("key", "drivo.token", "value", "secret-42")).has("resolve"));
        phone.call("DrivoVault.set", o("key", "drivo.user:id", "value", "7"));
        JSONObject all = entries(phone);
        assertEquals("secret-42", all.getString("drivo.token"));
        assertEquals("7", all.getString("drivo.user:id"));
        // Reads the raw preference to show the value is stored behind a v1: prefix and not in
        // plain text.
        String stored = phone.app.getSharedPreferences(VaultStore.PREFS, 0).getString("drivo.token", "");
        assertTrue(stored.startsWith("v1:"));
        assertFalse(stored.contains("secret-42"));

        // set without a value removes, as remove does
        phone.call("DrivoVault.set", o("key", "drivo.token"));
        // remove resolves for an existing entry; after both removals getAll returns an empty map.
        assertTrue(phone.call("DrivoVault.remove", o("key", "drivo.user:id")).has("resolve"));
        assertEquals(0, entries(phone).length());

        JSONObject info = phone.call("DrivoVault.info", o()).getJSONObject("resolve");
        assertTrue(info.getBoolean("available"));
        assertEquals("android-keystore", info.getString("backend"));
        // the key falls back from StrongBox to the phone's TEE, which is hardware
        assertTrue(info.getBoolean("hardware"));
    }

    @Test
    public void refusesBadNamesAndLongValues() throws Exception {
        Phone phone = Phone.start();
        // drivo. plus 94 characters makes a 100-character name, which is accepted. One more
        // character is refused, as are the bare name token and a name with a space.
        String name100 = "drivo." + "x".repeat(94);
        for (String name : new String[] {"token", "drivo.a b", name100 + "x"}) {
            assertEquals(name, "Nom refusé", phone.call("DrivoVault.set", o("key", name, "value", "v")).getString("reject"));
        }
        // remove with no key at all is refused the same way.
        assertEquals("Nom refusé", phone.call("DrivoVault.remove", o()).getString("reject"));
        // A value of 16384 characters is accepted and one of 16385 is refused.
        assertTrue(phone.call("DrivoVault.set", o("key", name100, "value", "x".repeat(16384))).has("resolve"));
        assertEquals("Valeur trop longue",
                phone.call("DrivoVault.set", o("key", "drivo.big", "value", "x".repeat(16385))).getString("reject"));
    }

    @Test
    public void entryCopiedUnderAnotherNameIsDropped() throws Exception {
        Phone phone = Phone.start();
        phone.call("DrivoVault.set", o("key", "drivo.a", "value", "one"));
        SharedPreferences prefs = phone.app.getSharedPreferences(VaultStore.PREFS, 0);
        // Copies the stored ciphertext of drivo.a under drivo.b as raw preference text.
        prefs.edit().putString("drivo.b", prefs.getString("drivo.a", null)).commit();
        JSONObject all = entries(phone);
        assertEquals("one", all.getString("drivo.a"));
        // The copy is not returned under the new name, while the original still reads back.
        assertFalse(all.has("drivo.b"));
        // Once the main looper has run, the copy is also gone from the stored preferences.
        phone.idle();
        assertFalse(prefs.contains("drivo.b"));
    }

    @Test
    public void snapshotIsReadOncePerPageAndOnlyByTheAppsOrigin() throws Exception {
        Phone phone = Phone.start();
        phone.call("DrivoVault.set", o("key", "drivo.token", "value", "t"));
        // The first snapshot after start carries format version 1, availability and the entries; a
        // second read on the same page gives null.
        JSONObject first = new JSONObject(snapshot(phone));
        assertEquals(1, first.getInt("v"));
        assertTrue(first.getBoolean("available"));
        assertEquals("t", first.getJSONObject("entries").getString("drivo.token"));
        assertEquals("null", snapshot(phone));

        // a navigation arms a new read
        phone.device("page", o("url", "https://localhost/ride"));
        // Navigating to another path of the app's origin allows one more read.
        assertTrue(snapshot(phone).startsWith("{"));
        // another origin or scheme is refused
        for (String url : new String[] {"https://evil.example/", "http://localhost/"}) {
            phone.device("page", o("url", url));
            assertEquals(url, "null", snapshot(phone));
        }
        // Coming back to the app's origin arms a read again, even after refused pages, and it
        // still carries the stored value.
        phone.device("page", o("url", "https://localhost/"));
        assertTrue(snapshot(phone).contains("\"drivo.token\":\"t\""));
    }
}
