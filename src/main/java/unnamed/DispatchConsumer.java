package unnamed;

import android.location.Location;

import app.ralteria.mobile.MainActivity;

/**
 * Hands a value either to the activity (kind 0, radio snapshot) or to a
 * single-fix location listener (any other kind).
 */
public final class DispatchConsumer implements java.util.function.Consumer {
    public final int kind;
    public final Object target;

    public DispatchConsumer(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void accept(Object obj) {
        // The kind must match the target and value types; a mismatch throws ClassCastException.
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                activity.onRadioSample((RadioSnapshot) obj);
                break;
            }
            default: {
                // Every kind other than 0 goes here, so a new kind needs its own case.
                SingleFixListener listener = (SingleFixListener) target;
                listener.onLocationChanged((Location) obj);
                break;
            }
        }
    }
}
