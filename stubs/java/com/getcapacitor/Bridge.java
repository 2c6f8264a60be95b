// Stand-in for the Capacitor runtime: the WebView, the plugins and the messages between them and the page.
package com.getcapacitor;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cm.drivo.pro.DispatchRunnable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Loads every plugin in the constructor and routes page calls to them through postMessage, reading
 * no config file and expecting no callback id in the message, unlike Capacitor.
 */
public class Bridge {
    /** Where the messages for the page go; when unset, the page's window.Capacitor.fromNative. */
    public static volatile Consumer<JSObject> page;

    private final BridgeActivity activity;
    private final WebView webView;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, PluginHandle> plugins = new LinkedHashMap<>();
    private final List<WebViewListener> listeners = new ArrayList<>();
    private final Map<Integer, Object[]> permissionCalls = new HashMap<>();
    private final Set<String> asked = new HashSet<>();
    private int nextRequestCode = 9000;

    public Bridge(BridgeActivity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "androidBridge");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                for (WebViewListener l : new ArrayList<>(listeners)) l.onPageStarted(view);
            }
        });
        for (Class<? extends Plugin> c : pluginClasses) {
            try {
                PluginHandle h = new PluginHandle(this, c);
                plugins.put(h.getId(), h);
            } catch (ReflectiveOperationException e) {
                Log.e("Capacitor", "plugin " + c.getName() + " could not be created", e);
            }
        }
        for (PluginHandle h : plugins.values()) h.load();
        webView.loadUrl(getLocalUrl());
    }

    public android.content.Context getContext() {
        return activity;
    }

    public BridgeActivity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public String getLocalUrl() {
        // Fixed here, while Capacitor builds it from the configured scheme and hostname and only
        // defaults to this value.
        return "https://localhost";
    }

    public void addWebViewListener(WebViewListener listener) {
        listeners.add(listener);
    }

    /** The page's call: {"pluginId","methodName","options"}. */
    @JavascriptInterface
    public void postMessage(String json) {
        try {
            JSONObject msg = new JSONObject(json);
            JSONObject options = msg.optJSONObject("options");
            PluginCall call = new PluginCall(this, msg.getString("pluginId"), msg.getString("methodName"),
                    options != null ? JSObject.fromJSONObject(options) : new JSObject());
            callPluginMethod(call);
        } catch (Exception e) {
            Log.e("Capacitor", "unreadable message from the page: " + json, e);
        }
    }

    private void callPluginMethod(PluginCall call) {
        PluginHandle handle = plugins.get(call.getPluginId());
        if (handle == null) {
            call.reject("\"" + call.getPluginId() + "\" plugin is not implemented on android", "UNIMPLEMENTED");
        } else if (!handle.hasMethod(call.getMethodName())) {
            call.reject("\"" + call.getPluginId() + "." + call.getMethodName() + "()\" is not implemented on android",
                    "UNIMPLEMENTED");
        } else {
            // Plugin methods run on the main thread here, while Capacitor runs them on its own
            // background plugin thread.
            main.post(new DispatchRunnable(this, handle, call.getMethodName(), call, 3));
        }
    }

    /** Runs one page call on the plugin; a throwing method rejects its call. */
    public static void a(Bridge bridge, PluginHandle handle, String methodName, PluginCall call) {
        try {
            handle.invoke(methodName, call);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Log.e("Capacitor", "plugin method failed: " + handle.getId() + "." + methodName, e.getCause());
            call.reject(String.valueOf(e.getCause()));
        } catch (ReflectiveOperationException e) {
            call.reject(String.valueOf(e), "UNIMPLEMENTED");
        }
    }

    public void triggerWindowJSEvent(String eventName) {
        sendToPage(new JSObject().put("event", "window." + eventName));
    }

    public void triggerWindowJSEvent(String eventName, String data) {
        JSObject msg = new JSObject().put("event", "window." + eventName);
        try {
            msg.put("data", new JSONObject(data));
        } catch (Exception e) {
            msg.put("data", data);
        }
        sendToPage(msg);
    }

    void sendToPage(JSObject msg) {
        Runnable send = () -> {
            Consumer<JSObject> sink = page;
            if (sink != null) sink.accept(msg);
            else webView.evaluateJavascript("window.Capacitor.fromNative(" + msg + ")", null);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) send.run();
        else main.post(send);
    }

    void requestPermissions(PluginHandle handle, String[] permissions, PluginCall call, String callbackName) {
        int code = nextRequestCode++;
        permissionCalls.put(code, new Object[] {handle, call, callbackName});
        for (String p : permissions) asked.add(p);
        // Uses the activity's own requestPermissions with a counting request code, while Capacitor
        // 3 and later asks through activity result launchers registered for each plugin.
        activity.requestPermissions(permissions, code);
    }

    boolean wasAsked(String permission) {
        return asked.contains(permission);
    }

    /** The user's answer to a permission dialog goes to the plugin's callback with the saved call. */
    void onRequestPermissionsResult(int requestCode) {
        // The grant results are never read here, so the callback learns the outcome only by
        // checking getPermissionState again.
        Object[] saved = permissionCalls.remove(requestCode);
        if (saved == null) return;
        PluginCall call = (PluginCall) saved[1];
        try {
            ((PluginHandle) saved[0]).invokePermissionCallback((String) saved[2], call);
        } catch (ReflectiveOperationException e) {
            Log.e("Capacitor", "permission callback " + saved[2] + " failed", e);
            call.reject(String.valueOf(e.getCause() != null ? e.getCause() : e));
        }
    }
}
