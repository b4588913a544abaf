/*
 * Applies one value on the UI thread: it either starts a location request or calls a MapHost
 * method on the page with the value spliced into the script, as kind selects.
 */
package unnamed;

import app.ralteria.mobile.MainActivity;

/**
 * Runs on the UI thread. kind 0 answers a page request, 1 starts a one-shot location request, 2
 * pushes a location status, 3 a location, 4 update download progress, 6 a heading.
 */
public final class BridgeTask3 implements Runnable {
    public final MainActivity activity;
    public final String value;
    public final int kind;

    public BridgeTask3(MainActivity activity, String value, int kind) {
        this.activity = activity;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Location requests go out even without a page, so this case is handled before the web
        // view check.
        if (kind == 1) {
            activity.requestLocation(value);
            return;
        }
        // With no web view there is no page to call, and the value is dropped.
        if (activity.webView == null) return;
        String script;
        switch (kind) {
            case 0:
                script = "window.MapHost&&MapHost.resolve(" + value + ")";
                break;
            case 2:
                // Only the status is quoted; the other kinds insert value unquoted, so it must
                // already be a valid JavaScript expression.
                script = "window.MapHost&&MapHost.locationStatus('" + value + "')";
                break;
            case 3:
                script = "window.MapHost&&MapHost.location(" + value + ")";
                break;
            case 4:
                script = "window.MapHost&&MapHost.updateProgress(" + value + ")";
                break;
            // Every kind not listed above, 6 included, calls heading.
            default:
                script = "window.MapHost&&MapHost.heading(" + value + ")";
        }
        // The null callback discards the script's result.
        activity.webView.evaluateJavascript(script, null);
    }
}
