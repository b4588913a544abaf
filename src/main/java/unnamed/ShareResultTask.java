/*
 * Finishes a photo share request on the UI thread after ShareTask. Both kinds dismiss the progress
 * dialog and clear photoPending before replying with the request's responseId. Kind 0 hands the
 * prepared URIs to the system share sheet and reports how many there were. Kind 1 reports the
 * failure.
 */
package unnamed;

import android.app.AlertDialog;

import app.ralteria.mobile.MainActivity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public final class ShareResultTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final String responseId;
    public final Serializable payload;

    /**
     * Success case, and payload holds the prepared image URIs.
     */
    public ShareResultTask(MainActivity activity, AlertDialog dialog, ArrayList uris, String responseId) {
        kind = 0;
        this.activity = activity;
        this.dialog = dialog;
        payload = uris;
        this.responseId = responseId;
    }

    /**
     * Failure case, and payload holds the exception.
     */
    public ShareResultTask(MainActivity activity, AlertDialog dialog, String responseId, Exception e) {
        kind = 1;
        this.activity = activity;
        this.dialog = dialog;
        this.responseId = responseId;
        payload = e;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                var uris = (ArrayList) payload;
                dialog.dismiss();
                activity.photoPending = false;
                try {
                    ShareHelper.shareImages(activity, uris);
                    // The reply gives the URI count as sharedToSystem, and a share failure is
                    // reported as IMAGE_SHARE_FAILED instead.
                    activity.respond(responseId, new JSONObject().put("sharedToSystem", uris.size()), null);
                } catch (Exception e) {
                    activity.respond(responseId, null, "IMAGE_SHARE_FAILED");
                }
                break;
            default:
                var e = (Exception) payload;
                dialog.dismiss();
                activity.photoPending = false;
                // The exception's message is the error code, for example CONSENT_REQUIRED from
                // ShareTask.
                activity.respond(responseId, null, e.getMessage());
        }
    }
}
