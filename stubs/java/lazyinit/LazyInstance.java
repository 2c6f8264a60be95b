// Stand-in for the injection library's lazy provider: builds its value once, on first resolve.
package lazyinit;

import java.util.function.Supplier;

public final class LazyInstance {
    public Supplier<?> factory;
    private Object value;
    private boolean made;

    public synchronized Object resolve() {
        if (!made) {
            value = factory.get();
            made = true;
        }
        return value;
    }
}
