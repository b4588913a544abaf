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
public final class StoragePermissionListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String requestId;
    public final String roomId;

    public StoragePermissionListener(MainActivity activity, String requestId, String roomId) {
        this.activity = activity;
        this.requestId = requestId;
        this.roomId = roomId;
    }

    @Override
    public void onClick(DialogInterface dialog, int choice) {
        DialogTask task = new DialogTask(activity, requestId, roomId, choice);
        // Choice 0 is the first item. From API 29 the permission check is skipped.
        if (choice == 0 && Build.VERSION.SDK_INT <= 28
            && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The task and request id are stored before requesting so the permission result can
            // resume them.
            activity.pendingPhotoAction = task;
            activity.pendingPhotoRequestId = requestId;
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                MainActivity.REQUEST_PHOTO_PERMISSION);
        } else {
            // Any other choice, or an already granted permission, runs at once.
            task.run();
        }
    }
}
