// Stand-in for AndroidX Biometric's BiometricPrompt: the callback that receives the prompt's outcome.
package androidx.biometric;

public class BiometricPrompt {
    public static class AuthenticationResult {
    }

    public abstract static class AuthenticationCallback {
        public void onAuthenticationError(int errorCode, CharSequence errString) {
        }

        public void onAuthenticationSucceeded(AuthenticationResult result) {
        }

        /** A rejected attempt: the prompt stays open. */
        public void onAuthenticationFailed() {
        }
    }
}
