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
    public void onClick(DialogInterface dialog, int which) {
        // Both kinds run the same way.
        switch (kind) {
            case 0:
                runnable.run();
                break;
            default:
                runnable.run();
                break;
        }
    }
}
