/*
 * Handles the system splash exit whichever happens first. If the holder is already dismissed, the
 * view is removed at once. Otherwise its removal is saved, so a later dismiss runs it.
 */
package unnamed;

import android.window.SplashScreen;
import android.window.SplashScreenView;

public final class SplashExitListener implements SplashScreen.OnExitAnimationListener {
    public final SplashHolder holder;

    public SplashExitListener(SplashHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onSplashScreenExit(SplashScreenView view) {
        if (holder.dismissed) {
            view.remove();
            return;
        }
        holder.exitAction = new CleanupTask(view, 0);
    }
}
