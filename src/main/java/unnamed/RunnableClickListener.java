package unnamed;

import android.content.DialogInterface;

/** A click listener that simply runs a stored Runnable. */
public final class RunnableClickListener implements DialogInterface.OnClickListener {
    public final Runnable runnable;
    public final int kind;

    public RunnableClickListener(Runnable runnable, int kind) {
        this.kind = kind;
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface d, int w) {
        // Both kinds run the same way; the runnable must be a GuardedRunnable or the cast throws.
        switch (kind) {
            case 0:
                ((GuardedRunnable) runnable).run();
                break;
            default:
                ((GuardedRunnable) runnable).run();
                break;
        }
    }
}
