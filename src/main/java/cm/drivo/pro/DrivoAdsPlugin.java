package cm.drivo.pro;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

// Pont Capacitor vers DrivoAds (TikTok / Meta / Google).
@CapacitorPlugin(name = "DrivoAds")
public class DrivoAdsPlugin extends Plugin {

  private JSObject state() {
    JSObject ret = new JSObject();
    ret.put("configured", DrivoAds.configured(getContext()));
    Object c = DrivoAds.consent(getContext());
    // A null consent is sent as JSON null, so the key is always present.
    ret.put("consent", c == null ? JSONObject.NULL : c);
    ret.put("active", DrivoAds.active());
    // Application : « pro » si le package se termine par .pro, sinon « drivo ».
    ret.put("app", getContext().getPackageName().endsWith(".pro") ? "pro" : "drivo");
    // État par fournisseur.
    JSObject providers = new JSObject();
    for (final String name : DrivoAds.PROVIDERS) {
      JSObject p = new JSObject();
      p.put("configured", DrivoAds.configured(getContext(), name));
      p.put("active", DrivoAds.active(name));
      providers.put(name, p);
    }
    ret.put("providers", providers);
    return ret;
  }

  // Réception config distante + état.
  @PluginMethod
  public void configure(PluginCall call) {
    // A missing config leaves the stored one unchanged, and the current state is still returned.
    DrivoAds.configure(getContext(), call.getObject("config"));
    call.resolve(state());
  }

  // Consentement utilisateur. Accepté ⇒ démarre les adaptateurs
  // configurés ; refusé ⇒ arrêt de tous les adaptateurs.
  @PluginMethod
  public void setConsent(PluginCall call) {
    // A missing or null "granted" counts as refusal and stops every adapter.
    DrivoAds.setConsent(getContext(), Boolean.TRUE.equals(call.getBoolean("granted", false)));
    call.resolve(state());
  }

  // Identifiant accepté seulement sous forme de 64 caractères hexadécimaux.
  @PluginMethod
  public void identify(PluginCall call) {
    final String externalId = call.getString("externalId");
    // Uppercase hex or any other length is silently dropped, and the call still resolves.
    if (externalId != null && externalId.matches("^[0-9a-f]{64}$"))
      DrivoAds.identify(getContext(), externalId);
    call.resolve();
  }

  @PluginMethod
  public void logout(PluginCall call) {
    DrivoAds.logout(getContext());
    call.resolve();
  }

  // Émission d'un événement vers le fournisseur demandé (TikTok par défaut) ;
  // sans effet si l'adaptateur n'est pas démarré.
  @PluginMethod
  public void track(PluginCall call) {
    // This is null when absent, so Meta logs the event without a value.
    Double sum = call.getDouble("valueToSum");
    DrivoAds.track(
        getContext(),
        call.getString("provider"),
        call.getString("event"),
        call.getObject("props"),
        call.getString("eventId"),
        sum);
    call.resolve();
  }

  @PluginMethod
  public void status(PluginCall call) {
    call.resolve(state());
  }
}
