/*
 * Keeps a cloud login session in an encrypted store and uses it to call a gateway and a public
 * site. Sign-in actions obtain tokens, and storeTokens saves the refresh token with an activity
 * time while keeping the access token in memory. requireSession enforces a three-day inactivity
 * limit and refreshes the access token before session-bound calls. authRequest sends each gateway
 * call through sendRequest, turns HTTP status and error bodies into short exception messages, and
 * on a 401 refreshes and retries once. callMapApi forwards whitelisted actions and caches
 * full-dataset replies, prepareRoomImages builds on it to fetch image zips, and clearSession
 * resets tokens, deletes the cached catalog and notifies listeners.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 云端登录会话、接口代理、公告与房源图片下载
public final class AuthClient {

    /**
     * Three days in milliseconds: 3 × 24 × 60 × 60 × 1000 = 259,200,000. A stored session whose
     * last activity is older than this is treated as logged out.
     */
    private static final long INACTIVITY_MS = 3L * 24L * 60L * 60L * 1000L;

    /**
     * Filled from the config's brokerActions array, and callMapApi rejects any action name not in
     * this set.
     */
    public final HashSet<String> allowedActions = new HashSet<>();
    public final AnchorStore store;
    /**
     * Run by clearSession after every local session wipe. That loop walks a copy, so a listener
     * that changes this list does not disturb it, and each listener's exceptions are swallowed.
     */
    public final ArrayList<BackgroundTask> eventListeners = new ArrayList<>();
    public final String envId;
    /**
     * Every authRequest call appends its endpoint and a client_id query parameter to this base.
     */
    public final String gatewayUrl;
    /**
     * Base for the announcement page and the zip downloads. Requests under it also get an Origin
     * header in sendRequest.
     */
    public final String publicOrigin;
    /**
     * proxyRequest accepts only URLs equal to this value or under this value plus a slash.
     */
    public final String apiBase;
    /**
     * Sent as x-device-id on every sendRequest call, and persisted so later runs reuse it.
     */
    public final String deviceId;

    public final BrokerCatalogStore payloadStore;

    // 公告每个进程只拉取一次
    public final AtomicBoolean announcementFetched = new AtomicBoolean(false);

    /**
     * Both default to an empty string when the config omits them.
     */
    public final String fullDatasetAction;
    public final String roomMediaAction;

    /**
     * Held only in memory. An empty token or an expiry at or before now makes the next
     * requireSession call refreshSession.
     */
    public String accessToken = "";
    public long accessTokenExpiresAt = 0L;
    /**
     * Diagnostics for restoreSession. While restoring is true, authRequest records the current
     * stage and the last HTTP status, so a failure can report where the restore stopped.
     */
    public boolean restoring = false;
    public String restoreStage = "session";
    public int restoreStatus = 0;
    public String restoreFailure = "";

    /**
     * First checks whether the exception message is one of the known codes and passes it through
     * unchanged. Otherwise it classifies by exception type, then falls back to
     * UNCLASSIFIED_FAILURE. Because the message check runs first, an SSLException whose message is
     * "server_error" yields "server_error", not TLS_ERROR. A SocketTimeoutException with any other
     * message yields TIMEOUT.
     */
    public static String classifyError(Exception error) {
        String message = error.getMessage();
        if (Arrays.asList(
            "CLOUD_REQUEST_FAILED",
            "CONSENT_REQUIRED",
            "INVALID_LOGIN_STATE",
            "SECURE_STORAGE_UNAVAILABLE",
            "SERVICE_AUTH_REJECTED",
            "AUTH_REQUEST_REJECTED",
            "invalid_grant",
            "invalid_client",
            "permission_denied",
            "access_denied",
            "server_error",
            "temporarily_unavailable"
        ).contains(message)) {
            return message;
        }
        if (error instanceof javax.net.ssl.SSLException) {
            return "TLS_ERROR";
        }
        if (error instanceof java.net.SocketTimeoutException) {
            return "TIMEOUT";
        }
        if (error instanceof UnknownHostException) {
            return "DNS_ERROR";
        }
        if (error instanceof JSONException) {
            return "JSON_FORMAT_ERROR";
        }
        return "UNCLASSIFIED_FAILURE";
    }

    /**
     * envId, publicOrigin, apiBase and brokerActions are read with getString or getJSONArray, so a
     * config missing any of them makes construction throw a JSONException.
     */
    public AuthClient(AnchorStore store, JSONObject config, BrokerCatalogStore payloadStore) throws Exception {
        this.store = store;
        envId = config.getString("envId");
        gatewayUrl = "https://" + envId + ".api.tcloudbasegateway.com";
        publicOrigin = config.getString("publicOrigin");
        apiBase = config.getString("apiBase");

        // An empty saved value means no device id yet. A random UUID is generated and stored, so
        // later instances send the same x-device-id.
        String savedDeviceId = store.decryptString("device");
        deviceId = savedDeviceId.isEmpty()
            ? UUID.randomUUID().toString()
            : savedDeviceId;
        if (savedDeviceId.isEmpty()) {
            store.encryptAndStore("device", deviceId);
        }

        JSONArray actions = config.getJSONArray("brokerActions");
        for (int index = 0; index < actions.length(); index++) {
            allowedActions.add(actions.getString(index));
        }
        this.payloadStore = payloadStore;
        fullDatasetAction = config.optString("fullDatasetAction", "");
        roomMediaAction = config.optString("roomMediaAction", "");
    }

    /**
     * The flag flips before the request is made, so only the first call on this instance reaches
     * the network and a failed first fetch is not retried. Every later call returns a disabled
     * announcement with empty content.
     */
    public final JSONObject fetchAnnouncement() throws Exception {
        if (!announcementFetched.compareAndSet(false, true)) {
            return new JSONObject()
                .put("schemaVersion", 1)
                .put("announcement", new JSONObject().put("enabled", false).put("content", ""));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(
            publicOrigin + "/index.html"
        ).openConnection();
        // Redirects are not followed, so a 3xx reply counts as not 200 and ends in
        // ANNOUNCEMENT_UNAVAILABLE.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setUseCaches(false);
        try {
            if (connection.getResponseCode() != 200) throw new Exception("ANNOUNCEMENT_UNAVAILABLE");
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;

                while ((read = input.read(buffer)) != -1) {
                    // The cap is 16 × 1024 × 1024 = 16,777,216 bytes. It is checked before each
                    // write, so the buffered page never exceeds it.
                    if (page.size() + read > 16 * 1024 * 1024) {
                        throw new Exception("ANNOUNCEMENT_INVALID");
                    }
                    page.write(buffer, 0, read);
                }
            }
            // 首页中必须恰好有一行 var ANNOUNCE=<JSON 字符串>;
            Matcher matcher = Pattern.compile("^var ANNOUNCE=(.+);\\r?$", Pattern.MULTILINE)
                .matcher(page.toString("UTF-8"));
            if (!matcher.find()) throw new Exception("ANNOUNCEMENT_INVALID");
            String literal = matcher.group(1);
            // A second matching line makes the page invalid rather than silently picking the
            // first.
            if (matcher.find()) throw new Exception("ANNOUNCEMENT_INVALID");
            // Wrapping the literal in brackets lets JSONArray parse it as one JSON value. For
            // example, var ANNOUNCE="Hi"; gives ["Hi"], so content is "Hi" and enabled is true. A
            // literal such as "a","b" parses to two elements and is rejected by the length check.
            JSONArray parsed = new JSONArray("[" + literal + "]");
            Object value = parsed.get(0);
            if (
                parsed.length() != 1 ||
                !(value instanceof String) ||
                ((String) value).length() > 8000
            ) throw new Exception("ANNOUNCEMENT_INVALID");
            // An empty string parses fine but produces enabled false.
            String content = (String) value;
            return new JSONObject()
                .put("schemaVersion", 1)
                .put("announcement", new JSONObject()
                    .put("enabled", !content.isEmpty())
                    .put("content", content));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Dispatches one auth action under this object's lock. A missing data object becomes an empty
     * body. Only signout sends the bearer token. The other gateway calls go out with
     * requiresSession false, so a 401 on them raises AUTH_REQUEST_REJECTED without a refresh.
     */
    public final synchronized Object handleAuthAction(JSONObject request) throws Exception {
        String action = request.getString("action");
        JSONObject data = request.optJSONObject("data");
        JSONObject body = data == null ? new JSONObject() : data;
        switch (action) {
            case "verification":
                return authRequest("/auth/v1/verification", body, false, "POST", false);
            case "signin":
            case "signup": {
                // Tokens are fetched first, so a failed sign-in leaves the previous session
                // intact. clearSession then runs before storeTokens, because storeTokens copies
                // the uid from the current session. Clearing first keeps the old account's uid
                // from carrying over, and getUser then looks up the new uid via user/me.
                JSONObject tokens = authRequest("/auth/v1/".concat(action), body, false, "POST", false);
                clearSession();
                storeTokens(tokens);
                return getUser();
            }
            case "verify":
                return authRequest("/auth/v1/verification/verify", body, false, "POST", false);
            case "reset":
                return authRequest("/auth/v1/reset", body, false, "POST", false);
            case "state":
                return restoreSession();
            case "signout":
                // 无论云端退出是否成功，本地会话都会被清除
                try {
                    // requireSession may refresh the access token so the sign-out call carries a
                    // valid bearer. If it throws LOGIN_REQUIRED instead, the finally block still
                    // wipes the local session.
                    requireSession();
                    authRequest("/auth/v1/user/signout", new JSONObject(), true, "POST", false);
                } finally {
                    clearSession();
                }
                return new JSONObject();
            default:
                throw new Exception("ACTION_NOT_ALLOWED");
        }
    }

    /**
     * The flow is: ask mapApi for the room's image reference, validate the zip URL, prune old
     * files, download, extract, check each image decodes, and confirm the session did not change.
     * The returned files live in the given directory, and the zip itself is always removed.
     */
    public final synchronized ArrayList<File> prepareRoomImages(
        File directory,
        String roomId
    ) throws Exception {
        JSONObject reference = callMapApi(
            new JSONObject()
            .put("action", roomMediaAction)
            .put("data", new JSONObject().put("room_id", roomId))
        ).getJSONObject("result");
        // The result must have ok true and an images array of 1 to 100 names. The count is passed
        // to extraction as the expected number of images.
        JSONArray names = reference.optJSONArray("images");
        if (
            !reference.optBoolean("ok") ||
            names == null ||
            names.length() == 0 ||
            names.length() > 100
        ) {
            throw new Exception("ROOM_IMAGES_UNAVAILABLE");
        }
        String zipUrl = reference.optString("zip");
        // zipUrl is resolved against publicOrigin plus a slash, so both "zips/x.zip" and absolute
        // forms are accepted before checking. The result must start with publicOrigin/zips/, use
        // https, and carry no user info, query or fragment. Its raw path must be exactly /zips/
        // plus 64 lowercase hex characters plus .zip, so the check can only pass when publicOrigin
        // has no path of its own.
        URL remote = new URL(new URL(publicOrigin + "/"), zipUrl);
        if (
            !remote.toString().startsWith(publicOrigin + "/zips/") ||
            !remote.getProtocol().equals("https") ||
            remote.getUserInfo() != null ||
            remote.getQuery() != null ||
            remote.getRef() != null ||
            !remote
            .toURI()
                .getRawPath()
                .matches("/zips/[a-f0-9]{64}\\.zip")
        ) {
            throw new Exception("URL_NOT_ALLOWED");
        }
        // The uid is captured before the download so the end of the method can detect a sign-out
        // or account switch that happened meanwhile.
        String currentUid = currentUid();

        directory.mkdirs();
        // Any file in the directory older than one hour (3,600,000 ms) is deleted, including
        // images returned by earlier calls. listFiles returns null if the path is not a readable
        // directory, in which case nothing is pruned.
        File[] oldFiles = directory.listFiles();
        if (oldFiles != null) for (File oldFile : oldFiles) if (
            System.currentTimeMillis() - oldFile.lastModified() > 60L * 60L * 1000L
        ) oldFile.delete();

        // downloadZip repeats its own prefix, https and .zip checks on the already validated URL.
        File zip = downloadZip(new JSONObject().put("url", remote.toString()), directory);
        // Starts empty so that, if extraction itself throws, the catch below has nothing to
        // delete.
        ArrayList<File> generated = new ArrayList<File>();
        try {
            // 解压 ZIP 中的图片
            generated = ShareHelper.extractImages(
                zip,
                directory,
                names.length()
            );
            for (File image : generated) {
                // With inJustDecodeBounds only the image header is read. A non-positive width or
                // height means the file did not decode, and one bad image aborts the whole batch.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(image.getPath(), options);
                if (options.outWidth <= 0 || options.outHeight <= 0) {
                    throw new Exception("IMAGE_FORMAT_INVALID");
                }
            }
            // 下载期间若已退出或换了账号，则丢弃结果
            if (
                store.decryptString("session").isEmpty() ||
                !currentUid.equals(currentUid())
            ) {
                throw new Exception("SESSION_SUPERSEDED");
            }
            return generated;
        } catch (Exception error) {
            // On any failure the extracted images are deleted before rethrowing. The finally
            // removes the zip on both success and failure, so the caller only ever receives image
            // files.
            for (File image : generated) image.delete();
            throw error;
        } finally {
            zip.delete();
        }
    }

    /**
     * A missing action means read. A read returns an empty payload string when no session is
     * stored.
     */
    public final synchronized JSONObject handlePayload(JSONObject data) throws Exception {
        String command = data.optString("action", "read");
        if (command.equals("read")) {
            // 安全：读取需要会话
            return new JSONObject().put(
                "payload",
                store.decryptString("session").isEmpty()
                    ? ""
                    : payloadStore.readCatalog()
            );
        }
        if (command.equals("clear")) {
            // 只删除本地缓存文件
            synchronized (payloadStore) {
                payloadStore.catalogFile.delete();
            }
            return new JSONObject();
        }
        if (command.equals("write")) {
            payloadStore.writeCatalog(data.optString("payload", ""));
            return new JSONObject();
        }
        throw new Exception("ACTION_NOT_ALLOWED");
    }

    /**
     * Action names must be in allowedActions, and prepare_account_deletion is refused even if
     * listed. The action name is written into the caller's data object, which is then sent as the
     * body. getJSONObject throws if data is absent.
     */
    public final synchronized JSONObject callMapApi(JSONObject data) throws Exception {
        String action = data.getString("action");
        if (!allowedActions.contains(action)) {
            throw new Exception("ACTION_NOT_ALLOWED");
        }
        if (action.equals("prepare_account_deletion")) {
            throw new Exception("ACTION_NATIVE_ONLY");
        }
        JSONObject requestData = data.getJSONObject("data");
        requestData.put("action", action);
        // Ensures a live session and a current access token before the call. The call's own 401
        // handling can still refresh and retry once.
        requireSession();
        JSONObject response = authRequest(
            "/v1/functions/mapApi",
            requestData,
            true,
            "POST",
            false
        );
        // These codes inside a 2xx body are still treated as an auth failure, which restoreSession
        // and callers see as SERVICE_AUTH_REJECTED.
        if (
            Arrays.asList(
                "LOGIN_REQUIRED",
                "INVALID_LOGIN_STATE",
                "CREDENTIALS_ERROR"
            ).contains(response.optString("error"))
        ) {
            throw new Exception("SERVICE_AUTH_REJECTED");
        }
        // Only a successful full-dataset reply that carries a features array is cached, and the
        // whole response text is written as the catalog.
        if (
            action.equals(fullDatasetAction) &&
            response.optBoolean("ok") &&
            response.optJSONArray("features") != null
        ) payloadStore.writeCatalog(response.toString());
        return new JSONObject().put("result", response);
    }

    /**
     * The checks run in order: a stored session must exist, its activity must be within
     * INACTIVITY_MS (otherwise the session is cleared), and the access token is refreshed if empty
     * or expired. Activity is touched last.
     */
    public final void requireSession() throws Exception {
        String sessionJson = store.decryptString("session");
        if (sessionJson.isEmpty()) throw new Exception("LOGIN_REQUIRED");
        JSONObject session = new JSONObject(sessionJson);
        if (
            System.currentTimeMillis() -
            session.getLong("activity") >
            INACTIVITY_MS
        ) {
            clearSession();
            throw new Exception("LOGIN_REQUIRED");
        }
        if (
            accessToken.isEmpty() ||
            accessTokenExpiresAt <= System.currentTimeMillis()
        ) refreshSession(0);
        touchActivity();
    }

    /**
     * Bumps the stored activity time, but at most about once a minute. For example, a silence of
     * 30 seconds causes no write, while a silence of two minutes writes the current time.
     */
    public final synchronized void touchActivity() throws Exception {
        String sessionJson = store.decryptString("session");
        if (sessionJson.isEmpty()) return;
        JSONObject session = new JSONObject(sessionJson);
        long now = System.currentTimeMillis();
        long silence = now - session.getLong("activity");
        // A silence of INACTIVITY_MS or more is left untouched, so an expired session stays
        // expired for requireSession and handleSessionPayload to reject.
        if (silence < 60L * 1000L || silence >= INACTIVITY_MS) return;
        session.put("activity", now);
        store.encryptAndStore("session", session.toString());
    }

    /**
     * attempt counts retries after rejection: it starts at 0 and is capped at 2, so at most three
     * token requests are made per call.
     */
    public final void refreshSession(int attempt) throws Exception {
        String sessionJson = store.decryptString("session");
        if (sessionJson.isEmpty()) throw new Exception("LOGIN_REQUIRED");
        String presentedRefreshToken = new JSONObject(sessionJson)
            .optString("refresh");
        try {
            storeTokens(
                authRequest(
                    "/auth/v1/token",
                    new JSONObject()
                        .put("client_id", envId)
                        .put("grant_type", "refresh_token")
                        .put("refresh_token", presentedRefreshToken),
                    false,
                    "POST",
                    false
                )
            );
        } catch (RefreshRejectedException ignored) {
            // 刷新令牌被拒：若期间已被别处更新过则重试，否则退出登录
            String currentSession = store.decryptString("session");
            // The session is cleared if it is gone, if the stored refresh token is still the one
            // just rejected, or if the retry limit is reached. Otherwise the stored token changed
            // during the request, so the in-memory access token is dropped and the refresh retries
            // with the newer token.
            if (
                currentSession.isEmpty() ||
                presentedRefreshToken.equals(
                    new JSONObject(currentSession).optString("refresh")
                ) ||
                attempt >= 2
            ) {
                clearSession();
                throw new Exception("LOGIN_REQUIRED");
            }
            accessToken = "";
            accessTokenExpiresAt = 0L;
            refreshSession(attempt + 1);
        }
    }

    /**
     * The uid is cached in the stored session. Only the first call after sign-in asks user/me,
     * takes its sub field and writes it back.
     */
    public final JSONObject getUser() throws Exception {
        requireSession();
        JSONObject session = new JSONObject(
            store.decryptString("session")
        );
        String userId = session.optString("uid", "");
        if (userId.isEmpty()) {
            userId = authRequest(
                "/auth/v1/user/me",
                new JSONObject(),
                true,
                "GET",
                false
            ).getString("sub");
            session.put("uid", userId);
            store.encryptAndStore("session", session.toString());
        }
        return new JSONObject().put("user", new JSONObject().put("uid", userId));
    }

    /**
     * Checks the stored session directly instead of calling requireSession, so it does no token
     * refresh and no network call. It needs a cached uid and an activity age below INACTIVITY_MS;
     * at exactly three days it already refuses.
     */
    public final synchronized JSONObject handleSessionPayload(
        JSONObject data,
        BrokerCatalogStore personalStore
    ) throws Exception {
        String sessionJson = store.decryptString("session");
        if (sessionJson.isEmpty()) throw new Exception("LOGIN_REQUIRED");
        JSONObject session = new JSONObject(sessionJson);
        String userId = session.optString("uid");
        if (
            userId.isEmpty() ||
            System.currentTimeMillis() -
            session.getLong("activity") >=
            INACTIVITY_MS
        ) throw new Exception("LOGIN_REQUIRED");
        if (data.optString("action").equals("read")) {
            return new JSONObject().put(
                "payload",
                personalStore.readPersonalData(userId)
            );
        }
        if (!data.optString("action").equals("write")) {
            throw new Exception("ACTION_NOT_ALLOWED");
        }
        // getString throws if payload is absent. Only writes refresh the activity time, not reads.
        personalStore.writePersonalData(userId, data.getString("payload"));
        touchActivity();
        return new JSONObject().put("saved", true);
    }

    /**
     * Builds the gateway URL, sends the request and returns the parsed body for 2xx. Non-2xx
     * replies map to exceptions in this order: refresh rejection, 401 with one refresh-and-retry
     * for session calls, auth error codes, then any other error code.
     */
    public final JSONObject authRequest(
        String endpoint,
        JSONObject body,
        boolean requiresSession,
        String method,
        boolean retried
    ) throws Exception {
        if (restoring) {
            // token maps to refresh, user/me maps to user-me, and anything else maps to session.
            // restoreStatus resets so a request that fails before any reply reports status 0.
            restoreStage = endpoint.equals("/auth/v1/token")
                ? "refresh"
                : endpoint.equals("/auth/v1/user/me")
                    ? "user-me"
                    : "session";
            restoreStatus = 0;
        }
        // The separator is "&" only if the endpoint already has a query. For example,
        // /auth/v1/token becomes gatewayUrl/auth/v1/token?client_id= followed by envId.
        JSONObject response = sendRequest(
            gatewayUrl + endpoint + (endpoint.contains("?") ? "&" : "?") +
                "client_id=" + envId,
            method,
            body.toString(),
            requiresSession
        );
        if (restoring) restoreStatus = response.getInt("status");
        String responseText = response.getString("body");
        // A blank body becomes an empty object, so the error lookups below fall back to their
        // defaults. A non-blank body that is not JSON throws JSONException.
        JSONObject responseJson = responseText
            .trim()
            .isEmpty()
            ? new JSONObject()
            : new JSONObject(responseText);
        if (
            response.getInt("status") >= 200 &&
            response.getInt("status") < 300
        ) return responseJson;
        // A rejected refresh token is signalled by its own exception type so that refreshSession
        // can catch it apart from other failures.
        if (
            endpoint.equals("/auth/v1/token") &&
            method.equals("POST") &&
            body.optString("grant_type").equals("refresh_token") &&
            response.getInt("status") == 400 &&
            "invalid_grant".equals(responseJson.optString("error"))
        ) throw new RefreshRejectedException();
        // The retried flag limits this to one refresh and one repeat. A second 401, or a 401 on a
        // call without a session, becomes a rejection.
        if (response.getInt("status") == 401) {
            if (!requiresSession || retried) {
                throw new Exception(requiresSession ? "SERVICE_AUTH_REJECTED" : "AUTH_REQUEST_REJECTED");
            }
            // 访问令牌失效：刷新后重试一次
            refreshSession(0);
            return authRequest(endpoint, body, requiresSession, method, true);
        }
        // The error field takes precedence, then code, then CLOUD_REQUEST_FAILED.
        String errorCode = responseJson.optString(
            "error",
            responseJson.optString("code", "CLOUD_REQUEST_FAILED")
        );
        if (Arrays.asList(
            "LOGIN_REQUIRED",
            "INVALID_LOGIN_STATE",
            "CREDENTIALS_ERROR"
        ).contains(errorCode) && (
            requiresSession ||
            endpoint.equals("/auth/v1/token")
        )) throw new Exception(requiresSession ? "SERVICE_AUTH_REJECTED" : "AUTH_REQUEST_REJECTED");
        // Any other code passes through only if it is 1 to 96 letters, digits, underscores, dots
        // or hyphens. For example, "rate limited", which contains a space, becomes
        // CLOUD_REQUEST_FAILED.
        if (!errorCode.matches("[A-Za-z0-9_.-]{1,96}")) {
            errorCode = "CLOUD_REQUEST_FAILED";
        }
        throw new Exception(errorCode);
    }

    /**
     * Never throws on an HTTP status. It returns the status and body text for the caller to
     * interpret, and throws only on I/O errors or a body over the size cap.
     */
    public final JSONObject sendRequest(
        String url,
        String method,
        String body,
        boolean useSessionToken
    ) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Cache-Control", "no-store");
        headers.put("x-request-id", UUID.randomUUID().toString());
        headers.put("x-device-id", deviceId);
        if (url.startsWith(publicOrigin + "/")) {
            headers.put("Origin", publicOrigin);
        }
        if (useSessionToken) {
            // The bearer value is whatever is in memory, so callers run requireSession first to
            // make it current.
            headers.put("Authorization", "Bearer " + accessToken);
        }

        // GET and DELETE send no body even when one is passed in.
        if (method.equals("GET") || method.equals("DELETE")) {
            body = null;
        }
        // The cast needs an https URL. A plain http URL would fail here with ClassCastException.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
            url
        ).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setRequestMethod(method);
        connection.setUseCaches(false);
        headers.forEach((name, value) -> {
            connection.setRequestProperty(name, value);
        });
        try {
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Statuses of 400 or more are read from the error stream, which may be null. A null
            // stream gives an empty body.
            InputStream input = status >= 400
                ? connection.getErrorStream()
                : connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (input != null) {
                try (InputStream source = input) {
                    byte[] buffer = new byte[8192];
                    int read;

                    while ((read = source.read(buffer)) != -1) {
                        // The cap is 12 × 1024 × 1024 = 12,582,912 bytes, checked before each
                        // write.
                        if (output.size() + read > 12 * 1024 * 1024) {
                            throw new Exception("RESPONSE_TOO_LARGE");
                        }
                        output.write(buffer, 0, read);
                    }
                }
            }
            return new JSONObject()
                .put("status", status)
                .put("body", new String(
                    output.toByteArray(),
                    StandardCharsets.UTF_8
                ));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Forwards a GET or POST to an address under apiBase without the session token. The path
     * checks run on a normalized copy, while the raw URL is what gets sent. A missing body
     * defaults to an empty string.
     */
    public final JSONObject proxyRequest(JSONObject data) throws Exception {
        String rawUrl = data.getString("url");
        String method = data.optString("method", "GET");
        // The checks read the path as the server does: percent-encoding decoded, dot segments and
        // doubled slashes resolved.
        URI parsed = new URI(rawUrl);
        String checkedUrl = parsed.getScheme() + "://" + parsed.getRawAuthority()
            + new URI(null, null, parsed.getPath(), null).normalize().getPath()
            + (parsed.getRawQuery() == null ? "" : "?" + parsed.getRawQuery());
        // Because && binds tighter than ||, this rejects when the URL is neither equal to nor
        // under apiBase, or when the method is neither GET nor POST.
        if (
            !checkedUrl.startsWith(apiBase + "/") &&
            !checkedUrl.equals(apiBase) ||
            !method.equals("GET") &&
            !method.equals("POST")
        ) throw new Exception("URL_NOT_ALLOWED");
        // This runs on the normalized path, so dot segments cannot be used to reach the
        // account-deletion prefix.
        if (checkedUrl.startsWith(apiBase + "/account-deletion/")) {
            // 账号删除只能走原生流程
            throw new Exception("ACTION_NATIVE_ONLY");
        }
        // A second parse of the raw string enforces https and forbids user info and a fragment. A
        // query is allowed here.
        URL parsedUrl = new URL(rawUrl);
        if (
            !parsedUrl.getProtocol().equals("https") ||
            parsedUrl.getUserInfo() != null ||
            parsedUrl.getRef() != null
        ) {
            throw new Exception("URL_NOT_ALLOWED");
        }
        return sendRequest(
            rawUrl,
            method,
            data.optString("body", ""),
            false
        );
    }

    /**
     * Streams an https zip from under publicOrigin/zips/ into cacheDir and returns the file. Any
     * failure deletes the partial file before rethrowing.
     */
    public final File downloadZip(JSONObject data, File cacheDir) throws Exception {
        String rawUrl = data.getString("url");
        URL url = new URL(rawUrl);
        if (
            !rawUrl.startsWith(publicOrigin + "/zips/") ||
            !url.getProtocol().equals("https") ||
            url.getUserInfo() != null ||
            !url.getPath().endsWith(".zip")
        ) throw new Exception("URL_NOT_ALLOWED");

        cacheDir.mkdirs();
        // A random UUID prefix gives each download its own file name.
        File output = new File(
            cacheDir,
            UUID.randomUUID() +
            "-房源图片.zip"
        );
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setUseCaches(false);
        try {
            try {
                if (connection.getResponseCode() != 200) throw new Exception("ZIP_FETCH_FAILED");
                try (
                    InputStream input = connection.getInputStream();
                    FileOutputStream fileOutput = new FileOutputStream(output)
                ) {

                    byte[] buffer = new byte[65536];
                    long downloadedBytes = 0;
                    int read;

                    while ((read = input.read(buffer)) != -1) {
                        downloadedBytes += read;
                        // The cap is 100 × 1024 × 1024 = 104,857,600 bytes. Because it is checked
                        // before the chunk is written, the file never exceeds it.
                        if (
                            downloadedBytes >
                            100L * 1024L * 1024L
                        ) throw new Exception("FILE_TOO_LARGE");

                        fileOutput.write(buffer, 0, read);
                    }
                }
                return output;
            } catch (Exception error) {
                output.delete();
                throw error;
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns an empty string when there is no stored session or the session has no uid yet.
     */
    public final String currentUid() throws Exception {
        String sessionJson = store.decryptString("session");
        if (sessionJson.isEmpty()) return "";
        JSONObject session = new JSONObject(sessionJson);
        return session.optString("uid", "");
    }

    /**
     * Replaces the stored session with the new refresh token and activity set to now, keeping any
     * uid already stored. The access token stays only in memory. Its expiry is moved 30 seconds
     * earlier: expires_in 7200 gives now plus 7,170,000 ms, while expires_in 10 gives max(0, −20)
     * = 0, so the token counts as expired at once.
     */
    public final void storeTokens(JSONObject response) throws Exception {
        String refreshToken = response.getString("refresh_token");
        JSONObject nextSession = new JSONObject()
            .put("refresh", refreshToken)
            .put("activity", System.currentTimeMillis());
        String currentUid = currentUid();
        if (!currentUid.isEmpty()) nextSession.put("uid", currentUid);
        store.encryptAndStore("session", nextSession.toString());
        accessToken = response.getString("access_token");
        long now = System.currentTimeMillis();
        // 提前 30 秒视为过期
        accessTokenExpiresAt =
            now +
            (
                Math.max(
                    0L,
                    response.getLong("expires_in") - 30L
                ) *
                1000L
            );
    }

    /**
     * Not synchronized on this object. Only the session key is removed, and commit writes
     * synchronously before the catalog file is deleted and listeners run.
     */
    public final void clearSession() {
        accessToken = "";
        accessTokenExpiresAt = 0L;
        synchronized (store) {
            ((SharedPreferences) store.storage).edit().remove("session").commit();
        }
        // 安全：退出即清理结构化业务缓存
        synchronized (payloadStore) {
            payloadStore.catalogFile.delete();
        }
        // Each listener's exception is swallowed, so one failing listener does not stop the rest.
        for (BackgroundTask listener : new ArrayList<>(eventListeners)) try {
            listener.execute();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns JSONObject.NULL when no session is stored, and the user object otherwise.
     * LOGIN_REQUIRED clears the session and also returns NULL. Any other error records
     * restoreFailure and rethrows. For example, a 503 from the token endpoint with error
     * temporarily_unavailable yields "AUTH_RESTORE stage=refresh status=503
     * category=temporarily_unavailable".
     */
    public final Object restoreSession() throws Exception {
        restoring = true;
        restoreStage = "session";
        restoreStatus = 0;
        restoreFailure = "";
        try {
            return store.decryptString("session").isEmpty() ? JSONObject.NULL : getUser();
        } catch (Exception error) {
            if (!"LOGIN_REQUIRED".equals(error.getMessage())) {
                restoreFailure =
                    "AUTH_RESTORE stage=" + restoreStage +
                    " status=" + restoreStatus +
                    " category=" + classifyError(error);
                throw error;
            }
            clearSession();
            return JSONObject.NULL;
        } finally {
            restoring = false;
        }
    }
}
