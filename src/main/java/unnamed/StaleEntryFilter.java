/*
 * Matches anchors whose lastSeenMs lies more than 30 days before the cutoff. A timestamp later
 * than the cutoff never matches.
 */
package unnamed;

public final class StaleEntryFilter implements java.util.function.Predicate {
    public final long cutoff;


    public StaleEntryFilter(long cutoff) {
        this.cutoff = cutoff;
    }

    @Override
    public boolean test(Object obj) {
        Anchor anchor = (Anchor) obj;
        long ts = anchor.lastSeenMs;
        // older than 30 days
        return cutoff >= ts && (cutoff - ts) > 2592000000L;
    }
}
