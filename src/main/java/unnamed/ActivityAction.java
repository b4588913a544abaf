package unnamed;

import app.ralteria.mobile.MainActivity;

/** kind 0 pushes the safe insets again after a configuration change; kind 1 starts the heading sensors. */
public final class ActivityAction implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public ActivityAction(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                activity.pushSafeInsets();
                break;
            default:
                activity.startSensors();
        }
    }
}
