package unnamed;

import android.location.Location;
import android.location.LocationListener;

import app.ralteria.mobile.MainActivity;

/**
 * The watch's listener. While it is the activity's current listener, each fix is remembered for
 * radio learning and pushed to the page with its provider as source.
 */
public final class LocationHandler implements LocationListener {
    public final MainActivity activity;

    public LocationHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!activity.locationWatching || activity.locationListener != this || location == null) return;
        activity.lastLocation = location;
        activity.sendLocation(location, location.getProvider());
    }
}
