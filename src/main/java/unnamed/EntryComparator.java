/*
 * Gives a descending order for sorting. Kind 1 compares AnchorMatch objects by score, and every
 * other kind compares String-to-Integer map entries by value, so the largest comes first.
 */
package unnamed;

public final class EntryComparator implements java.util.Comparator {
    public final int kind;


    public EntryComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        switch (kind) {
            case 0: {
                @SuppressWarnings({"unchecked", "rawtypes"})
                java.util.Map.Entry<String, Integer> entry = (java.util.Map.Entry<String, Integer>) a;
                @SuppressWarnings({"unchecked", "rawtypes"})
                java.util.Map.Entry<String, Integer> entry2 = (java.util.Map.Entry<String, Integer>) b;
                // The arguments are swapped to get descending order. For a = 5 and b = 9,
                // Integer.compare(9, 5) is positive, so 9 sorts ahead of 5.
                return Integer.compare(entry2.getValue(), entry.getValue());
            }
            case 1: {
                // Kind 1 orders anchor matches by score, best first.
                AnchorMatch match = (AnchorMatch) a;
                AnchorMatch match2 = (AnchorMatch) b;
                return Double.compare(match2.score, match.score);
            }
            // Any kind other than 0 and 1 lands here and behaves exactly like kind 0.
            default: {
                @SuppressWarnings({"unchecked", "rawtypes"})
                java.util.Map.Entry<String, Integer> entry = (java.util.Map.Entry<String, Integer>) a;
                @SuppressWarnings({"unchecked", "rawtypes"})
                java.util.Map.Entry<String, Integer> entry2 = (java.util.Map.Entry<String, Integer>) b;
                return Integer.compare(entry2.getValue(), entry.getValue());
            }
        }
    }
}
