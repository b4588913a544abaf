package unnamed;

import android.view.Window;

public abstract class NavBarContrast {
    /** API 29: no translucent scrim behind the navigation bar. */
    public static void disableNavBarContrast(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }
}
