/*
 * Runs the given GuardedRunnable when the dialog is cancelled, so a cancel takes the same guarded
 * path as the dialog's other exits.
 */
package unnamed;

import android.content.DialogInterface;

public final class CancelRunnerListener implements DialogInterface.OnCancelListener {
    public final GuardedRunnable runner;


    public CancelRunnerListener(GuardedRunnable runner) {
        this.runner = runner;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        runner.run();
    }
}
