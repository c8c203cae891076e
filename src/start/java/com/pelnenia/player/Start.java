/*
 * The program's start. Robolectric is the Android host here: MainActivity is created under it,
 * and this class plays the page's JavaScript part and the host's user. Each line of the calls file
 * named on the command line is "<plugin> <method> <options JSON>"; it is posted through the
 * bridge as the page's JavaScript does, and every answer the bridge sends to the page (resolve,
 * reject, listener events) is printed as JSON, with the activities and services the app starts.
 * Permission requests are allowed, as a user would. The media provider stand-in indexes the folder
 * named by the system property "pelnenia.media".
 */
package com.pelnenia.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.ImageDecoder;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.android.providers.media.MediaProvider;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Start.Page.class, Start.Pictures.class})
public class Start {
    private static final String ANSWER = "window.Capacitor.fromNative(";
    private static final long SETTLE_MS = 20000;
    private static final long AFTER_MS = 600;
    /** The version the host's WebView reports; Robolectric's WebView has none of its own. */
    private static final String WEBVIEW_VERSION = "120.0";

    /** Every answer sent to the page, as JSON; the start prints them, tests read them. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        static volatile Consumer<JSONObject> answers = answer -> { };

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            if (!script.startsWith(ANSWER)) return;
            try {
                answers.accept(new JSONObject(script.substring(ANSWER.length(), script.length() - 1)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** MainActivity's controller and every activity and service intent the app started, for tests. */
    ActivityController<MainActivity> main;
    final List<Intent> started = new ArrayList<>();
    /** Decodes pictures from a file descriptor as Android 15 asks for them, which Robolectric's decoder lacks. */
    @Implements(ImageDecoder.class)
    public static class Pictures extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                ImageDecoder.Source source) throws IOException {
            return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, source);
        }
    }

    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private final Set<TextureView> shown = new HashSet<>();
    private ShadowActivity.PermissionsRequest answered;
    private int nextId;

    public static void main(String[] args) {
        System.setProperty("pelnenia.calls", args[0]);
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) failure.getException().printStackTrace();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Set<String> settled = new HashSet<>();
        Page.answers = answer -> {
            System.out.println("answer " + answer);
            if (!answer.optBoolean("save")) settled.add(answer.optString("callbackId"));
        };
        Activity activity = start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("pelnenia.calls")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] parts = line.trim().split("\\s+", 3);
            String id = call(activity, parts[0], parts[1], new JSONObject(parts.length > 2 ? parts[2] : "{}"));
            // A listener's answers are its events, which come later.
            if ("addListener".equals(parts[1])) settled.add(id);
            for (long end = System.currentTimeMillis() + SETTLE_MS; !settled.contains(id)
                    && System.currentTimeMillis() < end; ) {
                host(activity);
            }
            for (long end = System.currentTimeMillis() + AFTER_MS; System.currentTimeMillis() < end; ) {
                host(activity);
            }
        }
    }

    /** Installs the host's WebView, registers the media provider stand-in and creates MainActivity. */
    Activity start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = WEBVIEW_VERSION;
        ShadowWebView.setCurrentWebViewPackage(webView);
        // The host's web browser opens http and https addresses.
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.Browser");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, web);
        MediaProvider.index(Paths.get(System.getProperty("pelnenia.media", ".")).toFile());
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    /** Posts one call as the page's JavaScript does and returns its callback id. */
    String call(Activity activity, String plugin, String method, JSONObject options) throws JSONException {
        String id = String.valueOf(++nextId);
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", plugin).put("methodName", method).put("options", options);
        System.out.println("call " + message);
        WebView webView = ((MainActivity) activity).getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return id;
    }

    /** One turn of the host: the main looper, started services and activities, permission answers. */
    void host(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            started.add(intent);
            System.out.println("activity " + describe(intent));
        }
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            started.add(intent);
            System.out.println("service " + describe(intent));
            runService(intent);
        }
        services.entrySet().removeIf(entry -> {
            boolean stopped = shadowOf((android.app.Service) entry.getValue().get()).isStoppedBySelf();
            if (stopped) entry.getValue().destroy();
            return stopped;
        });
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        showTextures(activity.getWindow().getDecorView());
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        try {
            Class<? extends android.app.Service> type =
                    (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<?> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, ++nextId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Gives each TextureView its texture, as the display does once the view is shown. */
    private void showTextures(View view) {
        if (view instanceof TextureView && shown.add((TextureView) view)) {
            TextureView.SurfaceTextureListener listener = ((TextureView) view).getSurfaceTextureListener();
            if (listener != null) listener.onSurfaceTextureAvailable(new SurfaceTexture(false), 1280, 720);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) showTextures(((ViewGroup) view).getChildAt(i));
        }
    }

    static JSONObject describe(Intent intent) {
        JSONObject out = new JSONObject();
        try {
            out.put("action", intent.getAction()).put("data", intent.getDataString())
                    .put("type", intent.getType()).put("package", intent.getPackage());
            if (intent.getComponent() != null) out.put("component", intent.getComponent().getClassName());
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : new ArrayList<>(extras.keySet())) {
                    Object value = extras.get(key);
                    out.put(key, value instanceof Intent ? describe((Intent) value) : String.valueOf(value));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }
}
