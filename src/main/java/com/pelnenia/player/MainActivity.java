/*
 * Hosts the Capacitor bridge: registers the app's native plugins, adjusts WebView settings on TV
 * devices and reacts when the WebView's renderer process goes away.
 */
package com.pelnenia.player;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which creates the bridge and its plugins.
        registerPlugin(PelneniaMediaPlugin.class);
        registerPlugin(PelneniaDevicePlugin.class);
        registerPlugin(PelneniaVlcPlugin.class);
        registerPlugin(PelneniaLibraryPlugin.class);
        registerPlugin(PelneniaNetworkPlugin.class);
        super.onCreate(savedInstanceState);

        // The bridge and its WebView exist only after super.onCreate, so they are read here.
        WebView webView = getBridge().getWebView();
        if (PelneniaDevicePlugin.isTv(this)) {
            // On TV: wide viewport, overview mode and a fixed 100% text zoom.
            WebSettings settings = webView.getSettings();
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setTextZoom(100);
        }

        // When the WebView renderer dies, log it, notify the VLC plugin and recreate the activity.
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // didCrash exists from API 26; older versions and a null detail log crashed=false.
                boolean crash = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && detail != null && detail.didCrash();
                Log.w("Pelnenia", "WebView renderer gone, crashed=" + crash);
                PelneniaVlcPlugin.noteRendererLost(MainActivity.this);
                // recreate runs onCreate again, which rebuilds the bridge and its WebView.
                MainActivity.this.recreate();
                return true;
            }
        });
    }
}
