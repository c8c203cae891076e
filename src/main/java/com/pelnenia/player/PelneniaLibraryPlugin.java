/*
 * Reads the device's videos and music from MediaStore for the web layer and produces thumbnail
 * files for single items. scan checks the read permission for the running Android version, asks
 * for it when allowed to, and hands the two MediaStore queries to a single background thread, so
 * scans run one at a time. thumbnail works on a two-thread pool, names each picture file after a
 * hash of the content URI in the cache's thumbs folder, and reuses that file on later calls.
 * Results carry content URIs and file paths, never media bytes.
 */
package com.pelnenia.player;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The device's own videos and music, read from MediaStore, with cached thumbnails.
 */
@CapacitorPlugin(
    name = "PelneniaLibrary",
    permissions = {
        @Permission(
            alias = "media",
            strings = {
                "android.permission.READ_MEDIA_VIDEO",
                "android.permission.READ_MEDIA_AUDIO",
            }
        ),
        @Permission(
            alias = "storage",
            strings = { "android.permission.READ_EXTERNAL_STORAGE" }
        ),
    }
)
public class PelneniaLibraryPlugin extends Plugin {

    // One thread, so overlapping scan calls query MediaStore one after another, never in parallel.
    private final ExecutorService scanner = Executors.newSingleThreadExecutor();
    // At most two thumbnails load at a time; further requests wait in the queue.
    private final ExecutorService thumbs = Executors.newFixedThreadPool(2);

    /** The permission alias to ask for on this Android version. */
    private static String alias() {
        // TIRAMISU is API 33, where the split media permissions replace READ_EXTERNAL_STORAGE for
        // media.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "media" : "storage";
    }

    // Any one of the grants counts as access, so a user who allowed only audio or only video still
    // gets a scan.
    private boolean hasAccess() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return granted(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (granted(Manifest.permission.READ_MEDIA_VIDEO)) return true;
        if (granted(Manifest.permission.READ_MEDIA_AUDIO)) return true;
        // Android 14's partial "selected media" grant counts as access too.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
            && granted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject out = new JSObject();
        out.put("granted", hasAccess());
        call.resolve(out);
    }

    @PluginMethod
    public void scan(PluginCall call) {
        // With access already granted, the call goes straight to the scan thread and is settled
        // there.
        if (hasAccess()) {
            scanner.execute(() -> runScan(call));
            return;
        }
        // The permission dialog is shown only when the caller asks for it.
        if (Boolean.TRUE.equals(call.getBoolean("ask", true))) {
            // Capacitor calls the callback by this method name, so renaming afterPermission also
            // means changing this string.
            requestPermissionForAlias(alias(), call, "afterPermission");
        } else {
            JSObject out = new JSObject();
            out.put("granted", false);
            call.resolve(out);
        }
    }

    // Runs after the permission dialog; a denial resolves with granted false instead of rejecting.
    @PermissionCallback
    private void afterPermission(PluginCall call) {
        if (hasAccess()) {
            scanner.execute(() -> runScan(call));
        } else {
            JSObject out = new JSObject();
            out.put("granted", false);
            call.resolve(out);
        }
    }

    // Settles the call on the scan thread. A failure in either query becomes one rejection, so a
    // partial result is never returned.
    private void runScan(PluginCall call) {
        try {
            JSObject out = new JSObject();
            out.put("granted", true);
            out.put("videos", videos());
            out.put("audio", audio());
            call.resolve(out);
        } catch (Throwable t) {
            call.reject("Could not read the media on this device");
        }
    }

