/*
 * Keeps downloaded images as files in a media-cache folder with a bounded total size.
 * downloadImage fetches a URL into memory under a per-file cap, writes it through a temporary file
 * and rename, then calls evictOldFiles. evictOldFiles deletes the oldest-modified files once the
 * folder passes MAX_BYTES. The constructor splits the server origin into host and port, and the
 * static helpers give a SHA-256 hex string and a lower-case extension.
 */
package unnamed;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Disk cache for downloaded images, trimmed by total size.
 */
public final class MediaCache {
    /**
     * Eviction starts above 192 MiB and trims down to 150 MiB, so a trim leaves room before the
     * next one.
     */
    private static final long MAX_BYTES = 192L * 1024L * 1024L;
    private static final long TARGET_BYTES = 150L * 1024L * 1024L;
    private static final long MAX_FILE_BYTES = 20L * 1024L * 1024L;
    public static final HashSet<String> imageExtensions = new HashSet<>(
        Arrays.asList("jpg", "jpeg", "png", "webp")
    );
    public final File cacheDir;
    public final String host;
    public final int port;

    public MediaCache(File filesDir, String serverOrigin) {
        cacheDir = new File(filesDir, "media-cache");
        String h = "";
        int p = 443;
        String protocol = "https";
        try {
            URL u = new URL(serverOrigin);
            protocol = u.getProtocol();
            h = u.getHost();
            try {
                // A URL without an explicit port reports -1, so p falls back to 443 for https and
                // to 80 otherwise.
                p = u.getPort() >= 0 ? u.getPort() : ("https".equals(protocol) ? 443 : 80);
            } catch (Exception ignored) {}
        } catch (Exception ignored) {
            // An unparsable origin leaves host empty and port at 443.
            h = "";
        }
        // Only an HTTPS origin yields a host.
        host = "https".equals(protocol) ? h : "";
        port = p;
    }

    /**
     * Each digest byte becomes two lower-case hex digits, so the result is 64 characters.
     */
    public static String sha256Hex(String s) throws java.io.UnsupportedEncodingException, java.security.NoSuchAlgorithmException {
        StringBuilder out = new StringBuilder(64);
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"))) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    public static String fileExtension(String u) {
        int q = u.lastIndexOf('.');
        // With no dot, or a dot at the very end, the result is empty; "b.JPG" gives "jpg".
        if (q < 0 || q == u.length() - 1) return "";
        return u.substring(q + 1).toLowerCase(Locale.ROOT);
    }

    public boolean downloadImage(File f, String target) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Accept", "image/*");
            connection.setRequestProperty("Cache-Control", "no-store");
            // Any status other than 200 returns false and writes nothing.
            if (connection.getResponseCode() != 200) return false;
            // The whole body is buffered first, so an oversized or empty response never creates a
            // file.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[65536]; int read;
                while ((read = input.read(chunk)) > 0) {
                    // The size is checked before each write, so a body one byte over 20 MiB fails
                    // and is not stored.
                    if (body.size() + read > MAX_FILE_BYTES) return false;
                    body.write(chunk, 0, read);
                }
            }
            if (body.size() == 0) return false;
            cacheDir.mkdirs();
            // Writing to a .tmp sibling and then renaming keeps a partly written file from
            // appearing under the final name.
            File tmp = new File(f.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) { out.write(body.toByteArray()); }
            // If the rename fails, the temporary file is removed and the download counts as
            // failed.
            if (!tmp.renameTo(f)) { tmp.delete(); return false; }
            Log.i("HousingMap", "MEDIA_CACHE store bytes=" + f.length());
            // Eviction runs after each successful store, so the new file is included in the total.
            evictOldFiles();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public void evictOldFiles() {
        File[] files = cacheDir.listFiles();
        // listFiles returns null when the folder is missing or unreadable, and then nothing is
        // done.
        if (files == null) return;
        List<File> list = new ArrayList<>();
        long total = 0;
        for (File f : files) { total += f.length(); list.add(f); }
        // Nothing is deleted until the total passes MAX_BYTES; for example, 190 MiB stays as is.
        if (total <= MAX_BYTES) return;
        // Files are sorted by last-modified time, oldest first, so the newest files are deleted
        // last.
        Collections.sort(list, Comparator.comparingLong(new ModifiedTimeFunction(0)));
        for (File f : list) {
            if (total <= TARGET_BYTES) break;
            long n = f.length();
            // The total drops only when a delete succeeds. For example, with 200 MiB in the
            // folder, deleting the oldest 30 MiB and then 25 MiB reaches 145 MiB, and the loop
            // stops.
            if (f.delete()) total -= n;
        }
    }
}
