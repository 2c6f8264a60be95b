package cm.drivo.pro;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.core.view.WindowInsetsControllerCompat;

import cm.drivo.secure.DrivoSecurePlugin;
import cm.drivo.secure.DrivoVaultPlugin;

import com.getcapacitor.BridgeActivity;

/**
 * Activité Drivo : le WebView Capacitor (BridgeActivity) avec les plugins
 * natifs, l'orientation, les icônes des barres système, le triple appui sur
 * les touches de volume et le réveil depuis une notification plein écran.
 */
public class MainActivity extends BridgeActivity {

    /**
     * These arrays form a three-slot ring buffer of the last volume key presses. volumeIndex % 3
     * is the next slot to write.
     */
    private final long[] volumePresses = new long[3];
    private final boolean[] volumeUp = new boolean[3];
    private int volumeIndex = 0;

    /**
     * Portrait imposé sur les téléphones ; orientation libre en multi-fenêtre
     * et sur les écrans dont le plus petit côté fait au moins 600 dp.
     */
    private void applyOrientation() {
        boolean large = isInMultiWindowMode() || deviceSmallestWidthDp() >= 600;
        int ori = large ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                        : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        // The request is made only when the orientation changes, so repeated configuration changes
        // do not send the same request again.
        if (getRequestedOrientation() != ori) setRequestedOrientation(ori);
    }

    /**
     * Icônes des barres système selon le mode sombre ; notify → la page reçoit
     * l'événement drivoTheme.
     */
    private void applyTheme(boolean notify) {
        boolean dark = (getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        android.view.Window w = getWindow();
        android.view.View decor = getWindow().getDecorView();
        WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(w, decor);
        // true = icônes sombres pour un fond clair
        bars.setAppearanceLightStatusBars(!dark);
        android.view.Window w2 = getWindow();
        android.view.View decor2 = getWindow().getDecorView();
        WindowInsetsControllerCompat bars2 = new WindowInsetsControllerCompat(w2, decor2);
        bars2.setAppearanceLightNavigationBars(!dark);
        if (notify && getBridge() != null) {
            getBridge().triggerWindowJSEvent(
                    "drivoTheme", "{\"dark\":" + (dark ? "true" : "false") + "}");
        }
    }

    /** Plus petit côté de l'écran physique (dp) ; smallestScreenWidthDp si la densité est invalide. */
    private int deviceSmallestWidthDp() {
        android.util.DisplayMetrics m = getResources().getDisplayMetrics();
        int minPx;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            android.graphics.Rect b = getWindowManager()
                    .getMaximumWindowMetrics().getBounds();
            minPx = Math.min(b.width(), b.height());
        } else {
            android.util.DisplayMetrics d = new android.util.DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(d);
            minPx = Math.min(d.widthPixels, d.heightPixels);
        }
        // This uses float division. For example, 1080 px at a density of 2.625 gives 411 dp, so
        // the app stays in portrait.
        return m.density > 0 ? Math.round(minPx / m.density) : getResources().getConfiguration().smallestScreenWidthDp;
    }

    /**
     * Ouverte depuis une notification plein écran : s'affiche par-dessus
     * l'écran verrouillé et allume l'écran.
     */
    private void wakeForFullScreen(Intent intent) {
        // Only intents that carry the drivo_fullscreen extra wake the screen.
        if (intent == null || intent.getStringExtra("drivo_fullscreen") == null) return;
        // setShowWhenLocked and setTurnScreenOn exist from API 27. Older versions use the
        // equivalent window flags.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            LockScreenHelper.enableShowWhenLocked(this);
            LockScreenHelper.enableTurnScreenOn(this);
        } else {
            getWindow().addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /**
     * Trois appuis sur les touches de volume en moins de 1,5 s : la page reçoit
     * drivoVolumeUpTriple (trois fois volume +) ou drivoVolumeTriple.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        if ((code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN)
                && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            long now = System.currentTimeMillis();
            volumePresses[volumeIndex % 3] = now;
            volumeUp[volumeIndex % 3] = (code == KeyEvent.KEYCODE_VOLUME_UP);
            volumeIndex++;
            // After the increment, this slot holds the oldest of the last three presses. For
            // example, presses at 0, 600 and 1200 ms give 1200 - 0 < 1500, so the event fires.
            long first = volumePresses[volumeIndex % 3];
            if (volumeIndex >= 3 && (now - first) < 1500) {
                // The reset means a fourth press cannot immediately trigger a second event using
                // two of the same presses.
                volumeIndex = 0;
                boolean triple = volumeUp[0] && volumeUp[1] && volumeUp[2];
                if (getBridge() != null) {
                    getBridge().triggerWindowJSEvent(
                            triple ? "drivoVolumeUpTriple" : "drivoVolumeTriple");
                }
            }
        }
        // The key is always passed on, so the volume still changes normally.
        return super.dispatchKeyEvent(event);
    }

    /** Appui reçu alors qu'une autre fenêtre recouvre l'app : signalé au plugin de sécurité. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Only ACTION_DOWN is checked, so each obscured gesture is reported once.
        if (e.getAction() == MotionEvent.ACTION_DOWN
                && (e.getFlags() & (MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED
                        | MotionEvent.FLAG_WINDOW_IS_OBSCURED)) != 0) {
            DrivoSecurePlugin.noteObscuredTouch();
        }
        return super.dispatchTouchEvent(e);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientation();
        applyTheme(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // les plugins natifs s'enregistrent avant super.onCreate()
        registerPlugin(LiveRidePlugin.class);
        registerPlugin(DrivoAdsPlugin.class);
        registerPlugin(DeviceAuthPlugin.class);
        registerPlugin(DrivoVaultPlugin.class);
        registerPlugin(DrivoSecurePlugin.class);
        registerPlugin(SafetyRecorderPlugin.class);
        // The orientation is requested before super.onCreate() builds the bridge and its WebView.
        applyOrientation();
        super.onCreate(savedInstanceState);
        // No event is sent here, because the page is not loaded yet.
        applyTheme(false);
        wakeForFullScreen(getIntent()); // lancement « à froid » depuis une notification plein écran
    }

    @Override
    public void onStart() {
        super.onStart();
        // appVisible is true only between onStart and onStop.
        OnlineService.appVisible = true;
    }

    @Override
    public void onStop() {
        OnlineService.appVisible = false;
        super.onStop();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode,
                                         android.content.res.Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        applyOrientation();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        wakeForFullScreen(intent);
    }
}
