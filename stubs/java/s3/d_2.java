// Stand-in for the Play Integrity injection internals: builds the integrity manager on the service.
package s3;

import java.util.function.Supplier;

import u3.g_2;

public final class d_2 implements Supplier<Object> {
    private final g_2 service;

    public d_2(g_2 service) {
        this.service = service;
    }

    @Override
    public Object get() {
        return new c_2((app.core.h0_2) service.e());
    }
}
