/*
 * Robolectric tests of how MainActivity and SharePage answer what their web page asks of the host:
 * JavaScript alerts and confirms, file picking, back presses, window insets, theme and brightness,
 * the splash cover, link routing, certificate errors, share links and resume notices. Each test
 * drives the activity through the WebView's recorded clients and shadows. It then checks the
 * dialogs shown, the intents started and the scripts evaluated on the WebView. The confirm helper
 * and the Answers receiver together record how each JsResult ended, so a test can require that it
 * was settled exactly one way.
 */
package app.ralteria.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Installs RecordingWebView as an extra shadow for every test in this class, so shadowOf(webView)
 * can return the clients, loaded URLs and evaluated scripts that the checks read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PageJobsTest {
    /** A page's JsResult: its confirmations, and whether it was cancelled. */
    private static final class Answers implements JsResult.ResultReceiver {
        /**
         * Holds the value each time the JsResult reports completion; a second entry means the
         * result was settled twice.
         */
        final List<Boolean> given = new ArrayList<>();
        /**
         * Kept so answer() can ask this result's shadow whether cancel() was called.
         */
        JsResult result;

        public void onJsResultComplete(JsResult result) {
            // Called through JsResult when it completes; getResult() tells whether the page got a
            // positive answer.
            given.add(result.getResult());
        }

        /** "confirmed", "cancelled", or "" while unanswered; both at once fails. */
        String answer() {
            // The cancel flag comes from the shadow, not from the given list, so the two kinds of
            // ending are tracked apart.
            boolean cancelled = shadowOf(result).wasCancelled();
            // Fails on a second completion, or when the result was both cancelled and completed,
            // so each dialog may settle its result one way only.
            assertTrue(given.size() <= 1 && !(cancelled && !given.isEmpty()));
            // Cancellation is checked first; with no completion and no cancel the empty string
            // comes back, meaning the dialog has not answered yet.
            return cancelled ? "cancelled" : given.isEmpty() ? "" : "confirmed";
        }
    }

    /**
     * Sends a confirm (when confirm is true) or an alert through the chrome client, with a fresh
     * Answers wired to its JsResult. It idles so the dialog is up before the caller taps.
     */
    private static Answers confirm(WebChromeClient client, WebView view, boolean confirm) {
        Answers answers = new Answers();
        JsResult result = new JsResult(answers);
        // The receiver needs the result to query its cancel flag, and the result needs the
        // receiver to be built, so the link is set afterwards.
        answers.result = result;
        if (confirm) client.onJsConfirm(view, "https://appassets.androidplatform.net/assets/index.html", "删除这条记录？", result);
        else client.onJsAlert(view, "https://appassets.androidplatform.net/assets/index.html", "已保存", result);
        AppHost.idle();
        return answers;
    }

    @Test
    public void alertsAndConfirmsAreAnsweredExactlyOnce() {
        MainActivity app = Cloud.consentedApp();
        WebChromeClient client = shadowOf(app.webView).getWebChromeClient();
        Answers ok = confirm(client, app.webView, true);
        // The screen dump must list the message and then both buttons, confirm before cancel.
        assertTrue(AppHost.screen(app).contains("message: 删除这条记录？\nbutton: 确定\nbutton: 取消"));
        AppHost.tap("确定");
        assertEquals("confirmed", ok.answer());

        Answers no = confirm(client, app.webView, true);
        AppHost.tap("取消");
        assertEquals("cancelled", no.answer());

        Answers back = confirm(client, app.webView, false);
        // Cancelling the dialog itself, as the back key does, must cancel the result rather than
        // leave the page waiting.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        AppHost.idle();
        assertEquals("cancelled", back.answer());

        Answers closed = confirm(client, app.webView, false);
        AlertDialog open = ShadowAlertDialog.getLatestAlertDialog();
        // Destroying the activity while an alert is open must close the dialog and cancel its
        // result.
        app.onDestroy();
        AppHost.idle();
        assertFalse(open.isShowing());
        assertEquals("cancelled", closed.answer());
    }

    /**
     * Fixed chooser parameters for a multi-select image pick; createIntent gives a GET_CONTENT
     * intent for images, and title and filename hint are left null.
     */
    private static final class Picker extends WebChromeClient.FileChooserParams {
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        public int getMode() { return MODE_OPEN_MULTIPLE; }
        public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
    }

    @Test
    public void theFileChooserGivesAtMostTwelveContentUrisWhileTheBrokerPageIsReady() {
        MainActivity app = Cloud.consentedApp();
        List<Uri[]> delivered = new ArrayList<>();
        ValueCallback<Uri[]> callback = delivered::add;
        // Returning true tells the WebView that the callback will be answered later.
        assertTrue(shadowOf(app.webView).getWebChromeClient().onShowFileChooser(app.webView, callback, new Picker()));
        // The picker is started for result with request code 74, and the same code is passed back
        // to onActivityResult below.
        assertEquals(74, shadowOf(app).getNextStartedActivityForResult().requestCode);
        // The clip starts with one file URI, then the loop adds thirteen content URIs numbered 1
        // to 13, fourteen items in all.
        ClipData picked = ClipData.newRawUri("", Uri.parse("file:///sdcard/a.png"));
        for (int index = 1; index < 14; index++) picked.addItem(new ClipData.Item(Uri.parse("content://media/" + index)));
        Intent result = new Intent();
        result.setClipData(picked);
        app.onActivityResult(74, Activity.RESULT_OK, result);
        assertEquals(1, delivered.size());
        assertEquals(11, delivered.get(0).length);
        assertEquals("content://media/1", delivered.get(0)[0].toString());

        shadowOf(app.webView).getWebChromeClient().onShowFileChooser(app.webView, callback, new Picker());
        // With pageReady false even a valid pick is answered with null, so the page's callback
        // still completes without files.
        app.pageReady = false;
        app.onActivityResult(74, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertNull(delivered.get(1));

        shadowOf(app.webView).getWebChromeClient().onShowFileChooser(app.webView, callback, new Picker());
        // A cancelled pick also answers null, and the activity drops its stored callback.
        app.onActivityResult(74, Activity.RESULT_CANCELED, null);
        assertNull(delivered.get(2));
        assertNull(app.fileChooserCallback);
    }

    @Test
    public void backStaysOnlyWhenThePageHandledIt() {
        MainActivity app = Cloud.consentedApp();
        app.onBackPressed();
        // Back is first offered to the page as a script, and the activity waits for the value the
        // script returns.
        assertEquals("window.MapHost&&MapHost.back()", shadowOf(app.webView).getLastEvaluatedJavascript());
        // The value "true" means the page handled back itself, so the activity stays open.
        shadowOf(app.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(app.isFinishing());
        // The platform back callback takes the same path as onBackPressed.
        new unnamed.ActivityBackCallback(app).onBackInvoked();
        // Any other value, here "null", lets the activity finish.
        shadowOf(app.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(app.isFinishing());
    }

    @Test
    public void insetsReachThePageWithoutTheKeyboardAndAgainAfterAConfigurationChange() {
        MainActivity app = Cloud.consentedApp();
        // System bars of 96 at the top and 48 at the bottom, and a cutout of 40 on the left.
        WindowInsets bars = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 96, 0, 48))
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(40, 0, 0, 0)).build();
        app.webContainer.dispatchApplyWindowInsets(bars);
        String pushed = shadowOf(app.webView).getLastEvaluatedJavascript();
        // The pushed script sets CSS variables from the insets, e.g. a top inset of 96 becomes
        // '--safe-top' '96.0px', and it ends by firing a nativeinsets event.
        assertTrue(pushed, pushed.contains("'--safe-top','96.0px'") && pushed.contains("'--safe-left','40.0px'")
                && pushed.contains("'--native-safe-bottom','48.0px'") && pushed.endsWith("window.dispatchEvent(new Event('nativeinsets'));})()"));

        // With the keyboard shown, the native bottom inset is pushed as 0 instead of 48.
        app.webContainer.dispatchApplyWindowInsets(new WindowInsets.Builder(bars)
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 700)).setVisible(WindowInsets.Type.ime(), true).build());
        assertTrue(shadowOf(app.webView).getLastEvaluatedJavascript().contains("'--native-safe-bottom','0.0px'"));

        // Counting the scripts first lets the check see only what the configuration change caused.
        int before = AppHost.scripts(app).size();
        app.onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));
        AppHost.idle();
        assertTrue(AppHost.scriptsSince(app, before).stream().anyMatch(script -> script.contains("--safe-top")));
    }

    @Test
    public void themeAndBrightnessFollowThePage() throws Exception {
        MainActivity app = Cloud.consentedApp();
        Cloud.result(AppHost.ask(app, "theme", "{\"theme\":\"dark\"}"));
        // A dark theme from the page sets this status bar colour.
        assertEquals(Color.rgb(15, 23, 42), app.getWindow().getStatusBarColor());
        Cloud.result(AppHost.ask(app, "brightness", "{\"level\":0.6}"));
        assertEquals(0.6f, app.getWindow().getAttributes().screenBrightness, 1e-6);
        // The brightness override holds only while the activity is in the foreground: pause clears
        // it and resume restores 0.6.
        app.onPause();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, app.getWindow().getAttributes().screenBrightness, 1e-6);
        app.onResume();
        assertEquals(0.6f, app.getWindow().getAttributes().screenBrightness, 1e-6);

        // A new launch starts with the dark status bar, so the page's theme choice outlives the
        // activity.
        MainActivity next = AppHost.launch().get();
        assertEquals(Color.rgb(15, 23, 42), next.getWindow().getStatusBarColor());
    }

    @Test
    public void theSplashCoverStaysUntilThePageHasDrawnOrFailed() {
        Cloud.consentedApp();
        MainActivity app = AppHost.launch().get();
        // The splash view stays attached until the page has loaded.
        assertNotNull(app.splashController.view.getParent());
        AppHost.pageLoaded(app);
        // After load the controller drops its view and marks itself dismissed.
        assertNull(app.splashController.view);
        assertTrue(app.splashController.dismissed);

        MainActivity failing = AppHost.launch().get();
        // A main-frame load error also removes the cover, so a failed page is not left hidden
        // behind it.
        shadowOf(failing.webView).getWebViewClient().onReceivedError(failing.webView, request("https://appassets.androidplatform.net/assets/index.html", true), null);
        assertNull(failing.splashController.view);
    }

    /**
     * Builds a main-frame GET request for the URL; gesture says whether a user tap started it,
     * which the link checks below depend on.
     */
    private static WebResourceRequest request(String url, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void onlyListedLinksOpenOutsideAndCertificateErrorsCancel() {
        MainActivity app = Cloud.consentedApp();
        android.webkit.WebViewClient client = shadowOf(app.webView).getWebViewClient();
        // A mail link is handled by the app and handed on with ACTION_SENDTO.
        assertTrue(client.shouldOverrideUrlLoading(app.webView, request("mailto:contact@app.example", true)));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app).getNextStartedActivity().getAction());
        // Each listed address opens outside the app when tapped, and the started intent carries
        // the same URL.
        for (String url : new String[]{"https://map.app.example/about", "https://www.openstreetmap.org/copyright"}) {
            client.shouldOverrideUrlLoading(app.webView, request(url, true));
            assertEquals(url, shadowOf(app).getNextStartedActivity().getData().toString());
        }
        // Without a gesture even a listed link starts nothing.
        client.shouldOverrideUrlLoading(app.webView, request("https://map.app.example/about", false));
        assertNull(shadowOf(app).getNextStartedActivity());
        // An unlisted address starts nothing and shows a notice dialog instead.
        client.shouldOverrideUrlLoading(app.webView, request("https://evil.example/", true));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("此链接无法在应用中打开", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A one-element array lets the anonymous handler count its cancel() calls.
        int[] cancelled = {0};
        client.onReceivedSslError(app.webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0]++;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://map.app.example/"));
        // An untrusted certificate must lead to exactly one cancel.
        assertEquals(1, cancelled[0]);
    }

    @Test
    public void shareLinksOpenTheSharePageWhichKeepsCookiesOnlyWhileOpen() {
        AppHost.newProcess();
        // A share link opened in the main activity is forwarded to SharePage.
        MainActivity app = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://map.app.example/s/ab12CD"))).setup().get();
        Intent forwarded = shadowOf(app).getNextStartedActivity();
        assertEquals(SharePage.class.getName(), forwarded.getComponent().getClassName());

        ActivityController<SharePage> page = Robolectric.buildActivity(SharePage.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("housingmap://open?share=ab12CD"))).setup();
        // The share code from the custom scheme is upper-cased, ab12CD becoming AB12CD, and loaded
        // as a share page on the site.
        assertEquals("https://map.app.example/s/AB12CD", shadowOf(page.get().webView).getLastLoadedUrl());
        // The first child of the WebView's parent is the back button shown above the page.
        assertEquals("‹ 返回房源地图", ((Button) ((LinearLayout) page.get().webView.getParent()).getChildAt(0)).getText().toString());
        // Cookies are accepted while a share page is open.
        assertTrue(CookieManager.getInstance().acceptCookie());

        Answers alert = confirm(shadowOf(page.get().webView).getWebChromeClient(), page.get().webView, false);
        // Destroying the page cancels its open alert and turns cookie acceptance off again.
        page.destroy();
        AppHost.idle();
        assertEquals("cancelled", alert.answer());
        assertFalse(CookieManager.getInstance().acceptCookie());

        // A share link on another host makes SharePage finish at once.
        SharePage other = Robolectric.buildActivity(SharePage.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/s/ab12CD"))).setup().get();
        assertTrue(other.isFinishing());
    }

    @Test
    public void theBackButtonOfTheSharePageCloses() {
        SharePage page = Robolectric.buildActivity(SharePage.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("housingmap://open?share=ab12CD"))).setup().get();
        ((LinearLayout) page.webView.getParent()).getChildAt(0).performClick();
        // Clicking the back button above the page finishes the share page.
        assertTrue(page.isFinishing());
    }

    @Test
    public void thePageIsToldWhenTheAppResumes() {
        MainActivity app = Cloud.consentedApp();
        // Only scripts evaluated after onResume are checked, and they must include the resumed
        // notice.
        int before = AppHost.scripts(app).size();
        app.onResume();
        assertTrue(AppHost.scriptsSince(app, before).contains("window.MapHost&&MapHost.resumed()"));
    }
}
