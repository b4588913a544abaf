/*
 * Read-only content provider that exposes files from the app cache's "shares" directory. query
 * returns a single-row cursor with the file's display name and size, getType picks a MIME type
 * from the URI suffix, and openFile hands out a read-only descriptor. Insert, delete and update
 * always throw. Every file lookup goes through resolveFile, so query and openFile accept exactly
 * the same set of files.
 */
package app.ralteria.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class ShareProvider extends ContentProvider {
  @Override
  public boolean onCreate() {
    // Nothing is prepared up front; each request resolves its file on demand.
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    try {
      File file = resolveFile(uri);
      MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});

      cursor.addRow(new Object[]{file.getName(), file.length()});
      return cursor;
    } catch (Exception exception) {
      // Any failure, including a file that resolveFile rejects, gives the caller a null cursor
      // instead of an exception.
      return null;
    }
  }

  @Override
  public String getType(Uri uri) {
    // Matches on the full URI string and is case-sensitive, so "photo.JPG" or a URI with a
    // trailing query falls through to application/octet-stream.
    String path = uri.toString();

    if (path.endsWith(".jpg")) {
      return "image/jpeg";
    }

    if (path.endsWith(".png")) {
      return "image/png";
    }

    if (path.endsWith(".webp")) {
      return "image/webp";
    }

    if (path.endsWith(".zip")) {
      return "application/zip";
    }

    if (path.endsWith(".apk")) {
      return "application/vnd.android.package-archive";
    }

    return "application/octet-stream";
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Only the exact mode "r" is served; "w", "rw" or "rwt" are all reported as
    // FileNotFoundException.
    if (!"r".equals(mode)) {
      throw new FileNotFoundException();
    }

    return ParcelFileDescriptor.open(resolveFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  // Only regular files directly inside the cache's "shares" directory may be served
  public File resolveFile(Uri uri) throws FileNotFoundException {
    try {
      File sharedDirectory = new File(getContext().getCacheDir(), "shares").getCanonicalFile();
      // Canonicalizing resolves ".." and symbolic links, so a segment such as "../x" ends up
      // outside the directory and fails the parent check below. A URI with no last segment throws
      // here and is reported as FileNotFoundException.
      File file = new File(sharedDirectory, uri.getLastPathSegment()).getCanonicalFile();

      // Also rejects directories and files that do not exist.
      if (!file.getParentFile().equals(sharedDirectory) || !file.isFile()) {
        throw new Exception();
      }

      return file;
    } catch (Exception exception) {
      throw new FileNotFoundException();
    }
  }
}
