/*
 * Reads the acknowledged announcement revision from the private "public-ui" preferences, the same
 * file and key that AnnouncementSeenSaver writes.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import app.ralteria.mobile.MainActivity;

/** Reads which announcement revision the user has already acknowledged. */
public final class AnnouncementHost {
    public static final String SEEN_KEY = "announcement-seen-v1";
    public final SharedPreferences prefs;

    public AnnouncementHost(MainActivity activity) {
        prefs = activity.getSharedPreferences("public-ui", Context.MODE_PRIVATE);
    }

    /**
     * Empty when no revision was ever acknowledged.
     */
    public String seenRevision() {
        return prefs.getString(SEEN_KEY, "");
    }
}
