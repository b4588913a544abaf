package unnamed;

import android.view.View;

import app.ralteria.mobile.SharePage;

/** The share page's "back to the map" button. */
public final class BackButtonListener implements View.OnClickListener {
    public final SharePage page;

    public BackButtonListener(SharePage page) {
        this.page = page;
    }

    @Override
    public void onClick(View view) {
        page.finish();
    }
}
