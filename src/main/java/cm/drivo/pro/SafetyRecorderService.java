/*
 * Records microphone audio in fixed-length AAC segments on a dedicated handler thread while
 * running as a foreground service, stores each segment in a per-recording folder in app storage,
 * and uploads finished segments one at a time on a single background executor. Recording state
 * lives in static volatile fields, so the upload loop can check which recording is active even
 * when no service is alive. A start intent posts begin on the handler thread, rotate then re-arms
 * itself every chunk, and stopRecordingNow finalises the last segment. The service stops itself
 * only once nothing is recording and no finished segment remains on disk, or after a two-minute
 * grace period.
 */
package cm.drivo.pro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.ServiceCompat;

import channels.NotificationChannels;
import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import notifications.NotificationBuilder;
import org.json.JSONObject;

/**
 * Enregistreur audio de sécurité natif : enregistre par tranches et les envoie au serveur.
 * Les événements remontent à la couche Capacitor via {@link Listener}.
 */
public class SafetyRecorderService extends Service {
  /**
   * Receives every event emitted here, with the types _start, stopped, chunk and error. It can be
   * called from the handler thread or from the upload thread.
   */
  public interface Listener {
    void onEvent(String type, JSObject payload);
  }

  /**
   * Set from outside; emit copies it into a local first, so clearing it at the same moment cannot
   * null it during a call.
   */
  static volatile Listener listener;
  /**
   * Read by the static upload loop together with recordingId, so that loop does not delete the
   * active recording's folder and can stop it on a 409.
   */
  static volatile boolean recording;
  static volatile long recordingId;
  static volatile long orderId;
  /**
   * Sequence number for the next segment; startSegment reads and increments it, and a start intent
   * can set it through startSeq to continue an earlier numbering.
   */
  static volatile int nextSeq;
  static volatile long startedAt;
  /**
   * Points to the live service, or null after onDestroy; the upload loop uses it to post
   * finishIfIdle and, while it is null, stops retrying after 40 failures.
   */
  static volatile SafetyRecorderService instance;

  static final String CH = "drivo_securite";
  /**
   * The same id is used for startForeground and for the later notify, so the upload notice
   * replaces the recording notice.
   */
  static final int ID = 4545;

  static final String ACTION_START = "cm.drivo.safety.START";

  /**
   * The single thread runs uploads one after another; draining ensures that at most one drain task
   * is queued or running.
   */
  private static final ExecutorService uploader = Executors.newSingleThreadExecutor();
  private static final AtomicBoolean draining = new AtomicBoolean(false);
  /**
   * The upload loop deletes segments larger than 2 MiB or older than six hours instead of sending
   * them.
   */
  private static final long CHUNK_MAX = 2L * 1024 * 1024;
  private static final long STALE_MS = 6 * 60 * 60 * 1000L;

  private HandlerThread thread;
  private Handler handler;
  private MediaRecorder recorder;
  private File current;
  private int currentSeq;
  /**
   * Defaults to 30 s; begin overwrites it with the clamped chunkSeconds.
   */
  private long chunkMs = 30_000;
  /**
   * Wall-clock deadline that each rotation checks, in addition to the maxStop callback.
   */
  private long maxAt;

  private PowerManager.WakeLock wakeLock;

  /**
   * Kept as fields so that removeCallbacks can cancel exactly these pending posts.
   */
  private final Runnable rotate = new SafetyRecorderTask(this, 0);
  private final Runnable maxStop = new SafetyRecorderTask(this, 1);

  // -------------------------------------------------------------------------
  // Service lifecycle

