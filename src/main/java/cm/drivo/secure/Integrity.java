/*
 * Gathers device and app integrity signals and packs them into one JSON object built by report().
 * Each check is a static method that reads Build fields, files under /proc and /sys,
 * PackageManager, AppOpsManager, LocationManager or AccessibilityManager, and swallows its own
 * failures, so report() still returns whatever it managed to collect. report() calls installed()
 * once and passes that list to activeMockApps(), so mock apps are looked up only among packages
 * already found. Two volatile static fields, lastMockAt and overlayTouches, are shared state:
 * lastFixMock() reads the first, report() copies the second into its output.
 */
package cm.drivo.secure;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local device integrity checks, collected into a JSON report.
 */
final class Integrity {

    private Integrity() {}

    /** Emulator heuristics (Build fields + generic emulator files). */
    public static boolean emulator() {
        // Each Build field goes through String.valueOf so a null field becomes the text "null"
        // instead of throwing, then it is lowercased with Locale.ROOT so matching does not depend
        // on the device locale.
        String fp = String.valueOf(Build.FINGERPRINT).toLowerCase(Locale.ROOT);
        String model = String.valueOf(Build.MODEL).toLowerCase(Locale.ROOT);
        String hardware = String.valueOf(Build.HARDWARE).toLowerCase(Locale.ROOT);
        String product = String.valueOf(Build.PRODUCT).toLowerCase(Locale.ROOT);
        String brand = String.valueOf(Build.BRAND).toLowerCase(Locale.ROOT);
        String device = String.valueOf(Build.DEVICE).toLowerCase(Locale.ROOT);
        // One match is enough to return true; brand and device must both start with "generic" to
        // count. MANUFACTURER is compared without lowercasing. Because of short-circuiting, the
        // two file probes run only when every Build test has failed.
        return fp.startsWith("generic") || fp.contains("emulator") || fp.contains("/sdk_gphone")
                || model.contains("emulator") || model.contains("android sdk built for") || model.startsWith("sdk_gphone")
                || hardware.equals("goldfish") || hardware.equals("ranchu") || hardware.contains("vbox")
                || product.startsWith("sdk") || product.contains("emulator") || product.contains("simulator")
                || (brand.startsWith("generic") && device.startsWith("generic"))
                || String.valueOf(Build.MANUFACTURER).contains("Genymotion")
                || new File("/dev/socket/qemud").exists()
                || new File("/dev/qemu_pipe").exists();
    }

    /** Root indicators: su binaries, test-keys build, Magisk/KernelSU files and mounts, permissive SELinux. */
    public static List<String> root() {
        // Each indicator code is added at most once; an empty list means nothing was found.
        List<String> out = new ArrayList<>();
        String[] paths = {
                "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sd/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su", "/system/bin/failsafe/su",
                "/vendor/bin/su", "/system/app/Superuser.apk",
        };
        for (String p : paths) {
            // Stops at the first existing path, so "su_binary" appears once however many su files
            // exist.
            if (new File(p).exists()) { out.add("su_binary"); break; }
        }
        if (String.valueOf(Build.TAGS).contains("test-keys")) out.add("test_keys");
        if (new File("/sbin/.magisk").exists() || new File("/data/adb/magisk").exists()
                || new File("/cache/.disable_magisk").exists()) out.add("magisk_files");
        if (new File("/data/adb/ksu").exists() || new File("/data/adb/ksud").exists()) {
            out.add("kernelsu_files");
        }
        // Reads roughly 200000 characters of the mount table; a null result (unreadable) skips the
        // check instead of counting as a hit.
        String mounts = readSmall("/proc/self/mounts", 200_000);
        if (mounts != null && (mounts.contains("magisk") || mounts.contains("/sbin/.core"))) {
            out.add("magisk_mount");
        }
        String enforce = readSmall("/sys/fs/selinux/enforce", 10);
        // The enforce file holds a single digit; trim() drops the newline readSmall adds, so "0\n"
        // matches and means permissive.
        if (enforce != null && enforce.trim().equals("0")) out.add("selinux_permissive");
        return out;
    }

