/*
 * Collects Wi-Fi and Bluetooth LE signal strengths while running is set and passes a merged
 * snapshot to the consumer after each Wi-Fi read and each BLE result. scanOnce drives a round: a
 * fresh Wi-Fi scan request, a read of current results, and a BLE scan if none is active. stop
 * clears running, bumps generation so late BLE results are ignored, unregisters the receiver and
 * drops all collected signals.
 */
package unnamed;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.ralteria.mobile.MainActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Wi-Fi scan results and Bluetooth LE results of a running watch, merged into one RadioSnapshot.
 * No device is named: each address becomes "w:" or "b:" and the SHA-256 of a per-install salt and
 * the address, in 64 hex digits.
 */
public final class RadioScanner {
    public final Context context;
    public final Consumer consumer;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fixed per install, so one address hashes to the same key across runs and stored anchors can
     * still match.
     */
    public final String salt;
    /**
     * Latest RSSI in dBm per hashed key; Wi-Fi entries are replaced on each read, BLE entries
     * accumulate until stopBleScan.
     */
    public final HashMap<String, Integer> wifiSignals = new HashMap<>();
    public final HashMap<String, Integer> bleSignals = new HashMap<>();
    public WifiManager wifiManager;
    public WifiScanReceiver receiver;
    public BluetoothLeScanner bleScanner;
    public WifiScanCallback bleCallback;
    /**
     * A BLE callback keeps the value from when its scan started; results carrying an older value
     * are dropped.
     */
    public int generation = 0;
    public boolean running = false;

    public RadioScanner(MainActivity activity, SharedPreferences prefs, Consumer consumer) {
        this.context = activity;
        this.consumer = consumer;
        // An empty value means no salt is stored yet; a random UUID is saved with commit, and a
        // failed save throws so hashing never uses a salt that would not persist.
        String saved = prefs.getString("salt-v1", "");
        if (saved.isEmpty()) {
            saved = UUID.randomUUID().toString();
            if (!prefs.edit().putString("salt-v1", saved).commit()) throw new IllegalStateException("radio salt");
        }
        salt = saved;
    }

    public boolean hasLocationPermission() {
        // Either fine or coarse location is enough.
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks for one Wi-Fi scan, hands on the results already known, and starts the Bluetooth scan. */
    public void scanOnce() {
        if (!running) return;
        try {
            // startScan may be throttled or throw; the failure is ignored because the cached
            // results are read next anyway.
            if (wifiManager != null) wifiManager.startScan();
        } catch (Exception ignored) {
        }
        scanWifi();
        startBluetoothScan();
    }

    public void scanWifi() {
        if (!running || wifiManager == null) return;
        try {
            // Cleared first so access points no longer reported drop out; a failing read returns
            // before emit, leaving a partial map until the next read.
            wifiSignals.clear();
            for (android.net.wifi.ScanResult result : wifiManager.getScanResults())
                if (result.BSSID != null) wifiSignals.put("w:" + hash(result.BSSID), result.level);
        } catch (Exception ignored) {
            return;
        }
        emit();
    }

    public void startBluetoothScan() {
        // A non-null callback means a scan is already active, so repeated scanOnce calls start at
        // most one BLE scan.
        if (!running || bleCallback != null) return;
        // From API 31 BLE scanning needs BLUETOOTH_SCAN; without it only Wi-Fi is collected.
        if (Build.VERSION.SDK_INT >= 31 && context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                != PackageManager.PERMISSION_GRANTED) return;
        try {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            if (adapter == null || !adapter.isEnabled()) return;
            bleScanner = adapter.getBluetoothLeScanner();
            if (bleScanner == null) return;
            bleCallback = new WifiScanCallback(this, generation);
            bleScanner.startScan(null, new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build(), bleCallback);
        } catch (Exception ignored) {
            // Resetting the callback lets a later scanOnce try again.
            bleCallback = null;
        }
    }

    public void onBleResult(int scanId, ScanResult result) {
        // Results from a scan begun before the last stop carry an older generation and are
        // ignored.
        if (!running || scanId != generation || result.getDevice() == null) return;
        // A repeat sighting of a device replaces its RSSI.
        bleSignals.put("b:" + hash(result.getDevice().getAddress()), result.getRssi());
        emit();
    }

    public void stopBleScan() {
        try {
            if (bleScanner != null && bleCallback != null) bleScanner.stopScan(bleCallback);
        } catch (Exception ignored) {
        }
        bleScanner = null;
        bleCallback = null;
        // Clearing here keeps devices from a stopped scan out of later snapshots.
        bleSignals.clear();
    }

    /** Ends the scans; callbacks of this generation are dropped from now on. */
    public void stop() {
        running = false;
        generation++;
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }
            receiver = null;
        }
        stopBleScan();
        wifiSignals.clear();
    }

    private void emit() {
        // The keys of the two maps cannot collide, since they carry different w: and b: prefixes.
        HashMap<String, Integer> signals = new HashMap<>(wifiSignals);
        signals.putAll(bleSignals);
        // A new map is built for each snapshot, so the consumer can keep it while scanning goes
        // on.
        consumer.accept(new RadioSnapshot(signals, SystemClock.elapsedRealtime()));
    }

    private String hash(String address) {
        try {
            // Lower-casing makes AA:BB and aa:bb hash alike.
            return MediaCache.sha256Hex(salt + address.toLowerCase(Locale.ROOT));
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
