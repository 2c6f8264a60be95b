package cm.drivo.secure;

import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;

import org.json.JSONObject;

@CapacitorPlugin(name = "DrivoVault")
public class DrivoVaultPlugin extends Plugin {
    // Une seule lecture synchrone par page, réarmée à chaque chargement de page.
    private volatile boolean consumed = false;

    // URL de la page courante, capturée au chargement puis à chaque démarrage de page.
    // Le pont synchrone ne répond qu’à l’origine locale de l’app.
    private volatile String pageUrl = null;

    @PluginMethod
    public void set(PluginCall call) {
        String key = call.getString("key");
        String value = call.getString("value");
        if (!VaultStore.validName(key)) { call.reject("Nom refusé"); return; }
        // Values over 16384 characters are refused. A null value passes this check and goes to the
        // store.
        if (value != null && value.length() > 16384) { call.reject("Valeur trop longue"); return; }
        boolean ok = VaultStore.set(getContext(), key, value);
        if (ok) call.resolve();
        else call.reject("Coffre indisponible");
    }

    @PluginMethod
    public void remove(PluginCall call) {
        String key = call.getString("key");
        if (!VaultStore.validName(key)) { call.reject("Nom refusé"); return; }
        // Resolves whether or not the key existed.
        VaultStore.remove(getContext(), key);
        call.resolve();
    }

    @PluginMethod
    public void getAll(PluginCall call) {
        JSObject ret = new JSObject();
        JSObject entries = new JSObject();
        for (Map.Entry<String, String> e : VaultStore.all(getContext()).entrySet()) {
            entries.put(e.getKey(), e.getValue());
        }
        ret.put("entries", entries);
        call.resolve(ret);
    }

    @PluginMethod
    public void info(PluginCall call) {
        JSObject ret = new JSObject();
        boolean available = VaultStore.available();
        ret.put("available", available);
        ret.put("backend", "android-keystore");
        // Hardware backing is only queried when the store is available, and is false otherwise.
        ret.put("hardware", available && VaultStore.hardwareBacked());
        call.resolve(ret);
    }

    // --- Pont synchrone -------------------------------------------------------------------------
    // Livre l’état et le contenu du coffre en une seule lecture par page, à la page locale de l’app
    // seulement ; sinon renvoie "null".
    public class SyncBridge {
        @JavascriptInterface
        public String snapshot() {
            if (consumed) return "null"; // déjà lu cette page -> aucune re-lecture
            // Set before the origin check, so a refused read also uses up this page's single read.
            consumed = true;
            if (!fromApp()) return "null";
            JSONObject out = new JSONObject();
            try {
                out.put("v", 1);
                boolean available = VaultStore.available();
                out.put("available", available);
                out.put("backend", "android-keystore");
                out.put("hardware", available && VaultStore.hardwareBacked());
                JSONObject entries = new JSONObject();
                // When the store is unavailable, entries is sent as an empty object rather than
                // left out.
                if (available) {
                    for (Map.Entry<String, String> e : VaultStore.all(getContext()).entrySet()) {
                        entries.put(e.getKey(), e.getValue());
                    }
                }
                out.put("entries", entries);
            } catch (Exception e) {
                // A JSON failure gives "null", the same as a refused read, so the page cannot tell
                // the two apart.
                return "null";
            }
            return out.toString();
        }
    }

    // Vrai uniquement si la page courante a le même hôte et le même schéma que l’URL locale de l’app.
    // Prudent par défaut : tout doute -> accès refusé.
    private boolean fromApp() {
        try {
            String localUrl = this.getBridge().getLocalUrl();
            String page = this.pageUrl;
            if (localUrl == null || page == null) return false;
            Uri local = Uri.parse(localUrl);
            Uri now = Uri.parse(page);
            return now.getHost() != null
                && now.getHost().equals(local.getHost())
                && String.valueOf(local.getScheme()).equals(now.getScheme());
        } catch (Exception e) {
            return false;
        }
    }

    // Enregistre le pont synchrone et suit l’URL de chaque nouvelle page.
    @Override
    public void load() {
        // JavaScript sees this object as window.DrivoVaultSync.
        getBridge().getWebView().addJavascriptInterface(new SyncBridge(), "DrivoVaultSync");
        // Starts from the local URL so that a read before the first onPageStarted is checked
        // against it.
        this.pageUrl = getBridge().getLocalUrl();
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView view) {
                // The URL is updated before the read is rearmed. Otherwise a read could pass the
                // check against the previous page's URL.
                DrivoVaultPlugin.this.pageUrl = view.getUrl();
                // Une navigation arme une nouvelle lecture.
                DrivoVaultPlugin.this.consumed = false;
            }
        });
    }
}
