// Stand-in for AndroidX Biometric's CryptoObjectUtils: the crypto object that a BIOMETRIC_STRONG prompt needs below Android 11.
package d3;

import android.hardware.biometrics.BiometricPrompt;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

public class f_2 {
    /** A cipher on a fresh key, or null when none can be made. */
    public static BiometricPrompt.CryptoObject g() {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyGenerator.getInstance("AES").generateKey());
            return new BiometricPrompt.CryptoObject(cipher);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
