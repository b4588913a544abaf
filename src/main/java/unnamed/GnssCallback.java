/*
 * Logs how many satellites are seen and used, but only while its own location listener is still
 * the activity's current watch, so a callback from a stopped watch stays silent.
 */
package unnamed;

import android.location.GnssStatus;
import android.util.Log;

import app.ralteria.mobile.MainActivity;

/** Logs satellite use while the watch it was registered for is still the current one. */
public final class GnssCallback extends GnssStatus.Callback {
    public final MainActivity activity;
    public final LocationHandler listener;

    public GnssCallback(MainActivity activity, LocationHandler listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onSatelliteStatusChanged(GnssStatus status) {
        if (!activity.locationWatching || activity.locationListener != listener) return;
        int used = 0;
        // For example 12 satellites with 7 used in the fix logs satellites=12 used=7.
        for (int index = 0; index < status.getSatelliteCount(); index++) if (status.usedInFix(index)) used++;
        Log.i("MapLocation", "gnss satellites=" + status.getSatelliteCount() + " used=" + used);
    }
}
