package unnamed;

import android.view.View;
import android.view.ViewGroup;

/**
 * Tracks the splash overlay and the system splash. dismiss may be called more than once: it
 * detaches the overlay view and runs any saved exit action exactly once.
 */
public final class SplashHolder {
    public View view;
    public CleanupTask exitAction;
    public boolean dismissed;

    public final void dismiss() {
        // The flag is set first so that a splash exit arriving later removes its view at once.
        dismissed = true;
        if (view != null) {
            var container = (ViewGroup) view.getParent();
            if (container != null) container.removeView(view);
            view = null;
        }
        if (exitAction != null) {
            exitAction.run();
            exitAction = null;
        }
    }
}
