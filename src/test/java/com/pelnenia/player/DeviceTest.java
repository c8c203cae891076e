package com.pelnenia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/** PelneniaDevice: log sharing, downloads into the cache, screen flag and app launching. */
public class DeviceTest extends PageTest {
    private HttpServer server;
    private final AtomicInteger loops = new AtomicInteger();

    /** An HTTP server on this machine: a redirect, a list, a missing file and an endless redirect. */
    private String serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = "#EXTM3U\n".getBytes(StandardCharsets.UTF_8);
            if (path.equals("/loop")) loops.incrementAndGet();
            if (path.equals("/move") || path.equals("/loop")) {
                exchange.getResponseHeaders().add("Location", path.equals("/move") ? "/list.m3u" : "/loop");
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/list.m3u")) {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    private File downloads() {
        return new File(activity.getCacheDir(), "pelnenia-downloads");
    }

    @Test
    public void shareLogWritesARedactedFileAndOffersIt() throws Exception {
        launch();
        PelneniaVlcPlugin.note("open http://tv.example/live/ann/secret/1.ts");
        resolved("PelneniaDevice", "shareLog", "{}");
        idle(100);
        Intent chooser = start.started.get(start.started.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("com.pelnenia.player.fileprovider",
                ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        String log = new String(Files.readAllBytes(new File(activity.getCacheDir(), "logs/pelnenia-log.txt").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(log.contains("--- player diary ---"));
        assertTrue(log.contains("--- player now ---\nsafeLevel=0"));
        assertTrue(log.contains("--- system log ---"));
        assertTrue(log.contains("open http://[link]"));
        assertFalse(log.contains("secret"));
    }

    @Test
    public void redactMasksLinksPathsAndCredentials() {
        assertEquals("see rtsp://[link] and UDP://[link]", PelneniaDevicePlugin.redact("see rtsp://cam/1 and UDP://x"));
        assertEquals("GET /Movie/[user]/[pass]/7.mkv", PelneniaDevicePlugin.redact("GET /Movie/ann/secret/7.mkv"));
        assertEquals("?username=[hidden]&token=[hidden] pass=[hidden]",
                PelneniaDevicePlugin.redact("?username=ann&token=abc pass=x"));
    }

    @Test
    public void downloadFollowsARedirectAndPrunesOldFiles() throws Exception {
        String base = serve();
        launch();
        File old = new File(downloads(), "old.txt");
        File fresh = new File(downloads(), "fresh.txt");
        assertTrue(downloads().mkdirs() && old.createNewFile() && fresh.createNewFile());
        assertTrue(old.setLastModified(System.currentTimeMillis() - 2 * 3600 * 1000L));
        File list = new File(resolved("PelneniaDevice", "downloadToCache", "{\"url\":\"" + base + "/move\"}").getString("path"));
        assertEquals(downloads(), list.getParentFile());
        assertEquals("#EXTM3U\n", new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8));
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void downloadRejectsErrorsAndEndlessRedirects() throws Exception {
        String base = serve();
        launch();
        assertEquals("url is required", rejected("PelneniaDevice", "downloadToCache", "{}"));
        assertEquals("Download failed", rejected("PelneniaDevice", "downloadToCache", "{\"url\":\"" + base + "/gone\"}"));
        assertEquals("Download failed", rejected("PelneniaDevice", "downloadToCache", "{\"url\":\"" + base + "/loop\"}"));
        assertEquals(5, loops.get());
        assertEquals(0, downloads().list().length);
    }

    @Test
    public void deleteCachedRemovesOnlyDirectChildren() throws Exception {
        launch();
        File inside = new File(downloads(), "list.txt");
        File nested = new File(downloads(), "x/list.txt");
        File outside = new File(activity.getCacheDir(), "list.txt");
        assertTrue(nested.getParentFile().mkdirs() && inside.createNewFile() && nested.createNewFile()
                && outside.createNewFile());
        for (File file : new File[] {inside, nested, outside}) {
            resolved("PelneniaDevice", "deleteCached", new JSONObject().put("path", file.getPath()).toString());
        }
        resolved("PelneniaDevice", "deleteCached", new JSONObject().put("path", downloads() + "/../list.txt").toString());
        assertFalse(inside.exists());
        assertTrue(nested.exists());
        assertTrue(outside.exists());
    }

    @Test
    public void keepScreenOnSetsAndClearsTheFlag() throws Exception {
        launch();
        resolved("PelneniaDevice", "setKeepScreenOn", "{\"on\":true}");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        resolved("PelneniaDevice", "setKeepScreenOn", "{}");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** Installs a package with a launcher entry. */
    private void install(String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
    }

    @Test
    public void appsStatusAndLaunchOfAnInstalledApp() throws Exception {
        launch();
        install("com.example.tube");
        JSONObject status = resolved("PelneniaDevice", "getAppsStatus",
                "{\"services\":{\"tube\":[\"x.y\",\"com.example.tube\"],\"none\":[\"x.y\"],\"bad\":\"x.y\"}}");
        assertTrue(status.getBoolean("tube"));
        assertFalse(status.getBoolean("none"));
        assertFalse(status.getBoolean("bad"));
        assertEquals("app", resolved("PelneniaDevice", "launchApp", "{\"packages\":[\"com.example.tube\"]}").getString("result"));
        assertEquals("com.example.tube", start.started.get(start.started.size() - 1).getComponent().getPackageName());
    }

    @Test
    public void launchFallsBackToStoreThenWeb() throws Exception {
        launch();
        install("com.example.tube");
        assertEquals("store", resolved("PelneniaDevice", "launchApp",
                "{\"packages\":[\"com.example.tube\"],\"mode\":\"install\"}").getString("result"));
        assertEquals("https://play.google.com/store/apps/details?id=com.example.tube",
                start.started.get(start.started.size() - 1).getDataString());
        assertEquals("web", resolved("PelneniaDevice", "launchApp",
                "{\"packages\":[\"not a package\"],\"url\":\"https://example.org/\"}").getString("result"));
        assertEquals("failed", resolved("PelneniaDevice", "launchApp", "{\"url\":\"http://example.org/\"}").getString("result"));
    }
}
