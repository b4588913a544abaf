package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * On dismissal, runs the dismiss action once and clears the holder if it still
 * holds this dialog.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final AlertDialog[] dialogs;
    public final AnnouncementDialog holder;
    public final AnnouncementDialog dismissAction;

    public DialogDismissListener(AnnouncementDialog holder, AnnouncementDialog dismissAction, AlertDialog[] dialogs) {
        this.holder = holder;
        this.dismissAction = dismissAction;
        this.dialogs = dialogs;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // dismissAction runs on every dismissal. The array is read at dismissal time, so it can be filled
        // after construction.
        dismissAction.runOnce();
        // holder is cleared only while it still holds this dialog, so a newer dialog is kept.
        if (holder.dialog == dialogs[0]) {
            holder.dialog = null;
            holder.pending = null;
        }
    }
}
