package cm.drivo.pro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import channels.NotificationChannels;
import cm.drivo.secure.DrivoSecurePlugin;
import cm.drivo.secure.VaultStore;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import notifications.NotificationBuilder;

/**
 * Service au premier plan : suit la position (GPS + réseau) et l'envoie
 * au serveur (POST /api/v1/driver/location, Bearer JWT) tant que l'app
 * n'est pas visible.
 */
public class OnlineService extends Service {

  /**
   * Id of the foreground notification; startForeground rejects 0.
   */
  static final int ID = 4343;
  static final String CH = "drivo_en_ligne";
  static final String PREFS = "drivo_online";

  /**
   * Static, so it outlives one service instance; it ensures the location listener and the tick are
   * registered only once until onDestroy clears it.
   */
  static volatile boolean running = false;
  // App au premier plan : le service n'envoie rien. Défaut true = aucun
  // envoi tant que le passage en arrière-plan n'est pas signalé.
  static volatile boolean appVisible = true;
  /**
   * Moves only on a 2xx reply. A failed send leaves it unchanged, so the next tick may retry at
   * once.
   */
  static volatile long lastSentAt = 0L;
  // Code HTTP du dernier envoi (-1 = échec réseau, 0 = aucun) ; 401/403
  // coupe les envois jusqu'au prochain démarrage avec identifiants.
  static volatile int lastHttp = 0;

  // Intervalle minimal entre deux envois. Sans déplacement on attend
  // IDLE_GAP_MS ; un nouveau fix à au moins MIN_MOVE_M de la dernière
  // position envoyée part dès MIN_GAP_MS.
  private static final long MIN_GAP_MS = 15_000;
  private static final long IDLE_GAP_MS = 60_000;
  private static final float MIN_MOVE_M = 25f;

  private LocationManager locationManager;
  private PowerManager.WakeLock wakeLock;
  /**
   * Location updates, the tick and send results all run on the main looper. That is why last,
   * lastSent and sending need no locking.
   */
  private final Handler main = new Handler(Looper.getMainLooper());

  private String server, token, tokenKey, device, deviceName;
  private Location last;
  // Dernière position ENVOYÉE (distincte de « last », mise à jour à
  // chaque fix reçu).
  private Location lastSent;
  /**
   * Set by send() and cleared by applySendResult(), or by the no-token path. At most one request
   * is in flight.
   */
  private boolean sending = false;
  /**
   * A single worker keeps POSTs ordered. It is shut down in onDestroy.
   */
  private final ExecutorService net = Executors.newSingleThreadExecutor();

  private final LocationListener listener = new LocationListener() {
    @Override
    public void onLocationChanged(Location l) { onFix(l); }
    @Override
    public void onProviderEnabled(String p) {}
    @Override
    public void onProviderDisabled(String p) {}
    @Override
    public void onStatusChanged(String p, int s, Bundle b) {}
  };

