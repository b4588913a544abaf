/*
 * Saves the anchors checkpoint JSON under KEY in the given preferences; AnchorsSupplier reads the
 * same key back.
 */
package unnamed;

import android.content.SharedPreferences;

import app.ralteria.mobile.MainActivity;

/** Writes the anchors checkpoint synchronously; true only when it was stored. */
public final class RadioAnchorsWriter implements java.util.function.Predicate<String> {
    public static final String KEY = "anchors-v1";
    public final MainActivity activity;
    public final SharedPreferences prefs;

    public RadioAnchorsWriter(MainActivity activity, SharedPreferences prefs) {
        this.activity = activity;
        this.prefs = prefs;
    }

    @Override
    public boolean test(String json) {
        // commit blocks until the write finishes and returns false when it fails.
        return prefs.edit().putString(KEY, json).commit();
    }
}
