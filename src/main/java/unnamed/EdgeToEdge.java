package unnamed;

import android.view.Window;

public abstract class EdgeToEdge {
    /** API 30: the content is laid out behind the system bars; the insets listener pads it. */
    public static void disableFitSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
