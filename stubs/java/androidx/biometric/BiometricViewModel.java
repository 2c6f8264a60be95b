// Stand-in for AndroidX Biometric's BiometricViewModel: the prompt's state, shared by the activity and its fragment.
package androidx.biometric;

import java.util.concurrent.Executor;

public class BiometricViewModel {
    /** Executor of the client callback. */
    public Executor d;
    public BiometricPrompt.AuthenticationCallback e;
    public u_2 f;
    /** Crypto object, or null. */
    public android.hardware.biometrics.BiometricPrompt.CryptoObject g;
    /** Negative button text that replaces the prompt info's. */
    public CharSequence k;
    /** Waiting for the device credential screen's answer. */
    public boolean n;
    /** The prompt is shown after a delay. */
    public boolean p;
}
