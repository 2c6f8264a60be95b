// Stand-in for the Play Store's integrity service: checks the request and signs a token made of the nonce, the Cloud project number and the package.
package app.core;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Base64;
import java.util.function.Supplier;

import javax.crypto.Mac;

import org.json.JSONObject;

import u3.g_2;

/**
 * Signs the token locally with HMAC-SHA256 over base64url JSON, unlike Play Integrity, whose
 * tokens come encrypted from Google's servers; the context argument is ignored.
 */
public final class h0_2 implements Supplier<Object> {
    private final g_2 key;
    private final Supplier<?> packageName;

    public h0_2(Supplier<?> context, g_2 key, Supplier<?> packageName) {
        this.key = key;
        this.packageName = packageName;
    }

    @Override
    public Object get() {
        return this;
    }

    public String a(s3.i request) throws Exception {
        if (request.a.length() > 500) throw new Exception("-11: nonce too long");
        if (!request.a.matches("[A-Za-z0-9_-]+={0,2}")) throw new Exception("-13: nonce is not base64 web-safe");
        if (request.b <= 0) throw new Exception("-16: invalid cloud project number");
        JSONObject payload = new JSONObject()
                .put("nonce", request.a)
                .put("cloudProjectNumber", request.b)
                .put("packageName", packageName.get());
        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init((Key) key.e());
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString(body) + "." + b64.encodeToString(mac.doFinal(body));
    }
}
