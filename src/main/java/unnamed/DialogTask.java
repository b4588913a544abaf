package unnamed;

import android.app.AlertDialog;

import app.ralteria.mobile.MainActivity;

import org.json.JSONObject;

public final class DialogTask implements Runnable {
    public final MainActivity activity;
    /**
     * Holds the request tag in mode 0 and the request id in mode 1.
     */
    public final String roomId;
    public final int mode; // 0 = show progress and start the download, 1 = dismiss and report the result
    public final Object payload;
    public final int result;


    public DialogTask(MainActivity a, String t, String l, int w) {
        mode = 0;
        this.activity = a;
        this.roomId = t;
        this.payload = l;
        this.result = w;
    }

    public DialogTask(MainActivity a, AlertDialog d, String r, int w) {
        mode = 1;
        this.activity = a;
        this.payload = d;
        this.roomId = r;
        this.result = w;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                String lbl = (String) payload;
                int w = result;
                // Choice 0 selects the original image.
                boolean original = w == 0;
                MainActivity act = activity;
                AlertDialog pd = new AlertDialog.Builder(act)
                    .setTitle("\u6b63\u5728\u51c6\u5907\u539f\u56fe")
                    .setMessage("\u6b63\u5728\u4e0b\u8f7d\u8be5\u623f\u95f4\u7684\u5168\u90e8\u56fe\u7247\u2026")
                    .setCancelable(false).show();
                // The download runs on the background executor, and ShareTask gets the dialog to
                // close later.
                act.locationExecutor.execute(new ShareTask(act, lbl, original, pd, roomId));
                break;
            }
            default: {
                AlertDialog d = (AlertDialog) payload;
                String r = roomId;
                int w = result;
                // The dialog is dismissed and the flag cleared before answering with {"saved": w}.
                d.dismiss();
                MainActivity s = activity;
                s.photoPending = false;
                // JSON or respond failures are swallowed, so the dialog is still closed.
                try { s.respond(r, new JSONObject().put("saved", w), null); }
                catch (Exception ignored) {}
                break;
            }
        }
    }
}
