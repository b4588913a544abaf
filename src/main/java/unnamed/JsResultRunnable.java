/*
 * Settles a JavaScript dialog's JsResult so the page's pending alert or confirm call can return.
 * Every kind other than 0 takes the cancel branch.
 */
package unnamed;

import android.webkit.JsResult;

/** Confirms (kind 0) or cancels a JsResult. */
public final class JsResultRunnable implements Runnable {
    public final JsResult jsResult;
    public final int kind;

    public JsResultRunnable(JsResult jsResult, int kind) {
        this.kind = kind;
        this.jsResult = jsResult;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                jsResult.confirm();
                break;
            default:
                jsResult.cancel();
                break;
        }
    }
}
