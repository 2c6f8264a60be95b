/*
 * Keeps the TikTok Business, Meta and Firebase Analytics SDKs behind a stored consent value and a
 * stored JSON config, both in one private SharedPreferences file. setConsent and configure write
 * to that file and then call start or stop. start checks consent, then for each provider checks
 * enabled() and that its keys are present before calling the matching startX method. The three
 * volatile started flags are the shared state: track, identify and logout read them and drop calls
 * for providers that are not running. start, stop and configure lock on the class; the event calls
 * do not, and most SDK work is wrapped in catch Throwable and only logged.
 */
package cm.drivo.pro;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tiktok.TikTokBusinessSdk;
import com.tiktok.appevents.base.TTBaseEvent;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.EnumMap;
import java.util.Iterator;

import org.json.JSONObject;

// Publicité : chaque fournisseur (TikTok, Meta, Google) est un adaptateur qui
// peut être démarré, arrêté et recevoir des événements indépendamment des autres.
// Aucun adaptateur ne démarre tant que l'utilisateur n'a pas consenti ; les
// identifiants des SDK sont lus à l'exécution depuis la config persistée.
final class DrivoAds {
  private static final String TAG = "DrivoAds";
  private static final String PREFS = "drivo_ads";
  /**
   * Holds "granted" or "denied" as written by setConsent; an absent value means the user never
   * answered, and start treats that like a refusal.
   */
  private static final String KEY = "consent";
  // Config : { enabled: { tiktok, meta, google }, tiktok: {...}, meta: {...} }.
  // Sans config : TikTok seul est activé.
  private static final String CONFIG = "config";
  // Fournisseurs connus de l'orchestrateur.
  static final String[] PROVIDERS = { "tiktok", "meta", "google" };
  /**
   * The flags are volatile so that track, identify and logout, which take no lock, see changes
   * made under the class lock by start and stop. Each flag becomes true only after its SDK setup
   * returns without throwing.
   */
  private static volatile boolean ttStarted;
  private static volatile boolean metaStarted;
  private static volatile boolean googleStarted;
  /**
   * Created in startMeta and set to null in stopMeta; track checks it as well as metaStarted.
   */
  private static AppEventsLogger metaLogger;

  private DrivoAds() {}

  /**
   * Reports the started flags, not the config. Unknown names give false; a null name throws
   * NullPointerException from the String switch.
   */
  public static boolean active(final String provider) {
    switch (provider) {
      case "tiktok": return ttStarted;
      case "meta": return metaStarted;
      case "google": return googleStarted;
      default: return false;
    }
  }

  public static boolean active() {
    return ttStarted || metaStarted || googleStarted;
  }

  // Envoi d'un événement vers un fournisseur. Un adaptateur non démarré
  // ignore l'appel.
  public static void track(final Context context, String provider, final String event,
      final JSONObject props, final String eventId,
      final Double valueToSum) {
    // A null or empty event is dropped before any provider is chosen.
    if (TextUtils.isEmpty(event)) return;
    // Sans provider : TikTok par défaut.
    String target = provider != null ? provider : "tiktok";
    // One try covers all branches. For example, Currency.getInstance throws on an unknown code;
    // that is logged here and the event is lost rather than passed to the caller.
    try {
      switch (target) {
        case "tiktok":
          if (!ttStarted) return;
          // event_id optionnel transmis à TikTok avec l'événement.
          TTBaseEvent.Builder b = TextUtils.isEmpty(eventId)
              ? TTBaseEvent.newBuilder(event)
              : TTBaseEvent.newBuilder(event, eventId);
          if (props != null) {
            // Values are passed as opt returns them, so nested JSON reaches TikTok as is, while
            // Meta and Google go through bundle().
            for (Iterator<String> it = props.keys(); it.hasNext(); ) {
              final String k = it.next();
              b.addProperty(k, props.opt(k));
            }
          }
          TikTokBusinessSdk.trackTTEvent(b.build());
          break;
        case "meta":
          if (!metaStarted || metaLogger == null) return;
          Bundle meta = bundle(props);
          // The currency is read from props and also stays in the bundle as a string parameter.
          String currency = props != null ? props.optString("fb_currency", "") : "";
          // Achat avec valeur et devise : logPurchase ; sinon événement simple,
          // avec la valeur si elle est fournie.
          if ("fb_mobile_purchase".equals(event)
              && valueToSum != null && !currency.isEmpty()) {
            metaLogger.logPurchase(BigDecimal.valueOf(valueToSum), Currency.getInstance(currency), meta);
          }
          else if (valueToSum != null) metaLogger.logEvent(event, valueToSum, meta);
          else metaLogger.logEvent(event, meta);
          break;
        case "google":
          if (!googleStarted) return;
          FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
          Bundle params = bundle(props);
          analytics.logEvent(event, params);
          break;
        // An unknown provider name does nothing and logs nothing.
        default: break;
      }
    } catch (Throwable e) {
      Log.w(TAG, "\u00e9v\u00e9nement non envoy\u00e9 (" + target + ")", e);
    }
  }

