/*
 * Capacitor plugin that lets JavaScript check for on-device user verification and run it.
 * isAvailable tests the AUTHENTICATORS mask and falls back to a secure lock screen, then reports a
 * biometry kind. verify switches to the UI thread, and verifyInternal drives the androidx
 * biometric prompt directly. It stores the executor and callback in the activity's
 * BiometricViewModel, checks the settings and builds PromptInfo. It then attaches or reuses a
 * BiometricFragment and either opens device credential confirmation or shows the prompt. Each call
 * ends only through the callback's success or error, or through an early reject.
 */
package cm.drivo.pro;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.biometric.AuthenticatorUtils;
import androidx.biometric.BiometricFragment;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.biometric.BiometricViewModel;
import androidx.biometric.CryptoObjectUtils;
import androidx.core.content.ContextCompat;
import androidx.core.os.ExecutorCompat;
import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.Executor;

/**
 * Plugin Capacitor natif : vérifie l'identité de l'utilisateur directement sur le
 * téléphone (empreinte / visage avec repli code PIN–schéma), via l'API
 * BiometricPrompt d'Android.
 *
 * API :
 *   isAvailable() → { available: boolean, biometry: 'fingerprint'|'face'|'iris'|'device'|'none' }
 *   verify({ reason: string })   → { verified: boolean, error?: string, code?: number }
 */
@CapacitorPlugin(name = "DeviceAuth")
public class DeviceAuthPlugin extends Plugin {

    /** Biométrie forte (faible avant Android 11) OU identifiant de l'appareil (PIN, schéma, code). */
    private static final int AUTHENTICATORS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            ? BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL
            : BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

    /**
     * Reports sensor type by hardware feature, checked in the order fingerprint, face, iris. If
     * even a weak biometric cannot authenticate, the answer is "device" whatever sensors exist.
     */
    private String biometryKind() {
        PackageManager pm = getContext().getPackageManager();
        boolean has = BiometricManager.from(getContext())
                .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                == BiometricManager.BIOMETRIC_SUCCESS;
        // Aucune biométrie utilisable : seul l'identifiant de l'appareil reste.
        if (!has) return "device";
        if (pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) return "fingerprint";
        // Face and iris features are only queried from Android 10 on, so older devices with only
        // those sensors fall through to "device".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && pm.hasSystemFeature(PackageManager.FEATURE_FACE)) return "face";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && pm.hasSystemFeature(PackageManager.FEATURE_IRIS)) return "iris";
        return "device";
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        Context ctx = getContext();
        BiometricManager bm = BiometricManager.from(ctx);
        // This is the same mask that verifyInternal gives the prompt, so available reflects what
        // the prompt will accept.
        int can = bm.canAuthenticate(AUTHENTICATORS);
        boolean available = can == BiometricManager.BIOMETRIC_SUCCESS;

        // Fallback PIN seul — si l'appareil est sécurisé (PIN/pattern),
        // le prompt marche même sans matériel biométrique.
        if (!available) {
            KeyguardManager km = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
            // A missing KeyguardManager counts as unavailable.
            available = km != null && km.isDeviceSecure();
        }

        JSObject res = new JSObject();
        res.put("available", available);
        // biometryKind runs only when something is available, so "none" means there are neither
        // biometrics nor a secure lock screen.
        res.put("biometry", available ? biometryKind() : "none");
        call.resolve(res);
    }

    @PluginMethod
    public void verify(PluginCall call) {
        // A missing reason falls back to the default text, which becomes the prompt's description.
        final String reason = call.getString("reason", "Confirmez votre identité");
        // S'exécute sur le fil UI (le prompt système s'affiche par-dessus).
        getActivity().runOnUiThread(() -> verifyInternal(call, reason));
    }

