package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public abstract class ShareHelper {
    /**
     * Start-up check of the installed package: the pages and configuration that every start loads
     * must be bundled. A missing one means a damaged install (SecurityException).
     */
    public static void initialize(Activity activity) {
        for (String name : new String[]{"native-config.json", "index.html", "demo.html"}) {
            try (InputStream ignored = activity.getAssets().open(name)) {
            } catch (Exception missing) {
                throw new SecurityException("ASSET_MISSING " + name);
            }
        }
    }

    /** Spaces, hyphens, dots and brackets are dropped; what is left must be digits with an optional leading +. */
    public static String normalizePhone(String raw) {
        String number = raw == null ? "" : raw.replaceAll("[\\s().-]", "");
        if (!number.matches("\\+?[0-9]{3,20}")) throw new IllegalArgumentException("PHONE_INVALID");
        return number;
    }

    /**
     * Extracts at most max image entries (by extension) into dir under flat names of their own,
     * so no entry name can place a file outside dir.
     */
    public static ArrayList<File> extractImages(File zip, File dir, int max) throws Exception {
        ArrayList<File> images = new ArrayList<>();
        try (ZipInputStream input = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while (images.size() < max && (entry = input.getNextEntry()) != null) {
                String extension = MediaCache.fileExtension(entry.getName());
                if (entry.isDirectory() || !MediaCache.imageExtensions.contains(extension)) continue;
                File image = new File(dir, "room-" + System.nanoTime() + "-" + images.size() + "." + extension);
                images.add(image);
                try (OutputStream output = new FileOutputStream(image)) {
                    input.transferTo(output);
                }
            }
        } catch (Exception error) {
            for (File image : images) image.delete();
            throw error;
        }
        return images;
    }

    /** One chooser with every file as a content URI of the share provider. */
    public static void shareImages(Activity activity, ArrayList<File> files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files)
            uris.add(new Uri.Builder().scheme("content").authority("app.ralteria.mobile.files")
                    .appendPath(file.getName()).build());
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ClipData clip = ClipData.newRawUri("房源图片", uris.get(0));
        for (int index = 1; index < uris.size(); index++) clip.addItem(new ClipData.Item(uris.get(index)));
        intent.setClipData(clip);
        activity.startActivity(Intent.createChooser(intent, "分享房源图片"));
    }

    /** Copies each file into the phone's pictures through MediaStore; returns how many were saved. */
    public static int saveImages(Activity activity, ArrayList<File> files) throws Exception {
        ContentResolver resolver = activity.getContentResolver();
        int saved = 0;
        for (File file : files) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + MediaCache.fileExtension(file.getName()).replace("jpg", "jpeg"));
            if (Build.VERSION.SDK_INT >= 29) values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/房源地图");
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new Exception("IMAGE_SAVE_FAILED");
            try (InputStream input = new FileInputStream(file); OutputStream output = resolver.openOutputStream(uri)) {
                if (output == null) throw new Exception("IMAGE_SAVE_FAILED");
                input.transferTo(output);
            }
            file.delete();
            saved++;
        }
        return saved;
    }

    public static Exception manifestRejected() {
        return new Exception("UPDATE_MANIFEST_REJECTED");
    }

    /** A signed manifest for another application is refused. */
    public static void checkManifestApplication(String applicationId, JSONObject manifest) {
        if (applicationId.isEmpty() || !applicationId.equals(manifest.optString("applicationId")))
            throw new IllegalArgumentException("UPDATE_APPLICATION_MISMATCH");
    }
}
