// Stand-in for AndroidX Biometric's delayed "show the prompt" task.
package androidx.biometric;

public class o_2 implements Runnable {
    private final BiometricFragment fragment;

    public o_2(BiometricFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.T();
    }
}