  // Bundle analytics depuis un JSONObject : entiers en long, autres nombres en
  // double, booléens et autres valeurs en chaîne ; les valeurs nulles sont ignorées.
  private static Bundle bundle(final JSONObject props) {
    Bundle bundle = new Bundle();
    if (props == null) return bundle;
    for (Iterator<String> it = props.keys(); it.hasNext(); ) {
      final String k = it.next();
      final Object v = props.opt(k);
      // Example: {"n":3,"x":1.5,"ok":true,"s":null} gives n=3L, x=1.5 and ok="true", and s is
      // skipped. Nested objects and arrays are stored as their JSON text.
      if (v instanceof Integer || v instanceof Long) bundle.putLong(k, ((Number) v).longValue());
      else if (v instanceof Number) bundle.putDouble(k, ((Number) v).doubleValue());
      else if (v instanceof Boolean) bundle.putString(k, v.toString());
      else if (v != null && v != JSONObject.NULL) bundle.putString(k, v.toString());
    }
    return bundle;
  }

  private static SharedPreferences prefs(final Context context) {
    // The application context is used so every caller reaches the same prefs file.
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * The stored config is re-read and re-parsed on every call. The result is null when there is no
   * config or no section for the provider.
   */
  private static JSONObject section(final Context context, final String provider) {
    JSONObject config = config(context);
    return config == null ? null : config.optJSONObject(provider);
  }

  private static String str(final JSONObject b, final String key) {
    return b == null ? "" : b.optString(key, "").trim();
  }

  // Récupère la configuration distante persistée.
  public static JSONObject config(final Context context) {
    // Malformed stored JSON returns null, which enabled() treats like no config, so only TikTok is
    // enabled.
    final String raw = prefs(context).getString(CONFIG, null);
    if (raw == null) return null;
    try { return new JSONObject(raw); } catch (Exception e) { return null; }
  }

  // "granted" | "denied" | null
  public static String consent(final Context context) {
    return prefs(context).getString(KEY, null);
  }

  // Persiste la config distante ; si le consentement est accordé, arrête les
  // fournisseurs désactivés puis démarre ceux qui sont configurés.
  public static synchronized void configure(final Context context, final JSONObject config) {
    if (config == null) return;
    // apply() updates the in-memory prefs at once, so the enabled() and start() reads below
    // already see the new config.
    prefs(context).edit().putString(CONFIG, config.toString()).apply();
    if ("granted".equals(consent(context))) {
      // Stops run before start because start never stops TikTok or Meta itself. An adapter that is
      // already running is not restarted, even if its keys changed.
      if (!enabled(context, "tiktok")) stopTikTok();
      if (!enabled(context, "meta")) stopMeta();
      if (!enabled(context, "google")) stopGoogle(context);
      start(context);
    }
  }

  // Le fournisseur est-il activé et ses clés sont-elles présentes ?
  public static boolean configured(final Context context, final String provider) {
    // A disabled provider reports not configured even when its keys are present.
    if (!enabled(context, provider)) return false;
    switch (provider) {
      case "tiktok": {
        // tiktokKeys blanks both entries unless tt_app_id and access_token are both set, so
        // checking them here covers both.
        String[] keys = tiktokKeys(context);
        return !TextUtils.isEmpty(keys[1]) && !TextUtils.isEmpty(keys[2]);
      }
      case "meta": {
        JSONObject meta = section(context, "meta");
        return !str(meta, "app_id").isEmpty() && !str(meta, "client_token").isEmpty();
      }
      case "google":
        // Présence de la ressource google_app_id.
        return context.getResources().getIdentifier(
            "google_app_id", "string", context.getPackageName()) != 0;
      default: return false;
  }
  }

  public static boolean configured(final Context context) {
    for (String provider : PROVIDERS) {
      if (configured(context, provider)) return true;
    }
    return false;
  }

  // Bascule par fournisseur. Sans config : TikTok seul est activé.
  public static boolean enabled(final Context context, final String provider) {
    // Once a config exists, a missing "enabled" object or flag means disabled, TikTok included.
    // Example: {"enabled":{"meta":true}} enables only Meta.
    JSONObject config = config(context);
    if (config == null) return "tiktok".equals(provider);
    JSONObject e = config.optJSONObject("enabled");
    return e != null && e.optBoolean(provider, false);
  }

  // [ app_id (défaut : package), tt_app_id, access_token, debug ("1" ou "") ]
  private static String[] tiktokKeys(final Context context) {
    // Example: a section with app_id "x", an empty tt_app_id and access_token "t" gives the
    // package name and three empty strings. The app_id is honoured only when both ids are present;
    // debug is read on its own.
    JSONObject tt = section(context, "tiktok");
    String ttId = str(tt, "tt_app_id");
    String token = str(tt, "access_token");
    boolean synced = !ttId.isEmpty() && !token.isEmpty();
    String app = synced ? str(tt, "app_id") : "";
    if (TextUtils.isEmpty(app)) app = context.getPackageName();
    return new String[] { app, synced ? ttId : "", synced ? token : "",
        (tt != null && tt.optBoolean("debug", false)) ? "1" : "" };
  }

  // Démarre, selon consentement + configuration. Idempotent : relancer un
  // adaptateur déjà démarré ne fait rien.
  public static synchronized void start(final Context context) {
    // A null or "denied" consent stops here, and no adapter is touched.
    if (!"granted".equals(consent(context))) return;
    // Each provider is checked and started on its own, so one failure does not block the others.
    if (configured(context, "tiktok")) startTikTok(context);
    if (configured(context, "meta")) startMeta(context);
    if (configured(context, "google")) startGoogle(context);
    // Google désactivé : arrêt explicite, même s'il avait déjà démarré.
    else if (!enabled(context, "google")) stopGoogle(context);
  }

  private static void startTikTok(final Context context) {
    if (ttStarted) return;
    try {
      // Assumes the application context is an Application instance; if the cast fails, the catch
      // below logs it.
      Application app = (Application) context.getApplicationContext();
      String[] keys = tiktokKeys(app);
      boolean debug = !keys[3].isEmpty();
      // The access token goes to the TTConfig constructor, the app id to setAppId and the TikTok
      // app id to setTTAppId.
      TikTokBusinessSdk.TTConfig ttConfig = new TikTokBusinessSdk.TTConfig(app, keys[2])
          .setAppId(keys[0])
          .setTTAppId(keys[1])
          .disableAutoIapTrack()
          .disableAutoEnhancedDataPostbackEvent()
          .disableMonitor()
          .setLogLevel(debug ? TikTokBusinessSdk.LogLevel.DEBUG : TikTokBusinessSdk.LogLevel.NONE);
      if (debug) ttConfig.openDebugMode();
      TikTokBusinessSdk.initializeSdk(ttConfig);
      // Left false when setup throws, so a later start tries again.
      ttStarted = true;
    } catch (Throwable e) {
      Log.w(TAG, "SDK TikTok non d\u00e9marr\u00e9", e);
    }
  }

  private static void startMeta(final Context context) {
    if (metaStarted) return;
    try {
      Application app = (Application) context.getApplicationContext();
      JSONObject meta = section(app, "meta");
      FacebookSdk.setApplicationId(str(meta, "app_id"));
      FacebookSdk.setClientToken(str(meta, "client_token"));
      if (meta != null && meta.optBoolean("debug", false)) {
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
      }
      // Initialisation, puis activation de la collecte automatique.
      if (!FacebookSdk.isInitialized()) FacebookSdk.sdkInitialize(app);
      FacebookSdk.setAutoInitEnabled(true);
      FacebookSdk.fullyInitialize();
      FacebookSdk.setAutoLogAppEventsEnabled(true);
      FacebookSdk.setAdvertiserIDCollectionEnabled(true);
      AppEventsLogger.activateApp(app);
      metaLogger = AppEventsLogger.newLogger(app);
      // Set last, so track never sees the flag without a logger.
      metaStarted = true;
    } catch (Throwable e) {
      Log.w(TAG, "SDK Meta non d\u00e9marr\u00e9", e);
    }
  }

  private static void startGoogle(final Context context) {
    if (googleStarted) return;
    try {
      // Consentement : stockage analytics/pub et données utilisateur accordés,
      // personnalisation publicitaire refusée ; puis activation de la collecte.
      FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
      EnumMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentSettings = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
      consentSettings.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
      consentSettings.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
      consentSettings.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.GRANTED);
      // Ad personalisation is the only consent type set to denied here.
      consentSettings.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.DENIED);
      analytics.setConsent(consentSettings);
      analytics.setAnalyticsCollectionEnabled(true);
      googleStarted = true;
    } catch (Throwable e) {
      Log.w(TAG, "Firebase Analytics non d\u00e9marr\u00e9", e);
    }
  }

  public static synchronized void stop(final Context context) {
    // Consent in prefs is left unchanged; start after this would restart adapters if consent is
    // still granted.
    stopTikTok();
    stopMeta();
    stopGoogle(context);
  }

  private static void stopGoogle(final Context context) {
    // The flag is cleared first in every case. Without the google_app_id resource, Firebase is not
    // touched.
    googleStarted = false;
    if (context.getResources().getIdentifier(
        "google_app_id", "string", context.getPackageName()) == 0) return;
    try {
      FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
      analytics.setAnalyticsCollectionEnabled(false);
      EnumMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentSettings = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
      // Every consent type is denied, including those startGoogle granted.
      for (FirebaseAnalytics.ConsentType consentType : FirebaseAnalytics.ConsentType.values()) {
        consentSettings.put(consentType, FirebaseAnalytics.ConsentStatus.DENIED);
      }
      analytics.setConsent(consentSettings);
    } catch (Throwable e) {
      Log.w(TAG, "arr\u00eat de Firebase Analytics", e);
    }
  }

  private static void stopMeta() {
    // Runs when the flag is set or the SDK is already initialised. The flag is cleared before the
    // try, so a throwing flush still leaves Meta reported as inactive.
    if (!metaStarted && !FacebookSdk.isInitialized()) return;
    metaStarted = false;
    try {
      // Flushing sends queued events before the logger is dropped.
      if (metaLogger != null) metaLogger.flush();
      metaLogger = null;
      AppEventsLogger.clearUserID();
      FacebookSdk.setAutoLogAppEventsEnabled(false);
      FacebookSdk.setAdvertiserIDCollectionEnabled(false);
      FacebookSdk.setAutoInitEnabled(false);
    } catch (Throwable e) {
      Log.w(TAG, "arr\u00eat du SDK Meta", e);
    }
  }

  private static void stopTikTok() {
    if (!ttStarted) return;
    ttStarted = false;
    try {
      // Logout, clearAll and destroy run in that order inside one try; if one throws, the later
      // ones are skipped.
      TikTokBusinessSdk.logout();
      TikTokBusinessSdk.clearAll();
      TikTokBusinessSdk.destroy();
    } catch (Throwable e) {
      Log.w(TAG, "arr\u00eat du SDK TikTok", e);
    }
  }

  // Transmet l'identifiant externe aux SDK démarrés.
  public static void identify(final Context context, final String externalId) {
    // A null or empty id is ignored for every provider.
    if (TextUtils.isEmpty(externalId)) return;
    try {
      // Only the external id is passed; the other identity fields are null.
      if (ttStarted) TikTokBusinessSdk.identify(externalId, null, null, null);
      if (metaStarted) AppEventsLogger.setUserID(externalId);
      if (googleStarted) {
        FirebaseAnalytics.getInstance(context.getApplicationContext()).setUserId(externalId);
      }
    } catch (Throwable e) {
      Log.w(TAG, "identify", e);
    }
  }

  /**
   * Only providers that are running are reset, and failures are swallowed without logging.
   */
  public static void logout(final Context context) {
    try {
      if (ttStarted) TikTokBusinessSdk.logout();
      if (metaStarted) AppEventsLogger.clearUserID();
      if (googleStarted) {
        FirebaseAnalytics.getInstance(context.getApplicationContext()).setUserId(null);
      }
    } catch (Throwable ignored) {}
  }

  public static void setConsent(final Context context, final boolean granted) {
    // Consent is saved before start or stop because start reads it back from prefs.
    prefs(context).edit().putString(KEY, granted ? "granted" : "denied").apply();
    if (granted) start(context);
    else stop(context);
  }
}
