package com.pelnenia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import org.junit.Test;

/** PelneniaMedia and PelneniaMediaService: the playback notification, its actions and stop. */
public class MediaTest extends PageTest {
    private Notification shown() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(4711);
    }

    private void press(PendingIntent action) throws Exception {
        action.send();
        start.host(activity);
    }

    @Test
    public void updateShowsTheNotificationAndStopEndsIt() throws Exception {
        launch();
        listen("PelneniaMedia", "action");
        resolved("PelneniaMedia", "update", "{\"title\":\"News\",\"subtitle\":\"Channel 1\",\"playing\":true}");
        idle(100);
        PelneniaMediaService service = PelneniaMediaService.getInstance();
        assertNotNull(service);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(4711, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("pelnenia_playback", notification.getChannelId());
        assertEquals(R.drawable.ic_stat_pelnenia, notification.getSmallIcon().getResId());
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
        resolved("PelneniaMedia", "update", "{\"title\":\"Film\",\"live\":true}");
        assertEquals("Film", shown().extras.getString(Notification.EXTRA_TITLE));
        press(shown().actions[2].actionIntent);
        assertEquals("next", event(data -> data.has("action")).getString("action"));
        resolved("PelneniaMedia", "stop", "{}");
        idle(100);
        assertNull(PelneniaMediaService.getInstance());
    }

    @Test
    public void actionsFollowTheState() throws Exception {
        launch();
        listen("PelneniaMedia", "action");
        resolved("PelneniaMedia", "update", "{\"playing\":false}");
        idle(100);
        assertNull(PelneniaMediaService.getInstance());
        resolved("PelneniaMedia", "update", "{\"playing\":true}");
        idle(100);
        assertEquals("Pause", shown().actions[1].title);
        resolved("PelneniaMedia", "update", "{\"playing\":false,\"live\":true}");
        Notification paused = shown();
        assertEquals("Live", paused.extras.getString(Notification.EXTRA_TEXT));
        press(paused.actions[1].actionIntent);
        press(paused.deleteIntent);
        assertNotNull(event(data -> "stop".equals(data.optString("action"))));
        assertEquals("play", answers.get(answers.size() - 2).getJSONObject("data").getString("action"));
        assertEquals("Pelnenia", shown().extras.getString(Notification.EXTRA_TITLE));
    }
}
