package unnamed;

import android.content.SharedPreferences;

import app.ralteria.mobile.MainActivity;

/** Reads the anchors checkpoint from the radio preferences; null when none was written. */
public final class AnchorsSupplier implements java.util.function.Supplier {
    public final MainActivity activity;
    public final SharedPreferences prefs;

    public AnchorsSupplier(MainActivity activity, SharedPreferences prefs) {
        this.activity = activity;
        this.prefs = prefs;
    }

    @Override
    public Object get() {
        return prefs.getString(RadioAnchorsWriter.KEY, null);
    }
}
