/*
 * Drives location through the bridge under Robolectric, with a shadow LocationManager whose GPS,
 * network and fused providers are enabled before each test. Tests grant or deny permissions,
 * simulate fixes and idle the main looper. They then read answers by request id or scan the
 * scripts pushed to the page after a recorded count. Covered here: the one-time permission prompt;
 * single fixes (first wins, timeout, cached, disabled); continuous watches and how they stop; and
 * the Bluetooth prompt a watch triggers.
 */
package app.ralteria.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;

import unnamed.RotationVectorListener;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class LocationJobsTest {
    /**
     * Both location permissions in the order locate() requests them, with grant results to match.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
    private MainActivity app;
    private ShadowLocationManager locations;

    @Before
    public void startedApp() {
        app = Cloud.consentedApp();
        // Shadow of the app's LocationManager, used to switch providers, set last-known fixes and
        // push simulated ones.
        locations = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER})
            locations.setProviderEnabled(provider, true);
    }

    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * Builds a fix with the given provider, position and accuracy, stamped with the current
     * wall-clock and elapsed-realtime times.
     */
    private static Location fix(String provider, double latitude, double longitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setSpeed(0.5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Keeps the scripts pushed after index since that start with prefix; recording the count
     * beforehand isolates what one step pushed.
     */
    private List<String> pushed(int since, String prefix) {
        List<String> found = new ArrayList<>();
        for (String script : AppHost.scriptsSince(app, since)) if (script.startsWith(prefix)) found.add(script);
        return found;
    }

    @Test
    public void locateAsksPermissionOnceThenAnswersTheFirstFixOnlyAndStartsTheHeading() throws Exception {
        // Adds a rotation vector sensor; the last assertion expects a RotationVectorListener to be
        // installed.
        shadowOf((SensorManager) app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        AppHost.call(app, "l1", "locate", "{}");
        // 43 is also the request code the denial tests pass back to onRequestPermissionsResult.
        assertEquals(43, shadowOf(app).getLastRequestedPermission().requestCode);
        // A second locate while the prompt is open is refused at once, and l1 stays unanswered.
        AppHost.call(app, "l2", "locate", "{}");
        assertEquals("LOCATION_PENDING", Cloud.error(AppHost.answer(app, "l2")));
        assertNull(AppHost.answer(app, "l1"));
        grant(LOCATION);
        // Robolectric records the permission prompt as an activity started for result; answering
        // it with granted results delivers them to the app.
        Intent asked = shadowOf(app).getNextStartedActivityForResult().intent;
        shadowOf(app).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, LOCATION)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, GRANTED));
        AppHost.settle(app);
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 30.66, 104.06, 8f));
        AppHost.idle();
        // The first GPS fix answers l1 with source gps and its latitude.
        JSONObject first = (JSONObject) Cloud.result(AppHost.answer(app, "l1"));
        assertEquals("gps", first.getString("source"));
        assertEquals(30.66, first.getDouble("latitude"), 1e-9);
        int scripts = AppHost.scripts(app).size();
        // A later network fix must push no MapHost.resolve script, because the single request has
        // already been answered.
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 30.0, 104.0, 8f));
        AppHost.idle();
        assertTrue(pushed(scripts, "window.MapHost&&MapHost.resolve").isEmpty());
        assertTrue(app.sensorListener instanceof RotationVectorListener);
    }

    @Test
    public void locateAnswersFromTheCacheOrWithItsErrors() throws Exception {
        AppHost.call(app, "denied", "locate", "{}");
        // Denying both permissions answers the waiting request with LOCATION_DENIED.
        app.onRequestPermissionsResult(43, LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AppHost.settle(app);
        assertEquals("LOCATION_DENIED", Cloud.error(AppHost.answer(app, "denied")));

        grant(LOCATION);
        AppHost.call(app, "late", "locate", "{}");
        // With permission but no fix, 20 simulated seconds on the main looper are enough for
        // LOCATION_TIMEOUT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("LOCATION_TIMEOUT", Cloud.error(AppHost.answer(app, "late")));

        // A last-known network fix answers at once with source cached.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 30.1, 104.1, 20f));
        assertEquals("cached", ((JSONObject) Cloud.result(AppHost.ask(app, "locate", "{}"))).getString("source"));

        // GPS and network off gives LOCATION_DISABLED even though fused stays enabled from setup.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals("LOCATION_DISABLED", Cloud.error(AppHost.ask(app, "locate", "{}")));
    }

    @Test
    public void aWatchPushesEachFixUntilStoppedOrTheScreenIsLeft() throws Exception {
        grant(LOCATION);
        // Starting a watch answers watching true straight away.
        assertTrue(((JSONObject) Cloud.result(AppHost.ask(app, "watchLocation", "{}"))).getBoolean("watching"));
        int since = AppHost.scripts(app).size();
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 30.5, 104.5, 6f));
        AppHost.idle();
        List<String> fixes = pushed(since, "window.MapHost&&MapHost.location(");
        assertFalse(fixes.isEmpty());
        // Every pushed fix carries the GPS source and the simulated latitude.
        for (String pushedFix : fixes)
            assertTrue(pushedFix, pushedFix.contains("\"source\":\"gps\"") && pushedFix.contains("\"latitude\":30.5"));

        // After stopLocation, no further fix is pushed.
        assertFalse(((JSONObject) Cloud.result(AppHost.ask(app, "stopLocation", "{}"))).getBoolean("watching"));
        since = AppHost.scripts(app).size();
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 30.6, 104.6, 6f));
        AppHost.idle();
        assertTrue(pushed(since, "window.MapHost&&MapHost.location(").isEmpty());

        Cloud.result(AppHost.ask(app, "watchLocation", "{}"));
        since = AppHost.scripts(app).size();
        // Leaving the screen clears locationWatching and pushes the page's close call exactly
        // once.
        app.onStop();
        assertFalse(app.locationWatching);
        assertEquals(1, pushed(since, "typeof closeLocationStream==='function'&&closeLocationStream()").size());
    }

    @Test
    public void aRefusedOrUnusableWatchSaysWhy() throws Exception {
        AppHost.call(app, "w1", "watchLocation", "{}");
        // A denied watch both answers its request and pushes a LOCATION_DENIED status to the page.
        app.onRequestPermissionsResult(43, LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AppHost.settle(app);
        assertEquals("LOCATION_DENIED", Cloud.error(AppHost.answer(app, "w1")));
        assertTrue(AppHost.scripts(app).contains("window.MapHost&&MapHost.locationStatus('LOCATION_DENIED')"));

        // Coarse permission alone, with network and fused off, gives watching false and a
        // LOCATION_UNAVAILABLE status.
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.FUSED_PROVIDER, false);
        assertFalse(((JSONObject) Cloud.result(AppHost.ask(app, "watchLocation", "{}"))).getBoolean("watching"));
        assertTrue(AppHost.scripts(app).contains("window.MapHost&&MapHost.locationStatus('LOCATION_UNAVAILABLE')"));
    }

    @Test
    public void bluetoothIsAskedOnceAndScansOnlyForTheWatchThatAsked() throws Exception {
        // With the adapter on, starting a watch goes on to ask for permission with request code
        // 44.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        grant(LOCATION);
        Cloud.result(AppHost.ask(app, "watchLocation", "{}"));
        assertEquals(44, shadowOf(app).getLastRequestedPermission().requestCode);
        grant(Manifest.permission.BLUETOOTH_SCAN);
        app.onRequestPermissionsResult(44, new String[]{Manifest.permission.BLUETOOTH_SCAN}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting the scan permission leaves the first activity with a BLE callback set.
        assertNotNull(app.radioScanner.bleCallback);

        // A second activity, with scan permission denied, asks once; a repeated watch leaves the
        // last requested permission unchanged.
        MainActivity other = AppHost.launch().get();
        AppHost.pageLoaded(other);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        Cloud.result(AppHost.ask(other, "watchLocation", "{}"));
        Object asked = shadowOf(other).getLastRequestedPermission();
        Cloud.result(AppHost.ask(other, "watchLocation", "{}"));
        assertEquals(asked, shadowOf(other).getLastRequestedPermission());
        grant(Manifest.permission.BLUETOOTH_SCAN);
        // After this grant, this activity's bleCallback is still null.
        other.onRequestPermissionsResult(44, new String[]{Manifest.permission.BLUETOOTH_SCAN}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(other.radioScanner.bleCallback);
    }
}
