package unnamed;

import android.location.LocationManager;

import app.ralteria.mobile.MainActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LocationTimeoutTask implements Runnable {
    public final LocationManager locationManager;
    public final MainActivity activity;
    public final SingleFixListener listener;
    public final java.util.concurrent.atomic.AtomicBoolean done;
    public final String provider;
    public final CleanupTask onTimeout;


    public LocationTimeoutTask(MainActivity a, AtomicBoolean done, CleanupTask onTimeout, LocationManager lm, SingleFixListener l, String p) {
        this.activity = a;
        this.done = done;
        this.onTimeout = onTimeout;
        this.locationManager = lm;
        this.listener = l;
        this.provider = p;
    }

    @Override
    public void run() {
        LocationManager lm = locationManager;
        SingleFixListener l = listener;
        // The CAS lets only the first of timeout and fix report, so the request is answered once.
        if (done.compareAndSet(false, true)) {
            onTimeout.run();
            // A failed unregister is swallowed so the timeout response below is still sent.
            try { lm.removeUpdates(l); } catch (Exception ignored) {}
            activity.respond(provider, null, "LOCATION_TIMEOUT");
        }
    }
}
