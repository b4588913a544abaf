package unnamed;

import app.ralteria.mobile.MainActivity;

/**
 * Back handler for the web UI: forwards Back to the page, or finishes when there is no WebView.
 */
public final class ActivityBackCallback implements android.window.OnBackInvokedCallback {
    /**
     * Only read when Back is invoked; a null webView there means the activity cannot forward Back
     * and simply closes.
     */
    public final MainActivity activity;

    public ActivityBackCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackInvoked() {
        // The && guard makes the script a no-op when the page has not defined MapHost.
        if (activity.webView == null) {
            activity.finish();
            return;
        }
        activity.webView.evaluateJavascript("window.MapHost&&MapHost.back()", new BackPressCallback(activity));
    }
}
