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
        var splash = holder;
        // If the splash is already dismissed, remove the view now. Otherwise SplashHolder.dismiss
        // runs the stored removal later.
        if (splash.dismissed) {
            view.remove();
            return;
        }
        splash.exitAction = new CleanupTask(view, 0);
    }
}