    private JSArray videos() {
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] cols = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.WIDTH,
            MediaStore.Video.Media.HEIGHT,
            MediaStore.Video.Media.DATE_MODIFIED,
        };
        JSArray out = new JSArray();
        try (Cursor cursor = getContext().getContentResolver()
            .query(uri, cols, null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC")) {
            if (cursor == null) return out;
            while (cursor.moveToNext()) {
                JSObject item = new JSObject();
                // Column indexes follow the order of cols, so adding or moving a column means
                // updating every index below. Each item URI is the collection URI plus the row id,
                // and rows come newest first by modification date.
                item.put("uri", ContentUris.withAppendedId(uri, cursor.getLong(0)).toString());
                item.put("name", cursor.getString(1));
                item.put("title", cursor.getString(2));
                item.put("duration", cursor.getLong(3));
                item.put("size", cursor.getLong(4));
                item.put("folder", cursor.getString(5));
                item.put("width", cursor.getInt(6));
                item.put("height", cursor.getInt(7));
                out.put(item);
            }
        }
        return out;
    }

    private JSArray audio() {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Music only.
        String[] cols = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            // The bucket column exists from Q on; older versions give the file
            // path, whose parent folder is used instead.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? MediaStore.Audio.Media.BUCKET_DISPLAY_NAME
                : MediaStore.Audio.Media.DATA,
        };
        // Keeps only rows flagged as music; the result is sorted by title, ignoring case.
        String where = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        JSArray out = new JSArray();
        try (Cursor cursor = getContext().getContentResolver()
            .query(uri, cols, where, null, MediaStore.Audio.Media.TITLE + " COLLATE NOCASE")) {
            if (cursor == null) return out;
            while (cursor.moveToNext()) {
                JSObject item = new JSObject();
                item.put("uri", ContentUris.withAppendedId(uri, cursor.getLong(0)).toString());
                item.put("name", cursor.getString(1));
                item.put("title", cursor.getString(2));
                item.put("duration", cursor.getLong(3));
                String artist = cursor.getString(4);
                // Null and MediaStore's unknown placeholder both become an empty artist.
                item.put("artist", artist == null || MediaStore.UNKNOWN_STRING.equals(artist) ? "" : artist);
                item.put("album", cursor.getString(5));
                item.put("albumId", cursor.getLong(6));
                String path = cursor.getString(7);
                // A value with "/" is a pre-Q file path reduced to its parent folder name, so
                // "/storage/x/Music/Rock/a.mp3" gives "Rock". A value without "/" is the bucket
                // name and passes through unchanged, null included.
                item.put("folder", (path != null && path.contains("/"))
                    ? new File(path).getParentFile() != null
                        ? new File(path).getParentFile().getName() : ""
                    : path);
                out.put(item);
            }
        }
        return out;
    }

    @PluginMethod
    public void thumbnail(PluginCall call) {
        String uri = call.getString("uri");
        // albumId is used only for audio before Q; -1 means none was given.
        long albumId = call.getLong("albumId", -1L);
        // Only content URIs are accepted; anything else is rejected before any work is queued.
        if (uri == null || !uri.startsWith("content://")) {
            call.reject("uri is required");
            return;
        }
        thumbs.execute(() -> {
            try {
                File dir = new File(getContext().getCacheDir(), "thumbs");
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("no cache");
                // The name is the 40-character SHA-1 hex of the URI string, so the same URI always
                // maps to the same file and differently written URIs get separate files.
                File file = new File(dir, sha1(uri) + ".jpg");
                // An existing file is returned without reloading, so a picture that changes after
                // caching keeps its old thumbnail.
                if (!file.isFile()) {
                    Bitmap bitmap = load(Uri.parse(uri), albumId);
                    if (bitmap == null) {
                        call.reject("no picture");
                        return;
                    }
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        // Written as JPEG at quality 82; the bitmap is recycled only after it has
                        // been written.
                        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 82, out)) {
                            throw new IOException("not written");
                        }
                    } catch (IOException e) {
                        // A partial file would be returned as the thumbnail from then on.
                        file.delete();
                        throw e;
                    }
                    bitmap.recycle();
                }
                // The cached file's path goes back, not the picture bytes.
                JSObject out = new JSObject();
                out.put("path", file.getAbsolutePath());
                call.resolve(out);
            } catch (Throwable t) {
                call.reject("no picture");
            }
        });
    }

    private Bitmap load(Uri uri, long albumId) throws Exception {
        ContentResolver resolver = getContext().getContentResolver();
        // Audio and video are told apart by "/audio/" in the URI string.
        boolean audio = uri.toString().contains("/audio/");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Square for album art, 16:9 for video.
            return resolver.loadThumbnail(uri, audio ? new Size(256, 256) : new Size(384, 216), null);
        }
        if (!audio) {
            long id = ContentUris.parseId(uri);
            // Before Q, videos use MediaStore's mini thumbnail, looked up by the row id at the end
            // of the URI.
            return MediaStore.Video.Thumbnails.getThumbnail(resolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
        }
        // Audio before Q needs an album id; without one the caller gets "no picture".
        if (albumId < 0L) return null;
        Uri art = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
        try (InputStream in = resolver.openInputStream(art)) {
            // A null stream or an undecodable image also means no picture.
            return in == null ? null : BitmapFactory.decodeStream(in);
        }
    }

    // Each digest byte becomes two lowercase hex digits, and %02x prints a negative byte as its
    // unsigned value, so 20 bytes always give 40 characters.
    private static String sha1(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(value.getBytes("UTF-8"));
        StringBuilder out = new StringBuilder();
        for (byte b : digest) out.append(String.format("%02x", b));
        return out.toString();
    }
}
