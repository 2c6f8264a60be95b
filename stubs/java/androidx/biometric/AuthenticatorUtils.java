// Stand-in for AndroidX Biometric's AuthenticatorUtils: checks on a set of authenticators.
package androidx.biometric;

import android.os.Build;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK;
import static androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;

public class AuthenticatorUtils {
    /** Whether the set may be requested on this API level (0 stands for BIOMETRIC_WEAK). */
    public static boolean isSupportedCombination(int authenticators) {
        switch (authenticators) {
            case 0:
            case BIOMETRIC_STRONG:
            case BIOMETRIC_WEAK:
            case BIOMETRIC_WEAK | DEVICE_CREDENTIAL:
                return true;
            case DEVICE_CREDENTIAL: // alone, from Android 11
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
            case BIOMETRIC_STRONG | DEVICE_CREDENTIAL: // not on Android 9 and 10
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.P || Build.VERSION.SDK_INT > Build.VERSION_CODES.Q;
            default:
                return false;
        }
    }

    /** Whether the set allows the device credential (PIN, pattern, password). */
    public static boolean isDeviceCredentialAllowed(int authenticators) {
        return (authenticators & DEVICE_CREDENTIAL) != 0;
    }
}
