// Stand-in for the Capacitor runtime: the base of a native plugin that the page calls through the bridge.
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

public class Plugin {
    protected Bridge bridge;
    protected PluginHandle handle;

    public Context getContext() {
        return bridge.getContext();
    }

    public androidx.appcompat.app.AppCompatActivity getActivity() {
        return bridge.getActivity();
    }

    public Bridge getBridge() {
        return bridge;
    }

    public void load() {}

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.sendToPage(new JSObject().put("event", handle.getId() + "." + eventName).put("data", data));
    }

    private String[] aliasStrings(String alias) {
        CapacitorPlugin ann = getClass().getAnnotation(CapacitorPlugin.class);
        if (ann != null) {
            for (Permission p : ann.permissions()) {
                if (p.alias().equals(alias)) return p.strings();
            }
        }
        return new String[0];
    }

    // Asks the user for the alias' permissions; the answer reaches the @PermissionCallback method callbackName.
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.requestPermissions(handle, aliasStrings(alias), call, callbackName);
    }

    /**
     * An alias missing from the annotation gives GRANTED here, while Capacitor returns null, and
     * asked permissions live only in memory, while Capacitor keeps them in shared preferences.
     */
    public PermissionState getPermissionState(String alias) {
        PermissionState state = PermissionState.GRANTED;
        for (String p : aliasStrings(alias)) {
            if (ContextCompat.checkSelfPermission(getContext(), p) == PackageManager.PERMISSION_GRANTED) continue;
            if (!bridge.wasAsked(p)) return PermissionState.PROMPT;
            state = PermissionState.DENIED;
        }
        return state;
    }
}
