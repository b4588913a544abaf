/*
 * Receives Bluetooth LE scan callbacks and posts each to the scanner's handler. Each task carries
 * the scan id given at construction, so work from an older scan can be told apart there.
 */
package unnamed;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

public final class WifiScanCallback extends ScanCallback {
    public final RadioScanner scanner;
    public final int scanId;

    public WifiScanCallback(RadioScanner scanner, int scanId) {
        this.scanner = scanner;
        this.scanId = scanId;
    }

    @Override
    public final void onBatchScanResults(List results) {
        scanner.handler.post(new ScanResultTask(this, results, scanId, 0));
    }

    @Override
    public final void onScanFailed(int errorCode) {
        scanner.handler.post(new ScanFailedTask(this, scanId, errorCode));
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        scanner.handler.post(new ScanResultTask(this, result, scanId, 1));
    }
}
