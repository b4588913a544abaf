package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import app.ralteria.mobile.MainActivity;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One-shot location answer. The shared flag lets only the first of a fix and the timeout answer;
 * an empty provider result is ignored so another provider or the timeout can still answer.
 */
public final class SingleFixListener implements LocationListener {
    public final MainActivity activity;
    public final AtomicBoolean completed;
    public final LocationManager manager;
    public final CleanupTask clearRequests;
    public final String id;

    public SingleFixListener(MainActivity activity, AtomicBoolean completed, LocationManager manager,
                             CleanupTask clearRequests, String id) {
        this.activity = activity;
        this.completed = completed;
        this.manager = manager;
        this.clearRequests = clearRequests;
        this.id = id;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null || !completed.compareAndSet(false, true)) return;
        clearRequests.run();
        try { manager.removeUpdates(this); } catch (Exception ignored) {}
        activity.respondWithLocation(id, location, location.getProvider());
    }
}
