/*
 * A Runnable with two jobs: kind 0 removes the system splash view it was given, and any other kind
 * cancels every CancellationSignal in its list and then empties the list, so running it again does
 * nothing.
 */
package unnamed;

import android.os.CancellationSignal;
import android.window.SplashScreenView;

import java.util.ArrayList;

public final class CleanupTask implements Runnable {
    public final int kind;
    public final Object payload;

    public CleanupTask(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((SplashScreenView) payload).remove();
                break;
            default:
                var signals = (ArrayList<CancellationSignal>) payload;
                var size = signals.size();
                for (var i = 0; i < size; i++) signals.get(i).cancel();
                signals.clear();
        }
    }
}
