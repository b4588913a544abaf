package unnamed;

import java.util.Map;

/**
 * A learned radio reference point: where a set of salted signal keys was seen, how accurately, and
 * when it was last confirmed.
 */
public final class Anchor {
    public final double latitude;
    public final double longitude;
    public final Map<String, Integer> observedSignals;
    public float accuracy;
    public long lastSeenMs;
    public int confirmations = 1;

    public Anchor(double latitude, double longitude, Map<String, Integer> signals, float accuracy, long lastSeenMs) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.observedSignals = signals;
        this.accuracy = accuracy;
        this.lastSeenMs = lastSeenMs;
    }
}
