// Stand-in for AndroidX Biometric's BiometricPrompt.PromptInfo: what the prompt shows and accepts.
package androidx.biometric;

public class u_2 {
    /** Allowed authenticators. */
    public int a;
    public CharSequence b;
    /** Description. */
    public CharSequence c;

    /** The second value is a flag word that this stand-in does not read. */
    public u_2(int authenticators, int flags) {
        this.a = authenticators;
    }
}
