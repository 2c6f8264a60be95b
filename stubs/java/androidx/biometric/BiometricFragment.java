// Stand-in for AndroidX Biometric's BiometricFragment: shows the platform prompt and hands its outcome to the view model's callback.
package androidx.biometric;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

/**
 * Gets the view model shared with the activity in onCreate, then either opens the lock screen's
 * credential check or shows the platform prompt, whose outcome goes to the view model's callback
 * on the view model's executor.
 */
public class BiometricFragment extends Fragment {
    private static final int CONFIRM_CREDENTIAL = 1;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public BiometricViewModel viewModel;

    @Override
    protected void onCreate() {
        viewModel = new ViewModelProvider(getActivity()).get(BiometricViewModel.class);
    }

    /** Up to Android 9 the library draws the device credential button itself. */
    public boolean isManagingDeviceCredentialButton() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && viewModel.promptInfo != null && AuthenticatorUtils.isDeviceCredentialAllowed(viewModel.promptInfo.allowedAuthenticators);
    }

    /** Opens the lock screen's own credential check. */
    public void launchConfirmCredentialActivity() {
        Intent intent = getActivity().getSystemService(KeyguardManager.class).createConfirmDeviceCredentialIntent(viewModel.promptInfo.title, viewModel.promptInfo.description);
        if (intent == null) {
            viewModel.confirmingDeviceCredential = false;
            // The error message here is a fixed string, where AndroidX uses a localized resource.
            viewModel.clientExecutor.execute(() -> viewModel.clientCallback.onAuthenticationError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL, "Aucun code de verrouillage"));
            return;
        }
        getActivity().startActivityForResult(intent, CONFIRM_CREDENTIAL);
    }

    /** Shows the platform prompt; its callbacks run on the view model's executor. */
    public void showPromptForAuthentication() {
        BiometricViewModel vm = viewModel;
        android.hardware.biometrics.BiometricPrompt.Builder b = new android.hardware.biometrics.BiometricPrompt.Builder(getActivity())
                .setTitle(vm.promptInfo.title)
                .setDescription(vm.promptInfo.description);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) b.setAllowedAuthenticators(vm.promptInfo.allowedAuthenticators);
        else b.setDeviceCredentialAllowed(AuthenticatorUtils.isDeviceCredentialAllowed(vm.promptInfo.allowedAuthenticators));
        // 13: the library's code for its negative button
        if (vm.negativeButtonTextOverride != null) b.setNegativeButton(vm.negativeButtonTextOverride, vm.clientExecutor, (d, which) -> vm.clientCallback.onAuthenticationError(13, vm.negativeButtonTextOverride));
        android.hardware.biometrics.BiometricPrompt.AuthenticationCallback cb = new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(android.hardware.biometrics.BiometricPrompt.AuthenticationResult result) {
                // AndroidX's result carries the crypto object and the authentication type; this
                // stub hands over an empty result.
                vm.clientCallback.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult());
            }

            @Override
            public void onAuthenticationError(int code, CharSequence message) {
                vm.clientCallback.onAuthenticationError(code, message);
            }

            @Override
            public void onAuthenticationFailed() {
                vm.clientCallback.onAuthenticationFailed();
            }
        };
        if (vm.cryptoObject != null) b.build().authenticate(vm.cryptoObject, new CancellationSignal(), vm.clientExecutor, cb);
        else b.build().authenticate(new CancellationSignal(), vm.clientExecutor, cb);
    }

    /** The delayed "show the prompt" task. */
    public static class ShowPromptForAuthenticationRunnable implements Runnable {
        private final BiometricFragment fragment;

        public ShowPromptForAuthenticationRunnable(BiometricFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            fragment.showPromptForAuthentication();
        }
    }
}
