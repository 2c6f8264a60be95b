// Stand-in for the Play Integrity injection internals: a provider that builds its value once.
package u3;

import java.util.function.Supplier;

public final class g_2 {
    private final Supplier<?> provider;
    private Object value;

    private g_2(Supplier<?> provider) {
        this.provider = provider;
    }

    public static g_2 a(Supplier<?> provider) {
        return new g_2(provider);
    }

    public synchronized Object e() {
        if (value == null) value = provider.get();
        return value;
    }
}
