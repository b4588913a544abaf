package unnamed;

import android.content.DialogInterface;

import app.ralteria.mobile.MainActivity;

/**
 * kind 0 closes the app; kind 1 stores consent and loads the broker page; kind 2 loads the demo
 * page without storing anything.
 */
public final class ConsentDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public ConsentDialogListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                activity.finish();
                break;
            case 1:
                try {
                    activity.secureStore.encryptAndStore("consent", "1");
                    activity.loadPage("broker");
                } catch (Exception error) {
                    // Consent that cannot be stored would be asked again at every start.
                    activity.finish();
                }
                break;
            default:
                activity.loadPage("demo");
        }
    }
}
