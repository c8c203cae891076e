/*
 * Stand-in for libVLC's Dialog: the dialogs the engine raises while it opens a location, shown
 * through the callbacks set for its LibVLC. A dialog waits until it is answered or dismissed.
 */
package org.videolan.libvlc;

import org.videolan.libvlc.interfaces.ILibVLC;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class Dialog {
    public interface Callbacks {
        void onDisplay(ErrorMessage dialog);

        void onDisplay(LoginDialog dialog);

        void onDisplay(QuestionDialog dialog);

        void onDisplay(ProgressDialog dialog);

        void onCanceled(Dialog dialog);

        void onProgressUpdate(ProgressDialog dialog);
    }

    private final String title;
    private final String text;
    private final CountDownLatch answered = new CountDownLatch(1);

    Dialog(String title, String text) {
        this.title = title;
        this.text = text;
    }

    public static void setCallbacks(ILibVLC vlc, Callbacks callbacks) {
        ((LibVLC) vlc).dialogCallbacks = callbacks;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public void dismiss() {
        answered.countDown();
    }

    boolean await(long millis) throws InterruptedException {
        return answered.await(millis, TimeUnit.MILLISECONDS);
    }

    public static class ErrorMessage extends Dialog {
        ErrorMessage(String title, String text) {
            super(title, text);
        }
    }

    public static class LoginDialog extends Dialog {
        volatile String user;
        volatile String pass;

        LoginDialog(String title, String text) {
            super(title, text);
        }

        public void postLogin(String username, String password, boolean store) {
            user = username;
            pass = password;
            dismiss();
        }
    }

    public static class QuestionDialog extends Dialog {
        QuestionDialog(String title, String text) {
            super(title, text);
        }
    }

    public static class ProgressDialog extends Dialog {
        ProgressDialog(String title, String text) {
            super(title, text);
        }
    }
}
