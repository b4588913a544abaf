package unnamed;

import android.webkit.ValueCallback;

import app.ralteria.mobile.MainActivity;

/** The page's answer to MapHost.back(): anything but true finishes the activity. */
public final class BackPressCallback implements ValueCallback<String> {
    public final MainActivity activity;

    public BackPressCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceiveValue(String handled) {
        if (!"true".equals(handled)) activity.finish();
    }
}