  @Override
  public void onCreate() {
    super.onCreate();
    thread = new HandlerThread("drivo-safety-audio");
    thread.start();
    // All recorder work runs on this looper, so MediaRecorder and the per-instance fields are
    // touched from one thread only.
    handler = new Handler(thread.getLooper());
    instance = this;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Every start call enters the foreground before it reads the intent; if that throws, a failed
    // _start event is sent and the service stops without recording.
    Notification notification = notification("Enregistrement de sécurité Drivo en cours");
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        ServiceCompat.startForeground(this, ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
      } else {
        startForeground(ID, notification);
      }
    } catch (Exception e) {
      JSObject error = new JSObject();
      error.put("ok", false);
      error.put("code", "service");
      error.put("message", "Enregistrement en arrière-plan refusé par le téléphone");
      emit("_start", error);
      recording = false;
      stopSelf();
      return START_NOT_STICKY;
    }
    if (intent != null && ACTION_START.equals(intent.getAction())) {
      long recordingId = intent.getLongExtra("recordingId", 0);
      long orderId = intent.getLongExtra("orderId", 0);
      String server = intent.getStringExtra("server");
      String headers = intent.getStringExtra("headers");
      // Clamped to 10–120 s, so 5 becomes 10 and 300 becomes 120; maxSeconds has a floor of 60 and
      // startSeq a floor of 0.
      int chunkSeconds = Math.max(10, Math.min(120, intent.getIntExtra("chunkSeconds", 30)));
      int startSeq = Math.max(0, intent.getIntExtra("startSeq", 0));
      int maxSeconds = Math.max(60, intent.getIntExtra("maxSeconds", 7200));
      // The values are captured in locals because begin runs later, on the handler thread.
      handler.post(() -> begin(recordingId, orderId, server, headers, chunkSeconds, startSeq, maxSeconds));
    } else {
      // Sans action de démarrage : rien à enregistrer, on vide la file.
      handler.post(new SafetyRecorderTask(this, 3));
      // Uploads run apart from the handler, so segments left from earlier sessions start sending
      // at once.
      drain(this);
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /** Arrêt depuis l'app : finaliser le segment, puis stopper le service. */
  public void stopRecording(String reason, Runnable onStopped) {
    handler.post(() -> stopRecordingNow(reason, onStopped));
  }

  @Override
  public void onDestroy() {
    // If the service is destroyed while recording, pending rotations are dropped but the open
    // segment is still finalised, so its audio is kept for upload.
    if (recording) {
      handler.removeCallbacksAndMessages(null);
      recording = false;
      finishSegment();
    }
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    if (instance == this) instance = null;
    // quitSafely lets messages that are already due finish before the looper exits; delayed ones
    // are dropped.
    if (thread != null) thread.quitSafely();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  // -------------------------------------------------------------------------
  // Enregistrement

  private void begin(
      long recordingId,
      long orderId,
      String server,
      String headers,
      int chunkSeconds,
      int startSeq,
      int maxSeconds
  ) {
    // A repeated start for the active recording only reports success with the current segment
    // number; a different id finalises the running segment first.
    if (recording && SafetyRecorderService.recordingId == recordingId) {
      JSObject ok = new JSObject();
      ok.put("ok", true);
      ok.put("recordingId", recordingId);
      ok.put("seq", currentSeq);
      emit("_start", ok);
      return;
    }
    // The earlier recording's timers go with it, so the new one rotates and stops on its own.
    handler.removeCallbacks(rotate);
    handler.removeCallbacks(maxStop);
    if (recording) finishSegment();

    // The new recording is the active one before its folder exists, so the upload loop never
    // takes that folder for an orphan.
    SafetyRecorderService.recordingId = recordingId;
    SafetyRecorderService.orderId = orderId;
    SafetyRecorderService.nextSeq = startSeq;
    SafetyRecorderService.startedAt = System.currentTimeMillis();
    this.chunkMs = chunkSeconds * 1000L;
    // The deadline is startedAt plus maxSeconds, so the default 7200 s sets it two hours ahead.
    this.maxAt = startedAt + maxSeconds * 1000L;
    recording = true;

    File dir = new File(baseDir(this), String.valueOf(recordingId));
    try {
      if (!dir.exists() && !dir.mkdirs()) throw new Exception("dossier");
      // meta.json keeps the server and headers for each recording, so the upload loop can send its
      // segments without the service. A headers string that is not valid JSON throws here and is
      // reported as a storage failure.
      writeMeta(dir, server, headers == null ? new JSONObject() : new JSONObject(headers));
    } catch (Exception e) {
      recording = false;
      fail("storage", "Stockage indisponible sur le téléphone");
      return;
    }

    PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "drivo:safety-audio");
    // The wake lock times out ten minutes after the maximum duration; for example, 7200 s gives
    // 600000 + 7200000 = 7800000 ms.
    wakeLock.acquire(10 * 60 * 1000L + maxSeconds * 1000L);

    if (!startSegment()) {
      recording = false;
      fail("mic", "Micro indisponible (déjà utilisé ou refusé)");
      return;
    }
    // Two timers run: rotate closes and reopens a segment every chunkMs, and maxStop ends the
    // recording after maxSeconds.
    handler.postDelayed(rotate, chunkMs);
    handler.postDelayed(maxStop, maxSeconds * 1000L);

    JSObject ok = new JSObject();
    ok.put("ok", true);
    ok.put("recordingId", recordingId);
    ok.put("seq", currentSeq);
    emit("_start", ok);

    // Envoyer aussi les tranches déjà stockées sur le disque.
    drain(this);
  }

  /**
   * Closes the current segment before opening the next one and opens none once the deadline has
   * passed. If the mic is unavailable, it retries after 5 s instead of chunkMs, and the sequence
   * number consumed by the failed attempt is not reused.
   */
  private void rotate() {
    if (!recording) return;
    finishSegment();
    if (System.currentTimeMillis() >= maxAt) {
      stopRecording("max", null);
      return;
    }
    if (!startSegment()) {
      JSObject error = new JSObject();
      error.put("code", "mic");
      error.put("recordingId", recordingId);
      error.put("message", "Micro momentanément indisponible");
      emit("error", error);
      handler.postDelayed(rotate, 5000);
      return;
    }
    handler.postDelayed(rotate, chunkMs);
  }

  private boolean startSegment() {
    File dir = new File(baseDir(this), String.valueOf(recordingId));
    // The number is used up even if starting fails, so numbers stay unique within a recording.
    // Five-digit zero padding keeps name order equal to numeric order up to 99999; for example,
    // seq 7 becomes 00007.m4a.part.
    currentSeq = nextSeq;
    nextSeq += 1;
    // Extension .part : le drainer ignore la tranche en cours d'écriture.
    current = new File(dir, String.format(Locale.ROOT, "%05d.m4a.part", currentSeq));
    // On API 31 and above the recorder is built with this context; older versions use the
    // no-argument constructor.
    MediaRecorder rec = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(this) : new MediaRecorder();
    try {
      // The setters follow MediaRecorder's required order: source, format, encoder and parameters,
      // output file, then prepare and start. The result is mono AAC at 22050 Hz and 32 kbps.
      rec.setAudioSource(MediaRecorder.AudioSource.MIC);
      rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      rec.setAudioChannels(1);
      rec.setAudioSamplingRate(22050);
      rec.setAudioEncodingBitRate(32000);
      rec.setOutputFile(current.getAbsolutePath());
      rec.prepare();
      rec.start();
      recorder = rec;
      return true;
    } catch (Exception e) {
      // On failure the recorder is released and the partial file removed, and recorder is left
      // null so that finishSegment does nothing.
      try { rec.release(); } catch (Exception ignored) {}
      current.delete();
      recorder = null;
      return false;
    }
  }

  private void finishSegment() {
    MediaRecorder rec = recorder;
    // recorder is cleared before stop is called, so a second call returns at once.
    recorder = null;
    if (rec == null) return;
    boolean ok = false;
    try {
      rec.stop();
      ok = true;
    } catch (Exception ignored) {
      // segment vide ou coupé net : on supprime
    }
    try {
      rec.release();
    } catch (Exception ignored) {}
    if (current == null) return;
    // A segment is kept only if stop succeeded and the file is larger than 64 bytes. The rename
    // drops the .part suffix, which makes the file visible to the upload loop and to pendingCount.
    if (ok && current.length() > 64) {
      File finalFile = new File(current.getParentFile(), current.getName().replace(".part", ""));
      if (!current.renameTo(finalFile)) current.delete();
    } else {
      current.delete();
    }
    // Starts an upload for the newly finished segment; drain returns at once if a drain is already
    // running.
    drain(this);
  }

  /**
   * Reports a failed start, then stops through the handler queue, which also runs finishIfIdle.
   */
  private void fail(String code, String message) {
    JSObject error = new JSObject();
    error.put("ok", false);
    error.put("code", code);
    error.put("message", message);
    emit("_start", error);
    stopRecording(code, null);
  }

  /**
   * Both timers are cancelled first, so no rotation reopens the mic after the flag drops.
   */
  private void stopRecordingNow(String reason, Runnable onStopped) {
    handler.removeCallbacks(rotate);
    handler.removeCallbacks(maxStop);
    boolean wasRecording = recording;
    recording = false;
    finishSegment();
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    wakeLock = null;
    // stopped is emitted only once per recording, because a second stop finds recording already
    // false.
    if (wasRecording) {
      JSObject stopped = new JSObject();
      stopped.put("recordingId", recordingId);
      stopped.put("orderId", orderId);
      stopped.put("reason", reason);
      stopped.put("pending", pendingCount(this));
      emit("stopped", stopped);
    }
    if (onStopped != null) onStopped.run();
    // Dernier recours : si rien ne part, le service s'arrête quand même
    // au bout de 2 minutes.
    if (pendingCount(this) > 0) {
      // Reusing ID changes the text of the existing notification instead of adding a second one.
      getSystemService(NotificationManager.class)
          .notify(ID, notification("Envoi de l'enregistrement de sécurité Drivo"));
      handler.postDelayed(new SafetyRecorderTask(this, 2), 120_000);
    }
    // Stops at once if nothing is pending; otherwise drainBackground posts finishIfIdle again
    // after each drain pass.
    finishIfIdle(this);
  }

  static void finishIfIdle(SafetyRecorderService service) {
    service.maybeFinish();
  }

  static void rotateSegment(SafetyRecorderService service) { service.rotate(); }

  static void stopAtMaximum(SafetyRecorderService service) { service.stopRecording("max", null); }

  static void giveUpTask(SafetyRecorderService service) { service.giveUp(); }

  static void drainTask(Context context) { drainBackground(context); }

  private void maybeFinish() {
    if (!recording && pendingCount(this) == 0) {
      finish();
    }
  }

  private void giveUp() {
    // Does not stop if a new recording began during the two-minute wait.
    if (recording) return;
    finish();
  }

  private void finish() {
    // The notification is removed explicitly before stopSelf.
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  // -------------------------------------------------------------------------
  // Envoi en arrière-plan

  public static void drain(Context context) {
    // The application context is captured so that the queued task keeps no reference to the
    // context it was given.
    final Context app = context.getApplicationContext();
    // compareAndSet lets only one caller schedule a drain; the others return, because the running
    // loop rescans the folders on every pass.
    if (!draining.compareAndSet(false, true)) return;
    uploader.execute(new SafetyRecorderTask(app, 4));
  }

  private static void drainBackground(Context context) {
    boolean idle = false;
    try {
      idle = drainLoop(context);
    } finally {
      // The flag is cleared in finally, so an exception cannot block later drains. A drain call
      // made while the flag was still set was rejected, so a pass that found nothing checks the
      // disk again and restarts if a segment appeared.
      draining.set(false);
      // Le service s'arrête s'il n'a plus rien à faire.
      SafetyRecorderService service = instance;
      // Completion is posted to the service's handler, so maybeFinish reads the recording state on
      // that thread.
      if (service != null && service.handler != null) {
        service.handler.post(new SafetyRecorderTask(service, 3));
      }
      // Un segment a pu s'enregistrer pendant la vidange.
      if (idle && pendingCount(context) > 0) drain(context);
    }
  }

  /**
   * Each pass rescans from scratch and picks the lowest-numbered valid segment of the lowest
   * recording id. It returns true when nothing is left to send, and false when it gives up or is
   * interrupted.
   */
  private static boolean drainLoop(Context context) {
    int failures = 0;
    while (true) {
      // On envoie les segments terminés, jamais les fichiers .part
      // (enregistrement toujours en cours dessus).
      File dir = null;
      File chunk = null;
      File[] dirs = baseDir(context).listFiles(new DirectoryFilter());
      if (dirs != null) {
        // Folder names are sorted numerically, so 9 comes before 10; names that are not numbers
        // parse as 0 and come first.
        Arrays.sort(dirs, new ReportComparator(1));
        for (File candidateDir : dirs) {
          File[] chunks = candidateDir.listFiles(new CrashFileFilter(0));
          // A folder with no finished segment is removed along with its meta.json, unless it
          // belongs to the active recording, whose segment may still be .part.
          if (chunks == null || chunks.length == 0) {
            // Dossier vide ou orphelin : nettoyé, sauf enregistrement en cours.
            if (!recording || !String.valueOf(recordingId).equals(candidateDir.getName())) {
              deleteDir(candidateDir);
            }
            continue;
          }
          Arrays.sort(chunks, new ReportComparator(0));
          File found = null;
          for (File candidate : chunks) {
            boolean stale = System.currentTimeMillis() - candidate.lastModified() > STALE_MS
                || candidate.length() > CHUNK_MAX;
            if (stale) {
              candidate.delete();
              continue;
            }
            found = candidate;
            break;
          }
          if (found != null) {
            dir = candidateDir;
            chunk = found;
            break;
          }
          // Tout périmé : on regarde le suivant.
        }
      }
      if (chunk == null) return true;

      // Missing or unreadable meta leaves the server unknown, so the segment is deleted and the
      // loop moves on.
      JSONObject meta = readMeta(dir);
      long rid = parseLong(dir.getName());
      // Strips .m4a and parses the rest; for example, 00012.m4a gives 12.
      int seq = (int) parseLong(chunk.getName().replace(".m4a", ""));
      if (meta == null) {
        chunk.delete();
        continue;
      }
      int status = upload(meta, rid, seq, chunk);
      // On success the segment is deleted, its size and the remaining count are reported, and the
      // failure counter is reset.
      if (status >= 200 && status < 300) {
        long bytes = chunk.length();
        chunk.delete();
        JSObject uploaded = new JSObject();
        uploaded.put("recordingId", rid);
        uploaded.put("seq", seq);
        uploaded.put("bytes", bytes);
        uploaded.put("pending", pendingCount(context));
        emit("chunk", uploaded);
        failures = 0;
        continue;
      }
      // A 4xx status other than 408 and 429 counts as permanent; 408, 429, 5xx, other codes and 0
      // fall through to the retry path.
      if (status >= 400 && status < 500 && status != 408 && status != 429) {
        // Rejet applicatif : le segment ne pourra jamais passer, on le jette.
        chunk.delete();
        JSObject error = new JSObject();
        error.put("code", "rejected");
        error.put("status", status);
        error.put("recordingId", rid);
        error.put("seq", seq);
        error.put("message", "Tranche refusée par le serveur (" + status + ")");
        emit("error", error);
        SafetyRecorderService service = instance;
        if (status == 409 && service != null && recording && recordingId == rid) {
          // 409 sur l'enregistrement en cours : on l'arrête.
          service.stopRecording("server", null);
        }
        failures = 0;
        continue;
      }
      // Panne réseau ou erreur transitoire : backoff progressif, le segment reste en place.
      failures += 1;
      // Reports the first failure and then every tenth, such as failures 1, 10 and 20, so the
      // listener is not flooded.
      if (failures == 1 || failures % 10 == 0) {
        JSObject error = new JSObject();
        error.put("code", "network");
        error.put("status", status);
        error.put("recordingId", rid);
        error.put("seq", seq);
        error.put("pending", pendingCount(context));
        error.put("message", "Réseau indisponible : la tranche sera renvoyée");
        emit("error", error);
      }
      // Sans service actif, on abandonne après 40 échecs ; la file reste sur disque.
      if (instance == null && failures > 40) return false;
      // Linear backoff capped at 30 s: failure 1 waits 1500 ms, failure 4 waits 6000 ms, and
      // failure 20 or later waits 30000 ms.
      long wait = Math.min(30_000, 1500L * failures);
      try {
        Thread.sleep(wait);
      } catch (InterruptedException e) {
        // An interrupt ends the loop with false, so drainBackground does not start another drain.
        return false;
      }
    }
  }

  static boolean isM4aName(File dir, String name) { return name.endsWith(".m4a"); }

  static boolean isChunkFile(File dir, String name) { return name.endsWith(".m4a"); }

  static int compareRecordingIds(File left, File right) {
    return Long.compare(parseLong(left.getName()), parseLong(right.getName()));
  }

  /**
   * Plain string comparison, which matches numeric order for the zero-padded names.
   */
  static int compareFileNames(File left, File right) {
    return left.getName().compareTo(right.getName());
  }

  /**
   * Returns the HTTP status, or 0 if connecting, writing or reading the response throws; drainLoop
   * treats 0 as a transient failure.
   */
  private static int upload(JSONObject meta, long rid, int seq, File chunk) {
    int status = 0;
    HttpURLConnection connection = null;
    try {
      // Trailing slashes are trimmed so the server joins the path with exactly one slash.
      String server = meta.optString("server", "");
      while (server.endsWith("/")) server = server.substring(0, server.length() - 1);
      URL url = new URL(server + "/safety-recordings/" + rid + "/chunks/" + seq);
      connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("POST");
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(30000);
      connection.setDoOutput(true);
      // Fixed-length streaming sends the file size as Content-Length without buffering the body in
      // memory.
      connection.setFixedLengthStreamingMode(chunk.length());
      JSONObject headers = meta.optJSONObject("headers");
      if (headers != null) {
        Iterator<String> keys = headers.keys();
        while (keys.hasNext()) {
          String name = keys.next();
          // Any stored content-type header is skipped, so the audio/mp4 value set below is the
          // only one.
          if ("content-type".equalsIgnoreCase(name)) continue;
          connection.setRequestProperty(name, headers.optString(name));
        }
      }
      connection.setRequestProperty("Content-Type", "audio/mp4");
      try (OutputStream output = connection.getOutputStream(); InputStream input = new FileInputStream(chunk)) {
        byte[] buffer = new byte[16384];
        int read;
        while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
      }
      status = connection.getResponseCode();
    } catch (Exception e) {
      return 0; // panne réseau
    } finally {
      if (connection != null) connection.disconnect();
    }
    return status;
  }

  // -------------------------------------------------------------------------
  // Stockage

  public static File baseDir(Context context) {
    return new File(context.getFilesDir(), "safety-audio");
  }

  /**
   * Counts only finished .m4a files across all recordings; .part files and meta.json are excluded,
   * and a missing base folder gives 0.
   */
  public static int pendingCount(Context context) {
    File base = baseDir(context);
    int count = 0;
    File[] dirs = base.listFiles();
    if (dirs == null) return 0;
    for (File dir : dirs) {
      File[] chunks = dir.listFiles(new CrashFileFilter(1));
      if (chunks != null) count += chunks.length;
    }
    return count;
  }

  private static void deleteDir(File dir) {
    // Only direct children are removed; dir.delete fails if anything else remains inside.
    File[] files = dir.listFiles();
    if (files != null) {
      for (File file : files) {
        file.delete();
      }
    }
    dir.delete();
  }

  private static void writeMeta(File dir, String server, JSONObject headers) throws Exception {
    JSONObject meta = new JSONObject();
    meta.put("server", server);
    meta.put("headers", headers == null ? new JSONObject() : headers);
    try (OutputStream output = new FileOutputStream(new File(dir, "meta.json"))) {
      output.write(meta.toString().getBytes(StandardCharsets.UTF_8));
    }
  }

  private static JSONObject readMeta(File dir) {
    File meta = new File(dir, "meta.json");
    if (!meta.exists()) return null;
    try (InputStream input = new FileInputStream(meta)) {
      // The buffer is sized from the file length; reading stops early at end of stream, and only
      // the bytes actually read are parsed.
      byte[] buffer = new byte[(int) meta.length()];
      int offset = 0;
      while (offset < buffer.length) {
        int read = input.read(buffer, offset, buffer.length - offset);
        if (read < 0) break;
        offset += read;
      }
      return new JSONObject(new String(buffer, 0, offset, StandardCharsets.UTF_8));
    } catch (Exception e) {
      return null;
    }
  }

  // -------------------------------------------------------------------------
  // Événements vers la couche JS

  public static void emit(String type, JSObject payload) {
    // Listener exceptions are swallowed so the upload loop and handler tasks keep running.
    Listener l = listener;
    if (l != null) {
      try {
        l.onEvent(type, payload);
      } catch (Exception ignored) {
        // erreurs du listener ignorées
      }
    }
  }

  // -------------------------------------------------------------------------
  // Notification

  private Notification notification(String text) {
    NotificationManager manager = getSystemService(NotificationManager.class);
    // The channel is rebuilt on every call on API 26 and above, with its settings applied through
    // NotificationChannels; creating a channel that already exists does not add a second one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = NotificationChannels.createSafetyChannel();
      NotificationChannels.prepareChannel(channel);
      NotificationChannels.configureChannel(channel);
      manager.createNotificationChannel(channel);
    }
    Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // A tap brings MainActivity to the front and reuses an existing instance through CLEAR_TOP and
    // SINGLE_TOP; FLAG_IMMUTABLE is required for PendingIntent on recent Android versions.
    PendingIntent content = PendingIntent.getActivity(
        this,
        45,
        open,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );
    // A second notification titled Drivo is built first and is the public version of the real one.
    NotificationBuilder placeholderBuilder = new NotificationBuilder(this, CH);
    placeholderBuilder.notification.icon = R.drawable.ic_stat_drivo;
    placeholderBuilder.contentTitle = NotificationBuilder.safeText("Drivo");
    Notification placeholder = placeholderBuilder.build();
    NotificationBuilder builder = new NotificationBuilder(this, CH);
    builder.notification.icon = R.drawable.ic_stat_drivo;
    builder.contentTitle = NotificationBuilder.safeText(text);
    builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
    builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
    builder.silent = true;
    builder.priority = Notification.PRIORITY_LOW;
    builder.category = Notification.CATEGORY_SERVICE;
    builder.visibility = Notification.VISIBILITY_PRIVATE;
    builder.publicVersion = placeholder;
    builder.contentIntent = content;
    return builder.build();
  }

  /**
   * Input that is not a number, or null, gives 0 instead of throwing.
   */
  private static long parseLong(String value) {
    try {
      return Long.parseLong(value);
    } catch (Exception e) {
      return 0;
    }
  }
}
