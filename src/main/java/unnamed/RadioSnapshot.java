package unnamed;

import java.util.Map;

/** One merged Wi-Fi and Bluetooth observation, stamped on the monotonic clock. */
public final class RadioSnapshot {
    public final Map<String, Integer> signals;
    public final long elapsedMs;

    public RadioSnapshot(Map<String, Integer> signals, long elapsedMs) {
        this.signals = signals;
        this.elapsedMs = elapsedMs;
    }
}
