/*
 * Answers device questions for the web layer (TV or not, model, touch, which services' apps are
 * installed) and performs device actions: sharing a redacted log file, downloading a URL into a
 * private cache folder, deleting such downloads, holding the screen on, and launching apps or
 * their store pages. Slow work such as reading logcat or downloading runs on a new thread per
 * call, while starting the chooser and changing window flags are posted to the UI thread.
 * downloadToCache and deleteCached share the pelnenia-downloads cache folder: the first creates and
 * prunes it, the second removes single files from it. isFireTv, isTv and redact are static
 * package-level helpers, so other classes in the package can use them without a plugin instance.
 */
package com.pelnenia.player;

import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Device information, log sharing, downloads into the app cache and app
 * launching for the web layer.
 *
 * Downloads are written inside the app cache and never exposed to other apps.
 */
@CapacitorPlugin(name = "PelneniaDevice")
public class PelneniaDevicePlugin extends Plugin {

    /**
     * Folder name under the app cache directory; downloadToCache writes here and deleteCached only
     * deletes direct children of it.
     */
    private static final String DOWNLOAD_DIR = "pelnenia-downloads";
    /**
     * One hour: 60 × 60 × 1000 = 3,600,000 ms. Files last modified longer ago are deleted at the
     * start of every download.
     */
    private static final long STALE_DOWNLOAD_MS = 60L * 60 * 1000;

    /** Fire TV is told apart by the Amazon feature flag or an "AFT" model name. */
    static boolean isFireTv(Context context) {
        // Build.MODEL is null-checked before startsWith, so a missing model string leaves only the
        // feature test.
        return context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")
            || (Build.MODEL != null && Build.MODEL.startsWith("AFT"));
    }

    /**
     * Widens the Fire TV test with the leanback feature and the current UI mode; any one of the
     * three makes it true, and a missing UiModeManager just drops the third test.
     */
    static boolean isTv(Context context) {
        UiModeManager manager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return isFireTv(context)
            || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)
            || (manager != null && manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
    }

    /**
     * Scrubs anything account-linked before a log leaves the device: stream URLs,
     * Xtream paths carrying /username/password, and query-string credentials.
     */
    private static final Pattern URL = Pattern.compile("(?i)\\b(https?|rtmps?|rtsp|rtp|udp|mms)://\\S+");
    /**
     * Matches a live, movie, series or timeshift segment followed by two more non-empty segments
     * and a slash, in any case; redact masks those two segments.
     */
    private static final Pattern XTREAM_PATH =
        Pattern.compile("(?i)/(live|movie|series|timeshift)/[^/\\s]+/[^/\\s]+/");
    /**
     * The value runs up to the next & or whitespace, so each query parameter is masked on its own.
     */
    private static final Pattern CREDENTIAL =
        Pattern.compile("(?i)\\b(username|password|user|pass|token)=[^&\\s]+");

    static String redact(String log) {
        String out = URL.matcher(log).replaceAll("$1://[link]");
        out = XTREAM_PATH.matcher(out).replaceAll("/$1/[user]/[pass]/");
        return CREDENTIAL.matcher(out).replaceAll("$1=[hidden]");
    }

    /** Upper bound of the system log kept in a shared log file. */
    private static final int LOG_MAX_CHARS = 180_000;

