package unnamed;

/** A position taken from the best matching anchor, with the radius it is trusted to. */
public final class RadioEstimate {
    public final double latitude;
    public final double longitude;
    public final float accuracy;
    public final int matchedCount;

    public RadioEstimate(double latitude, double longitude, float accuracy, int matchedCount) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.matchedCount = matchedCount;
    }
}
