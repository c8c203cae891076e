/*
 * Stand-in for libVLC's ILibVLC: the native engine cannot load here. Written from this project's
 * callers; see the README.
 */
package org.videolan.libvlc.interfaces;

public interface ILibVLC {
    void release();
}
