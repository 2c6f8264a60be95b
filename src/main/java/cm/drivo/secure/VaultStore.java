/*
 * Keeps named string values in a private preferences file, each encrypted with AES-GCM under one
 * AndroidKeyStore key that key() creates on first use. A stored value is "v1:" plus Base64 of the
 * 12-byte IV followed by ciphertext and tag, and the entry name is fed in as additional
 * authenticated data, so a value moved under another name fails to decrypt. The public read and
 * write methods are synchronized on the class, and all() calls get() on the same monitor.
 */
package cm.drivo.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;

/** Per-key AES-GCM vault backed by a non-exportable AndroidKeyStore key. */
public final class VaultStore {
    static final String PREFS = "drivo_vault";

    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String ALIAS = "drivo_vault_aes_v1";
    private static final String PREFIX = "v1:";
    private static final int TAG_BITS = 128;

    private VaultStore() {}

    public static synchronized String get(Context context, String key) {
        if (!validName(key)) return null;
        String stored = prefs(context).getString(key, null);
        if (stored == null) return null;
        try {
            // A value that fails to decrypt is deleted and reported as null, so it is not retried;
            // a value lacking the "v1:" prefix gives null but stays stored.
            return decrypt(key, stored);
        } catch (Exception ignored) {
            prefs(context).edit().remove(key).apply();
            return null;
        }
    }

    public static synchronized Map<String, String> all(Context context) {
        Map<String, String> values = new HashMap<>();
        // Names failing validName are skipped, and undecryptable entries are dropped by get() on
        // the way.
        for (String key : prefs(context).getAll().keySet()) {
            String value = get(context, key);
            if (value != null) values.put(key, value);
        }
        return values;
    }

    public static synchronized boolean set(Context context, String key, String value) {
        if (!validName(key)) return false;
        // A null value means delete.
        if (value == null) return remove(context, key);
        try {
            // commit() writes synchronously and its boolean is the result, so a false return means
            // nothing was stored.
            return prefs(context).edit().putString(key, encrypt(key, value)).commit();
        } catch (Exception ignored) {
            return false;
        }
    }

    public static synchronized boolean remove(Context context, String key) {
        if (!validName(key)) return false;
        return prefs(context).edit().remove(key).commit();
    }

    public static boolean available() {
        try {
            // Calling key() may generate the key, so this check can create it.
            key();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean hardwareBacked() {
        try {
            SecretKey key = key();
            SecretKeyFactory factory = SecretKeyFactory.getInstance(key.getAlgorithm(), ANDROID_KEYSTORE);
            KeyInfo info = (KeyInfo) factory.getKeySpec(key, KeyInfo.class);
            // Below API 31 only the inside-secure-hardware flag is available; from 31 a
            // trusted-environment or StrongBox level counts, while software or unknown levels give
            // false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return info.isInsideSecureHardware();
            int level = info.getSecurityLevel();
            return level == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
                    || level == KeyProperties.SECURITY_LEVEL_STRONGBOX;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean validName(String key) {
        // Example: "drivo.token" passes; "token" fails the prefix, "drivo token" fails the
        // character class, and 101 characters fail the length cap.
        return key != null && key.startsWith("drivo.") && key.length() <= 100
                && key.matches("[A-Za-z0-9._:-]+");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String encrypt(String key, String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied: the key requires randomized encryption, so the cipher picks a fresh
        // IV that getIV() then reads.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
        byte[] iv = cipher.getIV();
        // The output is the ciphertext with the 16-byte tag appended.
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] combined = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, combined, 0, iv.length);
        System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
        return PREFIX + Base64.encodeToString(combined, Base64.NO_WRAP);
    }

    private static String decrypt(String key, String stored) throws Exception {
        if (stored == null || !stored.startsWith(PREFIX)) return null;
        byte[] combined = Base64.decode(stored.substring(PREFIX.length()), Base64.NO_WRAP);
        // 12 IV bytes plus 16 tag bytes make 28, the shortest valid payload; shorter input gives
        // null.
        if (combined.length < 12 + TAG_BITS / 8) return null;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, combined, 0, 12));
        cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
        // A wrong name or altered bytes make doFinal throw, which get() turns into deletion.
        byte[] plain = cipher.doFinal(combined, 12, combined.length - 12);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static synchronized SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance(ANDROID_KEYSTORE);
        store.load(null);
        // An existing entry is reused; only when the alias is absent or not a secret key is a new
        // one generated.
        KeyStore.Entry entry = store.getEntry(ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // From API 28 StrongBox is tried first; if that fails, a new generator instance is
                // used for the ordinary key.
                generator.init(spec(true));
                return generator.generateKey();
            } catch (Exception ignored) {
                generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
            }
        }
        generator.init(spec(false));
        return generator.generateKey();
    }

    private static KeyGenParameterSpec spec(boolean strongBox) {
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true);
        if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setIsStrongBoxBacked(true);
        }
        return builder.build();
    }
}
