package unnamed;

import android.webkit.JsResult;

/** Confirms (kind 0) or cancels a JsResult. */
public final class JsResultRunnable implements Runnable {
    public final JsResult jr;
    public final int kind;

    public JsResultRunnable(JsResult jr, int kind) {
        this.kind = kind;
        this.jr = jr;
    }

    @Override
    public void run() {
        // Kind 0 confirms, every other kind cancels; the page stays blocked until one is called.
        switch (kind) {
            case 0:
                jr.confirm();
                break;
            default:
                jr.cancel();
                break;
        }
    }
}
