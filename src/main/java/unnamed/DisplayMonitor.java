package unnamed;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.WindowManager;
import android.webkit.WebView;

import app.ralteria.mobile.MainActivity;

/**
 * Keeps the window brightness the page asked for. A level of 0 or less hands brightness back to
 * the system; a display change re-applies the level.
 */
public final class DisplayMonitor implements DisplayManager.DisplayListener {
    public final MainActivity activity;
    public final WebView webView;
    public final DisplayManager displayManager;
    public boolean listening = false;
    public float level = 0f;

    public DisplayMonitor(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
    }

    public void setBrightness(float level) {
        this.level = level;
        refresh();
    }

    public void refresh() {
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        attrs.screenBrightness = level > 0f
                ? Math.min(1f, level)
                : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        activity.getWindow().setAttributes(attrs);
    }

    @Override
    public void onDisplayAdded(int displayId) {
    }

    @Override
    public void onDisplayRemoved(int displayId) {
    }

    @Override
    public void onDisplayChanged(int displayId) {
        refresh();
    }
}
