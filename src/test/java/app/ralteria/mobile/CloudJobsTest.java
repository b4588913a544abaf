/*
 * Drives the bridge end to end against the stub server that Cloud.control reaches. Most tests
 * start from a fresh app with consent through Cloud.consentedApp, and each answer is read as a
 * result or an error code. Covered here: sign-up, sign-in and sign-out with local clean-up; phone
 * verification tokens; access-token refresh; the mapApi allow list and catalog caching; the
 * payload stores; proxy URL rules; announcement acknowledgement; and the consent and demo gates.
 * Usernames come from random UUIDs and phone numbers from System.nanoTime, so repeated runs
 * against one server are unlikely to reuse an account.
 */
package app.ralteria.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.Anchor;

/**
 * Robolectric supplies the Android framework, and RecordingWebView is installed as a shadow for
 * every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class CloudJobsTest {
    /**
     * Request for the full listings dataset, used both to fill the catalog cache and as a call
     * that needs a session.
     */
    private static final String FULL = "{\"action\":\"listings_full\",\"data\":{}}";

    @Test
    public void signUpSignInAndSignOutClearsEverythingLocal() throws Exception {
        MainActivity app = Cloud.consentedApp();
        String name = Cloud.signedUp(app);
        // The uid from state after sign-up is compared with the one sign-in returns, showing that
        // both reach the same account.
        String uid = ((JSONObject) Cloud.result(AppHost.ask(app, "auth", "{\"action\":\"state\"}"))).getJSONObject("user").getString("uid");
        JSONObject signin = (JSONObject) Cloud.result(AppHost.ask(app, "auth",
                "{\"action\":\"signin\",\"data\":{\"username\":\"" + name + "\",\"password\":\"secret-123\"}}"));
        assertEquals(uid, signin.getJSONObject("user").getString("uid"));
        // A wrong password reaches the page as the server's error code, invalid_password,
        // unchanged.
        assertEquals("invalid_password", Cloud.error(AppHost.ask(app, "auth",
                "{\"action\":\"signin\",\"data\":{\"username\":\"" + name + "\",\"password\":\"wrong\"}}")));

        // Seeds each kind of local data that sign-out must clear: the catalog file from a full
        // listings call, a cached media file and a stored anchor.
        Cloud.result(AppHost.ask(app, "mapApi", FULL));
        assertTrue(app.authClient.payloadStore.catalogFile.isFile());
        app.mediaCache.cacheDir.mkdirs();
        File media = new File(app.mediaCache.cacheDir, "a.png");
        assertTrue(media.createNewFile());
        // The live list is cast so the test can add an anchor and later see the same list emptied.
        ArrayList<Anchor> anchors = (ArrayList<Anchor>) app.radioStore.anchors;
        anchors.add(new Anchor(30.6, 104.0, new HashMap<>(), 10f, System.currentTimeMillis()));

        Cloud.result(AppHost.ask(app, "auth", "{\"action\":\"signout\"}"));
        // After sign-out the stored session is an empty string, state answers JSON null rather
        // than an error, and mapApi fails with LOGIN_REQUIRED.
        assertEquals("", app.secureStore.decryptString("session"));
        assertFalse(app.authClient.payloadStore.catalogFile.exists());
        assertFalse(media.exists());
        assertTrue(anchors.isEmpty());
        assertEquals(JSONObject.NULL, AppHost.ask(app, "auth", "{\"action\":\"state\"}").get("result"));
        assertEquals("LOGIN_REQUIRED", Cloud.error(AppHost.ask(app, "mapApi", FULL)));
    }

    @Test
    public void aVerificationCodeGivesATokenThatSignsUpAndResets() throws Exception {
        MainActivity app = Cloud.consentedApp();
        // The remainder is at most 99999999 and is not padded, so the number can have fewer than
        // eight digits after the prefix.
        String phone = "+86 139" + (System.nanoTime() % 100000000L);
        String token = verified(app, phone);
        // Sign-up by phone uses a verification token in place of a username.
        Cloud.result(AppHost.ask(app, "auth", "{\"action\":\"signup\",\"data\":{\"phone_number\":\"" + phone
                + "\",\"verification_token\":\"" + token + "\",\"password\":\"first-pass-1\"}}"));
        // An unknown verification id is refused with invalid_code.
        assertEquals("invalid_code", Cloud.error(AppHost.ask(app, "auth",
                "{\"action\":\"verify\",\"data\":{\"verification_id\":\"nope\",\"verification_code\":\"000000\"}}")));

        // A fresh token is fetched for the reset, and signing in with the new password shows the
        // reset took effect.
        String resetToken = verified(app, phone);
        Cloud.result(AppHost.ask(app, "auth", "{\"action\":\"reset\",\"data\":{\"phone_number\":\"" + phone
                + "\",\"verification_token\":\"" + resetToken + "\",\"password\":\"second-pass-2\"}}"));
        Cloud.result(AppHost.ask(app, "auth", "{\"action\":\"signin\",\"data\":{\"phone_number\":\"" + phone + "\",\"password\":\"second-pass-2\"}}"));
    }

    private static String verified(MainActivity app, String phone) throws Exception {
        JSONObject sent = (JSONObject) Cloud.result(AppHost.ask(app, "auth", "{\"action\":\"verification\",\"data\":{\"phone_number\":\"" + phone + "\"}}"));
        // The code is read back from the stub's code control for that recipient; URLEncoder turns
        // "+86 139" into "%2B86+139", keeping the plus and the space intact in the query.
        String code = Cloud.control("code?to=" + java.net.URLEncoder.encode(phone, "UTF-8"), null).getString("code");
        JSONObject verified = (JSONObject) Cloud.result(AppHost.ask(app, "auth", "{\"action\":\"verify\",\"data\":{\"verification_id\":\""
                + sent.getString("verification_id") + "\",\"verification_code\":\"" + code + "\"}}"));
        return verified.getString("verification_token");
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedOnceAndTheCallRepeated() throws Exception {
        MainActivity app = Cloud.consentedApp();
        Cloud.signedUp(app);
        // Refreshes are counted before the session is expired, so the assertion checks for exactly
        // one new refresh rather than an absolute number.
        int refreshes = Cloud.requests("/auth/v1/token");
        // The empty body is non-null, so control() sends a POST.
        Cloud.control("expire", "");
        JSONObject result = (JSONObject) Cloud.result(AppHost.ask(app, "mapApi", FULL));
        // The call still succeeds, and the count shows one refresh was made for it.
        assertTrue(result.getJSONObject("result").getBoolean("ok"));
        assertEquals(refreshes + 1, Cloud.requests("/auth/v1/token"));
    }

    @Test
    public void mapApiAllowsListedActionsAndCachesTheFullDataset() throws Exception {
        MainActivity app = Cloud.consentedApp();
        // Before sign-up the cached catalog reads as an empty string.
        assertEquals("", ((JSONObject) Cloud.result(AppHost.ask(app, "payload", "{\"action\":\"read\"}"))).getString("payload"));
        Cloud.signedUp(app);
        JSONObject full = ((JSONObject) Cloud.result(AppHost.ask(app, "mapApi", FULL))).getJSONObject("result");
        assertEquals(3, full.getJSONArray("features").length());
        String cached = ((JSONObject) Cloud.result(AppHost.ask(app, "payload", "{\"action\":\"read\"}"))).getString("payload");
        // The second feature read from the cache is L1002, so the full response is what payload
        // read now returns.
        assertEquals("L1002", new JSONObject(cached).getJSONArray("features").getJSONObject(1).getJSONObject("properties").getString("id"));
        JSONObject room = ((JSONObject) Cloud.result(AppHost.ask(app, "mapApi", "{\"action\":\"room_media\",\"data\":{\"room_id\":\"R1001\"}}"))).getJSONObject("result");
        // The zip path is /zips/ followed by 64 lowercase hex characters and .zip.
        assertTrue(room.getString("zip").matches("/zips/[0-9a-f]{64}\\.zip"));

        // Two kinds of refusal: a name outside the allowed list gives ACTION_NOT_ALLOWED, while
        // account deletion gives ACTION_NATIVE_ONLY.
        assertEquals("ACTION_NOT_ALLOWED", Cloud.error(AppHost.ask(app, "mapApi", "{\"action\":\"drop_tables\",\"data\":{}}")));
        assertEquals("ACTION_NATIVE_ONLY", Cloud.error(AppHost.ask(app, "mapApi", "{\"action\":\"prepare_account_deletion\",\"data\":{}}")));
    }

    @Test
    public void payloadAndSessionPayloadKeepTheirData() throws Exception {
        MainActivity app = Cloud.consentedApp();
        // sessionPayload needs a signed-in user; payload works before sign-up.
        assertEquals("LOGIN_REQUIRED", Cloud.error(AppHost.ask(app, "sessionPayload", "{\"action\":\"read\"}")));
        Cloud.result(AppHost.ask(app, "payload", "{\"action\":\"write\",\"payload\":\"catalog\"}"));
        assertTrue(app.authClient.payloadStore.catalogFile.isFile());
        Cloud.result(AppHost.ask(app, "payload", "{\"action\":\"clear\"}"));
        assertFalse(app.authClient.payloadStore.catalogFile.exists());

        Cloud.signedUp(app);
        assertEquals("", ((JSONObject) Cloud.result(AppHost.ask(app, "sessionPayload", "{\"action\":\"read\"}"))).getString("payload"));
        // Non-ASCII text is written and read back unchanged.
        Cloud.result(AppHost.ask(app, "sessionPayload", "{\"action\":\"write\",\"payload\":\"客户记录\"}"));
        assertEquals("客户记录", ((JSONObject) Cloud.result(AppHost.ask(app, "sessionPayload", "{\"action\":\"read\"}"))).getString("payload"));
        // An action other than read, write or clear is rejected.
        assertEquals("ACTION_NOT_ALLOWED", Cloud.error(AppHost.ask(app, "sessionPayload", "{\"action\":\"erase\"}")));
    }

    @Test
    public void proxyReachesOnlyTheApiBase() throws Exception {
        MainActivity app = Cloud.consentedApp();
        JSONObject get = (JSONObject) Cloud.result(AppHost.ask(app, "proxy", "{\"url\":\"https://map.app.example/api/listings?page=2\"}"));
        assertEquals(200, get.getInt("status"));
        // The returned body is JSON carrying the forwarded method and request body, so the
        // assertions check what the proxy passed on.
        assertEquals("GET", new JSONObject(get.getString("body")).getString("method"));
        JSONObject post = (JSONObject) Cloud.result(AppHost.ask(app, "proxy", "{\"url\":\"https://map.app.example/api/notes\",\"method\":\"POST\",\"body\":\"hello\"}"));
        assertEquals("hello", new JSONObject(post.getString("body")).getString("body"));

        // /apiary starts with the characters of /api but is refused, so the match is on the path
        // segment, not on a raw string prefix.
        assertEquals("URL_NOT_ALLOWED", Cloud.error(AppHost.ask(app, "proxy", "{\"url\":\"https://map.app.example/apiary\"}")));
        // DELETE is refused even on an allowed path.
        assertEquals("URL_NOT_ALLOWED", Cloud.error(AppHost.ask(app, "proxy", "{\"url\":\"https://map.app.example/api/x\",\"method\":\"DELETE\"}")));
        assertEquals("ACTION_NATIVE_ONLY", Cloud.error(AppHost.ask(app, "proxy", "{\"url\":\"https://map.app.example/api/account-deletion/start\"}")));
        // The doubled slash is still treated as the deletion route, and a .. segment that would
        // leave /api is refused.
        assertEquals("ACTION_NATIVE_ONLY", Cloud.error(AppHost.ask(app, "proxy", "{\"url\":\"https://map.app.example/api//account-deletion/start\"}")));
        assertEquals("URL_NOT_ALLOWED", Cloud.error(AppHost.ask(app, "proxy", "{\"url\":\"https://map.app.example/api/../index.html\"}")));
    }

    @Test
    public void anAnnouncementIsAcknowledgedOnceByItsRevision() throws Exception {
        MainActivity app = Cloud.consentedApp();
        // Posts the announcement text to the stub; the test ends by posting an empty text.
        Cloud.control("announcement", "周末系统维护");
        JSONObject shown = ((JSONObject) Cloud.result(AppHost.ask(app, "announcement", "{}"))).getJSONObject("announcement");
        assertEquals("周末系统维护", shown.getString("content"));
        String revision = shown.getString("revision");

        // A revision other than the one just issued is refused; once accepted, the same revision
        // is refused again.
        assertEquals("ANNOUNCEMENT_ACK_INVALID", Cloud.error(AppHost.ask(app, "announcementAck", "{\"revision\":\"other\"}")));
        Cloud.result(AppHost.ask(app, "announcementAck", "{\"revision\":\"" + revision + "\"}"));
        // The accepted revision is stored in the public-ui preferences under announcement-seen-v1.
        assertEquals(revision, app.getSharedPreferences("public-ui", 0).getString("announcement-seen-v1", ""));
        assertEquals("ANNOUNCEMENT_ACK_INVALID", Cloud.error(AppHost.ask(app, "announcementAck", "{\"revision\":\"" + revision + "\"}")));

        JSONObject again = ((JSONObject) Cloud.result(AppHost.ask(app, "announcement", "{}"))).getJSONObject("announcement");
        // After acknowledgement, the next fetch reports enabled false.
        assertFalse(again.getBoolean("enabled"));
        Cloud.control("announcement", "");
    }

    @Test
    public void networkJobsNeedConsentAndAreOffInDemoMode() throws Exception {
        // Started without the consent tap, so the first request meets the consent gate.
        AppHost.newProcess();
        MainActivity app = AppHost.launch().get();
        assertEquals("CONSENT_REQUIRED", Cloud.error(AppHost.ask(app, "auth", "{\"action\":\"state\"}")));
        // After this tap the app is in demo mode, and every network method is refused with
        // DEMO_NETWORK_DISABLED.
        AppHost.tap("先体验");
        // The method name is the assertion message, so a failure names the method that failed.
        for (String method : new String[]{"auth", "mapApi", "proxy", "announcement"})
            assertEquals(method, "DEMO_NETWORK_DISABLED", Cloud.error(AppHost.ask(app, method, "{\"action\":\"state\"}")));
    }
}
