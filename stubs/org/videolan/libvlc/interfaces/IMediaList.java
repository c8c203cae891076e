/*
 * Stand-in for libVLC's IMediaList: the sub-items of a parsed location or a discoverer's finds.
 */
package org.videolan.libvlc.interfaces;

public interface IMediaList {
    int getCount();

    IMedia getMediaAt(int index);

    void release();
}
