/*
 * Passes Bluetooth LE results to the scanner on its handler, with kind 0 for a batch list and any
 * other kind for one result. The scan id goes along unchanged, so onBleResult can tell results
 * from an old scan.
 */
package unnamed;

import android.bluetooth.le.ScanResult;

import java.util.List;

public final class ScanResultTask implements Runnable {
    public final int kind;
    public final WifiScanCallback callback;
    public final Object results;
    public final int scanId;

    public ScanResultTask(WifiScanCallback callback, Object results, int scanId, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.results = results;
        this.scanId = scanId;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                for (var result : (List<ScanResult>) results) callback.scanner.onBleResult(scanId, result);
                break;
            default:
                callback.scanner.onBleResult(scanId, (ScanResult) results);
        }
    }
}
