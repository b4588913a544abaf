/*
 * Reports a Bluetooth LE scan failure on the scanner's handler. A failure from an older scan
 * generation is ignored, and otherwise the failure is logged and the scanner stops its BLE scan.
 */
package unnamed;

import android.util.Log;

public final class ScanFailedTask implements Runnable {
    public final WifiScanCallback callback;
    public final int scanId;
    public final int errorCode;

    public ScanFailedTask(WifiScanCallback callback, int scanId, int errorCode) {
        this.callback = callback;
        this.scanId = scanId;
        this.errorCode = errorCode;
    }

    @Override
    public final void run() {
        // If the scanner has started a newer scan since this callback was created, the failure
        // belongs to an old scan and is dropped.
        if (callback.scanner.generation != scanId) return;
        Log.i("MapLocation", "radio bluetooth scan failed=" + errorCode);
        callback.scanner.stopBleScan();
    }
}
