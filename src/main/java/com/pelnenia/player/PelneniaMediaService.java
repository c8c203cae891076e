/*
 * Keeps a MediaSession and a media notification in step with one current item (title, subtitle,
 * playing, live) and routes every control back to PelneniaMediaPlugin. State arrives either as
 * extras through onStartCommand or through update(), and both paths end in publish(). publish
 * pushes metadata and playback state to the session, then posts the notification: in the
 * foreground while playing, detached while paused. The notification's buttons are PendingIntents
 * aimed back at this same service, so their taps return through onStartCommand and meet the
 * session callbacks in send(). The running service is reachable through getInstance between
 * onCreate and onDestroy.
 */
package com.pelnenia.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/**
 * Playback service: publishes the current item on a MediaSession and a media notification with
 * previous/play-pause/next controls. While playing it runs in the foreground; when paused the
 * notification stays but the foreground state is dropped.
 *
 * Every control, from the session or from the notification's buttons, is forwarded to
 * PelneniaMediaPlugin.dispatchAction on the main thread.
 */
public class PelneniaMediaService extends Service {

    /**
     * Extra keys read by onStartCommand. A missing title becomes "Pelnenia", a missing subtitle "",
     * a missing playing flag true and a missing live flag false.
     */
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_SUBTITLE = "subtitle";
    static final String EXTRA_PLAYING = "playing";
    static final String EXTRA_LIVE = "live";

    /**
     * Marks intents built by actionIntent; onStartCommand strips it to get the action word back,
     * so "com.pelnenia.player.media.next" gives "next".
     */
    private static final String ACTION_PREFIX = "com.pelnenia.player.media.";
    private static final String CHANNEL_ID = "pelnenia_playback";
    private static final int NOTIFICATION_ID = 4711;

    /**
     * Null whenever no service object has been created or the last one was destroyed, so callers
     * of getInstance must check for it.
     */
    private static PelneniaMediaService instance;

    private final Handler main = new Handler(Looper.getMainLooper());

    private MediaSessionCompat session;

    private String title = "Pelnenia";
    private String subtitle = "";
    private boolean playing;
    private boolean live;

    static PelneniaMediaService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        createChannel();

        // publish dereferences session, so it can only run from here on.
        session = new MediaSessionCompat(this, "Pelnenia");
        // Each callback sends the same action word the notification buttons use, so the plugin
        // sees one vocabulary from both sources.
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                send("play");
            }

            @Override
            public void onPause() {
                send("pause");
            }

            @Override
            public void onSkipToNext() {
                send("next");
            }

            @Override
            public void onSkipToPrevious() {
                send("previous");
            }

            @Override
            public void onStop() {
                send("stop");
            }
        });
        session.setActive(true);
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: a killed service is not restarted by the system.
        if (intent != null && intent.getAction() != null
                && intent.getAction().startsWith(ACTION_PREFIX)) {
            // The notification's own buttons.
            send(intent.getAction().substring(ACTION_PREFIX.length()));
            return START_NOT_STICKY;
        }
        // A prefixed button action returns above without changing state or republishing. Any other
        // non-null intent replaces all four fields, and a null intent republishes the previous
        // state.
        if (intent != null) {
            title = valueOr(intent.getStringExtra(EXTRA_TITLE), "Pelnenia");
            subtitle = valueOr(intent.getStringExtra(EXTRA_SUBTITLE), "");
            playing = intent.getBooleanExtra(EXTRA_PLAYING, true);
            live = intent.getBooleanExtra(EXTRA_LIVE, false);
        }
        publish();
        return START_NOT_STICKY;
    }

    /**
     * Same effect as the extras path but with no fallback, so title and subtitle must be non-null;
     * buildNotification calls subtitle.isEmpty() when live.
     */
    synchronized void update(String title, String subtitle, boolean playing, boolean live) {
        this.title = title;
        this.subtitle = subtitle;
        this.playing = playing;
        this.live = live;
        publish();
    }

    /**
     * Removes the notification and stops the service.
     */
    void shutdown() {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        // A paused notification is detached from the service, so it is cancelled by its ID too.
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(NOTIFICATION_ID);
        stopSelf();
    }

    /**
     * Posting also defers the plugin call until the current callback or onStartCommand has
     * returned.
     */
    private void send(String action) {
        // Actions are dispatched on the main thread.
        main.post(() -> PelneniaMediaPlugin.dispatchAction(action));
    }

    private void publish() {
        session.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, subtitle)
                // -1: duration unknown.
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1L)
                .build());
        // All six actions are advertised in both states, so a controller may send any of them
        // regardless of state.
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_STOP)
                .setState(playing
                        ? PlaybackStateCompat.STATE_PLAYING
                        : PlaybackStateCompat.STATE_PAUSED,
                        PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build());

        Notification notification = buildNotification();
        if (playing) {
            // Foreground-service types arrived in API 29, so older versions pass 0. Calling
            // startForeground again with the same ID replaces the shown notification.
            int type = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    ? 0 : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type);
        } else {
            // Paused: leave the foreground state but keep the notification.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
            // Posting under the same ID swaps in the paused version. It shows a play button and,
            // no longer ongoing, can be swiped away, which fires the "stop" delete intent.
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.notify(NOTIFICATION_ID, notification);
        }
    }

    private Notification buildNotification() {
        // Tapping the body opens MainActivity; SINGLE_TOP reuses an instance already on top. From
        // API 31 a PendingIntent must declare its mutability.
        PendingIntent content = PendingIntent.getActivity(
                this, 0,
                new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The text becomes "Live" only for a live item with an empty subtitle: live with "" shows
        // "Live", non-live with "" shows nothing. The middle action follows the state: playing
        // shows pause and sends "pause", paused shows play and sends "play".
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_pelnenia)
                .setContentTitle(title)
                .setContentText(live && subtitle.isEmpty() ? "Live" : subtitle)
                .setContentIntent(content)
                // Dismissing the notification sends "stop".
                .setDeleteIntent(actionIntent("stop", 5))
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(playing)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .addAction(android.R.drawable.ic_media_previous, "Previous", actionIntent("previous", 1))
                .addAction(playing
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pause" : "Play", actionIntent(playing ? "pause" : "play", 2))
                .addAction(android.R.drawable.ic_media_next, "Next", actionIntent("next", 3));

        // Compact-view indices 0, 1, 2 are the three actions in the order added: previous,
        // play/pause, next.
        b.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2));

        return b.build();
    }

    /**
     * Targets this service, so a tap arrives at onStartCommand as ACTION_PREFIX plus the word.
     * Each action has its own request code: 1, 2 and 3 for the buttons and 5 for stop.
     */
    private PendingIntent actionIntent(String action, int requestCode) {
        return PendingIntent.getService(this, requestCode,
                new Intent(this, PelneniaMediaService.class).setAction(ACTION_PREFIX + action),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void createChannel() {
        // Channels exist from API 26; earlier versions post without one. IMPORTANCE_LOW keeps the
        // notification silent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Shows what Pelnenia is playing, with playback controls");
        channel.setShowBadge(false);
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(channel);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Cleared only if it is still this object, so a late destroy does not null out a newer
        // service.
        if (instance == this) instance = null;
        if (session != null) {
            session.setActive(false);
            session.release();
        }
        super.onDestroy();
    }

    private static String valueOr(String value, String fallback) {
        return value != null ? value : fallback;
    }
}
