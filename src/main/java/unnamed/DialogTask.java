package unnamed;

import android.app.AlertDialog;

import app.ralteria.mobile.MainActivity;

import org.json.JSONObject;

public final class DialogTask implements Runnable {
    public final MainActivity activity;
    /**
     * The id of the page's room-images request, in both modes.
     */
    public final String requestId;
    public final int mode; // 0 = show progress and start the download, 1 = dismiss and report the result
    public final Object payload;
    public final int result;


    public DialogTask(MainActivity activity, String requestId, String roomId, int choice) {
        mode = 0;
        this.activity = activity;
        this.requestId = requestId;
        this.payload = roomId;
        this.result = choice;
    }

    public DialogTask(MainActivity activity, AlertDialog dialog, String requestId, int saved) {
        mode = 1;
        this.activity = activity;
        this.payload = dialog;
        this.requestId = requestId;
        this.result = saved;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                // Choice 0 saves the images to the phone; the other choice shares them.
                boolean save = result == 0;
                AlertDialog progress = new AlertDialog.Builder(activity)
                    .setTitle("\u6b63\u5728\u51c6\u5907\u539f\u56fe")
                    .setMessage("\u6b63\u5728\u4e0b\u8f7d\u8be5\u623f\u95f4\u7684\u5168\u90e8\u56fe\u7247\u2026")
                    .setCancelable(false).show();
                // The download runs on the background executor, and ShareTask gets the dialog to
                // close later.
                activity.locationExecutor.execute(new ShareTask(activity, (String) payload, save, progress, requestId));
                break;
            }
            default: {
                // The dialog is dismissed and the flag cleared before answering with {"saved": result}.
                ((AlertDialog) payload).dismiss();
                activity.photoPending = false;
                // JSON or respond failures are swallowed, so the dialog is still closed.
                try { activity.respond(requestId, new JSONObject().put("saved", result), null); }
                catch (Exception ignored) {}
                break;
            }
        }
    }
}
