// Stand-in for Capacitor's SystemBars plugin: the style of the status and navigation bars.
package com.getcapacitor.plugin;

import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

public class SystemBars extends Plugin {
    /** Applies the style ("DARK" or "LIGHT" content) to one bar ("StatusBar", "NavigationBar") or both. */
    public static void e(SystemBars plugin, String style, String bar, PluginCall call) {
        android.view.Window w = plugin.getActivity().getWindow();
        WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(w, w.getDecorView());
        boolean lightBackground = "DARK".equals(style);
        if (!"NavigationBar".equals(bar)) bars.setAppearanceLightStatusBars(lightBackground);
        if (!"StatusBar".equals(bar)) bars.setAppearanceLightNavigationBars(lightBackground);
        call.resolve();
    }
}
