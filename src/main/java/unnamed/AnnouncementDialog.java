package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Three roles chosen by constructor: the announcement state (host and seen-saver, pending holds
 * "" or the revision waiting for the page's acknowledgement), the holder of an activity's open
 * JavaScript dialog, or a once-guard (an AtomicBoolean and the action it lets run once).
 */
public final class AnnouncementDialog {
    public final Object host;
    public Object dialog;
    public Object pending;

    public AnnouncementDialog(AnnouncementHost host, AnnouncementSeenSaver saver) {
        this.host = host;
        this.dialog = saver;
        this.pending = "";
    }

    public AnnouncementDialog(Activity activity) {
        this.host = activity;
    }

    public AnnouncementDialog(AtomicBoolean flag, JsResultRunnable action) {
        this.host = flag;
        this.dialog = action;
    }

    /** Closes the open JavaScript dialog; its dismiss listener answers the page. */
    public void dismissDialog() {
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).dismiss();
    }

    /** Runs the action only for the caller that wins the flag. */
    public void runOnce() {
        if (((AtomicBoolean) host).compareAndSet(false, true)) ((Runnable) dialog).run();
    }
}
