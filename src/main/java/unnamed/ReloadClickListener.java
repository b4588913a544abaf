/*
 * On any button click, clears photoPending and answers the stored request id with null data and a
 * null error. This matches ReloadCancelListener, and the button index is ignored.
 */
package unnamed;

import android.content.DialogInterface;

import app.ralteria.mobile.MainActivity;

public final class ReloadClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String requestId;


    public ReloadClickListener(MainActivity activity, String requestId) {
        this.activity = activity;
        this.requestId = requestId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.photoPending = false;
        activity.respond(requestId, null, null);
    }
}
