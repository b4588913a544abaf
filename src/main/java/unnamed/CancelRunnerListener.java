package unnamed;

import android.content.DialogInterface;

public final class CancelRunnerListener implements android.content.DialogInterface.OnCancelListener {
    public final GuardedRunnable runner;


    public CancelRunnerListener(GuardedRunnable r) {
        this.runner = r;
    }

    @Override
    public void onCancel(DialogInterface d) {
        // Back or an outside touch ends up in the same guarded path as the buttons.
        runner.run();
    }
}
