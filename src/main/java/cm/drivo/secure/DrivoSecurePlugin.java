/*
 * Capacitor plugin giving the web layer a Play Integrity token request, screenshot protection, an
 * integrity report and mock-location state. protectedNow links protect to check, and the static
 * helpers record mock locations and obscured touches in Integrity's static fields. The Play
 * Integrity client is built once, stored in k_2.a under a lock, and each request's outcome goes to
 * PluginResultForwarder.
 */
package cm.drivo.secure;

import a0.c_2;

import app.core.h0_2;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import r3.o_2;

import s3.b_2;
import s3.d_2;
import s3.i;
import s3.j_2;
import s3.k_2;

import u3.g_2;

@CapacitorPlugin(name = "DrivoSecure")
public class DrivoSecurePlugin extends Plugin {

    /**
     * Volatile because protect writes it on the UI thread while check reads it from whichever
     * thread invokes the plugin.
     */
    private volatile boolean protectedNow = false;

    static public void rejectPlayIntegrity(PluginCall call, Exception e) {
        rejectWithError(call, e);
    }

    static public void resolvePlayIntegrity(PluginCall call, b_2 token) {
        resolveToken(call, token);
    }

    private static void resolveToken(PluginCall call, b_2 token) {
        JSObject object = new JSObject();
        // The token string is read from field a after a cast to j_2, so the b_2 passed in must be
        // a j_2 at runtime.
        object.put("token", ((j_2) token).a);
        call.resolve(object);
    }

    private static void rejectWithError(PluginCall call, Exception e) {
        call.reject("Google Play Integrity indisponible : " + e.getMessage());
    }

    // Indique si la position est simulée et mémorise alors l'instant.
    public static boolean noteFix(Location location) {
        boolean mock = Integrity.isMock(location);
        if (mock) {
            // Only mock locations update the timestamp; a genuine location leaves the last mock
            // time unchanged.
            Integrity.lastMockAt = System.currentTimeMillis();
        }
        return mock;
    }

    public static void noteObscuredTouch() {
        Integrity.overlayTouches++;
    }

    @PluginMethod
    public void playIntegrity(final PluginCall call) {
        final String nonce = call.getString("nonce");
        final String project = call.getString("cloudProjectNumber");
        // Rejects a nonce under 16 characters or a project that is not 6 to 20 digits; a 19 or 20
        // digit value above Long.MAX_VALUE still passes here, and parseLong then throws into the
        // catch.
        if (nonce == null || nonce.length() < 16 || project == null || !project.matches("\\d{6,20}")) {
            call.reject("Paramètres invalides");
            return;
        }
        try {
            Context appCtx = getContext().getApplicationContext();
            p.b_2 client;
            // The lock on k_2.class stops concurrent calls from building two clients and makes the
            // stored factory visible to later callers.
            synchronized (k_2.class) {
                if (k_2.a == null) {
                    Context ctx = appCtx.getApplicationContext();
                    if (ctx == null) ctx = appCtx;
                    p.b_2 factory = new p.b_2();
                    c_2 ctxFactory = new c_2(ctx, 0);
                    g_2 handleProvider = g_2.a(k_2.b);
                    s0.c_2 ctxModule = new s0.c_2(ctxFactory);
                    g_2 ctxProvider = g_2.a(new h0_2(ctxFactory, handleProvider, ctxModule));
                    factory.j = g_2.a(new d_2(ctxProvider));
                    k_2.a = factory;
                }
                client = k_2.a;
            }
            s3.c_2 iic = (s3.c_2) ((g_2) client.j).e();
            o_2 task = iic.a(new i(nonce, Long.parseLong(project)));
            a3.a_2 executor = r3.j_2.a;
            task.c(executor, new PluginResultForwarder(call));
            task.b(executor, new PluginResultForwarder(call));
        } catch (Exception e) {
            call.reject("Google Play Integrity indisponible");
        }
    }

    @PluginMethod
    public void protect(final PluginCall call) {
        // A missing on defaults to true; a null result counts as false.
        final boolean on = Boolean.TRUE.equals(call.getBoolean("on", true));
        final AppCompatActivity activity = getActivity();
        if (activity == null) { call.reject("Écran indisponible"); return; }
        // Window flags must change on the UI thread, so the call resolves only after this runnable
        // runs there.
        activity.runOnUiThread(() -> {
            if (on) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            // On Android 13 and later, the recents thumbnail is also disabled while protection is
            // on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) activity.setRecentsScreenshotEnabled(!on);
            protectedNow = on;
            JSObject ret = new JSObject();
            ret.put("protected", on);
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void check(PluginCall call) {
        try {
            JSONObject r = Integrity.report(getContext());
            r.put("screen_protect", protectedNow);
            call.resolve(JSObject.fromJSONObject(r));
        } catch (Exception e) {
            call.reject("Contrôle impossible");
        }
    }

    @PluginMethod
    public void mockState(PluginCall call) {
        JSObject ret = new JSObject();
        try {
            List<String> pkgs = Integrity.activeMockApps(getContext(), Integrity.installed(getContext()));
            // Mock is true if the last location was mocked or any active mock app is listed; an
            // exception resolves with mock false instead of rejecting.
            ret.put("mock", Integrity.lastFixMock(getContext()) || !pkgs.isEmpty());
            ret.put("apps", new JSONArray(pkgs));
        } catch (Exception e) {
            ret.put("mock", false);
        }
        call.resolve(ret);
    }
}
