/*
 * Tests bridge methods that reach the system, each called through AppHost.ask on an app from
 * Cloud.consentedApp. The answer's result or error code is read with Cloud.result or Cloud.error.
 * Several tests delete the stored consent from the "vault" preferences and then expect
 * CONSENT_REQUIRED. The pay test calls the WeChat SDK's g entry points in order and reads back
 * JSON log entries under one tag. The last test checks ErrorLogger and ActivityOptionsHelper
 * directly.
 */
package app.ralteria.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import com.tencent.mm.opensdk.a.g;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.io.File;
import java.security.MessageDigest;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import app.ralteria.mobile.wxapi.WXEntryActivity;
import unnamed.ActivityOptionsHelper;
import unnamed.BridgeIntConsumer;
import unnamed.ErrorLogger;
import unnamed.WebBridge;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class SystemJobsTest {
    @Test
    public void theSessionHashIsTheSignedInUidsDigest() throws Exception {
        MainActivity app = Cloud.consentedApp();
        // Before any sign-up there is no session, and the hash is an empty string.
        assertEquals("", ((JSONObject) Cloud.result(AppHost.ask(app, "sessionHash", "{}"))).getString("hash"));
        Cloud.signedUp(app);
        String uid = new JSONObject(app.secureStore.decryptString("session")).getString("uid");
        // Expected value: SHA-256 over the uid's UTF-8 bytes, Base64 without line breaks. The uid
        // comes from the "session" JSON in the secure store.
        String expected = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(uid.getBytes("UTF-8")), Base64.NO_WRAP);
        assertEquals(expected, ((JSONObject) Cloud.result(AppHost.ask(app, "sessionHash", "{}"))).getString("hash"));
    }

    @Test
    public void dialOpensTheDialerForACleanedNumber() throws Exception {
        MainActivity app = Cloud.consentedApp();
        // With activity checking on, starting an intent that nothing resolves fails, so the first
        // dial reports DIALER_UNAVAILABLE.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("DIALER_UNAVAILABLE", Cloud.error(AppHost.ask(app, "dial", "{\"number\":\"138 0000 0000\"}")));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.android.dialer";
        dialer.activityInfo.name = "Dialer";
        // Only "tel:+8613800000000" resolves. So "+86 (138) 0000-0000" must lose its spaces,
        // brackets and hyphen and keep the leading plus to reach the dialer.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+8613800000000")), dialer);
        Cloud.result(AppHost.ask(app, "dial", "{\"number\":\"+86 (138) 0000-0000\"}"));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+8613800000000", dial.getData().toString());
        // Text with no digits is PHONE_INVALID rather than a dial.
        assertEquals("PHONE_INVALID", Cloud.error(AppHost.ask(app, "dial", "{\"number\":\"call me\"}")));
    }

    @Test
    public void weChatShareValidatesAndIsNotConfigured() throws Exception {
        MainActivity app = Cloud.consentedApp();
        // A six-character code of capitals and digits passes validation, then fails on the missing
        // WeChat setup.
        assertEquals("WECHAT_NOT_CONFIGURED", Cloud.error(AppHost.ask(app, "wechatShare", "{\"code\":\"AB12CD\"}")));
        // Each is rejected: a lowercase code, an extra key, and a missing code.
        for (String bad : new String[]{"{\"code\":\"ab12cd\"}", "{\"code\":\"AB12CD\",\"x\":1}", "{}"})
            assertEquals(bad, "WECHAT_SHARE_INVALID", Cloud.error(AppHost.ask(app, "wechatShare", bad)));
        app.getSharedPreferences("vault", 0).edit().remove("consent").commit();
        assertEquals("CONSENT_REQUIRED", Cloud.error(AppHost.ask(app, "wechatShare", "{\"code\":\"AB12CD\"}")));
        // Consent is still absent here, yet demo mode reports DEMO_NETWORK_DISABLED instead of
        // CONSENT_REQUIRED.
        app.loadPage("demo");
        assertEquals("DEMO_NETWORK_DISABLED", Cloud.error(AppHost.ask(app, "wechatShare", "{\"code\":\"AB12CD\"}")));
        // The WeChat callback activity finishes as soon as it is set up.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
    }

    @Test
    public void updatesAreCheckedAgainstTheReleaseKeyBeforeAnythingIsDownloaded() throws Exception {
        MainActivity app = Cloud.consentedApp();
        // CloudStub signs its manifest with its own key, not the release key, so the check fails
        // before any download.
        assertEquals("UPDATE_MANIFEST_REJECTED", Cloud.error(AppHost.ask(app, "update", "{\"action\":\"check\"}")));
        // Order is enforced: download needs a passed check, and install needs a finished download.
        assertEquals("UPDATE_NOT_CHECKED", Cloud.error(AppHost.ask(app, "update", "{\"action\":\"download\"}")));
        assertEquals("UPDATE_NOT_DOWNLOADED", Cloud.error(AppHost.ask(app, "update", "{\"action\":\"install\"}")));
        assertEquals("ACTION_NOT_ALLOWED", Cloud.error(AppHost.ask(app, "update", "{\"action\":\"sideload\"}")));
        Cloud.result(AppHost.ask(app, "update", "{\"action\":\"settings\"}"));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:app.ralteria.mobile", settings.getData().toString());

        File part = new File(app.getCacheDir(), "update.part");
        WebBridge bridge = (WebBridge) shadowOf(app.webView).getJavascriptInterface("MapAndroid");
        // Downloads straight into update.part, bypassing the rejected check. The size passed
        // matches the 256 * 1024 zero bytes CloudStub serves at /update/app.apk. Progress is
        // reported through the MapAndroid bridge.
        app.appUpdater.downloadFile("https://map.app.example/update/app.apk", part, 256 * 1024, new BridgeIntConsumer(bridge));
        // Runs the progress scripts posted to the UI thread, so they are recorded before being
        // read.
        AppHost.idle();
        List<String> progress = AppHost.scripts(app).stream().filter(script -> script.contains("updateProgress")).collect(Collectors.toList());
        // The first progress report is some whole percent; the last must be exactly 100.
        assertTrue(progress.get(0), progress.get(0).matches("window.MapHost&&MapHost.updateProgress\\(\\d+\\)"));
        assertEquals("window.MapHost&&MapHost.updateProgress(100)", progress.get(progress.size() - 1));

        app.getSharedPreferences("vault", 0).edit().remove("consent").commit();
        assertEquals("CONSENT_REQUIRED", Cloud.error(AppHost.ask(app, "update", "{\"action\":\"check\"}")));
    }

    /**
     * Parses each log message under the pay-report tag as JSON, in log order. Each call re-reads
     * the whole log.
     */
    private static List<JSONObject> payEvents() throws Exception {
        List<JSONObject> events = new java.util.ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MicroMsg.SDK.PayReport")) events.add(new JSONObject(item.msg));
        return events;
    }

    @Test
    public void aPayIsReportedFromRequestThroughLaunchToResponse() throws Exception {
        PayReq pay = new PayReq();
        pay.prepayId = "wx-prepay-1";
        pay.partnerId = "1900000109";
        g.a(RuntimeEnvironment.getApplication(), "wx0123456789abcdef", pay);
        g.d("check_installed");
        g.a(RuntimeEnvironment.getApplication());
        g.a("launch_wechat", "6.8.0");
        List<JSONObject> launched = payEvents();
        assertEquals(List.of("pay_start/start", "pay_launch/start", "pay_launch/check_installed", "pay_launch/launch_wechat"),
                launched.stream().map(event -> event.optString("phase") + "/" + event.optString("step")).collect(Collectors.toList()));
        // The transaction from the first event must come back on the response event below.
        String transaction = launched.get(0).getString("transaction");
        assertEquals("success", launched.get(3).getString("level"));

        g.a(RuntimeEnvironment.getApplication(), "wx0123456789abcdef", "pay", "wx-prepay-1", -2, "user cancelled");
        // Skips the four launch events and takes the two logged for the response.
        List<JSONObject> responded = payEvents().subList(4, 6);
        assertEquals("resp_received", responded.get(1).getString("step"));
        // Response code -2 is reported as "cancel".
        assertEquals("cancel", responded.get(1).getString("result"));
        assertEquals(transaction, responded.get(1).getString("transaction"));
        assertEquals("e2e", responded.get(1).getString("duration_kind"));

        g.a(RuntimeEnvironment.getApplication(), "wx0123456789abcdef", pay);
        // A second request whose launch fails; the last event must be a failure with that reason.
        g.a(RuntimeEnvironment.getApplication(), "launch_wechat", null, "not_installed", "no_app");
        JSONObject failed = payEvents().get(payEvents().size() - 1);
        assertEquals("fail", failed.getString("level"));
        assertEquals("not_installed", failed.getString("reason"));
    }

    @Test
    public void errorsAreLoggedAndBackgroundStartsAllowed() {
        StringBuilder message = new StringBuilder("update failed: ");
        ErrorLogger.logError(new Exception("UPDATE_CHECK_FAILED"), message, "HousingMap");
        // The logged message is the builder's text followed by the exception message.
        assertEquals("update failed: UPDATE_CHECK_FAILED", ShadowLog.getLogsForTag("HousingMap").get(0).msg);
        ActivityOptions options = ActivityOptions.makeBasic();
        ActivityOptionsHelper.setBackgroundStartMode(options);
        // The helper sets the pending-intent background start mode to allowed.
        assertEquals(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED, options.getPendingIntentBackgroundActivityStartMode());
    }
}