    /** Installed packages from the known lists. */
    public static List<String> installed(Context context) {
        // Names come out in list order AUTOCLICK, HOOK, ROOT, MOCK; a package present in two lists
        // would be added twice.
        List<String> out = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        for (String[] list : new String[][] {
                KnownApps.AUTOCLICK, KnownApps.HOOK, KnownApps.ROOT, KnownApps.MOCK }) {
            for (String pkg : list) {
                try {
                    // Flags 0 fetch only basic info; getPackageInfo throws for a missing package,
                    // and the catch-all counts any failure as not installed.
                    pm.getPackageInfo(pkg, 0);
                    out.add(pkg);
                } catch (Exception ignored) {}
            }
        }
        return out;
    }

    /** Signs of Frida, Xposed/LSPosed or Substrate hooking in this process. */
    public static List<String> hooks() {
        List<String> out = new ArrayList<>();
        // The memory map can be large, hence the 4000000-character cap; it is lowercased once so
        // every substring test below is case-insensitive.
        String maps = readSmall("/proc/self/maps", 4_000_000);
        if (maps != null) {
            String lower = maps.toLowerCase(Locale.ROOT);
            if (lower.contains("frida") || lower.contains("gum-js")) out.add("frida_maps");
            if (lower.contains("xposedbridge") || lower.contains("lspd")
                    || lower.contains("edxp") || lower.contains("liblspd")) out.add("xposed_maps");
            if (lower.contains("substrate")) out.add("substrate_maps");
        }
        try {
            // Any Throwable, including NoClassDefFoundError, means the class is absent.
            ClassLoader.getSystemClassLoader().loadClass("de.robv.android.xposed.XposedBridge");
            out.add("xposed_class");
        } catch (Throwable ignored) {}
        // A fresh Throwable captures the current call stack, so a hooking framework that wraps
        // this call shows up as a frame class name.
        for (StackTraceElement el : new Throwable().getStackTrace()) {
            String cls = el.getClassName();
            if (cls.startsWith("de.robv.android.xposed") || cls.contains("lsposed")
                    || cls.contains("EdHooker")) {
                out.add("xposed_stack");
                break;
            }
        }
        // Frida default port
        try (Socket socket = new Socket()) {
            // Connect waits at most 80 ms; it succeeds only if something accepts on that local
            // port, while refusal or timeout throws and is ignored. try-with-resources closes the
            // socket either way.
            socket.connect(new InetSocketAddress("127.0.0.1", 27042), 80);
            out.add("frida_port");
        } catch (Exception ignored) {}
        // Frida thread names
        File[] tasks = new File("/proc/self/task").listFiles();
        if (tasks != null) {
            for (File task : tasks) {
                String comm = readSmall(new File(task, "comm").getPath(), 64);
                if (comm != null && (comm.startsWith("gum-js-loop") || comm.startsWith("pool-frida"))) {
                    out.add("frida_thread");
                    break;
                }
            }
        }
        return out;
    }

