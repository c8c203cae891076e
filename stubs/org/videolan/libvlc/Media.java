/*
 * Stand-in for libVLC's Media. Parsing lists a local (file:) directory as sub-items; a location
 * whose URL has a user part ("file://user@host/path" or "file://user:pass@host/path") first asks
 * for that login through a Dialog.LoginDialog, as the engine does for a share that needs one.
 * Other schemes have no sub-items. See the README.
 */
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Media implements IMedia {
    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int ParsedChanged = 3;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    private static final List<String> AUDIO = Arrays.asList(
            "mp3", "m4a", "aac", "ogg", "oga", "opus", "flac", "wav", "wma");

    private final ILibVLC vlc;
    private final Uri uri;
    private final FileDescriptor descriptor;
    private final String title;
    private final int type;
    private final List<Media> subItems = new ArrayList<>();
    private volatile EventListener listener;
    final List<String> options = new ArrayList<>();
    boolean hardwareDecoding = true;

    Media(ILibVLC vlc, Uri uri, FileDescriptor descriptor, String title, int type) {
        this.vlc = vlc;
        this.uri = uri;
        this.descriptor = descriptor;
        this.title = title;
        this.type = type;
    }

    public Media(ILibVLC vlc, Uri uri) {
        this(vlc, uri, null, uri.getLastPathSegment(), Type.File);
    }

    public Media(ILibVLC vlc, FileDescriptor descriptor) {
        this(vlc, null, descriptor, null, Type.File);
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public String getMeta(int id) {
        return id == Meta.Title ? title : null;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void release() {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hardwareDecoding = enabled;
    }

    public void addOption(String option) {
        options.add(option);
    }

    /** Parses on its own thread and reports ParsedChanged when done. */
    public boolean parseAsync(int flags, int timeout) {
        new Thread(() -> {
            try {
                parse(timeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            EventListener current = listener;
            if (current != null) current.onEvent(new Event(Event.ParsedChanged));
        }, "vlc-parse").start();
        return true;
    }

    public synchronized MediaList subItems() {
        return new MediaList(subItems);
    }

    private void parse(int timeout) throws InterruptedException {
        if (uri == null || !"file".equals(uri.getScheme()) || !login(timeout)) return;
        File[] files = new File(uri.getPath()).listFiles();
        if (files == null) {
            Dialog.Callbacks callbacks = ((LibVLC) vlc).dialogCallbacks;
            if (callbacks != null) {
                callbacks.onDisplay(new Dialog.ErrorMessage("Your input can't be opened",
                        "Unable to open '" + uri.getPath() + "'"));
            }
            return;
        }
        Arrays.sort(files);
        synchronized (this) {
            for (File file : files) {
                subItems.add(new Media(vlc, Uri.fromFile(file), null, file.getName(),
                        file.isDirectory() ? Type.Directory : Type.File));
            }
        }
    }

    /** Asks again after a refused login, until the dialog is dismissed or left unanswered. */
    private boolean login(int timeout) throws InterruptedException {
        String needed = uri.getUserInfo();
        if (needed == null) return true;
        Dialog.Callbacks callbacks = ((LibVLC) vlc).dialogCallbacks;
        while (callbacks != null) {
            Dialog.LoginDialog dialog = new Dialog.LoginDialog("Authentication required",
                    "A username and password are required for " + uri.getPath());
            callbacks.onDisplay(dialog);
            if (!dialog.await(timeout) || dialog.user == null) return false;
            if (needed.equals(dialog.user) || needed.equals(dialog.user + ":" + dialog.pass)) return true;
        }
        return false;
    }

    /** The byte count of a readable local file or descriptor, else -1. */
    long size() {
        try {
            if (descriptor != null) return new FileInputStream(descriptor).getChannel().size();
            File file = uri != null && "file".equals(uri.getScheme()) ? new File(uri.getPath()) : null;
            return file != null && file.isFile() && file.canRead() ? file.length() : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    boolean isAudio() {
        String name = title == null ? "" : title.toLowerCase(Locale.ROOT);
        return AUDIO.contains(name.substring(name.lastIndexOf('.') + 1));
    }
}
