package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

/**
 * Listens for Wi-Fi scan-result broadcasts and asks the scanner for a new Wi-Fi scan only while it
 * is running. Other actions are ignored.
 */
public final class WifiScanReceiver extends BroadcastReceiver {
    public final RadioScanner scanner;

    public WifiScanReceiver(RadioScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (scanner.running && WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction()))
            scanner.scanWifi();
    }
}
