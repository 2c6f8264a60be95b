// Stand-in for AndroidX Biometric's AuthenticatorUtils: checks on a set of authenticators.
package androidx.biometric;

import android.os.Build;

public class AuthenticatorUtils {
    /** Whether the set may be requested on this API level (0 stands for BIOMETRIC_WEAK). */
    public static boolean isSupportedCombination(int authenticators) {
        switch (authenticators) {
            case 0:
            case 15:
            case 255:
            case 33023:
                return true;
            case 32768: // DEVICE_CREDENTIAL alone, from Android 11
                return Build.VERSION.SDK_INT >= 30;
            case 32783: // BIOMETRIC_STRONG | DEVICE_CREDENTIAL, not on Android 9 and 10
                return Build.VERSION.SDK_INT < 28 || Build.VERSION.SDK_INT > 29;
            default:
                return false;
        }
    }

    /** Whether the set allows the device credential (PIN, pattern, password). */
    public static boolean isDeviceCredentialAllowed(int authenticators) {
        return (authenticators & 32768) != 0;
    }
}
