package app.ralteria.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AndroidKeyStoreProvider;
import stubs.CloudStub;
import unnamed.WebBridge;

/** Does the host's part for the app under Robolectric: the system, the WebView and the page. */
public final class AppHost {
    private static int asked = 0;

    private AppHost() {
    }

    /** A fresh process: the keystore stand-in is installed and the cloud stand-in is up. */
    public static void newProcess() {
        AndroidKeyStoreProvider.register();
        try {
            CloudStub.start();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    public static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle(controller.get());
        return controller;
    }

    /** Prints what the screen shows: the open dialog and the loaded page. */
    public static String screen(MainActivity activity) {
        StringBuilder out = new StringBuilder();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog shadow = shadowOf(dialog);
            out.append("dialog: ").append(shadow.getTitle()).append('\n');
            if (shadow.getMessage() != null && shadow.getMessage().length() > 0) out.append("message: ").append(shadow.getMessage()).append('\n');
            CharSequence[] items = dialog.getListView() == null ? null : shadow.getItems();
            if (items != null) for (CharSequence item : items) out.append("item: ").append(item).append('\n');
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == Button.VISIBLE && button.getText().length() > 0)
                    out.append("button: ").append(button.getText()).append('\n');
            }
        }
        if (activity.webView != null)
            out.append("page: ").append(shadowOf(activity.webView).getLastLoadedUrl()).append('\n');
        return out.toString();
    }

    /** Taps the dialog button whose text is given, or the list item of that text. */
    public static void tap(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null && text.contentEquals(button.getText())) {
                button.performClick();
                idle();
                return;
            }
        }
        CharSequence[] items = dialog.getListView() == null ? null : shadowOf(dialog).getItems();
        for (int index = 0; items != null && index < items.length; index++) {
            if (text.contentEquals(items[index])) {
                shadowOf(dialog).clickOnItem(index);
                idle();
                return;
            }
        }
        throw new IllegalArgumentException("no button " + text);
    }

    /** The WebView loads the page it was given: page started, then finished. */
    public static void pageLoaded(MainActivity activity) {
        WebView view = activity.webView;
        String url = shadowOf(view).getLastLoadedUrl();
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
        idle();
    }

    /** The page calls MapAndroid.request(id, method, json); the app then runs until quiet. */
    public static void call(MainActivity activity, String id, String method, String json) {
        ((WebBridge) shadowOf(activity.webView).getJavascriptInterface("MapAndroid")).request(id, method, json);
        settle(activity);
    }

    /** The page's request and the answer the app resolves it with ({id, result, error}), or null. */
    public static JSONObject ask(MainActivity activity, String method, String json) {
        String id = "q" + ++asked;
        call(activity, id, method, json);
        return answer(activity, id);
    }

    /** The last answer given to request id, or null while it is unanswered. */
    public static JSONObject answer(MainActivity activity, String id) {
        String prefix = "window.MapHost&&MapHost.resolve(";
        JSONObject last = null;
        for (String script : scripts(activity)) {
            if (!script.startsWith(prefix)) continue;
            try {
                JSONObject answer = new JSONObject(script.substring(prefix.length(), script.length() - 1));
                if (id.equals(answer.getString("id"))) last = answer;
            } catch (Exception error) {
                throw new IllegalStateException(script, error);
            }
        }
        return last;
    }

    public static List<String> scripts(MainActivity activity) {
        return ((RecordingWebView) Shadow.extract(activity.webView)).scripts;
    }

    /** The scripts evaluated since the given count. */
    public static List<String> scriptsSince(MainActivity activity, int count) {
        List<String> all = scripts(activity);
        return new ArrayList<>(all.subList(Math.min(count, all.size()), all.size()));
    }

    /** Runs the executors' queued work and the UI thread until neither has more. */
    public static void settle(MainActivity activity) {
        for (int round = 0; round < 6; round++) {
            drain(activity.shareExecutor);
            drain(activity.locationExecutor);
            idle();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void drain(ExecutorService executor) {
        try {
            executor.submit(() -> { }).get(60, TimeUnit.SECONDS);
        } catch (java.util.concurrent.RejectedExecutionException stopped) {
            // The activity was destroyed; its executors run nothing more.
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
