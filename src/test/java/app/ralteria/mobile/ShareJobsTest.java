/*
 * Robolectric tests of MainActivity's sharing and caching: saving or sharing room images, sharing
 * an image archive, text or a file through a chooser, the ShareProvider that serves the shares
 * folder, request interception in the WebViewClient, and trimming of the media cache and of old
 * shared files. Tests call the page bridge through AppHost, tap dialog items and let background
 * work settle. They then check the answer under its request id against insert statements, started
 * intents and files in the cache. Shared files are written to the cache's shares folder and
 * exposed as content URIs of the app.ralteria.mobile.files authority, and several checks tie the
 * two together by file name.
 */
package app.ralteria.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import unnamed.AppWebViewClient;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ShareJobsTest {
    /**
     * Takes the next started activity, requires it to be a chooser, and returns the intent wrapped
     * inside it.
     */
    private static Intent chosen(MainActivity app) {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void roomImagesAreSavedToThePhoneOrSharedAsContentUris() throws Exception {
        MainActivity app = Cloud.consentedApp();
        Cloud.signedUp(app);
        // The call with id r1 opens a choice dialog and is answered only after an item is picked.
        AppHost.call(app, "r1", "roomImages", "{\"room_id\":\"R1001\"}");
        String screen = AppHost.screen(app);
        assertTrue(screen, screen.contains("dialog: 分享该房间的全部图片\n") && screen.contains("item: 保存到手机相册\nitem: 分享全部图片给客户\nbutton: 取消"));
        // While that dialog waits, a second roomImages request fails at once with
        // ROOM_IMAGES_UNAVAILABLE.
        assertEquals("ROOM_IMAGES_UNAVAILABLE", Cloud.error(AppHost.ask(app, "roomImages", "{\"room_id\":\"R1001\"}")));
        AppHost.tap("保存到手机相册");
        // Saving finishes in the background, so the test settles before reading the answer.
        AppHost.settle(app);
        // Three images are saved, each one insert into the external images collection.
        assertEquals(3, ((JSONObject) Cloud.result(AppHost.answer(app, "r1"))).getInt("saved"));
        assertEquals(3, shadowOf(app.getContentResolver()).getInsertStatements().size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(app.getContentResolver()).getInsertStatements().get(0).getUri());

        AppHost.call(app, "r2", "roomImages", "{\"room_id\":\"R1002\"}");
        AppHost.tap("分享全部图片给客户");
        AppHost.settle(app);
        assertEquals(3, ((JSONObject) Cloud.result(AppHost.answer(app, "r2"))).getInt("sharedToSystem"));
        Intent send = chosen(app);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The three streams are content URIs of the provider's authority, each backed by a file in
        // the cache's shares folder.
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, uris.size());
        assertEquals("app.ralteria.mobile.files", uris.get(0).getAuthority());
        assertTrue(new File(new File(app.getCacheDir(), "shares"), uris.get(2).getLastPathSegment()).isFile());
    }

    @Test
    public void cancellingOrLackingConsentOrPermissionAnswersWithoutImages() throws Exception {
        AppHost.newProcess();
        MainActivity app = AppHost.launch().get();
        AppHost.tap("先体验");
        // Without consent, choosing to share answers CONSENT_REQUIRED.
        AppHost.call(app, "d1", "roomImages", "{\"room_id\":\"R1001\"}");
        AppHost.tap("分享全部图片给客户");
        AppHost.settle(app);
        assertEquals("CONSENT_REQUIRED", Cloud.error(AppHost.answer(app, "d1")));

        AppHost.call(app, "d2", "roomImages", "{\"room_id\":\"R1001\"}");
        // Cancel answers with a null result and leaves no photo work pending.
        AppHost.tap("取消");
        assertEquals(JSONObject.NULL, AppHost.answer(app, "d2").get("result"));
        assertFalse(app.photoPending);
        AppHost.call(app, "back", "roomImages", "{\"room_id\":\"R1001\"}");
        // Dismissing the dialog by cancel also answers null.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().cancel();
        AppHost.idle();
        assertEquals(JSONObject.NULL, AppHost.answer(app, "back").get("result"));

        // At SDK 28 saving needs the storage permission, requested with code 42.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            AppHost.call(app, "d3", "roomImages", "{\"room_id\":\"R1001\"}");
            AppHost.tap("保存到手机相册");
            assertEquals(42, shadowOf(app).getLastRequestedPermission().requestCode);
            // Denying the permission answers PHOTO_PERMISSION_REQUIRED.
            app.onRequestPermissionsResult(42, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    new int[]{PackageManager.PERMISSION_DENIED});
            AppHost.settle(app);
            assertEquals("PHOTO_PERMISSION_REQUIRED", Cloud.error(AppHost.answer(app, "d3")));
        } finally {
            // The SDK level is set back even when an assertion fails, so later tests run at 35.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void anImageArchiveOfThePublicSiteIsOfferedAsAZip() throws Exception {
        MainActivity app = Cloud.consentedApp();
        Cloud.signedUp(app);
        // room_media returns the archive's path under result.zip, which is appended to the site
        // address.
        JSONObject room = ((JSONObject) Cloud.result(AppHost.ask(app, "mapApi", "{\"action\":\"room_media\",\"data\":{\"room_id\":\"R1003\"}}"))).getJSONObject("result");
        Cloud.result(AppHost.ask(app, "imageArchive", "{\"url\":\"https://map.app.example" + room.getString("zip") + "\"}"));
        Intent send = chosen(app);
        // The archive goes out as application/zip, with a non-empty copy in the shares folder.
        assertEquals("application/zip", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(new File(app.getCacheDir(), "shares"), uri.getLastPathSegment()).length() > 0);

        // Another host gives URL_NOT_ALLOWED, and a missing archive on the site gives
        // ZIP_FETCH_FAILED.
        assertEquals("URL_NOT_ALLOWED", Cloud.error(AppHost.ask(app, "imageArchive", "{\"url\":\"https://elsewhere.example/zips/a.zip\"}")));
        assertEquals("ZIP_FETCH_FAILED", Cloud.error(AppHost.ask(app, "imageArchive", "{\"url\":\"https://map.app.example/zips/missing.zip\"}")));
    }

    @Test
    public void sharedTextAndFilesGoThroughOneChooser() throws Exception {
        MainActivity app = Cloud.consentedApp();
        Cloud.result(AppHost.ask(app, "share", "{\"title\":\"房源\",\"text\":\"两室一厅\",\"url\":\"https://map.app.example/s/AB12CD\"}"));
        Intent text = chosen(app);
        // Text and URL are joined with a newline, and the title is not part of EXTRA_TEXT.
        assertEquals("两室一厅\nhttps://map.app.example/s/AB12CD", text.getStringExtra(Intent.EXTRA_TEXT));

        String base64 = Base64.encodeToString("看房清单".getBytes("UTF-8"), Base64.NO_WRAP);
        // A name holding '../' and a space tests how stored names are cleaned.
        Cloud.result(AppHost.ask(app, "share", "{\"file\":{\"name\":\"../清单 1.txt\",\"type\":\"text/plain\",\"base64\":\"" + base64 + "\"}}"));
        Intent file = chosen(app);
        Uri uri = file.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stored name ends in '-.._清单_1.txt': the slash and the space each became an
        // underscore, after a prefix and a dash.
        assertTrue(uri.getLastPathSegment(), uri.getLastPathSegment().endsWith("-.._清单_1.txt"));
        assertEquals("看房清单", new String(Files.readAllBytes(new File(new File(app.getCacheDir(), "shares"), uri.getLastPathSegment()).toPath()), "UTF-8"));

        // One byte over 20 MiB is refused with FILE_TOO_LARGE.
        String large = Base64.encodeToString(new byte[20 * 1024 * 1024 + 1], Base64.NO_WRAP);
        assertEquals("FILE_TOO_LARGE", Cloud.error(AppHost.ask(app, "share", "{\"file\":{\"name\":\"a.zip\",\"base64\":\"" + large + "\"}}")));
    }

    @Test
    public void theShareProviderServesOnlyFilesOfTheSharesFolder() throws Exception {
        // The provider is set up under the same authority that the share intents use.
        ShareProvider provider = Robolectric.setupContentProvider(ShareProvider.class, "app.ralteria.mobile.files");
        File shares = new File(provider.getContext().getCacheDir(), "shares");
        shares.mkdirs();
        Files.write(new File(shares, "room-1.png").toPath(), new byte[]{1, 2, 3});
        // A file outside the shares folder, reachable only by climbing out of it.
        Files.write(new File(provider.getContext().getCacheDir(), "secret.txt").toPath(), new byte[]{9});
        Uri uri = Uri.parse("content://app.ralteria.mobile.files/room-1.png");

        // A query gives the display name in column 0 and the size, 3 bytes, in column 1.
        try (Cursor cursor = provider.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("room-1.png", cursor.getString(0));
            assertEquals(3, cursor.getLong(1));
        }
        assertEquals("image/png", provider.getType(uri));
        try (ParcelFileDescriptor descriptor = provider.openFile(uri, "r");
             FileInputStream input = new FileInputStream(descriptor.getFileDescriptor())) {
            assertArrayEquals(new byte[]{1, 2, 3}, input.readAllBytes());
        }
        // An encoded '../' path gives null from query.
        assertNull(provider.query(Uri.parse("content://app.ralteria.mobile.files/..%2Fsecret.txt"), null, null, null, null));
        // Traversal, a missing file and a write mode must each throw FileNotFoundException; any
        // open that succeeds fails the test.
        for (String[] refused : new String[][]{{"..%2Fsecret.txt", "r"}, {"gone.png", "r"}, {"room-1.png", "rw"}}) {
            try {
                provider.openFile(Uri.parse("content://app.ralteria.mobile.files/" + refused[0]), refused[1]);
                throw new AssertionError(refused[0] + " " + refused[1]);
            } catch (FileNotFoundException expected) {
            }
        }
    }

    /**
     * A sub-resource GET with no gesture, the kind of request made for images and scripts.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void pageImagesAreCachedOnceAndBundledAssetsServed() throws Exception {
        MainActivity app = Cloud.consentedApp();
        AppWebViewClient client = (AppWebViewClient) shadowOf(app.webView).getWebViewClient();
        // A nanoTime suffix gives a fresh URL, so no earlier test can have cached it.
        String image = "https://map.app.example/media/cache-" + System.nanoTime() + ".png";
        String path = Uri.parse(image).getPath();
        // Two fetches of the same image cause one recorded request; the second is served from
        // cache with the same bytes.
        WebResourceResponse first = client.shouldInterceptRequest(app.webView, get(image));
        WebResourceResponse second = client.shouldInterceptRequest(app.webView, get(image));
        assertEquals("image/png", second.getMimeType());
        assertArrayEquals(first.getData().readAllBytes(), second.getData().readAllBytes());
        assertEquals(1, Cloud.requests(path));
        // API paths and media on other hosts are not intercepted, and null lets the WebView load
        // them itself.
        assertNull(client.shouldInterceptRequest(app.webView, get("https://map.app.example/api/x.png")));
        assertNull(client.shouldInterceptRequest(app.webView, get("https://tiles.example/media/a.png")));

        // Bundled page scripts are served from assets with a JavaScript type.
        WebResourceResponse page = client.shouldInterceptRequest(app.webView, get("https://appassets.androidplatform.net/assets/page.js"));
        assertEquals("application/javascript", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("window.MapHost"));
        // The config file, a traversal and a missing asset each get status 404.
        for (String other : new String[]{"/assets/native-config.json", "/assets/../x.html", "/assets/missing.html"})
            assertEquals(other, 404, client.shouldInterceptRequest(app.webView, get("https://appassets.androidplatform.net" + other)).getStatusCode());
    }

    @Test
    public void theMediaCacheTrimsOldestFirstPastItsLimit() throws Exception {
        MainActivity app = Cloud.consentedApp();
        File dir = app.mediaCache.cacheDir;
        dir.mkdirs();
        long mib = 1024L * 1024L;
        // 30, 45, 45 and 45 MiB, 165 MiB in all, with rising modification times, so f0 is the
        // oldest.
        long[] sizes = {30, 45, 45, 45};
        File[] files = new File[sizes.length];
        for (int index = 0; index < files.length; index++) {
            files[index] = new File(dir, "f" + index);
            resize(files[index], sizes[index] * mib);
            files[index].setLastModified(1_000_000L * (index + 1));
        }
        // At 165 MiB nothing is removed.
        app.mediaCache.evictOldFiles();
        for (File file : files) assertTrue(file.exists());
        // Growing f3 to 75 MiB makes 195 MiB; the two oldest files go, leaving 120 MiB.
        resize(files[3], 75 * mib);
        app.mediaCache.evictOldFiles();
        assertFalse(files[0].exists());
        assertFalse(files[1].exists());
        assertTrue(files[2].exists() && files[3].exists());
    }

    private static void resize(File target, long length) throws Exception {
        // Mode "rw" creates the file if it is absent, and setLength then fixes its size.
        try (RandomAccessFile file = new RandomAccessFile(target, "rw")) {
            file.setLength(length);
        }
    }

    @Test
    public void staleSharedFilesAreRemovedAtStart() throws Exception {
        AppHost.newProcess();
        File shares = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "shares");
        shares.mkdirs();
        File old = new File(shares, "old.zip");
        File fresh = new File(shares, "fresh.zip");
        assertTrue(old.createNewFile() && fresh.createNewFile());
        // Just over an hour old: 3 600 001 ms plus another second.
        old.setLastModified(System.currentTimeMillis() - 3_600_001L - 1000L);
        // Launching alone clears shared files older than an hour, while fresh ones stay.
        AppHost.launch();
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }
}
