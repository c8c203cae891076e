/*
 * Capacitor plugin that lists the entries of a network location and finds media servers on the
 * LAN, both through one lazily created LibVLC. Calls are queued on a single-thread executor, so
 * they run one at a time; this matters because VlcLogin's credentials are process-wide and each
 * browse resets them. browse arms VlcLogin, parses asynchronously and waits on a latch before
 * mapping sub-items to name, url and dir. discover starts every LAN discoverer, waits, then merges
 * their lists by URL. Both paths release the native objects they create, on success and on
 * failure.
 */
package com.pelnenia.player;

import android.net.Uri;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaDiscoverer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IMediaList;

/**
 * Network access through libVLC: browse() lists the entries of a location, discover() searches
 * the LAN for media servers. All work runs on a single worker thread.
 */
@CapacitorPlugin(name = "PelneniaNetwork")
public class PelneniaNetworkPlugin extends Plugin {

    /**
     * Parse timeout handed to libVLC; the latch waits 2 s longer, 17 s in all.
     */
    private static final int BROWSE_TIMEOUT_MS = 15_000;

    private LibVLC vlc;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * VlcLogin.install registers the dialog handler on a new instance before any Media is opened
     * from it, so login dialogs raised during browse reach the handler.
     */
    private synchronized LibVLC vlc() {
        if (vlc == null) {
            ArrayList<String> options = new ArrayList<>();
            options.add("-v");
            vlc = new LibVLC(getContext(), options);
            VlcLogin.install(vlc);
        }
        return vlc;
    }

    @Override
    protected void handleOnDestroy() {
        // Queued behind pending calls; the worker then ends and libVLC is released.
        worker.execute(() -> {
            if (vlc != null) vlc.release();
        });
        worker.shutdown();
    }

    @PluginMethod
    public void browse(PluginCall call) {
        String url = call.getString("url");
        // user and pass are optional; without a user, any login dialog is dismissed.
        String user = call.getString("user");
        String pass = call.getString("pass");
        if (url == null) {
            call.reject("url is required");
            return;
        }
        worker.execute(() -> {
            Media media = null;
            try {
                // Credentials are set before the Media exists, so dialogs raised during its parse
                // see them.
                VlcLogin.prepare(user, pass);

                media = new Media(vlc(), Uri.parse(url));
                CountDownLatch done = new CountDownLatch(1);
                // The latch counts one, so a ParsedChanged event after the first has no further
                // effect.
                media.setEventListener(event -> {
                    if (event.type == Media.Event.ParsedChanged) done.countDown();
                });
                // Parse flags 9: network parsing with interaction (login dialogs) allowed.
                media.parseAsync(9, BROWSE_TIMEOUT_MS);
                // Wait slightly longer than the parse timeout.
                boolean finished = done.await(BROWSE_TIMEOUT_MS + 2000L, TimeUnit.MILLISECONDS);

                // Built even when the wait timed out, from whatever sub-items exist by then.
                JSArray items = new JSArray();
                IMediaList list = media.subItems();
                for (int i = 0; i < list.getCount(); i++) {
                    IMedia child = list.getMediaAt(i);
                    Uri childUri = child.getUri();
                    String name = child.getMeta(IMedia.Meta.Title);
                    if (name == null || name.isEmpty()) {
                        name = childUri.getLastPathSegment();
                    }
                    if (name == null || name.isEmpty()) name = childUri.toString();

                    JSObject item = new JSObject();
                    item.put("name", name);
                    item.put("url", childUri.toString());
                    item.put("dir", child.getType() == IMedia.Type.Directory);
                    items.put(item);
                    child.release();
                }
                list.release();

                JSObject result = new JSObject();
                result.put("items", items);
                // needsLogin is set only when nothing was listed, since any entry shows access
                // worked even if a dialog was dismissed.
                result.put("needsLogin", items.length() == 0 && VlcLogin.wasRejected());
                result.put("timedOut", !finished);
                PelneniaVlcPlugin.note("browse: " + items.length() + " entries"
                        + (finished ? "" : ", timed out")
                        + (VlcLogin.wasRejected() ? ", login rejected" : ""));
                call.resolve(result);
            } catch (Throwable t) {
                // The inner finally cleans up even if reject throws, and the return skips the
                // success-path release so media is released once.
                try {
                    PelneniaVlcPlugin.note("browse failed: " + t.getClass().getSimpleName());
                    call.reject("Could not open this location");
                } finally {
                    // Clear the credentials and release the media on every exit.
                    VlcLogin.prepare(null, null);
                    if (media != null) media.release();
                }
                return;
            }
            VlcLogin.prepare(null, null);
            media.release();
        });
    }

    /**
     * Runs every LAN discovery service for the given time ("ms", clamped to 1-15 s, default 5 s)
     * and resolves with the servers found, without duplicates.
     */
    @PluginMethod
    public void discover(PluginCall call) {
        // Clamp examples: 30000 becomes 15000, 200 becomes 1000, a missing value 5000.
        int ms = Math.max(1000, Math.min(15000, call.getInt("ms", 5000)));
        worker.execute(() -> {
            List<MediaDiscoverer> discoverers = new ArrayList<>();
            try {
                // Category 1: LAN services.
                for (MediaDiscoverer.Description description : MediaDiscoverer.list(vlc(), 1)) {
                    MediaDiscoverer discoverer = new MediaDiscoverer(vlc(), description.name);
                    // Only started discoverers are kept, so the cleanup loops stop only what was
                    // started.
                    if (discoverer.start()) {
                        discoverers.add(discoverer);
                    } else {
                        discoverer.release();
                    }
                }
                // Sleeping blocks the worker, so a browse queued behind it waits the whole period.
                Thread.sleep(ms);

                JSArray servers = new JSArray();
                Set<String> seen = new HashSet<>();
                for (MediaDiscoverer discoverer : discoverers) {
                    IMediaList mediaList = discoverer.getMediaList();
                    for (int i = 0; i < mediaList.getCount(); i++) {
                        IMedia server = mediaList.getMediaAt(i);
                        String serverUrl = server.getUri().toString();
                        // seen.add is false for a URL another service already reported; that entry
                        // is skipped but still released.
                        if (seen.add(serverUrl)) {
                            JSObject entry = new JSObject();
                            String name = server.getMeta(IMedia.Meta.Title);
                            if (name == null || name.isEmpty()) {
                                name = serverUrl;
                            }
                            entry.put("name", name);
                            entry.put("url", serverUrl);
                            entry.put("service", serverUrl.contains("://")
                                    ? serverUrl.substring(0, serverUrl.indexOf("://")) : "");
                            servers.put(entry);
                        }
                        server.release();
                    }
                    mediaList.release();
                }
                PelneniaVlcPlugin.note("discover: " + servers.length() + " servers from "
                        + discoverers.size() + " services");
                JSObject result = new JSObject();
                result.put("servers", servers);
                call.resolve(result);
            } catch (Throwable t) {
                try {
                    PelneniaVlcPlugin.note("discover failed: " + t.getClass().getSimpleName());
                    call.reject("Could not search the network");
                } finally {
                    for (MediaDiscoverer discoverer : discoverers) {
                        discoverer.stop();
                        discoverer.release();
                    }
                }
                return;
            }
            for (MediaDiscoverer discoverer : discoverers) {
                discoverer.stop();
                discoverer.release();
            }
        });
    }
}
