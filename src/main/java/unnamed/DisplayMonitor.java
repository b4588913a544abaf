package unnamed;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.WindowManager;
import android.webkit.WebView;

import app.ralteria.mobile.MainActivity;

/**
 * Keeps the window brightness the page asked for in level. setBrightness writes the window only,
 * where 0 or less hands brightness back to the system; refresh and a display change re-apply level.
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
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        attrs.screenBrightness = level > 0f
                ? Math.min(1f, level)
                : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        activity.getWindow().setAttributes(attrs);
    }

    public void refresh() {
        setBrightness(level);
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
