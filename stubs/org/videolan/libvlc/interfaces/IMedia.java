/*
 * Stand-in for libVLC's IMedia: a media item with a location, a title and a type.
 */
package org.videolan.libvlc.interfaces;

import android.net.Uri;

public interface IMedia {
    final class Meta {
        public static final int Title = 0;

        private Meta() {
        }
    }

    final class Type {
        public static final int File = 1;
        public static final int Directory = 2;

        private Type() {
        }
    }

    class VideoTrack {
        public final int width;
        public final int height;

        public VideoTrack(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    Uri getUri();

    String getMeta(int id);

    int getType();

    void release();
}