    private void verifyInternal(PluginCall call, String reason) {
        FragmentActivity activity = getActivity();
        Context ctx = getContext();
        // Results are delivered on the main thread: through the platform main executor from
        // Android 9, and through a Handler on the main looper before that.
        Executor executor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? ContextCompat.getMainExecutor(ctx)
                : ExecutorCompat.create(new android.os.Handler(ctx.getMainLooper()));

        // Both handlers use resolve, never reject, so JavaScript must read verified. A single
        // failed attempt is not handled here, so the call stays pending while the prompt remains
        // up.
        BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                JSObject res = new JSObject();
                res.put("verified", true);
                call.resolve(res);
            }
            @Override
            public void onAuthenticationError(int code, CharSequence message) {
                JSObject res = new JSObject();
                res.put("verified", false);
                res.put("error", String.valueOf(message));
                // code is the BiometricPrompt error code, passed through unchanged next to its
                // message.
                res.put("code", code);
                call.resolve(res);
            }
        };

        if (activity == null) throw new IllegalArgumentException("FragmentActivity must not be null.");
        if (executor == null) throw new IllegalArgumentException("Executor must not be null.");

        FragmentManager fm = activity.getSupportFragmentManager();
        // The view model is scoped to the activity, so a later lookup on the same activity returns
        // this instance with the executor and callback set below.
        BiometricViewModel viewModel = new ViewModelProvider(activity).get(BiometricViewModel.class);
        viewModel.clientExecutor = executor;
        viewModel.clientCallback = callback;

        // The title is optional and defaults to the app name. An explicitly empty title rejects the
        // call.
        String title = call.getString("title", "Drivo");
        int authenticators = AUTHENTICATORS;
        if (android.text.TextUtils.isEmpty(title)) { call.reject("Title must be set and non-empty."); return; }
        // A throw here happens inside the runOnUiThread task, so the plugin call is never
        // resolved. The message names the known masks and prints any other value as a number.
        if (!AuthenticatorUtils.isSupportedCombination(authenticators)) {
            throw new IllegalArgumentException(new StringBuilder("Authenticator combination is unsupported on API ").append(Build.VERSION.SDK_INT).append(": ").append(authenticators != 15 ? (authenticators != 255 ? (authenticators != 32768 ? (authenticators != 32783 ? (authenticators != 33023 ? String.valueOf(authenticators) : "BIOMETRIC_WEAK | DEVICE_CREDENTIAL") : "BIOMETRIC_STRONG | DEVICE_CREDENTIAL") : "DEVICE_CREDENTIAL") : "BIOMETRIC_WEAK") : "BIOMETRIC_STRONG").toString());
        }

        // AUTHENTICATORS always includes DEVICE_CREDENTIAL, so this is true and neither
        // negative-text check below throws.
        boolean allowingDeviceCredential = (authenticators != 0) && AuthenticatorUtils.isDeviceCredentialAllowed(authenticators);
        if (android.text.TextUtils.isEmpty(null) && !allowingDeviceCredential) throw new IllegalArgumentException("Negative text must be set and non-empty.");
        if (!android.text.TextUtils.isEmpty(null) && allowingDeviceCredential) throw new IllegalArgumentException("Negative text must not be set if device credential authentication is allowed.");

        // No negative button text is set, which the device credential option allows.
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo(0, 0);
        info.title = title;
        info.description = reason;
        info.allowedAuthenticators = authenticators;

        if (fm == null) { android.util.Log.e("BiometricPromptCompat", "Unable to start authentication. Client fragment manager was null."); call.reject("Unable to start authentication."); return; }
        // Fragment transactions can't run after state is saved. In that case, and when fm is null,
        // the call is rejected.
        if (fm.isStateSaved()) { android.util.Log.e("BiometricPromptCompat", "Unable to start authentication. Called after onSaveInstanceState()."); call.reject("Unable to start authentication."); return; }

        // An existing fragment under the library's tag is reused. Otherwise a new one is added and
        // its transaction is run right away, so the fragment is attached before its activity and
        // view model are read below.
        BiometricFragment fragment = (BiometricFragment) fm.findFragmentByTag("androidx.biometric.BiometricFragment");
        if (fragment == null) {
            fragment = new BiometricFragment();
            BackStackRecord ft = new BackStackRecord(fm);
            ft.add(0, fragment, "androidx.biometric.BiometricFragment");
            ft.commitInternal(true, true);
            fm.execPendingActions(true);
            fm.forcePostponedTransactions();
        }

        FragmentActivity hostActivity = fragment.getActivity();
        if (hostActivity == null) { android.util.Log.e("BiometricFragment", "Not launching prompt. Client activity was null."); call.reject("Unable to start authentication."); return; }

        BiometricViewModel vm = fragment.viewModel;
        vm.promptInfo = info;

        // A value of 0 counts as BIOMETRIC_WEAK. AUTHENTICATORS is 32783 or 33023, never 15, so vm.cryptoObject stays
        // null here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && (authenticators == 0 ? BiometricManager.Authenticators.BIOMETRIC_WEAK : authenticators) == BiometricManager.Authenticators.BIOMETRIC_STRONG) {
            vm.cryptoObject = CryptoObjectUtils.createFakeCryptoObject();
        } else {
            vm.cryptoObject = null;
        }

        boolean allowDC;
        // When the fragment manages the credential button and no weak biometric can authenticate,
        // control goes straight to the device credential screen instead of the biometric prompt.
        if (fragment.isManagingDeviceCredentialButton()) {
            vm.negativeButtonTextOverride = fragment.getString(2131689526);
            allowDC = fragment.isManagingDeviceCredentialButton() && BiometricManager.from(hostActivity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) != BiometricManager.BIOMETRIC_SUCCESS;
        } else {
            vm.negativeButtonTextOverride = null;
            allowDC = false;
        }

        if (allowDC) {
            vm.confirmingDeviceCredential = true;
            fragment.launchConfirmCredentialActivity();
        } else {
            // If the view model asks for a delay, the prompt is posted on the fragment's handler
            // 600 ms later. Otherwise it is shown at once.
            if (vm.delayingPrompt) {
                fragment.handler.postDelayed(new BiometricFragment.ShowPromptForAuthenticationRunnable(fragment), 600L);
            } else {
                fragment.showPromptForAuthentication();
            }
        }
    }
}
