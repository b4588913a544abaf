package unnamed;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import app.ralteria.mobile.MainActivity;

/**
 * On API 28 and below, choice 0 needs WRITE_EXTERNAL_STORAGE; if it is not
 * granted, the task is stored and the permission is requested instead.
 */
public final class StoragePermissionListener implements android.content.DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String pendingTag;
    public final String label;

    public StoragePermissionListener(MainActivity a, String t, String l) {
        this.activity = a;
        this.pendingTag = t;
        this.label = l;
    }

    @Override
    public void onClick(DialogInterface d, int w) {
        final MainActivity act = activity;
        String tag = pendingTag;
        String lbl = label;
        DialogTask act2 = new DialogTask(act, tag, lbl, w);
        // Choice 0 is the first item. From API 29 the permission check is skipped.
        if (w == 0 && Build.VERSION.SDK_INT <= 28
            && act.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The task and tag are stored before requesting so the permission result can resume
            // them.
            act.pendingPhotoAction = act2;
            act.pendingPhotoRequestId = tag;
            // 42 is the request code the permission result comes back with.
            act.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 42);
        } else {
            // Any other choice, or an already granted permission, runs at once.
            act2.run();
        }
    }
}
