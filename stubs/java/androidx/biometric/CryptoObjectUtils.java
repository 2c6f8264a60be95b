// Stand-in for AndroidX Biometric's CryptoObjectUtils: the crypto object that a BIOMETRIC_STRONG prompt needs below Android 11.
package androidx.biometric;

import android.hardware.biometrics.BiometricPrompt;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

public class CryptoObjectUtils {
    /** A cipher on a fresh key, or null when none can be made. */
    public static BiometricPrompt.CryptoObject createFakeCryptoObject() {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyGenerator.getInstance("AES").generateKey());
            return new BiometricPrompt.CryptoObject(cipher);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
