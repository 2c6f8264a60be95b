// Stand-in for the Capacitor runtime: hears the WebView's page navigations.
package com.getcapacitor;

import android.webkit.WebView;

public abstract class WebViewListener {
    public void onPageStarted(WebView webView) {}
}
