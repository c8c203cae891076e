package com.pelnenia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** PelneniaNetwork with VlcLogin: browsing a location, with and without a login, and discovery. */
public class NetworkTest extends PageTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private JSONObject browse(String url, String login) throws Exception {
        return resolved("PelneniaNetwork", "browse", "{\"url\":\"" + url + "\"" + login + "}");
    }

    @Test
    public void browseListsAFolder() throws Exception {
        folder.newFile("clip.mp4");
        folder.newFolder("shows");
        launch();
        JSONObject result = browse(folder.getRoot().toURI().toString(), "");
        JSONArray items = result.getJSONArray("items");
        assertEquals(2, items.length());
        assertEquals("clip.mp4", items.getJSONObject(0).getString("name"));
        assertEquals(new File(folder.getRoot(), "clip.mp4").toURI().toString().replace("file:/", "file:///"),
                items.getJSONObject(0).getString("url"));
        assertFalse(items.getJSONObject(0).getBoolean("dir"));
        assertTrue(items.getJSONObject(1).getBoolean("dir"));
        assertFalse(result.getBoolean("needsLogin"));
        assertFalse(result.getBoolean("timedOut"));
    }

    @Test
    public void loginIsAnsweredOnceAndRejectionsAreReported() throws Exception {
        folder.newFile("clip.mp4");
        launch();
        String url = "file://ann:secret@localhost" + folder.getRoot().getPath();
        JSONObject right = browse(url, ",\"user\":\"ann\",\"pass\":\"secret\"");
        assertEquals(1, right.getJSONArray("items").length());
        assertFalse(right.getBoolean("needsLogin"));
        for (String login : Arrays.asList("", ",\"user\":\"\"", ",\"user\":\"ann\",\"pass\":\"wrong\"")) {
            JSONObject refused = browse(url, login);
            assertEquals(login, 0, refused.getJSONArray("items").length());
            assertTrue(login, refused.getBoolean("needsLogin"));
        }
        assertFalse(browse(folder.getRoot().getPath(), "").getBoolean("needsLogin"));
    }

    @Test
    public void discoverMergesServersByUrl() throws Exception {
        File servers = folder.newFile("servers.txt");
        Files.write(servers.toPath(), Arrays.asList("upnp http://localhost:8200/ Living room",
                "smb smb://localhost/share NAS", "dsm http://localhost:8200/ Living room again"));
        System.setProperty("pelnenia.servers", servers.getPath());
        launch();
        long began = System.currentTimeMillis();
        JSONArray found = resolved("PelneniaNetwork", "discover", "{\"ms\":0}").getJSONArray("servers");
        assertTrue(System.currentTimeMillis() - began >= 1000);
        assertEquals(2, found.length());
        assertEquals("Living room", found.getJSONObject(0).getString("name"));
        assertEquals("smb", found.getJSONObject(1).getString("service"));
        assertEquals("smb://localhost/share", found.getJSONObject(1).getString("url"));
    }
}
