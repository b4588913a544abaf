/*
 * Robolectric tests of how MainActivity learns Wi-Fi radio anchors from GPS fixes, stores them,
 * places the user from them without a fix, and chooses a heading sensor. Before each test the
 * location permissions are granted and both providers enabled. Helpers then start watching through
 * the page bridge, feed simulated fixes after advancing the main looper, pass radio snapshots
 * straight to onRadioSample, and read the activity's anchor list and pushed location scripts.
 * Tests edit the store's anchor list in place to set up ages, confirmations and conflicts.
 */
package app.ralteria.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import unnamed.Anchor;
import unnamed.AnchorStore;
import unnamed.AnchorsSupplier;
import unnamed.CompassListener;
import unnamed.RadioAnchorsWriter;
import unnamed.RadioSnapshot;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class RadioAndHeadingTest {
    /**
     * Four signal keys, each 'w:' plus 64 repeated hex characters, the same shape the learned keys
     * must match; signals() pairs them in order with RSSI values.
     */
    private static final String[] KEYS = {key('a'), key('b'), key('c'), key('d')};
    /**
     * Set again for each test by watching().
     */
    private MainActivity app;
    private ShadowLocationManager locations;

    /**
     * Builds 'w:' followed by 64 copies of fill; 'a' gives w:aaaa… of 66 characters.
     */
    private static String key(char fill) {
        char[] hex = new char[64];
        Arrays.fill(hex, fill);
        return "w:" + new String(hex);
    }

    @Before
    public void watching() throws Exception {
        app = Cloud.consentedApp();
        locations = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private void watch() throws Exception {
        // Asks the activity through the page bridge to start watching location and unwraps the
        // answer with Cloud.result.
        Cloud.result(AppHost.ask(app, "watchLocation", "{}"));
    }

    private void fix(double latitude, double longitude) {
        // Providers pass on at most one fix a second.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        // A GPS fix with accuracy 12 and speed 0.5, stamped now in both wall time and elapsed
        // time.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(12f);
        location.setSpeed(0.5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(location);
        // Idling lets the activity handle the fix before the test goes on.
        AppHost.idle();
    }

    /**
     * Maps the first n keys to the given RSSI values in order; more than four values would run
     * past KEYS.
     */
    private static Map<String, Integer> signals(int... rssi) {
        Map<String, Integer> signals = new HashMap<>();
        for (int index = 0; index < rssi.length; index++) signals.put(KEYS[index], rssi[index]);
        return signals;
    }

    private void sample(Map<String, Integer> signals) {
        // Stamped with the current elapsed time and given straight to the activity, with no Wi-Fi
        // scan involved.
        app.onRadioSample(new RadioSnapshot(signals, SystemClock.elapsedRealtime()));
        AppHost.idle();
    }

    private List<Anchor> anchors() {
        // The store's own list, so changes made through it are seen by the store.
        return (List<Anchor>) app.radioStore.anchors;
    }

    private Anchor confirmed(double latitude, double longitude, Map<String, Integer> signals) {
        // Last-seen time one minute in the past, with two confirmations set by hand.
        Anchor anchor = new Anchor(latitude, longitude, signals, 20f, System.currentTimeMillis() - 60_000L);
        anchor.confirmations = 2;
        return anchor;
    }

    private List<String> pushedFixes() {
        List<String> found = new ArrayList<>();
        // Keeps only the location scripts pushed to the page, in the order they were evaluated.
        for (String script : AppHost.scripts(app)) if (script.startsWith("window.MapHost&&MapHost.location(")) found.add(script);
        return found;
    }

    @Test
    public void wifiResultsBecomeHashedAnchorsThatSurviveARestart() throws Exception {
        watch();
        // The learned anchor takes its position from this fix.
        fix(30.6598, 104.0657);
        List<ScanResult> results = new ArrayList<>();
        for (int index = 0; index < 3; index++) {
            ScanResult result = new ScanResult();
            result.BSSID = "02:00:00:00:00:0" + index;
            // Three access points at -50, -60 and -70.
            result.level = -50 - 10 * index;
            results.add(result);
        }
        shadowOf((WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        AppHost.idle();

        assertEquals(1, anchors().size());
        Anchor learned = anchors().get(0);
        assertEquals(3, learned.observedSignals.size());
        // Each BSSID is kept only as 'w:' plus 64 lowercase hex digits, and no raw address
        // appears.
        for (String signal : learned.observedSignals.keySet()) assertTrue(signal, signal.matches("w:[0-9a-f]{64}"));
        assertTrue(!learned.observedSignals.toString().contains("02:00"));
        assertEquals(30.6598, learned.latitude, 1e-9);

        // A new launch reads the same signal keys back from storage.
        MainActivity restarted = AppHost.launch().get();
        assertEquals(learned.observedSignals, ((List<Anchor>) restarted.radioStore.anchors).get(0).observedSignals);
    }

    @Test
    public void learningConfirmsNoSoonerThan30sAndDropsConflictsAndStaleAnchors() throws Exception {
        watch();
        fix(30.0, 104.0);
        sample(signals(-50, -60, -70));
        assertEquals(1, anchors().size());
        long firstSeen = anchors().get(0).lastSeenMs;

        // A fix 0.0001° north, about 11 m away, with signals one step weaker counts one
        // confirmation but keeps the first lastSeenMs.
        fix(30.0001, 104.0);
        sample(signals(-51, -61, -71));
        assertEquals(1, anchors().get(0).confirmations);
        assertEquals(firstSeen, anchors().get(0).lastSeenMs);

        // Moving lastSeenMs back 40 s puts it past 30 s, so the same sample now raises
        // confirmations to 2.
        anchors().get(0).lastSeenMs -= 40_000L;
        sample(signals(-51, -61, -71));
        assertEquals(2, anchors().get(0).confirmations);

        // A fix 0.01° north, about 1.1 km away, with the first signals conflicts with the anchor,
        // and the anchor is dropped.
        fix(30.01, 104.0);
        sample(signals(-50, -60, -70));
        assertTrue(anchors().isEmpty());

        // An anchor last seen 31 days ago is stale; the next sample removes it and learns one new
        // anchor at the current fix, latitude 30.01.
        anchors().add(new Anchor(10.0, 10.0, signals(-50, -60, -70, -80), 10f, System.currentTimeMillis() - 31L * 24 * 3600 * 1000));
        sample(signals(-40, -45, -55));
        assertEquals(1, anchors().size());
        assertEquals(30.01, anchors().get(0).latitude, 1e-9);
    }

    @Test
    public void aFailedWriteRollsTheLearnedAnchorBack() throws Exception {
        SharedPreferences radioPrefs = app.getSharedPreferences("radio-location-private-v1", 0);
        // The proxy acts as both SharedPreferences and Editor: commit returns false and other
        // calls return the proxy itself, so editor call chains keep going until commit.
        SharedPreferences refusing = (SharedPreferences) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{SharedPreferences.class, SharedPreferences.Editor.class},
                (proxy, method, args) -> method.getName().equals("commit") ? Boolean.FALSE : proxy);
        // Reads use the real preferences while writes go to the refusing proxy.
        app.radioStore = new AnchorStore(new AnchorsSupplier(app, radioPrefs), new RadioAnchorsWriter(app, refusing));
        watch();
        fix(30.0, 104.0);
        sample(signals(-50, -60, -70));
        // The anchor learned in memory is removed again when its write fails.
        assertTrue(anchors().isEmpty());
    }

    @Test
    public void confirmedAnchorsPlaceTheUserWithoutAFixOnceAmbiguityIsGone() throws Exception {
        watch();
        // Two confirmed anchors with the same signals at different places make the sample
        // ambiguous, so no location is pushed.
        anchors().add(confirmed(30.0, 104.0, signals(-50, -60, -70)));
        anchors().add(confirmed(30.01, 104.0, signals(-50, -60, -70)));
        sample(signals(-50, -60, -70));
        assertTrue(pushedFixes().isEmpty());

        // Replacing the second anchor with one that also hears a fourth key removes the tie.
        anchors().remove(1);
        anchors().add(confirmed(30.01, 104.0, signals(-50, -60, -70, -80)));
        sample(signals(-50, -60, -70));
        List<String> fixes = pushedFixes();
        assertEquals(1, fixes.size());
        // The pushed fix carries the first anchor's latitude, accuracy 80 and the radio_local
        // source.
        assertTrue(fixes.get(0), fixes.get(0).contains("\"latitude\":30,") && fixes.get(0).contains("\"accuracy\":80")
                && fixes.get(0).contains("\"source\":\"radio_local\""));
        assertEquals("已根据本机无线信号记录估计位置，范围约 80 米", ShadowToast.getTextOfLatestToast());

        // Moving the clock about 6 s on lets the same sample push a second fix, while the toast is
        // still shown only once.
        SystemClock.setCurrentTimeMillis(SystemClock.elapsedRealtime() + 6000);
        sample(signals(-50, -60, -70));
        assertEquals(2, pushedFixes().size());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void theHeadingComesFromRotationVectorOrElseTheCompass() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        watch();
        // With no heading sensors present, no listener is registered.
        assertNull(app.sensorListener);
        Cloud.result(AppHost.ask(app, "stopLocation", "{}"));

        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        watch();
        // With only an accelerometer and a magnetometer, the compass listener is used.
        assertTrue(app.sensorListener instanceof CompassListener);
        // Gravity straight down with a field pointing along +y reads as heading 0.
        app.sensorListener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0f, 0f, 9.81f}).build());
        app.sensorListener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(new float[]{0f, 30f, -40f}).build());
        AppHost.idle();
        assertTrue(AppHost.scripts(app).contains("window.MapHost&&MapHost.heading(0.0)"));
        Cloud.result(AppHost.ask(app, "stopLocation", "{}"));

        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        watch();
        // Rotation vector (0, 0, √0.5, √0.5) is a 90° turn about the vertical axis, which the page
        // receives as heading 270; once a rotation sensor exists it is used instead of the
        // compass.
        float half = (float) Math.sqrt(0.5);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(new float[]{0f, 0f, half, half}).build());
        AppHost.idle();
        assertTrue(AppHost.scripts(app).toString(), AppHost.scripts(app).contains("window.MapHost&&MapHost.heading(270.0)"));
    }
}
