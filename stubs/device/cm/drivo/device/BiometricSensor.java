// The phone's biometric sensor and lock screen: what the phone has, and the user's answer to the shown prompt.
package cm.drivo.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;

import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

final class BiometricSensor {
    private BiometricSensor() {
    }

    /**
     * {"sensor":"fingerprint"|"face"|"iris"|"none","secure":bool}: the enrolled sensor and whether a lock screen
     * code is set; {"answer":"success"|"fail"|"error","code":N,"message":"..."}: the user's answer to the prompt.
     */
    static void play(Application app, JSONObject in) throws Exception {
        if (in.has("sensor")) {
            String sensor = in.getString("sensor");
            ShadowBiometricManager bm = Shadow.extract(app.getSystemService(BiometricManager.class));
            bm.setCanAuthenticate(!"none".equals(sensor));
            String feature = switch (sensor) {
                case "fingerprint" -> PackageManager.FEATURE_FINGERPRINT;
                case "face" -> PackageManager.FEATURE_FACE;
                case "iris" -> PackageManager.FEATURE_IRIS;
                default -> null;
            };
            if (feature != null) shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
            shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(in.optBoolean("secure"));
            return;
        }
        switch (in.getString("answer")) {
            case "success": ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); break;
            case "fail": ShadowBiometricPrompt.failCurrentSessionOnce(); break;
            default: ShadowBiometricPrompt.authenticateCurrentSessionWithError(in.getInt("code"), in.getString("message"));
        }
    }
}
