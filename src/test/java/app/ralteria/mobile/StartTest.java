/*
 * Tests what the app does at start under Robolectric. On the first launch a consent dialog appears
 * and no page is loaded. Agreeing stores consent in the secure store and loads the broker page,
 * and a later launch loads that page with no dialog. Trying first loads the demo page and stores
 * nothing. A damaged bundled config ends in a failure dialog. Each test begins with
 * AppHost.newProcess. BrokenConfigAssets feeds the damaged config by shadowing AssetManager.
 */
package app.ralteria.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class StartTest {
    /**
     * Both pages are served from the WebView asset origin, so index.html and demo.html are checked
     * under this prefix.
     */
    private static final String PAGES = "https://appassets.androidplatform.net/assets/";

    @Before
    public void newProcess() {
        AppHost.newProcess();
    }

    @Test
    public void consentIsAskedOnceThenTheBrokerPageLoads() throws Exception {
        MainActivity first = AppHost.launch().get();
        String screen = AppHost.screen(first);
        assertTrue(screen, screen.contains("dialog: 欢迎使用房源地图"));
        assertTrue(screen.contains("button: 同意并继续") && screen.contains("button: 先体验"));
        // No page may load until a consent choice is made.
        assertEquals(null, shadowOf(first.webView).getLastLoadedUrl());

        AppHost.tap("同意并继续");
        // Agreeing stores the consent as "1".
        assertEquals("1", first.secureStore.decryptString("consent"));
        assertEquals(PAGES + "index.html", shadowOf(first.webView).getLastLoadedUrl());

        // Clears the first launch's dialog, so the null check after the second launch proves that
        // launch showed none.
        ShadowAlertDialog.reset();
        MainActivity second = AppHost.launch().get();
        assertEquals(PAGES + "index.html", shadowOf(second.webView).getLastLoadedUrl());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void tryingFirstLoadsTheDemoPageAndStoresNoConsent() throws Exception {
        MainActivity activity = AppHost.launch().get();
        AppHost.tap("先体验");
        assertEquals(PAGES + "demo.html", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("demo", activity.mapMode);
        // A missing consent reads back as an empty string, not null.
        assertEquals("", activity.secureStore.decryptString("consent"));
    }

    @Test
    @Config(shadows = {RecordingWebView.class, BrokenConfigAssets.class})
    public void aConfigThatDoesNotParseEndsInTheFailureDialog() {
        MainActivity activity = AppHost.launch().get();
        String screen = AppHost.screen(activity);
        assertTrue(screen, screen.contains("message: 应用初始化失败，请重新打开"));
        AppHost.tap("关闭");
        assertTrue(activity.isFinishing());
        // The screen was captured before the tap, so the failure dialog showed instead of the
        // consent dialog.
        assertFalse(screen.contains("欢迎使用房源地图"));
    }

    /** Bundled assets as installed, but native-config.json damaged. */
    @Implements(value = AssetManager.class, minSdk = 34)
    public static class BrokenConfigAssets extends ShadowArscAssetManager14 {
        @RealObject
        private AssetManager real;

        @Implementation
        protected InputStream open(String name, int mode) throws java.io.IOException {
            // The JSON breaks off after a key that has no value, so the config cannot parse.
            if (name.equals("native-config.json")) return new ByteArrayInputStream("{\"publicOrigin\":".getBytes());
            // The Direct reflector calls the real AssetManager.open and skips this shadow, so any
            // other asset opens as installed with no recursion.
            return Reflector.reflector(Assets.class, real).open(name, mode);
        }

        @ForType(AssetManager.class)
        interface Assets {
            @Direct
            InputStream open(String name, int mode);
        }
    }
}
