// Stand-in for AndroidX Biometric's BiometricFragment: shows the platform prompt and hands its outcome to the view model's callback.
package androidx.biometric;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

public class BiometricFragment extends Fragment {
    private static final int CONFIRM_CREDENTIAL = 1;

    public final Handler e0 = new Handler(Looper.getMainLooper());
    public BiometricViewModel f0;

    @Override
    protected void onCreate() {
        f0 = (BiometricViewModel) new a0.b_2(g()).l(BiometricViewModel.class);
    }

    /** Up to Android 9 the library draws the device credential button itself. */
    public boolean M() {
        return Build.VERSION.SDK_INT <= 28 && f0.f != null && c4.b_2.v(f0.f.a);
    }

    /** Opens the lock screen's own credential check. */
    public void O() {
        Intent intent = g().getSystemService(KeyguardManager.class).createConfirmDeviceCredentialIntent(f0.f.b, f0.f.c);
        if (intent == null) {
            f0.n = false;
            f0.d.execute(() -> f0.e.onAuthenticationError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL, "Aucun code de verrouillage"));
            return;
        }
        g().startActivityForResult(intent, CONFIRM_CREDENTIAL);
    }

    /** Shows the platform prompt; its callbacks run on the view model's executor. */
    public void T() {
        BiometricViewModel vm = f0;
        android.hardware.biometrics.BiometricPrompt.Builder b = new android.hardware.biometrics.BiometricPrompt.Builder(g())
                .setTitle(vm.f.b)
                .setDescription(vm.f.c);
        if (Build.VERSION.SDK_INT >= 30) b.setAllowedAuthenticators(vm.f.a);
        else b.setDeviceCredentialAllowed(c4.b_2.v(vm.f.a));
        // 13: the library's code for its negative button
        if (vm.k != null) b.setNegativeButton(vm.k, vm.d, (d, which) -> vm.e.onAuthenticationError(13, vm.k));
        android.hardware.biometrics.BiometricPrompt.AuthenticationCallback cb = new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(android.hardware.biometrics.BiometricPrompt.AuthenticationResult result) {
                vm.e.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult());
            }

            @Override
            public void onAuthenticationError(int code, CharSequence message) {
                vm.e.onAuthenticationError(code, message);
            }

            @Override
            public void onAuthenticationFailed() {
                vm.e.onAuthenticationFailed();
            }
        };
        if (vm.g != null) b.build().authenticate(vm.g, new CancellationSignal(), vm.d, cb);
        else b.build().authenticate(new CancellationSignal(), vm.d, cb);
    }
}
