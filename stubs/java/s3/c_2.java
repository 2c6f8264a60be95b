// Stand-in for Play Integrity's IntegrityManager: turns a token request into a finished task.
package s3;

import r3.o_2;

public final class c_2 {
    private final app.core.h0_2 service;

    public c_2(app.core.h0_2 service) {
        this.service = service;
    }

    public o_2 a(i request) {
        try {
            return new o_2(new j_2(service.a(request)), null);
        } catch (Exception e) {
            return new o_2(null, e);
        }
    }
}
