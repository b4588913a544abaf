/*
 * Recolors the activity window to follow the page theme. Light mode asks for dark bar icons on a
 * white status bar and a transparent navigation bar. Dark mode uses light icons on a dark slate
 * color, and both modes keep the layout drawn under the system bars. The WebView background takes
 * the same color when a WebView exists.
 */
package unnamed;

import android.graphics.Color;
import android.view.View;

import app.ralteria.mobile.MainActivity;

public final class ThemeApplier implements Runnable {
    public final MainActivity activity;
    public final boolean dark;


    public ThemeApplier(MainActivity activity, boolean dark) {
        this.activity = activity;
        this.dark = dark;
    }

    @Override
    public void run() {
        // Keep the Activity-owned window surfaces in the same color family as
        // the active web theme.
        int visibility = !dark ? (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
            : View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // setSystemUiVisibility replaces the whole flag set, so switching to dark clears the
        // light-bar flags left by an earlier light call.
        activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
        activity.getWindow().setStatusBarColor(dark ? Color.rgb(15, 23, 42) : Color.WHITE);
        activity.getWindow().setNavigationBarColor(dark ? Color.rgb(15, 23, 42) : Color.TRANSPARENT);
        // The WebView check avoids a null dereference when no WebView has been set.
        if (activity.webView != null) activity.webView.setBackgroundColor(dark ? Color.rgb(15, 23, 42) : Color.WHITE);
    }
}
