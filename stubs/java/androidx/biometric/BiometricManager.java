// Stand-in for AndroidX Biometric's BiometricManager: whether the phone can authenticate, as the platform tells, and its result and authenticator constants (the platform's values).
package androidx.biometric;

import android.content.Context;
import android.os.Build;

/**
 * Asks the platform manager; below Android 11 the requested authenticators are ignored, and
 * without a platform manager it reports no hardware, unlike AndroidX.
 */
public class BiometricManager {
    public static final int BIOMETRIC_SUCCESS = android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS;

    public interface Authenticators {
        int BIOMETRIC_STRONG = android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG;
        int BIOMETRIC_WEAK = android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_WEAK;
        int DEVICE_CREDENTIAL = android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL;
    }

    private final Context context;

    private BiometricManager(Context context) {
        this.context = context;
    }

    public static BiometricManager from(Context context) {
        return new BiometricManager(context);
    }

    public int canAuthenticate(int authenticators) {
        android.hardware.biometrics.BiometricManager bm =
                context.getSystemService(android.hardware.biometrics.BiometricManager.class);
        if (bm == null) return android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? bm.canAuthenticate(authenticators) : bm.canAuthenticate();
    }
}
