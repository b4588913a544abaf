package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * On dismissal, runs the second slot and clears the first slot if it still
 * holds this dialog.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final AlertDialog[] dialogs;
    public final AnnouncementDialog slotA;
    public final AnnouncementDialog slotB;

    public DialogDismissListener(AnnouncementDialog sa, AnnouncementDialog sb, AlertDialog[] ds) {
        this.slotA = sa;
        this.slotB = sb;
        this.dialogs = ds;
    }

    @Override
    public void onDismiss(DialogInterface d) {
        // slotB runs on every dismissal. The array is read at dismissal time, so it can be filled
        // after construction.
        slotB.runOnce();
        AnnouncementDialog a = slotA;
        // slotA is cleared only while it still holds this dialog, so a newer dialog is kept.
        if (a.dialog == dialogs[0]) {
            a.dialog = null;
            a.pending = null;
        }
    }
}
