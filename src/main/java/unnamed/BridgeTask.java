/*
 * Runs one bridge request chosen by taskType and answers it through activity.respond with the same
 * requestId. Type 0 acknowledges an announcement, 1 opens a room-image dialog, and 2 downloads a
 * zip off the UI thread, then posts a type 4 task to it. Type 3 drives the update flow, and any
 * other type, including 4, shares a file. The update actions depend on state kept on the activity:
 * check stores checkedUpdate, download needs it and stores downloadedUpdate, and install needs
 * that.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.ralteria.mobile.MainActivity;

import java.io.File;

import org.json.JSONObject;

public final class BridgeTask implements Runnable {
  public final WebBridge owner;
  public final String requestId;
  public final Object payload;
  public final int taskType;

  /**
   * Takes any payload object; type 2 uses this constructor to pass a File into type 4. The other
   * constructor differs only in argument order and its JSONObject payload.
   */
  public BridgeTask(WebBridge owner, Object payload, String requestId, int taskType) {
    this.taskType = taskType;
    this.owner = owner;
    this.payload = payload;
    this.requestId = requestId;
  }

  public BridgeTask(WebBridge owner, String requestId, JSONObject payload, int taskType) {
    this.taskType = taskType;
    this.owner = owner;
    this.requestId = requestId;
    this.payload = payload;
  }

  @Override
  public void run() {
    switch (taskType) {
      case 0: {
        MainActivity activity = owner.activity;
        JSONObject result = new JSONObject();
        String error = null;
        AnnouncementDialog announcementState = activity.announcementState;
        // The check and the clearing happen under the announcement state's lock, so two acks for
        // the same revision can't both succeed; after one succeeds, pending is empty and later
        // acks fail.
        synchronized (announcementState) {
          String revision = ((JSONObject) payload).optString("revision");
          // An ack is valid only while a revision is pending, that revision equals the request's,
          // and the dialog's test accepts it.
          if (((String) announcementState.pending).isEmpty()
              || !((String) announcementState.pending).equals(revision)
              || !((AnnouncementAckCheck) announcementState.dialog).test(revision)) {
            error = "ANNOUNCEMENT_ACK_INVALID";
          } else {
            announcementState.pending = "";
          }
        }
        activity.respond(requestId, result, error);
        break;
      }
      case 1: {
        MainActivity activity = owner.activity;
        String roomId = ((JSONObject) payload).optString("room_id");
        // photoPending blocks a second dialog while one is flagged. When the dialog is shown, no
        // response is sent here; the listeners receive requestId instead.
        if (activity.photoPending) {
          activity.respond(requestId, null, "ROOM_IMAGES_UNAVAILABLE");
        } else {
          activity.photoPending = true;
          new AlertDialog.Builder(activity)
              .setTitle("\u5206\u4eab\u8be5\u623f\u95f4\u7684\u5168\u90e8\u56fe\u7247")
              .setItems(
                  new String[] {"\u4fdd\u5b58\u5230\u624b\u673a\u76f8\u518c", "\u5206\u4eab\u5168\u90e8\u56fe\u7247\u7ed9\u5ba2\u6237"},
                  new StoragePermissionListener(activity, requestId, roomId))
              .setNegativeButton("\u53d6\u6d88", new ReloadClickListener(activity, requestId))
              .setOnCancelListener(new ReloadCancelListener(activity, requestId))
              .show();
        }
        break;
      }
      case 3: {
        JSONObject payload = (JSONObject) this.payload;
        MainActivity activity = owner.activity;
        try {
          // Each update action requires the stored consent value to be exactly "1".
          if (!"1".equals(activity.secureStore.decryptString("consent"))) throw new Exception("CONSENT_REQUIRED");
          String action = payload.optString("action", "check");
          if (action.equals("check")) {
            JSONObject result = activity.appUpdater.fetchManifest();
            activity.checkedUpdate = result;
            activity.respond(requestId, result, null);
          } else if (action.equals("download")) {
            JSONObject trusted = activity.checkedUpdate;
            // Download runs only after a check that found a newer version, and it passes that
            // stored summary rather than anything from the request.
            if (trusted == null || !trusted.optBoolean("available", false)) {
              throw new Exception("UPDATE_NOT_CHECKED");
            }
            activity.downloadedUpdate =
                activity.appUpdater.downloadUpdate(trusted, new BridgeIntConsumer(owner));
            activity.respond(requestId, new JSONObject().put("ready", true), null);
          } else if (action.equals("install")) {
            File packageFile = activity.downloadedUpdate;
            if (packageFile == null) throw new Exception("UPDATE_NOT_DOWNLOADED");
            activity.appUpdater.installApk(activity, packageFile);
            activity.respond(requestId, new JSONObject(), null);
          } else if (action.equals("settings")) {
            activity.appUpdater.openInstallSettings(activity);
            activity.respond(requestId, new JSONObject(), null);
          } else {
            throw new Exception("ACTION_NOT_ALLOWED");
          }
        } catch (Exception error) {
          // Every failure is logged, and its message is sent back as the error.
          Log.w(
              "HousingMap", "update " + (payload == null ? "" : payload.optString("action")) + " failed: " + error);
          activity.respond(requestId, null, error.getMessage());
        }
        break;
      }
      // Also handles type 4: shares the file through a content URI built from its name alone. The
      // ClipData repeats the URI so the read grant reaches the app picked in the chooser.
      default: {
        Uri uri = new Uri.Builder().scheme("content").authority("app.ralteria.mobile.files").appendPath(((File) payload).getName()).build();
        Intent intent = new Intent(Intent.ACTION_SEND)
            .setType("application/zip")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClipData(ClipData.newRawUri("\u623f\u6e90\u56fe\u7247", uri));
        MainActivity activity = owner.activity;
        activity.startActivity(Intent.createChooser(intent, "\u5206\u4eab\u623f\u6e90\u56fe\u7247"));
        activity.respond(requestId, new JSONObject(), null);
        break;
      }
      case 2: {
        MainActivity activity = owner.activity;
        try {
          if (!"1".equals(activity.secureStore.decryptString("consent"))) throw new Exception("CONSENT_REQUIRED");
          // Writes into the cache shares directory, the same one AppUpdater uses as sharesDir.
          final File file = activity.authClient.downloadZip(
              (JSONObject) payload, new File(activity.getCacheDir(), "shares"));
          // The chooser is started on the UI thread by a new type 4 task, which also sends the
          // response.
          activity.runOnUiThread(new BridgeTask(owner, file, requestId, 4));
        } catch (Exception error) {
          activity.respond(requestId, null, error.getMessage());
        }
        break;
      }
    }
  }
}
