/*
 * Stand-in for libVLC's LibVLC: holds the options and the dialog callbacks of one engine
 * instance. The native engine cannot load here; see the README.
 */
package org.videolan.libvlc;

import android.content.Context;

import org.videolan.libvlc.interfaces.ILibVLC;

import java.util.ArrayList;
import java.util.List;

public class LibVLC implements ILibVLC {
    final List<String> options;
    volatile Dialog.Callbacks dialogCallbacks;
    private volatile boolean released;

    public LibVLC(Context context, List<String> options) {
        this.options = new ArrayList<>(options);
    }

    @Override
    public void release() {
        released = true;
        dialogCallbacks = null;
    }

    public boolean isReleased() {
        return released;
    }
}
