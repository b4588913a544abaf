/*
 * Bridges dialog callbacks to an AnnouncementDialog. Kind 0 calls its runOnce, and other kinds
 * reuse its fields to fire a JsResultRunnable.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/** Runs the target (kind 0), or its stored Runnable guarded by an AtomicBoolean CAS. */
public final class GuardedRunnable implements Runnable {
    public final AnnouncementDialog target;
    public final int kind;

    public GuardedRunnable(AnnouncementDialog target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                target.runOnce();
                break;
            default: {
                // For non-zero kinds, host holds the shared flag and dialog holds the
                // JsResultRunnable. The first run flips the flag, and later runs with the same
                // flag do nothing.
                AtomicBoolean flag = (AtomicBoolean) target.host;
                if (flag.compareAndSet(false, true)) {
                    ((JsResultRunnable) target.dialog).run();
                }
                break;
            }
        }
    }
}
