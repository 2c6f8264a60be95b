// The Robolectric device: starts the app as Android does, plays the page's calls and the phone's events.
package cm.drivo.device;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.QueuedWork;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebView;

import cm.drivo.pro.BuildConfig;
import cm.drivo.pro.MainActivity;

import com.getcapacitor.Bridge;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class Phone {
    /** Every line the device has printed: replies, events, notifications, started activities. */
    public final List<JSONObject> out = Collections.synchronizedList(new ArrayList<>());
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final Bridge bridge;
    public final Application app;
    private final Consumer<JSONObject> printer;
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<AccessibilityServiceInfo> accessibility = new ArrayList<>();
    private int startId = 1;
    private int nextUid = 10_100;

    public static Phone start() {
        return new Phone(null);
    }

    public static Phone start(Consumer<JSONObject> printer) {
        return new Phone(printer);
    }

    /**
     * The phone kept in dir by an earlier run: before the app starts (a lazy application), its storage
     * (preferences, files) comes back where Robolectric makes the app's data folder, and the keys to the key store.
     */
    public static void restore(Path dir) throws IOException {
        copy(dir.resolve("data"), RuntimeEnvironment.getTempDirectory().createIfNotExists(BuildConfig.APPLICATION_ID + "-dataDir"));
        HardwareKeyStore.load(dir.resolve("keys"));
    }

    /** The app's process ends: its storage and the key store's keys are written back to dir. */
    public void keep(Path dir) throws IOException {
        idle();
        QueuedWork.waitToFinish();
        Path data = dir.resolve("data");
        if (Files.exists(data)) {
            try (Stream<Path> old = Files.walk(data)) {
                old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        copy(app.getDataDir().toPath(), data);
        HardwareKeyStore.save(dir.resolve("keys"));
    }

    private static void copy(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> all = Files.walk(from)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private Phone(Consumer<JSONObject> printer) {
        this.printer = printer;
        HardwareKeyStore.install();
        Bridge.page = this::print;
        app = RuntimeEnvironment.getApplication();
        // the phone's wall clock shows today; wait advances it with the main looper
        SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        idle();
    }

    private void print(JSONObject line) {
        out.add(line);
        if (printer != null) printer.accept(line);
    }

    /** Plays one input line and returns the lines it printed. */
    public List<JSONObject> play(String line) throws Exception {
        int from = out.size();
        JSONObject in = new JSONObject(line);
        if (in.has("call")) {
            String target = in.getString("call");
            int dot = target.indexOf('.');
            JSONObject msg = new JSONObject()
                    .put("pluginId", target.substring(0, dot))
                    .put("methodName", target.substring(dot + 1))
                    .put("options", in.optJSONObject("options") != null ? in.getJSONObject("options") : new JSONObject());
            // as the page does: through the JavaScript interface of the WebView
            Bridge handler = (Bridge) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
            // The bridge's JavaScript interface is called here on the test thread, which
            // Robolectric runs as the main thread; a real WebView calls such methods on a thread
            // of its own.
            handler.postMessage(msg.toString());
            idle();
            // as the page awaits its promise: a reply that comes from the app's own threads is waited
            // for a little; one that waits on the user (a dialog, a prompt) comes with a later line
            if (!replied(target, from)) settle(target, 1000);
        } else {
            device(in);
        }
        idle();
        synchronized (out) {
            return new ArrayList<>(out.subList(from, out.size()));
        }
    }

    private boolean replied(String target, int from) {
        synchronized (out) {
            for (JSONObject l : out.subList(from, out.size())) if (target.equals(l.optString("reply"))) return true;
        }
        return false;
    }

    /** A page call; returns its reply, or null when none came yet. */
    public JSONObject call(String target, JSONObject options) throws Exception {
        for (JSONObject l : play(new JSONObject().put("call", target).put("options", options).toString())) {
            if (target.equals(l.optString("reply"))) return l;
        }
        return null;
    }

    public List<JSONObject> device(String action, JSONObject args) throws Exception {
        return play(args.put("device", action).toString());
    }

    private void device(JSONObject in) throws Exception {
        switch (in.getString("device")) {
            case "grant": shadowOf(app).grantPermissions(strings(in.getJSONArray("permissions"))); break;
            case "deny": shadowOf(app).denyPermissions(strings(in.getJSONArray("permissions"))); break;
            case "answer": answerPermissions(in.getBoolean("grant")); break;
            case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(in.getLong("ms"))); break;
            case "background": controller.pause().stop(); break;
            case "foreground": controller.restart().resume(); break;
            case "screen":
                int sw = in.getInt("smallestWidthDp");
                // The height is derived from the smallest width: 360 gives +sw360dp-w360dp-h640dp,
                // so the screen is always portrait at 16:9, whatever shape a real phone has.
                RuntimeEnvironment.setQualifiers(String.format(Locale.ROOT, "+sw%ddp-w%ddp-h%ddp", sw, sw, sw * 16 / 9));
                controller.configurationChange();
                break;
            case "multiWindow":
                // Android tells the activity, which then asks isInMultiWindowMode()
                shadowOf(activity).setInMultiWindowMode(in.getBoolean("on"));
                ReflectionHelpers.callInstanceMethod(activity, "dispatchMultiWindowModeChanged",
                        ClassParameter.from(boolean.class, in.getBoolean("on")),
                        ClassParameter.from(Configuration.class, activity.getResources().getConfiguration()));
                break;
            case "window": window(); break;
            case "install": install(in); break;
            case "night":
                RuntimeEnvironment.setQualifiers(in.getBoolean("on") ? "+night" : "+notnight");
                controller.configurationChange();
                break;
            case "volume": volumeKey("up".equals(in.optString("key")) ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN); break;
            case "obscuredTouch": obscuredTouch(); break;
            case "intent": controller.newIntent(new Intent(activity, MainActivity.class).putExtra("drivo_fullscreen", in.optString("fullscreen", null))); break;
            case "page": openPage(in.getString("url")); break;
            case "snapshot": print(new JSONObject().put("snapshot", snapshot())); break;
            case "notifications": listNotifications(); break;
            case "activities": listStartedActivities(); break;
            case "biometric": BiometricSensor.play(app, in); break;
            case "location": Gps.fix(app, in); break;
            case "provider": Gps.provider(app, in); break;
            case "screens": Screens.has(app, in.getJSONArray("has")); break;
            case "settle": settle(in.optString("until", null), in.optLong("ms", 5000)); break;
            default: throw new IllegalArgumentException("unknown device action: " + in);
        }
    }

    /** The app's own threads (recorder, uploads) get up to ms of real time, until a line with the reply or event "until" is printed. */
    private void settle(String until, long ms) throws InterruptedException {
        int from = out.size();
        for (long left = ms; left > 0; left -= 20, Thread.sleep(20)) {
            idle();
            synchronized (out) {
                for (JSONObject l : out.subList(from, out.size())) {
                    if (until != null && until.equals(l.optString("event", l.optString("reply")))) return;
                }
            }
        }
    }

    private static String[] strings(JSONArray a) throws Exception {
        String[] s = new String[a.length()];
        for (int i = 0; i < s.length; i++) s[i] = a.getString(i);
        return s;
    }

    /** The user answers the pending permission dialog; the activity gets the result as Android delivers it. */
    private void answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        if (req == null) return;
        // Every permission of the request gets the same answer; on Android the user answers each
        // permission of a request on its own.
        if (grant) shadowOf(app).grantPermissions(req.requestedPermissions);
        else shadowOf(app).denyPermissions(req.requestedPermissions);
        int[] results = new int[req.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", req.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        ReflectionHelpers.callInstanceMethod(activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, req.requestCode), ClassParameter.from(Intent.class, data));
    }

    private void volumeKey(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private void obscuredTouch() {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = 10;
        c.y = 10;
        // Only an ACTION_DOWN at a fixed point is sent, and no ACTION_UP follows; Android delivers
        // a whole gesture.
        MotionEvent e = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1,
                new MotionEvent.PointerProperties[] {p}, new MotionEvent.PointerCoords[] {c},
                0, 0, 1, 1, 0, 0, 0, MotionEvent.FLAG_WINDOW_IS_OBSCURED);
        activity.dispatchTouchEvent(e);
        e.recycle();
    }

    /** What the activity and its window hold now. */
    private void window() throws Exception {
        int flags = activity.getWindow().getAttributes().flags;
        int shown = activity.getWindow().getInsetsController().getRequestedVisibleTypes();
        print(new JSONObject().put("window", new JSONObject()
                .put("orientation", activity.getRequestedOrientation())
                .put("showWhenLocked", shadowOf(activity).getShowWhenLocked())
                .put("turnScreenOn", shadowOf(activity).getTurnScreenOn())
                .put("keepScreenOn", (flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
                .put("secure", (flags & WindowManager.LayoutParams.FLAG_SECURE) != 0)
                .put("barsHidden", (shown & WindowInsets.Type.systemBars()) == 0)));
    }

    /** An app on the phone: its mock-location op allowed when asked, an enabled accessibility service when given. */
    private void install(JSONObject in) throws Exception {
        String pkg = in.getString("package");
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.uid = nextUid++;
        shadowOf(app.getPackageManager()).installPackage(pi);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, pi.applicationInfo.uid,
                pkg, in.optBoolean("mockLocation") ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        JSONObject service = in.optJSONObject("accessibility");
        if (service == null) return;
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = pkg;
        info.setResolveInfo(ri);
        info.setCapabilities(service.optBoolean("gestures") ? AccessibilityServiceInfo.CAPABILITY_CAN_PERFORM_GESTURES : 0);
        accessibility.add(info);
        shadowOf(app.getSystemService(AccessibilityManager.class)).setEnabledAccessibilityServiceList(accessibility);
    }

    private void openPage(String url) {
        WebView web = bridge.getWebView();
        web.loadUrl(url);
        // Robolectric's WebView loads nothing, so the client's onPageStarted is called by hand; no
        // onPageFinished follows, unlike a real page load.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
    }

    private String snapshot() throws Exception {
        Object sync = shadowOf(bridge.getWebView()).getJavascriptInterface("DrivoVaultSync");
        // The method is found and invoked by reflection on the test thread. A real WebView exposes
        // only methods marked as JavaScript interfaces and calls them on its own thread.
        return (String) sync.getClass().getMethod("snapshot").invoke(sync);
    }

    private void listNotifications() throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (StatusBarNotification n : shadowOf(nm).getActiveNotifications()) {
            print(new JSONObject()
                    .put("notification", n.getId())
                    .put("channel", n.getNotification().getChannelId())
                    .put("title", text(n.getNotification().extras.getCharSequence("android.title")))
                    .put("text", text(n.getNotification().extras.getCharSequence("android.text"))));
        }
    }

    private static String text(CharSequence s) {
        return s == null ? null : s.toString();
    }

    private void listStartedActivities() throws Exception {
        // Robolectric hands them back newest first
        List<Intent> started = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) started.add(0, i);
        for (Intent s : started) print(new JSONObject().put("started", s.toUri(0)));
    }

    /** Runs what is due on the main thread, and the services that the app starts or stops, as Android does. */
    public void idle() {
        boolean changed = true;
        while (changed) {
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                changed = true;
                startService(i);
            }
            while ((i = shadowOf(app).getNextStoppedService()) != null) {
                ServiceController<? extends Service> s = services.remove(i.getComponent());
                if (s != null) {
                    changed = true;
                    s.destroy();
                }
            }
            for (ComponentName c : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(c).get()).isStoppedBySelf()) {
                    changed = true;
                    services.remove(c).destroy();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        ServiceController<? extends Service> s = services.get(intent.getComponent());
        // a service that stopped itself is destroyed first, and the start goes to a new one
        if (s != null && shadowOf(s.get()).isStoppedBySelf()) {
            services.remove(intent.getComponent()).destroy();
            s = null;
        }
        if (s == null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                s = Robolectric.buildService(cls, intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(intent.getComponent(), s);
        }
        s.withIntent(intent).startCommand(0, startId++);
    }

    /** A running service of the app, or null. */
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> s = services.get(new ComponentName(app, cls));
        return s == null ? null : cls.cast(s.get());
    }
}
