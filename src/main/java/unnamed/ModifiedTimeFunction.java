/*
 * Supplies a long sort key. Kind 0 gives a File's last-modified time, as MediaCache eviction uses,
 * and any other kind gives an Anchor's lastSeenMs.
 */
package unnamed;

import java.io.File;

public final class ModifiedTimeFunction implements java.util.function.ToLongFunction {
    public final int kind;

    public ModifiedTimeFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public long applyAsLong(Object obj) {
        switch (kind) {
            case 0: {
                File file = (File) obj;
                return file.lastModified();
            }
            default: {
                Anchor anchor = (Anchor) obj;
                return anchor.lastSeenMs;
            }
        }
    }
}
