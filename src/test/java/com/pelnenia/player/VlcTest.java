package com.pelnenia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.TextureView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** PelneniaVlc: playback behind the WebView, its commands, generations, crash guard and lifecycle. */
public class VlcTest extends PageTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SharedPreferences guard() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pelnenia.vlc", Context.MODE_PRIVATE);
    }

    /** A three-second clip for the libVLC stand-in (16000 bytes a second). */
    private String clip() throws Exception {
        File clip = new File(folder.getRoot(), "clip.mp4");
        if (!clip.exists()) Files.write(clip.toPath(), new byte[48000]);
        return clip.toURI().toString();
    }

    private JSONObject load(int gen) throws Exception {
        return call("PelneniaVlc", "load", new JSONObject().put("url", clip()).put("gen", gen).put("cachingMs", 500).toString());
    }

    private JSONObject event(int gen, String type) {
        return event(data -> data.optInt("gen") == gen && type.equals(data.optString("type")));
    }

    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private MediaPlayer player() throws Exception {
        return (MediaPlayer) field(((MainActivity) activity).getBridge().getPlugin("PelneniaVlc").getInstance(), "player");
    }

    @Test
    public void loadPlaysBehindTheWebView() throws Exception {
        launch();
        listen("PelneniaVlc", "event");
        assertTrue(load(1).getBoolean("success"));
        event(1, "opening");
        event(1, "playing");
        assertEquals(1280, event(1, "video").getInt("width"));
        assertEquals(1, event(1, "tracks").getJSONArray("audio").getJSONObject(0).getInt("id"));
        assertEquals(3.0, event(data -> data.optDouble("duration") > 0).getDouble("duration"), 0.01);
        WebView webView = ((MainActivity) activity).getBridge().getWebView();
        FrameLayout stage = (FrameLayout) ((ViewGroup) webView.getParent()).getChildAt(0);
        assertTrue(((ViewGroup) stage.getChildAt(0)).getChildAt(0) instanceof TextureView);
        assertTrue(player().getVLCVout().areViewsAttached());
        assertTrue(guard().getBoolean("pending", false));
        resolved("PelneniaVlc", "pause", "{}");
        event(1, "paused");
        resolved("PelneniaVlc", "seek", "{\"seconds\":2.5}");
        resolved("PelneniaVlc", "play", "{}");
        assertTrue(event(data -> data.optDouble("time") >= 2.5).getDouble("time") < 3);
        event(1, "ended");
        assertFalse(guard().getBoolean("pending", true));
        resolved("PelneniaVlc", "stop", "{\"gen\":2}");
        idle(100);
        assertFalse(player().isPlaying());
    }

    @Test
    public void commandsReachThePlayer() throws Exception {
        launch();
        listen("PelneniaVlc", "event");
        load(1);
        event(1, "playing");
        resolved("PelneniaVlc", "setVolume", "{\"volume\":250}");
        resolved("PelneniaVlc", "setRate", "{\"rate\":1.5}");
        resolved("PelneniaVlc", "setSubtitleDelay", "{\"ms\":-250}");
        resolved("PelneniaVlc", "setAudioTrack", "{}");
        resolved("PelneniaVlc", "addSubtitle", "{\"text\":\"WEBVTT\\n\\n00:00.000 --> 00:01.000\\nHello\"}");
        JSONObject tracks = event(data -> data.has("subtitles") && data.optJSONArray("subtitles").length() > 0);
        assertTrue(tracks.getJSONArray("subtitles").getJSONObject(0).getString("label").endsWith(".vtt"));
        assertEquals(tracks.getJSONArray("subtitles").getJSONObject(0).getInt("id"), tracks.getInt("subtitleTrack"));
        MediaPlayer player = player();
        assertEquals(200, field(player, "volume"));
        assertEquals(1.5f, field(player, "rate"));
        assertEquals(-250000L, field(player, "spuDelay"));
        assertEquals(-1, player.getAudioTrack());
        resolved("PelneniaVlc", "setSubtitleTrack", "{}");
        resolved("PelneniaVlc", "setVolume", "{\"volume\":-5}");
        idle(100);
        assertEquals(-1, player.getSpuTrack());
        assertEquals(0, field(player, "volume"));
        resolved("PelneniaVlc", "setSurface", "{\"visible\":true,\"x\":10,\"y\":20,\"width\":320,\"height\":180}");
        idle(50);
        float density = activity.getResources().getDisplayMetrics().density;
        ViewGroup.MarginLayoutParams placed = (ViewGroup.MarginLayoutParams) ((ViewGroup) ((ViewGroup) ((MainActivity) activity)
                .getBridge().getWebView().getParent()).getChildAt(0)).getChildAt(0).getLayoutParams();
        assertEquals(Math.round(320 * density), placed.width);
        assertEquals(Math.round(20 * density), placed.topMargin);
    }

    @Test
    public void newerGenerationsWinAndMissingFilesFail() throws Exception {
        launch();
        listen("PelneniaVlc", "event");
        start.call(activity, "PelneniaVlc", "load", new JSONObject().put("url", clip()).put("gen", 1));
        load(2);
        event(2, "playing");
        idle(600);
        for (JSONObject answer : answers) assertFalse(answer.toString(), answer.optJSONObject("data") != null
                && answer.getJSONObject("data").optInt("gen") == 1);
        call("PelneniaVlc", "load", "{\"url\":\"file:///no/such/clip.mp4\",\"gen\":3}");
        event(3, "error");
        assertFalse(guard().getBoolean("pending", true));
        assertEquals("url is required", rejected("PelneniaVlc", "load", "{}"));
    }

    @Test
    public void crashGuardStepsDownToOff() throws Exception {
        guard().edit().putBoolean("pending", true).putInt("safeLevel", 0).putInt("safeVersion", 1).commit();
        launch();
        assertTrue(load(1).getBoolean("success"));
        assertTrue(PelneniaVlcPlugin.diagnostics().contains("load gen=1 hw=false"));
        assertTrue(PelneniaVlcPlugin.diagnostics().contains("--- player now ---\nsafeLevel=1 hw=false active=true"));
        PelneniaVlcPlugin.noteRendererLost(activity);
        close();
        launch();
        assertEquals("libVLC is off after crashes on this device", rejected("PelneniaVlc", "load", "{\"url\":\"" + clip() + "\"}"));
        close();
        guard().edit().putInt("safeVersion", 0).commit();
        launch();
        assertTrue(load(1).getBoolean("success"));
        assertTrue(PelneniaVlcPlugin.diagnostics().contains("safeLevel=0 hw=true"));
    }

    @Test
    public void lifecycleAndAudioFocus() throws Exception {
        launch();
        listen("PelneniaVlc", "event");
        load(1);
        event(1, "playing");
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        event(1, "paused");
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(100);
        MediaPlayer player = player();
        assertTrue(player.isPlaying());
        start.main.pause().stop();
        idle(100);
        assertEquals(false, field(player, "videoEnabled"));
        assertFalse(guard().getBoolean("pending", true));
        start.main.start().resume();
        idle(100);
        assertEquals(true, field(player, "videoEnabled"));
        start.main.pause().stop().destroy();
        idle(100);
        assertTrue(player.isReleased());
    }
}
