// Stand-in for the Play Integrity entry point: the shared component and the session key its tokens are signed with.
package s3;

import java.security.SecureRandom;
import java.util.function.Supplier;

import javax.crypto.spec.SecretKeySpec;

public final class k_2 {
    public static p.b_2 a;

    public static final Supplier<Object> b = () -> {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return new SecretKeySpec(key, "HmacSHA256");
    };
}