  // Pouls : toutes les MIN_GAP_MS, retente un envoi soumis aux mêmes gardes.
  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      maybeSend(false);
      // Reschedules itself until onDestroy removes the callback.
      main.postDelayed(this, MIN_GAP_MS);
    }
  };

  /** Envoie la dernière position si les gardes passent. forcedFix = true
   *  quand l'appel vient d'un nouveau fix : l'envoi part alors dès
   *  MIN_GAP_MS si on a bougé d'au moins MIN_MOVE_M ; sinon (tick) il
   *  faut IDLE_GAP_MS. Un fix de plus de 5 min n'est jamais envoyé. */
  private void maybeSend(boolean forcedFix) {
    if (appVisible || sending || last == null || server == null
        || currentToken() == null || lastHttp == 401 || lastHttp == 403) return;
    long now = System.currentTimeMillis();
    long delta = now - lastSentAt;
    // The gap counts from the last successful send, not the last attempt.
    if (delta < MIN_GAP_MS) return;
    // Déplacement mesuré depuis la dernière position ENVOYÉE.
    boolean moved = lastSent == null || last.distanceTo(lastSent) >= MIN_MOVE_M;
    // Example: a fix 20 s after a send and 30 m away goes out. At 10 m away it waits until 60 s. A
    // tick at 40 s also waits, even after a move.
    if (!(moved && forcedFix) && delta < IDLE_GAP_MS) return;
    // Position trop ancienne → ne pas envoyer.
    if (now - last.getTime() > 300_000L) return;
    send(last);
  }

  // Jeton lu dans le coffre si une clé est fournie, sinon le jeton reçu.
  private String currentToken() {
    // The key wins over a plain token and is read on every call, so a token updated in the vault
    // is picked up without a restart.
    if (tokenKey != null) return VaultStore.get(this, tokenKey);
    return token;
  }

  private boolean located() {
    return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED
        || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  public static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    NotificationManager nm = getSystemService(NotificationManager.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // On O and later the channel must exist before the foreground notification is posted.
      NotificationChannel ch = NotificationChannels.createOnlineChannel();
      NotificationChannels.prepareChannel(ch);
      NotificationChannels.configureChannel(ch);
      nm.createNotificationChannel(ch);
    }

    String title = intent != null && intent.getStringExtra("title") != null
        ? intent.getStringExtra("title") : "Drivo Pro en ligne";
    String text = intent != null && intent.getStringExtra("text") != null
        ? intent.getStringExtra("text") : "En attente de commandes près de vous";

    // FLAG_IMMUTABLE is required from Android 12. Request code 0 reuses one PendingIntent,
    // refreshed by UPDATE_CURRENT.
    PendingIntent open = PendingIntent.getActivity(this, 0,
        new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    // Notification permanente, qui n'alerte qu'une fois.
    NotificationBuilder builder = new NotificationBuilder(this, CH);
    builder.notification.icon = R.drawable.ic_stat_drivo;
    builder.contentTitle = NotificationBuilder.safeText(title);
    builder.contentText = NotificationBuilder.safeText(text);
    builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
    builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
    builder.category = Notification.CATEGORY_SERVICE;
    builder.contentIntent = open;
    Notification n = builder.build();

    // Sans permission de localisation, rien à suivre.
    if (!located()) {
      stopSelf();
      return START_NOT_STICKY;
    }

    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ServiceCompat.startForeground(this, ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      } else {
        startForeground(ID, n);
      }
    } catch (RuntimeException e) {
      // Passage au premier plan refusé : on s'arrête sans planter.
      stopSelf();
      return START_NOT_STICKY;
    }

    // Created once per instance. Without reference counting, a single release() frees it whatever
    // the number of starts.
    if (wakeLock == null) {
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "drivo:online");
      wakeLock.setReferenceCounted(false);
      wakeLock.acquire(12 * 60 * 60 * 1000L); // 12 h, relâché dans onDestroy()
    }

    // Credentials change only when server and a token or tokenKey are present. All five fields are
    // replaced together, so absent extras become null.
    if (intent != null && intent.getStringExtra("server") != null &&
        (intent.getStringExtra("token") != null || intent.getStringExtra("tokenKey") != null)) {
      server = intent.getStringExtra("server");
      token = intent.getStringExtra("token");
      tokenKey = intent.getStringExtra("tokenKey");
      device = intent.getStringExtra("device");
      deviceName = intent.getStringExtra("deviceName");
      lastHttp = 0; // nouveaux identifiants → annule un éventuel arrêt 401/403
    }

    // Repeated start commands only refresh the notification and credentials.
    if (!running) {
      running = true;
      startLocation();
      main.postDelayed(tick, MIN_GAP_MS);
    }
    // Written on every start command, so startedAt is the latest start, not the first one.
    prefs(this).edit().putBoolean("online", true)
        .putLong("startedAt", System.currentTimeMillis()).apply();
    // Not recreated after the process dies, since credentials live only in memory.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) { return null; }

  private void onFix(Location l) {
    if (l == null) return;
    // Every non-null fix is reported, including one discarded just below.
    DrivoSecurePlugin.noteFix(l);
    // Un fix réseau moins précis n'écrase pas un fix GPS de moins de 20 s.
    if (last != null && "network".equals(l.getProvider()) && "gps".equals(last.getProvider())
        && l.getTime() - last.getTime() < 20_000 && l.getAccuracy() > last.getAccuracy()) {
      return;
    }
    last = l;
    maybeSend(true);
  }

  private void send(Location l) {
    sending = true;
    JSONObject body = new JSONObject();
    try {
      body.put("lat", l.getLatitude());
      body.put("lng", l.getLongitude());
      if (l.hasAccuracy()) body.put("accuracy_m", Math.round(l.getAccuracy()));
      // m/s to km/h: 10 m/s gives 36.
      if (l.hasSpeed()) body.put("speed_kmh", Math.round(l.getSpeed() * 3.6));
      // Heading only above 1.5 m/s (5.4 km/h). The modulo maps a rounded 359.6 (360) to 0.
      if (l.hasBearing() && l.hasSpeed() && l.getSpeed() > 1.5f) { body.put("heading", Math.round(l.getBearing()) % 360); }
      body.put("fix_t", l.getTime());
      body.put("app", "background");
      body.put("gps", "on");
      body.put("source", "native");
      // isMock() exists from API 31. Older releases use the deprecated call.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? l.isMock() : l.isFromMockProvider())
        body.put("mock", true);
      // A null receiver just reads the sticky battery broadcast and registers nothing.
      Intent bat = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      if (bat != null) {
        int level = bat.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = bat.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Example: level 45 on scale 50 gives 90.
        if (level >= 0 && scale > 0) body.put("battery", Math.round(100f * level / scale));
        body.put("charging", bat.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
      }
    } catch (Exception ignored) {}

    final String url = server + "/api/v1/driver/location";
    final String auth = currentToken();
    if (auth == null) { sending = false; return; } // pas de jeton = rien à envoyer
    // Copied into finals so the worker never reads fields the main thread may replace.
    final String device = this.device;
    final String deviceName = this.deviceName;
    net.execute(() -> {
      // Stays -1 for any exception, such as timeout, DNS or I/O.
      int http = -1;
      HttpURLConnection c = null;
      try {
        c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Authorization", "Bearer " + auth);
        if (device != null) c.setRequestProperty("X-Device-Id", device);
        if (deviceName != null) c.setRequestProperty("X-Device-Name", deviceName);
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        try (OutputStream os = c.getOutputStream()) { os.write(payload); }
        http = c.getResponseCode();
      } catch (Exception e) { http = -1; }
      finally { if (c != null) c.disconnect(); }
      final int code = http;
      // The result is applied back on the main thread, where the send state lives.
      main.post(() -> applySendResult(code, l));
    });
  }

  // Sur le thread principal : libère l'envoi et retient la position si 2xx.
  private void applySendResult(int http, Location sent) {
    sending = false;
    // Any code is kept, including -1. 401 or 403 blocks maybeSend until a start brings new
    // credentials.
    lastHttp = http;
    if (http >= 200 && http < 300) {
      lastSentAt = System.currentTimeMillis();
      lastSent = sent;
      prefs(this).edit().putLong("lastSentAt", lastSentAt).apply();
    }
  }

  @SuppressLint("MissingPermission")
  private void startLocation() {
    locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    if (locationManager == null) return;
    // GPS needs fine permission. The network provider also works with coarse.
    boolean fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
    try {
      // gps : cadence serrée ; network : source de secours.
      if (fine && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, listener, Looper.getMainLooper());
      if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, listener, Looper.getMainLooper());
    } catch (SecurityException | IllegalArgumentException ignored) {}
  }

  @Override
  public void onDestroy() {
    // Cleared first so a later start re-registers the listener and tick.
    running = false;
    prefs(this).edit().putBoolean("online", false).apply();
    main.removeCallbacks(tick);
    if (locationManager != null) {
      try { locationManager.removeUpdates(listener); } catch (Exception ignored) {}
    }
    // Interrupts a POST in flight; its result may never be applied.
    net.shutdownNow();
    // The 12 h timeout may already have released the lock.
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    wakeLock = null;
    super.onDestroy();
  }
}
