/*
 * Relays JS calls to SafetyRecorderService and service events back to JS. `load` installs the
 * service's static listener and drains any pending sends. `start` checks its arguments, asks for
 * the microphone if needed, then starts the service with an intent. The call stays open until the
 * service reports "_start". `stop` and `status` build their replies from the service's static
 * fields.
 */
package cm.drivo.pro;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Plugin Capacitor « SafetyRecorder » : démarre, arrête et interroge
 * l'enregistrement audio mené par SafetyRecorderService, et relaie ses
 * événements au JS.
 */
@CapacitorPlugin(name = "SafetyRecorder",
    permissions = {
        @Permission(alias = "microphone", strings = {
            Manifest.permission.RECORD_AUDIO })
    })
public class SafetyRecorderPlugin extends Plugin {
  // The start call waiting for the service's "_start" result, or null when none is waiting; only
  // one is held at a time.
  private PluginCall pendingStart;

  @Override
  public void load() {
    // Each load replaces the static listener, so events reach the newest plugin instance; "_start"
    // settles pendingStart instead of going to JS listeners.
    SafetyRecorderService.listener = (event, data) -> {
      if ("_start".equals(event)) { startResult(data); }
      else notifyListeners(event, data);
    };
    // Reprend les envois restés en attente.
    if (SafetyRecorderService.pendingCount(getContext()) > 0)
      SafetyRecorderService.drain(getContext());
  }

  @PluginMethod
  public void start(PluginCall call) {
    if (call.getLong("recordingId") == null || call.getString("server") == null) {
      call.reject("recordingId et server sont requis", "invalid");
      return;
    }
    // Without the permission, Capacitor keeps the call and hands it to micCallback after the
    // prompt, which then starts or rejects with "mic_denied".
    if (!micGranted()) { requestPermissionForAlias("microphone", call, "micCallback"); return; }
    doStart(call);
  }

  @PermissionCallback
  private void micCallback(PluginCall call) {
    if (getPermissionState("microphone") == PermissionState.GRANTED)
      doStart(call);
    else call.reject("Micro refusé", "mic_denied");
  }

  private void doStart(PluginCall call) {
    Context ctx = getContext();
    JSObject headers = call.getObject("headers", new JSObject());
    String jwt = call.getString("token");
    // The token adds a Bearer header only if the caller gave no Authorization header of its own:
    // headers {"Authorization":"X"} with token "t" keep "X".
    if (jwt != null && !jwt.isEmpty() && !headers.has("Authorization"))
      headers.put("Authorization", "Bearer " + jwt);
    // Defaults when absent: orderId 0, chunkSeconds 30, startSeq 0, maxSeconds 7200 (two hours);
    // headers travel as a JSON string.
    Intent svc = new Intent(ctx, SafetyRecorderService.class)
        .setAction(SafetyRecorderService.ACTION_START)
        .putExtra("recordingId", call.getLong("recordingId"))
        .putExtra("orderId", call.getLong("orderId", 0L))
        .putExtra("server", call.getString("server"))
        .putExtra("headers", headers.toString())
        .putExtra("chunkSeconds", call.getInt("chunkSeconds", 30))
        .putExtra("startSeq", call.getInt("startSeq", 0))
        .putExtra("maxSeconds", call.getInt("maxSeconds", 7200));
    // A new start rejects the earlier waiting call with code "replaced" so it is not left open
    // forever.
    if (pendingStart != null) pendingStart.reject("Remplacé par un nouveau démarrage", "replaced");
    // L'appel reste ouvert jusqu'au résultat « _start » du service.
    call.setKeepAlive(true);
    pendingStart = call;
    // Any exception while starting clears pendingStart and rejects at once, since no "_start"
    // result will follow.
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ContextCompat.startForegroundService(ctx, svc);
      else ctx.startService(svc);
    } catch (Exception e) {
      pendingStart = null; call.setKeepAlive(false);
      call.reject("Démarrage impossible en arrière-plan", "background");
    }
  }

  private void startResult(JSObject data) {
    PluginCall c = pendingStart;
    pendingStart = null;
    if (c == null) return;
    c.setKeepAlive(false);
    // Success resolves with a fresh status; failure uses the service's message and code, or the
    // defaults.
    if (data.optBoolean("ok", false)) c.resolve(status());
    else c.reject(data.optString("message", "Enregistrement impossible"),
                  data.optString("code", "error"));
  }

  @PluginMethod
  public void stop(PluginCall call) {
    SafetyRecorderService s = SafetyRecorderService.instance;
    // With no live recording the reply is immediate; otherwise it is sent from stopRecording's
    // callback once stopping ends.
    if (s == null || !SafetyRecorderService.recording) {
      replyStatus(call); return;
    }
    s.stopRecording("user", () -> replyStatus(call));
  }

  @PluginMethod
  public void status(PluginCall call) { replyStatus(call); }

  private void replyStatus(PluginCall call) { call.resolve(status()); }

  private JSObject status() {
    JSObject r = new JSObject();
    boolean rec = SafetyRecorderService.recording;
    r.put("native", true);
    r.put("recording", rec);
    // Recording details appear while recording, and also afterwards as long as recordingId stays
    // above zero.
    if (rec || SafetyRecorderService.recordingId > 0) {
      r.put("recordingId", SafetyRecorderService.recordingId);
      r.put("orderId", SafetyRecorderService.orderId);
      r.put("seq", SafetyRecorderService.nextSeq);
      r.put("startedAt", SafetyRecorderService.startedAt);
    }
    r.put("pending", SafetyRecorderService.pendingCount(getContext()));
    r.put("micGranted", micGranted());
    return r;
  }

  private boolean micGranted() {
    return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED;
  }
}
