package unnamed;

/**
 * An anchor whose signals agree with an observation. The score grows with the overlap and shrinks
 * with the mean RSSI difference (a difference of 12 dB keeps 70% of the overlap).
 */
public final class AnchorMatch {
    public final Anchor anchor;
    public final int matchedCount;
    public final double overlap;
    public final double averageDelta;
    public final double score;

    public AnchorMatch(Anchor anchor, int matchedCount, double overlap, double averageDelta) {
        this.anchor = anchor;
        this.matchedCount = matchedCount;
        this.overlap = overlap;
        this.averageDelta = averageDelta;
        this.score = overlap * (1.0 - averageDelta / 40.0);
    }
}
