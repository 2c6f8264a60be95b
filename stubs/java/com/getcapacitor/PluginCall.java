// Stand-in for the Capacitor runtime: one call from the page, with its options and its single answer.
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {
    private final Bridge bridge;
    private final String pluginId;
    private final String methodName;
    private final JSObject data;
    private boolean keepAlive;
    private boolean answered;

    public PluginCall(Bridge bridge, String pluginId, String methodName, JSObject data) {
        this.bridge = bridge;
        this.pluginId = pluginId;
        this.methodName = methodName;
        this.data = data != null ? data : new JSObject();
    }

    public String getMethodName() {
        return methodName;
    }

    public String getPluginId() {
        return pluginId;
    }

    // Absent key: the default; explicit JSON null: null; another type: the default.
    private Object value(String key) {
        // Capacitor's getters give the default for a JSON null as for any other mismatched type,
        // while here every getter maps it to null.
        return data.has(key) ? (data.isNull(key) ? JSONObject.NULL : data.opt(key)) : null;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object v = value(key);
        if (v == JSONObject.NULL) return null;
        return v instanceof String ? (String) v : defaultValue;
    }

    public Integer getInt(String key) {
        return getInt(key, null);
    }

    public Integer getInt(String key, Integer defaultValue) {
        Object v = value(key);
        if (v == JSONObject.NULL) return null;
        // Any number is cut to an int here, so 2.9 gives 2, while Capacitor returns the default
        // unless the value is already an Integer.
        return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : defaultValue;
    }

    public Long getLong(String key) {
        return getLong(key, null);
    }

    public Long getLong(String key, Long defaultValue) {
        Object v = value(key);
        if (v == JSONObject.NULL) return null;
        return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : defaultValue;
    }

    public Double getDouble(String key) {
        return getDouble(key, null);
    }

    public Double getDouble(String key, Double defaultValue) {
        Object v = value(key);
        if (v == JSONObject.NULL) return null;
        return v instanceof Number ? Double.valueOf(((Number) v).doubleValue()) : defaultValue;
    }

    public Boolean getBoolean(String key) {
        return getBoolean(key, null);
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object v = value(key);
        if (v == JSONObject.NULL) return null;
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public JSObject getObject(String key) {
        return getObject(key, null);
    }

    public JSObject getObject(String key, JSObject defaultValue) {
        Object v = value(key);
        if (v == JSONObject.NULL) return null;
        try {
            return v instanceof JSONObject ? JSObject.fromJSONObject((JSONObject) v) : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        answer(new JSObject().put("resolve", result));
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, String code) {
        JSObject msg = new JSObject().put("reject", message);
        if (code != null) msg.put("code", code);
        answer(msg);
    }

    // The page hears one answer, or several while the call is kept alive.
    private synchronized void answer(JSObject msg) {
        if (answered && !keepAlive) return;
        answered = true;
        JSObject out = new JSObject().put("reply", pluginId + "." + methodName);
        for (java.util.Iterator<String> it = msg.keys(); it.hasNext(); ) {
            String k = it.next();
            out.put(k, msg.opt(k));
        }
        bridge.sendToPage(out);
    }
}
