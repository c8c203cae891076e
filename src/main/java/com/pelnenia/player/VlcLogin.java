/*
 * One shared handler for libVLC dialogs. install registers it on a LibVLC instance, prepare arms
 * it with credentials and resets its counters before a location is opened, and wasRejected is read
 * once that location is done. The fields are volatile so that values prepare writes on one thread
 * are seen by callbacks on another.
 */
package com.pelnenia.player;

import org.videolan.libvlc.Dialog;
import org.videolan.libvlc.interfaces.ILibVLC;

/**
 * Answers libVLC's login dialogs with the credentials given to prepare(). The first request is
 * answered with them; any further request, or one without a username, is dismissed. Question
 * dialogs are dismissed and error messages are logged.
 */
final class VlcLogin implements Dialog.Callbacks {

    private static final VlcLogin INSTANCE = new VlcLogin();

    private volatile String user, pass;
    private volatile int answered; // login requests seen since the credentials were posted
    private volatile boolean asked;

    private VlcLogin() {
    }

    static void install(ILibVLC vlc) {
        Dialog.setCallbacks(vlc, INSTANCE);
    }

    /** Must be called before opening a location that may ask for credentials. */
    static void prepare(String user, String pass) {
        INSTANCE.user = user;
        INSTANCE.pass = pass;
        INSTANCE.answered = 0;
        INSTANCE.asked = false;
    }

    /** True when libVLC asked for credentials and the supplied ones did not get them in. */
    static boolean wasRejected() {
        // Examples: no dialog gives false. One login answered and none after gives false. A login
        // with no user leaves answered at 0 and gives true. A repeat after answering makes
        // answered 2 and gives true.
        return INSTANCE.asked && (INSTANCE.answered == 0 || INSTANCE.answered > 1);
    }

    @Override
    public void onDisplay(Dialog.LoginDialog dialog) {
        asked = true;
        String user = this.user;
        // Only offer credentials when we have them.
        if (user != null && !user.isEmpty() && answered == 0) {
            answered = 1;
            dialog.postLogin(user, pass != null ? pass : "", false);
        } else {
            // Counts repeats only after credentials were posted, so answered stays 0 without them.
            if (answered > 0) answered++;
            dialog.dismiss();
        }
    }

    @Override
    public void onDisplay(Dialog.ErrorMessage dialog) {
        PelneniaVlcPlugin.note("libVLC: " + dialog.getTitle() + " - " + dialog.getText());
    }

    @Override
    public void onDisplay(Dialog.QuestionDialog dialog) {
        dialog.dismiss();
    }

    @Override
    public void onDisplay(Dialog.ProgressDialog dialog) {
    }

    @Override
    public void onCanceled(Dialog dialog) {
    }

    @Override
    public void onProgressUpdate(Dialog.ProgressDialog dialog) {
    }
}
