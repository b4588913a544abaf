/*
 * When the dialog is cancelled, clears photoPending and answers the stored request id with null
 * data and a null error, ending the pending request without a result.
 */
package unnamed;

import android.content.DialogInterface;

import app.ralteria.mobile.MainActivity;

public final class ReloadCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;
    public final String requestId;


    public ReloadCancelListener(MainActivity activity, String requestId) {
        this.activity = activity;
        this.requestId = requestId;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.photoPending = false;
        activity.respond(requestId, null, null);
    }
}
