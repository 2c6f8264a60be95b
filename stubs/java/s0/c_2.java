// Stand-in for the Play Integrity context module: gives the package name of the app's context.
package s0;

import android.content.Context;

import java.util.function.Supplier;

public final class c_2 implements Supplier<Object> {
    private final Supplier<?> context;

    public c_2(Supplier<?> context) {
        this.context = context;
    }

    @Override
    public Object get() {
        return ((Context) context.get()).getPackageName();
    }
}
