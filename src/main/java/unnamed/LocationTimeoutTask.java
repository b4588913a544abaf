/*
 * Ends a single-fix location request when its time limit is reached. The done flag is shared with
 * whatever else finishes the request, and only the side that sets it first acts. If this task
 * wins, it runs the cleanup, stops updates to the listener and answers the request with
 * LOCATION_TIMEOUT.
 */
package unnamed;

import android.location.LocationManager;

import app.ralteria.mobile.MainActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LocationTimeoutTask implements Runnable {
    public final LocationManager locationManager;
    public final MainActivity activity;
    public final SingleFixListener listener;
    public final AtomicBoolean done;
    public final String requestId;
    public final CleanupTask onTimeout;


    public LocationTimeoutTask(MainActivity activity, AtomicBoolean done, CleanupTask onTimeout, LocationManager locationManager, SingleFixListener listener, String requestId) {
        this.activity = activity;
        this.done = done;
        this.onTimeout = onTimeout;
        this.locationManager = locationManager;
        this.listener = listener;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        if (done.compareAndSet(false, true)) {
            onTimeout.run();
            // A failure in removeUpdates is swallowed so the timeout answer is still sent.
            try { locationManager.removeUpdates(listener); } catch (Exception ignored) {}
            activity.respond(requestId, null, "LOCATION_TIMEOUT");
        }
    }
}
