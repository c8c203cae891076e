/*
 * Stand-in for Android's media provider (MediaStore), which belongs to the host: it indexes the
 * media files under the folder given to index(), video and audio told apart by extension, into
 * an in-memory SQLite table per kind, and answers MediaStore queries with the columns computed
 * from those files (duration at the libVLC stand-in's byte rate). Files open read-only; a
 * thumbnail is the image beside the file with the same base name (.jpg or .png). See the README.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MediaProvider extends ContentProvider {
    private static final List<String> VIDEO = Arrays.asList("mp4", "m4v", "mkv", "webm", "avi", "mov", "ts");
    private static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "aac", "ogg", "oga", "opus", "flac", "wav");
    private static final String COLUMNS = "(_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
            + " duration INTEGER, _size INTEGER, bucket_display_name TEXT, width INTEGER, height INTEGER,"
            + " date_modified INTEGER, artist TEXT, album TEXT, album_id INTEGER, is_music INTEGER)";

    private static volatile File folder;
    private SQLiteDatabase index;

    public static void index(File folder) {
        MediaProvider.folder = folder;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        if (index != null) index.close();
        index = SQLiteDatabase.create(null);
        index.execSQL("CREATE TABLE video " + COLUMNS);
        index.execSQL("CREATE TABLE audio " + COLUMNS);
        List<File> files = files();
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            String name = file.getName();
            boolean audio = AUDIO.contains(extension(name));
            ContentValues row = new ContentValues();
            row.put("_id", i + 1);
            row.put("_data", file.getAbsolutePath());
            row.put("_display_name", name);
            row.put("title", name.substring(0, name.lastIndexOf('.')));
            row.put("duration", file.length() * 1000 / MediaPlayer.BYTES_PER_SECOND);
            row.put("_size", file.length());
            row.put("bucket_display_name", file.getParentFile().getName());
            row.put("date_modified", file.lastModified() / 1000);
            if (audio) {
                row.put("album", file.getParentFile().getName());
                row.put("album_id", file.getParentFile().getAbsolutePath().hashCode() & 0x7fffffff);
                row.put("is_music", 1);
            } else {
                row.put("width", MediaPlayer.VIDEO_WIDTH);
                row.put("height", MediaPlayer.VIDEO_HEIGHT);
            }
            index.insert(audio ? "audio" : "video", null, row);
        }
        return index.query(uri.getPathSegments().contains("audio") ? "audio" : "video",
                projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts,
                                                  CancellationSignal signal) throws FileNotFoundException {
        File file = file(uri);
        String base = file.getPath().substring(0, file.getPath().lastIndexOf('.'));
        for (String extension : new String[] {".jpg", ".png"}) {
            File image = new File(base + extension);
            if (image.isFile()) {
                return new AssetFileDescriptor(ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY),
                        0, AssetFileDescriptor.UNKNOWN_LENGTH);
            }
        }
        throw new FileNotFoundException("No thumbnail for " + uri);
    }

    private File file(Uri uri) throws FileNotFoundException {
        List<File> files = files();
        long id = ContentUris.parseId(uri);
        if (id < 1 || id > files.size()) throw new FileNotFoundException(uri.toString());
        return files.get((int) id - 1);
    }

    /** The media files under the folder, in path order, so that an id is a file's place in it. */
    private static List<File> files() {
        File root = folder;
        if (root == null || !root.isDirectory()) return List.of();
        try (Stream<Path> paths = Files.walk(root.toPath())) {
            return paths.map(Path::toFile).filter(File::isFile)
                    .filter(f -> VIDEO.contains(extension(f.getName())) || AUDIO.contains(extension(f.getName())))
                    .sorted().collect(Collectors.toList());
        } catch (IOException e) {
            return List.of();
        }
    }

    private static String extension(String name) {
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
