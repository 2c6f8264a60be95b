// Stand-in for AndroidX Biometric's BiometricViewModel: the prompt's state, shared by the activity and its fragment.
package androidx.biometric;

import java.util.concurrent.Executor;

public class BiometricViewModel {
    public Executor clientExecutor;
    public BiometricPrompt.AuthenticationCallback clientCallback;
    public BiometricPrompt.PromptInfo promptInfo;
    /** Crypto object, or null. */
    public android.hardware.biometrics.BiometricPrompt.CryptoObject cryptoObject;
    /** Negative button text that replaces the prompt info's. */
    public CharSequence negativeButtonTextOverride;
    /** Waiting for the device credential screen's answer. */
    public boolean confirmingDeviceCredential;
    /** The prompt is shown after a delay. */
    public boolean delayingPrompt;
}
