package unnamed;

import android.location.Location;
import android.util.Log;

import app.ralteria.mobile.MainActivity;

/**
 * Passes an initial location result to the listener, as long as location
 * watching is on and the listener is still the active one.
 */
public final class InitialLocationConsumer implements java.util.function.Consumer {
    public final MainActivity activity;
    public final android.location.LocationListener listener;
    public final String provider;

    public InitialLocationConsumer(MainActivity activity, LocationHandler listener, String provider) {
        this.activity = activity;
        this.listener = listener;
        this.provider = provider;
    }

    @Override
    public void accept(Object obj) {
        Location location = (Location) obj;
        // Reference comparison drops results that arrive after watching stopped or after another
        // listener replaced this one.
        if (activity.locationWatching && activity.locationListener == listener) {
            Log.i("MapLocation", "initial provider=" + provider + " result=" + (location == null ? "empty" : "fix"));
            // A null result is only logged, never forwarded.
            if (location != null) listener.onLocationChanged(location);
        }
    }
}
