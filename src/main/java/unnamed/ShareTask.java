/*
 * Prepares a room's images for sharing and posts the result to the UI thread. Demo mode or missing
 * consent fails first. Otherwise the images are written under the cache "shares" folder and then
 * either saved to the phone and reported by DialogTask, or passed to ShareResultTask for the
 * system share sheet. Any exception is posted as a ShareResultTask failure, so the dialog is
 * always closed.
 */
package unnamed;

import android.app.AlertDialog;

import app.ralteria.mobile.MainActivity;

import java.io.File;

public final class ShareTask implements Runnable {
    public final MainActivity activity;
    public final String roomId;
    public final boolean saveToPhone;
    public final AlertDialog dialog;
    public final String responseId;

    public ShareTask(MainActivity activity, String roomId, boolean saveToPhone, AlertDialog dialog, String responseId) {
        this.activity = activity;
        this.roomId = roomId;
        this.saveToPhone = saveToPhone;
        this.dialog = dialog;
        this.responseId = responseId;
    }

    @Override
    public final void run() {
        try {
            // decryptString gives "" when consent was never stored, so only a stored "1" lets the
            // share go ahead.
            if (activity.mapMode.equals("demo") || !"1".equals(activity.secureStore.decryptString("consent"))) throw new Exception("CONSENT_REQUIRED");
            var uris = activity.authClient.prepareRoomImages(new File(activity.getCacheDir(), "shares"), roomId);
            if (saveToPhone) {
                var sent = ShareHelper.saveImages(activity, uris);
                activity.runOnUiThread(new DialogTask(activity, dialog, responseId, sent));
            } else activity.runOnUiThread(new ShareResultTask(activity, dialog, uris, responseId));
        } catch (Exception e) {
            activity.runOnUiThread(new ShareResultTask(activity, dialog, responseId, e));
        }
    }
}
