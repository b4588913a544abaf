/*
 * Carries one sign-out cleanup step chosen by kind, run on the calling thread by execute: deleting
 * the media cache's files, or emptying the anchor store and saving it.
 */
package unnamed;

import app.ralteria.mobile.MainActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * What sign-out clears: kind 0 the media cache's files, kind 1 the radio anchors, in memory and
 * in the checkpoint.
 */
public final class BackgroundTask {
    public final Object target;
    public final int kind;

    public BackgroundTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    public void execute() {
        switch (kind) {
            case 0: {
                // listFiles returns null for a missing or unreadable folder; only direct entries
                // are deleted, and delete fails on a non-empty subfolder.
                File[] files = ((MediaCache) target).cacheDir.listFiles();
                if (files != null) for (File file : files) file.delete();
                break;
            }
            default: {
                AnchorStore store = ((MainActivity) target).radioStore;
                // With no store yet there is nothing to clear.
                if (store == null) return;
                // Holding the store's lock keeps the clear and the checkpoint write together
                // against other code that synchronizes on it.
                synchronized (store) {
                    ((ArrayList<?>) store.anchors).clear();
                    store.persist();
                }
            }
        }
    }
}
