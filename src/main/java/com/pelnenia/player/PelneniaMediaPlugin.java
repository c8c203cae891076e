/*
 * Lets the web layer drive the playback service and hear its media actions. update refreshes a
 * running service, or, when playback starts and no service exists, starts one in the foreground
 * and passes the same fields as intent extras. stop and the plugin's own destruction shut the
 * service down. A static reference to the loaded plugin lets static dispatchAction emit "action"
 * events.
 */
package com.pelnenia.player;

import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * JS-side handle on the playback service: tells it what is playing, starts and
 * stops it, and forwards media actions to the web layer as "action" events.
 */
@CapacitorPlugin(name = "PelneniaMedia")
public class PelneniaMediaPlugin extends Plugin {

    /**
     * The most recently loaded plugin; null after that plugin is destroyed.
     */
    private static PelneniaMediaPlugin instance;

    @Override
    public void load() {
        instance = this;
    }

    @Override
    protected void handleOnDestroy() {
        // Cleared only while it still points here, so tearing down an older plugin does not unset
        // a newer one.
        if (instance == this) instance = null;
        PelneniaMediaService service = PelneniaMediaService.getInstance();
        if (service != null) service.shutdown();
    }

    static void dispatchAction(String action) {
        PelneniaMediaPlugin plugin = instance;
        // Actions that arrive while no plugin is loaded are dropped.
        if (plugin == null) {
            return;
        }
        JSObject data = new JSObject();
        data.put("action", action);
        plugin.notifyListeners("action", data);
    }

    @PluginMethod
    public void update(PluginCall call) {
        String title = call.getString("title", "Pelnenia");
        String subtitle = call.getString("subtitle", "");
        boolean playing = Boolean.TRUE.equals(call.getBoolean("playing", false));
        boolean live = Boolean.TRUE.equals(call.getBoolean("live", false));

        PelneniaMediaService service = PelneniaMediaService.getInstance();
        if (service != null) {
            service.update(title, subtitle, playing, live);
        } else if (playing) {
            Intent intent = new Intent(getContext(), PelneniaMediaService.class)
                .putExtra("title", title)
                .putExtra("subtitle", subtitle)
                .putExtra("playing", true)
                .putExtra("live", live);
            try {
                ContextCompat.startForegroundService(getContext(), intent);
            } catch (RuntimeException e) {
                // Reported to the caller instead of crashing the app.
                call.reject("Could not start the playback service", e);
                return;
            }
        }
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        PelneniaMediaService service = PelneniaMediaService.getInstance();
        if (service != null) service.shutdown();
        call.resolve();
    }
}
