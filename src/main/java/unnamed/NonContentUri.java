package unnamed;

import android.net.Uri;

/** True for anything that is not a content: URI, so the file chooser hands on content URIs only. */
public final class NonContentUri implements java.util.function.Predicate<Uri> {
    @Override
    public boolean test(Uri uri) {
        return uri == null || !"content".equals(uri.getScheme());
    }
}
