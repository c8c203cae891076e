/*
 * Stand-in for libVLC's media list: a snapshot of media items.
 */
package org.videolan.libvlc;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IMediaList;

import java.util.ArrayList;
import java.util.List;

final class MediaList implements IMediaList {
    private final List<IMedia> items;

    MediaList(List<? extends IMedia> items) {
        this.items = new ArrayList<>(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public IMedia getMediaAt(int index) {
        return items.get(index);
    }

    @Override
    public void release() {
    }
}
