// Stand-in for AndroidX's context holder: gives the context it was made with (the Play Integrity component's context).
package a0;

import android.content.Context;

import java.util.function.Supplier;

public class c_2 implements Supplier<Object> {
    private final Context context;

    /** The second value tells the library's users apart; this stand-in reads none. */
    public c_2(Context context, int kind) {
        this.context = context;
    }

    @Override
    public Object get() {
        return context;
    }
}
