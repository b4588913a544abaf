/*
 * Turns window insets into safe-area values stored on the activity, then calls pushSafeInsets. The
 * view's own padding is reset to zero, so the values are handed on rather than applied as padding,
 * and the insets are returned unchanged.
 */
package unnamed;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import app.ralteria.mobile.MainActivity;

public final class WindowInsetsHandler implements View.OnApplyWindowInsetsListener {
  public final MainActivity activity;

  public WindowInsetsHandler(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
    int bottom;
    int imeBottom;
    // From API 30 the system bars and display cutout are combined, and the bottom inset becomes
    // zero while the keyboard is visible.
    if (Build.VERSION.SDK_INT >= 30) {
      int mask = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout();
      Insets values = insets.getInsets(mask);
      Insets ime = insets.isVisible(WindowInsets.Type.ime())
          ? insets.getInsets(WindowInsets.Type.ime())
          : null;
      bottom = values.bottom;
      imeBottom = ime == null ? 0 : ime.bottom;
      view.setPadding(0, 0, 0, 0);
      activity.insetTop = values.top;
      activity.insetLeft = values.left;
      activity.insetRight = values.right;
      activity.bottomInset = imeBottom > 0 ? 0 : bottom;
    } else {
      bottom = insets.getSystemWindowInsetBottom();
      // A large bottom inset on older releases means the soft keyboard is showing.
      boolean keyboardOpen = bottom > 80 * activity.getResources().getDisplayMetrics().density;
      view.setPadding(0, 0, 0, 0);
      activity.insetTop = insets.getSystemWindowInsetTop();
      activity.insetLeft = insets.getSystemWindowInsetLeft();
      activity.insetRight = insets.getSystemWindowInsetRight();
      // The threshold is 80 dp in pixels, e.g. 220 at density 2.75, so an 800-pixel bottom inset
      // counts as the keyboard and yields 0.
      activity.bottomInset = keyboardOpen ? 0 : bottom;
    }
    activity.pushSafeInsets();
    return insets;
  }
}
