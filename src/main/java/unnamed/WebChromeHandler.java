/*
 * Turns page alert and confirm calls into AlertDialogs whose OK, cancel, cancel-listener and
 * dismiss-listener actions all wrap the same AtomicBoolean. The page's holder tracks the open
 * dialog: any earlier one is dismissed before a new one is shown and stored. On the main page,
 * file inputs go to the system picker, and the callback is kept on MainActivity until the result
 * arrives.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.ralteria.mobile.MainActivity;
import app.ralteria.mobile.SharePage;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * JavaScript alert and confirm as native dialogs, each JsResult answered exactly once: OK confirms;
 * cancel, back and any other dismissal cancel. kind 0 (the main page) also opens the system picker
 * for file inputs; kind 1 is the share page. Each page keeps its open dialog in jsDialogHolder.
 */
public final class WebChromeHandler extends WebChromeClient {
    public final Activity activity;
    public final int kind;

    public WebChromeHandler(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return showDialog(message, result, false);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return showDialog(message, result, true);
    }

    private boolean showDialog(String message, JsResult result, boolean confirm) {
        // The cast follows kind, so kind 0 needs a MainActivity and kind 1 a SharePage; any other
        // pairing throws ClassCastException.
        AnnouncementDialog holder = kind == 0 ? ((MainActivity) activity).jsDialogHolder : ((SharePage) activity).jsDialogHolder;
        // With no holder, or an activity that is finishing, the call is cancelled at once and the
        // script continues without a dialog.
        if (holder == null || activity.isFinishing()) {
            result.cancel();
            return true;
        }
        AtomicBoolean answered = new AtomicBoolean(false);
        GuardedRunnable ok = new GuardedRunnable(new AnnouncementDialog(answered, new JsResultRunnable(result, 0)), 1);
        GuardedRunnable cancel = new GuardedRunnable(new AnnouncementDialog(answered, new JsResultRunnable(result, 1)), 1);
        // A one-element array lets the dismiss listener, built before the dialog exists, reach the
        // dialog once show() returns.
        AlertDialog[] shown = new AlertDialog[1];
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("确定", new RunnableClickListener(ok, 0))
                .setOnCancelListener(new CancelRunnerListener(cancel))
                .setOnDismissListener(new DialogDismissListener(holder,
                        new AnnouncementDialog(answered, new JsResultRunnable(result, 1)), shown));
        // Alerts get only the positive button; confirms add a cancelling negative one.
        if (confirm) builder.setNegativeButton("取消", new RunnableClickListener(cancel, 1));
        holder.dismissDialog();
        shown[0] = builder.show();
        holder.dialog = shown[0];
        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        if (kind != 0) return false;
        MainActivity main = (MainActivity) activity;
        // An earlier chooser that is still waiting is answered with null first, so its callback
        // does not stay pending.
        if (main.fileChooserCallback != null) main.fileChooserCallback.onReceiveValue(null);
        main.fileChooserCallback = callback;
        try {
            Intent intent = params.createIntent()
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
            main.startActivityForResult(intent, MainActivity.REQUEST_FILE);
        } catch (Exception error) {
            // If starting the picker throws, the stored callback is cleared and answered with
            // null, so the input can be used again.
            main.fileChooserCallback = null;
            callback.onReceiveValue(null);
        }
        return true;
    }
}
