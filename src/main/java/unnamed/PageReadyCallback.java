package unnamed;

import android.webkit.WebView;

import app.ralteria.mobile.MainActivity;

/**
 * Called when the WebView reports the visual state asked for in onPageFinished, and dismisses the
 * main activity's splash, ignoring the request id.
 */
public final class PageReadyCallback extends WebView.VisualStateCallback {
    public final AppWebViewClient client;

    public PageReadyCallback(AppWebViewClient client) {
        this.client = client;
    }

    @Override
    public final void onComplete(long requestId) {
        ((MainActivity) client.activity).splashController.dismiss();
    }
}
