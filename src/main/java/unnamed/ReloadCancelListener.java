package unnamed;

import android.content.DialogInterface;

import app.ralteria.mobile.MainActivity;

public final class ReloadCancelListener implements android.content.DialogInterface.OnCancelListener {
    public final MainActivity activity;
    public final String url;


    public ReloadCancelListener(MainActivity a, String u) {
        this.activity = a;
        this.url = u;
    }

    @Override
    public void onCancel(DialogInterface d) {
        MainActivity s = activity;
        // Cancelling answers like the button click, so the pending request is always answered.
        s.photoPending = false;
        s.respond(url, null, null);
    }
}
