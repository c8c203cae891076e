/*
 * Stand-in for libVLC's MediaDiscoverer. The LAN services and the servers they find are read
 * from the file named by the system property "pelnenia.servers", one server per line:
 * "<service> <url> <name>". Nothing is found when the property is unset. See the README.
 */
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MediaDiscoverer {
    public static final String SERVERS_PROPERTY = "pelnenia.servers";
    private static final int CATEGORY_LAN = 1;

    public static class Description {
        public final String name;

        Description(String name) {
            this.name = name;
        }
    }

    private final ILibVLC vlc;
    private final String name;
    private final List<Media> found = new ArrayList<>();

    public MediaDiscoverer(ILibVLC vlc, String name) {
        this.vlc = vlc;
        this.name = name;
    }

    public static Description[] list(ILibVLC vlc, int category) {
        Set<String> services = new LinkedHashSet<>();
        if (category == CATEGORY_LAN) {
            for (String[] server : servers()) services.add(server[0]);
        }
        List<Description> descriptions = new ArrayList<>();
        for (String service : services) descriptions.add(new Description(service));
        return descriptions.toArray(new Description[0]);
    }

    public synchronized boolean start() {
        for (String[] server : servers()) {
            if (server[0].equals(name) && server.length > 1) {
                found.add(new Media(vlc, Uri.parse(server[1]), null,
                        server.length > 2 ? server[2] : null, IMedia.Type.Directory));
            }
        }
        return true;
    }

    public synchronized MediaList getMediaList() {
        return new MediaList(found);
    }

    public synchronized void stop() {
        found.clear();
    }

    public void release() {
    }

    private static List<String[]> servers() {
        List<String[]> servers = new ArrayList<>();
        String file = System.getProperty(SERVERS_PROPERTY);
        if (file == null || file.isEmpty()) return servers;
        try {
            for (String line : Files.readAllLines(Paths.get(file))) {
                if (!line.isBlank() && !line.startsWith("#")) servers.add(line.trim().split("\\s+", 3));
            }
        } catch (IOException e) {
            // An unreadable file finds nothing.
        }
        return servers;
    }
}
