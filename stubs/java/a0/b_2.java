// Stand-in for AndroidX's BiometricManager (over a0.c_2) and ViewModelProvider (over a FragmentActivity).
package a0;

import android.os.Build;

import androidx.fragment.app.FragmentActivity;

public class b_2 {
    private final c_2 injector;
    private final FragmentActivity owner;

    public b_2(c_2 injector) {
        this.injector = injector;
        this.owner = null;
    }

    public b_2(FragmentActivity owner) {
        this.injector = null;
        this.owner = owner;
    }

    /** canAuthenticate: whether the phone can authenticate with these authenticators, as the platform tells. */
    public int h(int authenticators) {
        android.hardware.biometrics.BiometricManager bm =
                ((android.content.Context) injector.get()).getSystemService(android.hardware.biometrics.BiometricManager.class);
        if (bm == null) return android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
        return Build.VERSION.SDK_INT >= 30 ? bm.canAuthenticate(authenticators) : bm.canAuthenticate();
    }

    /** get: the activity's view model of this class, created on first use. */
    public Object l(Class<?> cls) {
        return owner.getViewModelStore().computeIfAbsent(cls, c -> {
            try {
                return c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Cannot create an instance of " + c, e);
            }
        });
    }
}
