// Stand-in for AndroidX Biometric's BiometricPrompt: what the prompt shows and accepts, and the callback that receives its outcome.
package androidx.biometric;

public class BiometricPrompt {
    public static class PromptInfo {
        public int allowedAuthenticators;
        public CharSequence title;
        public CharSequence description;

        /** The second value is a flag word that this stand-in does not read. */
        public PromptInfo(int allowedAuthenticators, int flags) {
            this.allowedAuthenticators = allowedAuthenticators;
        }
    }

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