    /**
     * Reads this process's log, builds one redacted text file in the cache and offers it through
     * the system chooser. All reading and writing happens on a named background thread, and only
     * the chooser launch goes back to the UI thread. Any failure before that point is logged and
     * rejected with one generic message.
     */
    @PluginMethod
    public void shareLog(PluginCall call) {
        new Thread(() -> {
            try {
                // -d dumps the buffer and exits instead of following it, so the read loop ends.
                // --pid limits output to this app, and the filter specs silence the View tag while
                // passing every other tag at verbose level. stderr is merged into the same stream.
                Process logcat = new ProcessBuilder(
                    "logcat", "-d", "-v", "time", "--pid=" + android.os.Process.myPid(),
                    "View:S", "*:V")
                    .redirectErrorStream(true).start();
                StringBuilder log = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(logcat.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Per-frame rate lines only bury the rest of the log.
                        if (line.contains("setRequestedFrameRate")) continue;
                        log.append(redact(line)).append('\n');
                        // Trimming only once the buffer passes twice the cap keeps deletes rare:
                        // at 360,001 characters the oldest 180,001 are dropped, leaving the newest
                        // 180,000. Each line is redacted before it is stored.
                        if (log.length() > LOG_MAX_CHARS * 2) log.delete(0, log.length() - LOG_MAX_CHARS);
                    }
                }
                // Final cut to the newest LOG_MAX_CHARS characters, because the buffer may hold up
                // to twice that many; the cut can start in the middle of a line.
                String system = log.length() > LOG_MAX_CHARS
                    ? log.substring(log.length() - LOG_MAX_CHARS) : log.toString();

                // Header, player diagnostics and system log go into one file.
                String header = "Pelnenia " + versionName() + " · " + Build.MANUFACTURER + " " + Build.MODEL
                    + " · Android " + Build.VERSION.RELEASE + "\n\n";
                // The same file name is reused, so each share overwrites the previous log file.
                File cache = new File(getContext().getCacheDir(), "logs");
                if (!cache.isDirectory() && !cache.mkdirs()) throw new IOException("No log directory");
                File file = new File(cache, "pelnenia-log.txt");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // Player diagnostics pass through the same redact as the system log before
                    // they are written.
                    out.write((header + redact(PelneniaVlcPlugin.diagnostics())
                        + "\n--- system log ---\n" + system).getBytes(StandardCharsets.UTF_8));
                }

                // The authority must match a FileProvider declared under the package name plus
                // ".fileprovider". getUriForFile throws otherwise, and the outer catch turns that
                // into a rejection.
                Uri uri = FileProvider.getUriForFile(getContext(),
                    getContext().getPackageName() + ".fileprovider", file);
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, "Pelnenia log");
                // The header without its trailing blank lines doubles as message text for targets
                // that ignore the attachment.
                share.putExtra(Intent.EXTRA_TEXT, header.trim());
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooser = Intent.createChooser(share, "Pelnenia log");
                // The read grant is set on the chooser as well as on the inner intent, so the app
                // the user picks can open the content URI.
                chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // startActivity runs on the UI thread, and the call is settled there; it is
                // rejected when nothing handles the chooser.
                getActivity().runOnUiThread(() -> {
                    try {
                        getActivity().startActivity(chooser);
                        call.resolve();
                    } catch (RuntimeException e) {
                        call.reject("Nothing can share the log on this device");
                    }
                });
            } catch (Throwable t) {
                Log.w("Pelnenia", "Could not share the log: " + t);
                call.reject("Could not read the log");
            }
        }, "pelnenia-log").start();
    }

    /**
     * Falls back to "?" when the package lookup fails, so the header can always be built.
     */
    private String versionName() {
        try {
            return getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "?";
        }
    }

    @PluginMethod
    public void getInfo(PluginCall call) {
        Context context = getContext();
        PackageManager pm = context.getPackageManager();
        boolean fireTv = isFireTv(context);
        // isTv includes the Fire TV check, so "tv" is true on every device where "fireTv" is true.
        boolean tv = isTv(context);
        JSObject out = new JSObject();
        out.put("tv", tv);
        out.put("fireTv", fireTv);
        out.put("model", Build.MODEL);
        out.put("touch", pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN));
        call.resolve(out);
    }

    /**
     * Downloads a remote file into the app cache and resolves with its local path.
     */
    @PluginMethod
    public void downloadToCache(PluginCall call) {
        // url is the only required option; a missing one is rejected on the calling thread before
        // any thread starts.
        String url = call.getString("url");
        if (url == null) {
            call.reject("url is required");
            return;
        }
        new Thread(() -> {
            File target = null;
            try {
                File directory = new File(getContext().getCacheDir(), DOWNLOAD_DIR);
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("No cache directory");
                }
                // Drops downloads older than an hour.
                File[] old = directory.listFiles();
                if (old != null) {
                    for (File file : old) {
                        // Age is measured from the last modification. Delete results are ignored,
                        // so a file that cannot be removed stays.
                        if (System.currentTimeMillis() - file.lastModified() > STALE_DOWNLOAD_MS)
                            file.delete();
                    }
                }
                // createTempFile picks a unique name that starts with "list" and ends in ".txt",
                // so concurrent downloads never share a target file.
                target = File.createTempFile("list", ".txt", directory);
                download(url, target);
                JSObject out = new JSObject();
                out.put("path", target.getAbsolutePath());
                call.resolve(out);
            } catch (IOException | RuntimeException e) {
                // target is still null if the failure came before the temp file existed; otherwise
                // the partly written file is removed.
                if (target != null) target.delete();
                call.reject("Download failed");
            }
        }, "pelnenia-download").start();
    }

    /**
     * Makes at most five requests and follows 3xx responses itself, resolving each Location
     * against the current URL so relative redirects work. Example: hop 0 gets a 302 with "/a.txt",
     * hop 1 requests that path on the same host, and a 200 streams the body into target. Five
     * redirects in a row end with "Too many redirects".
     */
    private static void download(String source, File target) throws IOException {
        URL url = new URL(source);
        for (int hop = 0; hop < 5; hop++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The read timeout limits each wait for data, not the whole transfer.
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            // Followed by hand: HttpURLConnection will not follow a redirect that
            // changes the scheme.
            connection.setInstanceFollowRedirects(false);
            // The same fixed User-Agent header goes with every hop, including redirected ones.
            connection.setRequestProperty("User-Agent", "VLC/3.0.20 LibVLC/3.0.20");
            try {
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400) {
                    url = new URL(url, connection.getHeaderField("Location"));
                    continue;
                }
                // Codes from 400 up fail the download; codes below 300 count as success and their
                // body is saved.
                if (code >= 400) throw new IOException("HTTP " + code);
                try (InputStream in = connection.getInputStream();
                     FileOutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = in.read(buffer)) >= 0) out.write(buffer, 0, read);
                }
                return;
            } finally {
                // disconnect runs on every hop, including the ones that continue to a redirect.
                connection.disconnect();
            }
        }
        throw new IOException("Too many redirects");
    }

    @PluginMethod
    public void deleteCached(PluginCall call) {
        // Only files directly inside the download directory are deleted.
        String path = call.getString("path");
        File directory = new File(getContext().getCacheDir(), DOWNLOAD_DIR);
        // The check compares the parent path as text. A path written exactly as an absolute child
        // of the download folder matches, while "…/pelnenia-downloads/x/y.txt" or a relative path is
        // ignored. The call resolves either way, so callers cannot tell whether anything was
        // removed.
        if (path != null && directory.getAbsolutePath().equals(new File(path).getParent())) {
            new File(path).delete();
        }
        call.resolve();
    }

    @PluginMethod
    public void setKeepScreenOn(PluginCall call) {
        // A missing "on" option counts as false, which clears the flag.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        // Window flags are changed on the UI thread, and the call resolves only after the change.
        getActivity().runOnUiThread(() -> {
            if (on) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            call.resolve();
        });
    }

    /**
     * Reports, per service, whether one of its packages is installed and launchable.
     */
    @PluginMethod
    public void getAppsStatus(PluginCall call) {
        // Expects an object that maps each service key to an array of package names. A key whose
        // value is not an array reports false instead of failing the call.
        JSObject services = call.getObject("services", new JSObject());
        JSObject out = new JSObject();
        Iterator<String> keys = services.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                JSONArray packages = services.getJSONArray(key);
                out.put(key, firstLaunchable(packages) != null);
            } catch (Exception e) {
                out.put(key, false);
            }
        }
        call.resolve(out);
    }

    /**
     * Launches the installed app for the first launchable candidate package, else
     * opens its store page, else the given https address.
     */
    @PluginMethod
    public void launchApp(PluginCall call) {
        JSArray packages = call.getArray("packages", new JSArray());
        String url = call.getString("url", "");
        String mode = call.getString("mode", "open");
        Context context = getContext();

        // Mode "install" skips launching an installed app and goes straight to the store and web
        // fallbacks.
        if (!"install".equals(mode)) {
            Intent launch = firstLaunchable(packages);
            if (launch != null) {
                try {
                    // NEW_TASK is added because the launch goes through the plugin context rather
                    // than the activity.
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launch);
                    call.resolve(result("app"));
                    return;
                } catch (Exception ignored) {
                    // fall through to the store
                }
            }
        }

        // Only the first candidate package names the store page; later candidates are used only
        // for launching.
        String id = null;
        try {
            if (packages.length() > 0) id = packages.getString(0);
        } catch (Exception ignored) {
        }
        // A store address is only built from a plain package name.
        if (id != null && id.matches("[A-Za-z0-9_.]+")) {
            // Play Store, then the Amazon Appstore, then the Play Store web page.
            if (startView(context, "market://details?id=" + id)) { call.resolve(result("store")); return; }
            if (startView(context, "amzn://apps/android?p=" + id)) { call.resolve(result("store")); return; }
            if (startView(context, "https://play.google.com/store/apps/details?id=" + id)) { call.resolve(result("store")); return; }
        }
        // Only https: addresses are opened as the web fallback.
        if (url.startsWith("https://") && startView(context, url)) {
            call.resolve(result("web"));
            return;
        }
        // The call always resolves: its result value is app, store, web or failed, and it is never
        // rejected.
        call.resolve(result("failed"));
    }

    /**
     * Tries candidates in order and prefers each package's TV launcher entry over its regular
     * launcher entry; returns null when none resolves. A JSArray is accepted here as a JSONArray.
     */
    private Intent firstLaunchable(JSONArray packages) {
        // An entry that cannot be read or resolved skips the candidate.
        PackageManager pm = getContext().getPackageManager();
        for (int i = 0; i < packages.length(); i++) {
            try {
                String pkg = packages.getString(i);
                Intent launch = pm.getLeanbackLaunchIntentForPackage(pkg);
                if (launch == null) launch = pm.getLaunchIntentForPackage(pkg);
                if (launch != null) return launch;
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    // Returns false when nothing on the device handles the address.
    private static boolean startView(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Resolving first lets a missing handler return false without relying only on the
            // exception.
            if (intent.resolveActivity(context.getPackageManager()) == null) return false;
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    private static JSObject result(String value) {
        JSObject out = new JSObject();
        out.put("result", value);
        return out;
    }
}
