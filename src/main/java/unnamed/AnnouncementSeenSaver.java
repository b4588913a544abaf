/*
 * Records an announcement revision as acknowledged under AnnouncementHost.SEEN_KEY in the same
 * "public-ui" preferences, so a later seenRevision returns it.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import app.ralteria.mobile.MainActivity;

/** Stores an announcement revision as seen; true when written. */
public final class AnnouncementSeenSaver implements AnnouncementAckCheck {
    public final SharedPreferences prefs;

    public AnnouncementSeenSaver(MainActivity activity) {
        prefs = activity.getSharedPreferences("public-ui", Context.MODE_PRIVATE);
    }

    @Override
    public boolean test(String revision) {
        // commit writes synchronously and returns false when the write fails.
        return prefs.edit().putString(AnnouncementHost.SEEN_KEY, revision).commit();
    }
}