    /** Mock flag of a fix: isMock on API 31+, isFromMockProvider before. */
    public static boolean isMock(Location location) {
        // A null fix counts as not mock, so callers may pass a missing location straight through.
        if (location == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return location.isMock();
        return location.isFromMockProvider();
    }

    /**
     * Known mock-location apps among the installed ones that hold the mock-location app op. An app
     * whose op cannot be read counts as active.
     */
    public static List<String> activeMockApps(Context context, List<String> installedMockApps) {
        // Iterates MOCK rather than the given list, so output order follows MOCK and only known
        // mock packages can appear.
        List<String> out = new ArrayList<>();
        AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        PackageManager pm = context.getPackageManager();
        for (String pkg : KnownApps.MOCK) {
            if (!installedMockApps.contains(pkg)) continue;
            // Starts as active, so a missing AppOpsManager, an unknown uid or a failing op check
            // all leave the app reported.
            boolean active = true;
            if (ops != null) {
                try {
                    int uid = pm.getApplicationInfo(pkg, 0).uid;
                    // API 29+ uses unsafeCheckOpNoThrow, older levels checkOpNoThrow; only
                    // MODE_ALLOWED counts as active, so MODE_DEFAULT, MODE_IGNORED and
                    // MODE_ERRORED all mean inactive.
                    int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            ? ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, uid, pkg)
                            : ops.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, uid, pkg);
                    active = mode == AppOpsManager.MODE_ALLOWED;
                } catch (Exception ignored) {}
            }
            if (active) out.add(pkg);
        }
        return out;
    }

    /** Settings.Global.DEVELOPMENT_SETTINGS_ENABLED (master dev-options switch). */
    public static boolean devOptions(Context context) {
        // A missing setting reads as the default 0, and any exception yields false.
        try {
            return Settings.Global
                    .getInt(context.getContentResolver(),
                            Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Time (ms) a mock fix was last seen. */
    static volatile long lastMockAt;

    /** Overlay touch count included in the report. */
    static volatile int overlayTouches;

    /**
     * True if a mock fix was seen in the last 10 minutes, or a last-known fix of an enabled provider
     * from the last 30 minutes is mock.
     */
    public static boolean lastFixMock(Context context) {
        // lastMockAt starts at 0, so until it is set the difference is huge and this falls
        // through. Example: set 5 minutes ago gives 300000 ms, under the 600000 ms window, so
        // true.
        if (System.currentTimeMillis() - lastMockAt < 10 * 60_000L) return true;
        boolean fine = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Without either location permission getLastKnownLocation would throw, so the method
        // answers false before asking.
        if (!fine && !coarse) return false;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return false;
        try {
            // getProviders(true) lists only enabled providers; the first fresh mock fix returns
            // true. Example: a mock fix 31 minutes old exceeds the 1800000 ms limit and is
            // ignored.
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && System.currentTimeMillis() - last.getTime() < 30 * 60_000L
                        && isMock(last)) return true;
            }
        } catch (SecurityException ignored) {}
        return false;
    }

    /**
     * Enabled accessibility services that are known auto-clickers or can perform gestures; screen
     * readers are skipped and unknown packages are reported as "other". At most 20 entries.
     */
    public static JSONArray accessibility(Context context) {
        // Any exception ends the scan but keeps the entries already added.
        JSONArray out = new JSONArray();
        try {
            AccessibilityManager ax = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (ax == null) return out;
            // FEEDBACK_ALL_MASK asks for enabled services of every feedback type.
            List<AccessibilityServiceInfo> services = ax.getEnabledAccessibilityServiceList(
                    AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
            List<String> autoclick = Arrays.asList(KnownApps.AUTOCLICK);
            List<String> readers = Arrays.asList(KnownApps.SCREEN_READERS);
            for (AccessibilityServiceInfo info : services) {
                String pkg = null;
                // pkg stays null when the resolve info is missing; such a service is still
                // reported, as "other", if it can perform gestures.
                if (info.getResolveInfo() != null && info.getResolveInfo().serviceInfo != null) {
                    pkg = info.getResolveInfo().serviceInfo.packageName;
                }
                boolean gestures =
                        (info.getCapabilities() & AccessibilityServiceInfo.CAPABILITY_CAN_PERFORM_GESTURES) != 0;
                // Screen readers are skipped before the gesture test, so they never appear even
                // when they can perform gestures.
                if (pkg != null && readers.contains(pkg)) continue;
                boolean isClicker = pkg != null && autoclick.contains(pkg);
                if (!isClicker && !gestures) continue;
                JSONObject entry = new JSONObject();
                // Only packages from the auto-clicker list are named; every other reported service
                // shows as "other".
                entry.put("pkg", isClicker ? pkg : "other");
                entry.put("gestures", gestures);
                out.put(entry);
                // Caps the array at 20 entries.
                if (out.length() >= 20) break;
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Installer package (store identity), best effort. */
    private static String installer(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // API 30+ reads the installer from getInstallSourceInfo, older levels from
            // getInstallerPackageName; both failure and no recorded installer give null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return pm.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            }
            return pm.getInstallerPackageName(context.getPackageName());
        } catch (Exception ignored) {
            return null;
        }
    }

    /** All signing-certificate SHA-256 hashes, including the rotation history. */
    public static List<String> signatures(Context context) {
        // Each entry is a 64-character uppercase hex SHA-256 of one certificate; any failure
        // returns the hashes collected so far.
        List<String> out = new ArrayList<>();
        try {
            PackageManager pm = context.getPackageManager();
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                // A null signingInfo gives an empty array and so an empty list.
                if (pi.signingInfo == null) signatures = new Signature[0];
                else if (pi.signingInfo.hasMultipleSigners()) {
                    signatures = pi.signingInfo.getApkContentsSigners();
                } else {
                    signatures = pi.signingInfo.getSigningCertificateHistory();
                }
            } else {
                signatures = pm.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNATURES).signatures;
            }
            // One digest instance serves every certificate, since digest() resets it after each
            // call.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (Signature signature : signatures) {
                byte[] digest = md.digest(signature.toByteArray());
                StringBuilder hex = new StringBuilder();
                // %02X formats a byte as unsigned, so byte -85 becomes "AB" and 5 becomes "05".
                for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02X", b));
                // A certificate seen twice is listed once.
                if (!out.contains(hex.toString())) out.add(hex.toString());
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** The full report: app and device identity plus the results of every check. */
    public static JSONObject report(Context context) {
        // Keys are added one by one; an exception stops the remaining keys but keeps those already
        // set. org.json put with a null value removes the name, so a null version or installer
        // leaves its key out.
        JSONObject h = new JSONObject();
        try {
            PackageManager pm = context.getPackageManager();
            String pkg = context.getPackageName();
            h.put("platform", "android");
            h.put("app_id", pkg);
            try {
                PackageInfo pi = pm.getPackageInfo(pkg, 0);
                h.put("version", pi.versionName);
                // API 28+ reads the long version code, older levels the int versionCode; either is
                // stored as a string.
                long build = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
                h.put("build", String.valueOf(build));
            } catch (Exception ignored) {}
            h.put("os", "Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
            h.put("model", (Build.MANUFACTURER + " " + Build.MODEL).trim());
            h.put("installer", installer(context));
            h.put("signatures", new JSONArray(signatures(context)));
            // debuggable comes from this app's own ApplicationInfo flags; debugger is true when
            // one is attached or awaited.
            h.put("debuggable", (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            h.put("debugger", Debug.isDebuggerConnected() || Debug.waitingForDebugger());
            h.put("emulator", emulator());
            h.put("root", new JSONArray(root()));
            h.put("hooks", new JSONArray(hooks()));
            // The installed list is computed once and feeds both "packages" and the mock-app
            // check.
            List<String> installedPackages = installed(context);
            h.put("packages", new JSONArray(installedPackages));
            JSONObject mock = new JSONObject();
            mock.put("apps", new JSONArray(activeMockApps(context, installedPackages)));
            mock.put("last_fix", lastFixMock(context));
            mock.put("dev_options", devOptions(context));
            h.put("mock", mock);
            JSONObject acc = new JSONObject();
            acc.put("services", accessibility(context));
            h.put("accessibility", acc);
            // Copies overlayTouches as it stands when the report is built.
            h.put("overlay_touches", overlayTouches);
        } catch (Exception ignored) {}
        return h;
    }

    /** Reads a text file line by line until about max chars are read; null if it cannot be read. */
    private static String readSmall(String path, int max) {
        File file = new File(path);
        // An unreadable file returns null without trying to open it.
        if (!file.canRead()) return null;
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            // The length is checked before each append, so the result can exceed max by up to one
            // line: max 10 and a 50-character first line give 51 characters. Every line, the last
            // included, ends with '\n'.
            while ((line = br.readLine()) != null && sb.length() < max) {
                sb.append(line).append('\n');
            }
        } catch (Exception ignored) {
            return null;
        }
        return sb.toString();
    }
}
