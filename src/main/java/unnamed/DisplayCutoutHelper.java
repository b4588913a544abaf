package unnamed;

import android.view.WindowManager;

public abstract class DisplayCutoutHelper {
    /** API 28: the window may extend into the cutout on the short edges. */
    public static void enableCutoutMode(WindowManager.LayoutParams attrs) {
        attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
