package com.pelnenia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** PelneniaLibrary: permission, the device's videos and music, thumbnails. */
public class LibraryTest extends PageTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A media folder with a video, its picture and a song, indexed by the media provider. */
    private void media() throws Exception {
        Files.write(folder.newFile("clip.mp4").toPath(), new byte[48000]);
        Files.write(folder.newFile("song.mp3").toPath(), new byte[32000]);
        try (FileOutputStream out = new FileOutputStream(folder.newFile("clip.jpg"))) {
            Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        System.setProperty("pelnenia.media", folder.getRoot().getPath());
    }

    @Test
    public void scanAsksAndListsVideosAndMusic() throws Exception {
        media();
        launch();
        JSONObject scan = resolved("PelneniaLibrary", "scan", "{\"ask\":true}");
        assertTrue(scan.getBoolean("granted"));
        assertEquals("clip.mp4", scan.getJSONArray("videos").getJSONObject(0).getString("name"));
        assertEquals("song.mp3", scan.getJSONArray("audio").getJSONObject(0).getString("name"));
        assertTrue(resolved("PelneniaLibrary", "status", "{}").getBoolean("granted"));
    }

    @Test
    public void scanWithoutAskingOrPermission() throws Exception {
        media();
        launch();
        JSONObject scan = resolved("PelneniaLibrary", "scan", "{\"ask\":false}");
        assertFalse(scan.getBoolean("granted"));
        assertFalse(scan.has("videos"));
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
        shadowOf(activity.getApplication()).grantPermissions("android.permission.READ_MEDIA_AUDIO");
        assertEquals(1, resolved("PelneniaLibrary", "scan", "{\"ask\":false}").getJSONArray("audio").length());
    }

    @Test
    public void thumbnailIsACachedJpeg() throws Exception {
        media();
        launch();
        shadowOf(activity.getApplication()).grantPermissions("android.permission.READ_MEDIA_VIDEO");
        String uri = resolved("PelneniaLibrary", "scan", "{}").getJSONArray("videos").getJSONObject(0).getString("uri");
        File thumb = new File(resolved("PelneniaLibrary", "thumbnail", new JSONObject().put("uri", uri).toString()).getString("path"));
        assertEquals(new File(activity.getCacheDir(), "thumbs"), thumb.getParentFile());
        assertTrue(thumb.getName().matches("[0-9a-f]{40}\\.jpg") && thumb.length() > 0);
        assertEquals("uri is required", rejected("PelneniaLibrary", "thumbnail", "{\"uri\":\"file:///clip.jpg\"}"));
        assertEquals("no picture", rejected("PelneniaLibrary", "thumbnail", "{\"uri\":\"" + uri.replaceAll("\\d+$", "99") + "\"}"));
    }
}
