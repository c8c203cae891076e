/*
 * Stand-in for libVLC's MediaPlayer: no decoding or rendering. A readable local file (file: URL or
 * descriptor) "plays" for its size at BYTES_PER_SECOND; the time advances on the player's own
 * thread, which also delivers the events. Files with an audio extension have one audio track,
 * others also a VIDEO_WIDTH x VIDEO_HEIGHT video track. Anything else gives EncounteredError.
 * See the README.
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MediaPlayer {
    public static final int BYTES_PER_SECOND = 16000;
    public static final int VIDEO_WIDTH = 1280;
    public static final int VIDEO_HEIGHT = 720;
    private static final int TICK_MS = 250;
    private static final int AUDIO_TRACK = 1;

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int Opening = 1;
        public static final int Buffering = 2;
        public static final int Playing = 3;
        public static final int Paused = 4;
        public static final int EndReached = 5;
        public static final int EncounteredError = 6;
        public static final int TimeChanged = 7;
        public static final int PositionChanged = 8;
        public static final int SeekableChanged = 9;
        public static final int LengthChanged = 10;
        public static final int Vout = 11;
        public static final int ESAdded = 12;
        public static final int ESDeleted = 13;
        public static final int ESSelected = 14;

        public final int type;
        private final long value;

        Event(int type, long value) {
            this.type = type;
            this.value = value;
        }

        public int getVoutCount() {
            return (int) value;
        }

        public float getBuffering() {
            return value;
        }
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final ScheduledExecutorService engine = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "vlc-player");
        thread.setDaemon(true);
        return thread;
    });
    private final Vout vout = new Vout();
    private final List<TrackDescription> subtitles = new ArrayList<>();
    private volatile EventListener listener;
    private ScheduledFuture<?> ticker;
    private Media media;
    private boolean playing, released, video, videoEnabled = true;
    private long time, length = -1, spuDelay;
    private float rate = 1;
    private int volume = 100, audioTrack = -1, spuTrack = -1;

    public MediaPlayer(ILibVLC vlc) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public synchronized void setMedia(Media media) {
        stop();
        this.media = media;
        subtitles.clear();
        spuTrack = -1;
    }

    public synchronized void play() {
        if (media == null || playing || released) return;
        if (length < 0) {
            emit(Event.Opening, 0);
            long size = media.size();
            if (size < 0) {
                emit(Event.EncounteredError, 0);
                return;
            }
            length = size * 1000 / BYTES_PER_SECOND;
            video = !media.isAudio();
            audioTrack = AUDIO_TRACK;
            emit(Event.Buffering, 100);
            emit(Event.LengthChanged, length);
            emit(Event.SeekableChanged, 1);
            emit(Event.ESAdded, 0);
        }
        playing = true;
        emit(Event.Playing, 0);
        if (video && videoEnabled && vout.attached) vout.show();
        ticker = engine.scheduleAtFixedRate(this::tick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    }

    private synchronized void tick() {
        if (!playing) return;
        time = Math.min(length, time + (long) (TICK_MS * rate));
        emit(Event.TimeChanged, time);
        emit(Event.PositionChanged, time);
        if (time >= length) {
            halt();
            time = 0;
            length = -1;
            emit(Event.EndReached, 0);
        }
    }

    private void halt() {
        playing = false;
        if (ticker != null) ticker.cancel(false);
    }

    public synchronized void pause() {
        if (!playing) return;
        halt();
        emit(Event.Paused, 0);
    }

    public synchronized void stop() {
        halt();
        time = 0;
        length = -1;
        audioTrack = -1;
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    public synchronized long getTime() {
        return length < 0 ? -1 : time;
    }

    public synchronized void setTime(long time) {
        if (length <= 0) return;
        this.time = Math.max(0, Math.min(length, time));
        emit(Event.TimeChanged, this.time);
    }

    public synchronized long getLength() {
        return length;
    }

    public synchronized boolean isSeekable() {
        return length > 0;
    }

    public synchronized int setVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    public synchronized void setRate(float rate) {
        this.rate = rate;
    }

    public synchronized int getVideoTracksCount() {
        return length >= 0 && video ? 1 : 0;
    }

    public synchronized IMedia.VideoTrack getCurrentVideoTrack() {
        return length >= 0 && video && videoEnabled ? new IMedia.VideoTrack(VIDEO_WIDTH, VIDEO_HEIGHT) : null;
    }

    public synchronized void setVideoTrackEnabled(boolean enabled) {
        videoEnabled = enabled;
        if (playing && video && vout.attached) emit(Event.Vout, enabled ? 1 : 0);
    }

    public synchronized TrackDescription[] getAudioTracks() {
        if (audioTrack == -1 && length < 0) return null;
        return new TrackDescription[] {new TrackDescription(-1, "Disable"), new TrackDescription(AUDIO_TRACK, "Track 1")};
    }

    public synchronized int getAudioTrack() {
        return audioTrack;
    }

    public synchronized boolean setAudioTrack(int id) {
        if (length < 0 || (id != -1 && id != AUDIO_TRACK)) return false;
        audioTrack = id;
        emit(Event.ESSelected, 0);
        return true;
    }

    public synchronized TrackDescription[] getSpuTracks() {
        if (subtitles.isEmpty()) return null;
        List<TrackDescription> tracks = new ArrayList<>();
        tracks.add(new TrackDescription(-1, "Disable"));
        tracks.addAll(subtitles);
        return tracks.toArray(new TrackDescription[0]);
    }

    public synchronized int getSpuTrack() {
        return spuTrack;
    }

    public synchronized boolean setSpuTrack(int id) {
        boolean known = id == -1;
        for (TrackDescription track : subtitles) known |= track.id == id;
        if (!known) return false;
        spuTrack = id;
        emit(Event.ESSelected, 0);
        return true;
    }

    public synchronized boolean setSpuDelay(long delay) {
        spuDelay = delay;
        return true;
    }

    /** Type 0 is a subtitle file; it becomes a subtitle track named after the file. */
    public synchronized boolean addSlave(int type, Uri uri, boolean select) {
        File file = new File(String.valueOf(uri.getPath()));
        if (type != 0 || !file.canRead()) return false;
        int id = AUDIO_TRACK + 1 + subtitles.size();
        subtitles.add(new TrackDescription(id, file.getName()));
        emit(Event.ESAdded, 0);
        if (select) setSpuTrack(id);
        return true;
    }

    public synchronized boolean isReleased() {
        return released;
    }

    public synchronized void release() {
        stop();
        released = true;
        listener = null;
        engine.shutdown();
    }

    /** Delivered in order on the player's thread, to the listener set when the event happened. */
    private void emit(int type, long value) {
        EventListener current = listener;
        if (current == null || engine.isShutdown()) return;
        Event event = new Event(type, value);
        engine.execute(() -> current.onEvent(event));
    }

    private final class Vout implements IVLCVout {
        private Surface surface;
        private OnNewVideoLayoutListener layoutListener;
        private boolean attached;
        private int windowWidth, windowHeight;

        @Override
        public void setVideoSurface(Surface surface, SurfaceHolder holder) {
            synchronized (MediaPlayer.this) {
                this.surface = surface;
            }
        }

        @Override
        public void setSubtitlesView(SurfaceView view) {
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener listener) {
            synchronized (MediaPlayer.this) {
                attached = surface != null;
                layoutListener = listener;
                if (attached && playing && video && videoEnabled) show();
            }
        }

        @Override
        public void detachViews() {
            synchronized (MediaPlayer.this) {
                boolean shown = attached && playing && video && videoEnabled;
                attached = false;
                if (shown) emit(Event.Vout, 0);
            }
        }

        @Override
        public boolean areViewsAttached() {
            synchronized (MediaPlayer.this) {
                return attached;
            }
        }

        @Override
        public void setWindowSize(int width, int height) {
            synchronized (MediaPlayer.this) {
                windowWidth = width;
                windowHeight = height;
            }
        }

        /** One video output, laid out at the video's size. */
        private void show() {
            emit(Event.Vout, 1);
            OnNewVideoLayoutListener target = layoutListener;
            if (target != null) {
                engine.execute(() -> target.onNewVideoLayout(this, VIDEO_WIDTH, VIDEO_HEIGHT,
                        VIDEO_WIDTH, VIDEO_HEIGHT, 1, 1));
            }
        }
    }
}
