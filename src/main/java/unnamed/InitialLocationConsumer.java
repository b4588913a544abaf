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

    public InitialLocationConsumer(MainActivity a, LocationHandler l, String p) {
        this.activity = a;
        this.listener = l;
        this.provider = p;
    }

    @Override
    public void accept(Object obj) {
        Location l = (Location) obj;
        MainActivity s = activity;
        // Reference comparison drops results that arrive after watching stopped or after another
        // listener replaced this one.
        if (s.locationWatching && s.locationListener == listener) {
            Log.i("MapLocation", "initial provider=" + provider + " result=" + (l == null ? "empty" : "fix"));
            // A null result is only logged, never forwarded.
            if (l != null) listener.onLocationChanged(l);
        }
    }
}
