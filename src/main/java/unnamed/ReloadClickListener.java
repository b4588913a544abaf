package unnamed;

import android.content.DialogInterface;

import app.ralteria.mobile.MainActivity;

public final class ReloadClickListener implements android.content.DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String url;


    public ReloadClickListener(MainActivity a, String u) {
        this.activity = a;
        this.url = u;
    }

    @Override
    public void onClick(DialogInterface d, int w) {
        MainActivity s = activity;
        // The flag is cleared before answering; null data and null error report no result.
        s.photoPending = false;
        s.respond(url, null, null);
    }
}
