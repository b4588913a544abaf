/*
 * Parses each page request's JSON once and routes it by method name to a thread. Cloud and storage
 * work goes to the activity's shareExecutor, location and most page actions go to the UI thread,
 * and announcementAck and wechatShare run on the calling thread. Each handler either answers a
 * result or catches the exception and passes its message through code(), so the text of a thrown
 * Exception is the code the page sees. network() checks demo mode and consent before any
 * AuthClient call. announcement() records a pending revision in the activity's shared
 * announcementState under that object's lock.
 */
package unnamed;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

import app.ralteria.mobile.MainActivity;

import org.json.JSONObject;

/**
 * The page's one door, registered as MapAndroid: request(id, method, json). Every request is
 * answered once through MainActivity.respond. Network jobs run on shareExecutor and answer
 * DEMO_NETWORK_DISABLED in demo mode, CONSENT_REQUIRED without stored consent; UI work runs on the
 * UI thread.
 */
public final class WebBridge {
    public final MainActivity activity;

    public WebBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void request(String id, String method, String json) {
        // A null or empty body becomes an empty object, so methods that take no arguments still
        // work. Malformed JSON is answered with REQUEST_INVALID and nothing is dispatched.
        final JSONObject data;
        try {
            data = json == null || json.isEmpty() ? new JSONObject() : new JSONObject(json);
        } catch (Exception error) {
            activity.respond(id, null, "REQUEST_INVALID");
            return;
        }
        switch (method) {
            case "auth":
            case "mapApi":
            case "proxy":
            case "announcement":
                // These four share network(), which switches on the method again on the executor
                // thread; announcement is that switch's default branch.
                activity.shareExecutor.execute(() -> network(id, method, data));
                break;
            case "payload":
            case "sessionPayload":
                // Unlike network(), this path applies no demo-mode or consent check; CloudJobsTest
                // reads payload before any sign-up.
                activity.shareExecutor.execute(() -> local(id, method, data));
                break;
            case "announcementAck":
                // No thread hop: this task runs on whatever thread called the bridge.
                new BridgeTask(this, id, data, 0).run();
                break;
            case "roomImages":
                activity.runOnUiThread(new BridgeTask(this, id, data, 1));
                break;
            case "imageArchive":
                activity.shareExecutor.execute(new BridgeTask(this, id, data, 2));
                break;
            case "update":
                activity.shareExecutor.execute(new BridgeTask(this, id, data, 3));
                break;
            case "locate":
            case "watchLocation":
                // One locate() serves both methods; the boolean chooses a continuous watch over a
                // single fix.
                activity.runOnUiThread(() -> locate(id, method.equals("watchLocation")));
                break;
            case "stopLocation":
                // Stopping and answering run together on the UI thread, so watching:false is sent
                // only after stopLocationUpdates has returned.
                activity.runOnUiThread(() -> {
                    activity.stopLocationUpdates();
                    activity.respond(id, MainActivity.watchingJson(false), null);
                });
                break;
            case "wechatShare":
                // No thread hop here; handleWechatShare receives the id and parsed data directly.
                activity.handleWechatShare(id, data);
                break;
            default:
                // Any other name reaches ui(), whose own default answers ACTION_NOT_ALLOWED, so an
                // unknown method still gets an answer.
                activity.runOnUiThread(() -> ui(id, method, data));
        }
    }

    private void network(String id, String method, JSONObject data) {
        try {
            // Demo mode is tested first, so a demo session without consent reports
            // DEMO_NETWORK_DISABLED rather than CONSENT_REQUIRED.
            if (activity.mapMode.equals("demo")) throw new Exception("DEMO_NETWORK_DISABLED");
            // Consent counts only when the decrypted value is exactly "1"; null or any other value
            // is refused.
            if (!"1".equals(activity.secureStore.decryptString("consent"))) throw new Exception("CONSENT_REQUIRED");
            AuthClient client = activity.authClient;
            Object result;
            switch (method) {
                case "auth":
                    result = client.handleAuthAction(data);
                    break;
                case "mapApi":
                    result = client.callMapApi(data);
                    break;
                case "proxy":
                    result = client.proxyRequest(data);
                    break;
                default:
                    result = announcement(client.fetchAnnouncement());
            }
            activity.respond(id, result, null);
        } catch (Exception error) {
            activity.respond(id, null, code(error));
        }
    }

    private void local(String id, String method, JSONObject data) {
        try {
            activity.respond(id, method.equals("payload")
                    ? activity.authClient.handlePayload(data)
                    : activity.authClient.handleSessionPayload(data, activity.personalDataStore), null);
        } catch (Exception error) {
            activity.respond(id, null, code(error));
        }
    }

    /**
     * An enabled announcement not yet acknowledged gets its revision (the SHA-256 of its text),
     * which becomes the one the page may acknowledge.
     */
    private JSONObject announcement(JSONObject result) throws Exception {
        // getJSONObject throws when the field is missing, and network() then answers with that
        // exception's message.
        JSONObject announcement = result.getJSONObject("announcement");
        // A disabled announcement, or one without the flag, passes through with no revision, so
        // there is nothing to acknowledge.
        if (!announcement.optBoolean("enabled")) return result;
        String revision = MediaCache.sha256Hex(announcement.getString("content"));
        AnnouncementDialog state = activity.announcementState;
        // If this revision was already seen, the announcement is returned without a revision and
        // pending is left as it was.
        if (revision.equals(((AnnouncementHost) state.host).seenRevision())) return result;
        // pending is written while this thread holds the state object's monitor.
        synchronized (state) {
            state.pending = revision;
        }
        announcement.put("revision", revision);
        return result;
    }

    private void locate(String id, boolean watch) {
        // Only one pending id and watch flag can be stored, so a second request during an open
        // prompt is refused at once.
        if (activity.locationPermissionPending) {
            activity.respond(id, null, "LOCATION_PENDING");
        } else if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The id and mode are stored before the prompt so the permission result can answer
            // this request later; holding either fine or coarse permission skips this branch.
            activity.pendingLocationId = id;
            activity.pendingWatchRequest = watch;
            activity.locationPermissionPending = true;
            activity.requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    MainActivity.REQUEST_LOCATION_PERMISSION);
        } else if (watch) {
            activity.startLocationUpdates();
            // The answer reports locationWatching as it is after the start, so a watch that could
            // not start answers watching:false.
            activity.respond(id, MainActivity.watchingJson(activity.locationWatching), null);
        } else {
            // Single fix: both tasks run here in this order on the UI thread, and this method
            // sends no answer itself.
            new BridgeTask3(activity, id, 1).run();
            new ActivityAction(activity, 1).run();
        }
    }

    private void ui(String id, String method, JSONObject data) {
        try {
            // Actions with nothing to return answer an empty object.
            Object result = new JSONObject();
            switch (method) {
                case "dial":
                    activity.dialPhone(data.optString("number"));
                    break;
                case "share":
                    activity.shareContent(data);
                    break;
                case "theme": {
                    boolean dark = "dark".equals(data.optString("theme"));
                    // The choice is saved before it is applied; any value other than "dark" is
                    // stored as light.
                    activity.publicPrefs.edit().putString("map-theme-v1", dark ? "dark" : "light").apply();
                    new ThemeApplier(activity, dark).run();
                    break;
                }
                case "brightness":
                    // A missing level becomes 0, and the double is narrowed to float before
                    // refresh().
                    activity.displayMonitor.level = (float) data.optDouble("level", 0);
                    activity.displayMonitor.refresh();
                    break;
                case "sessionHash":
                    result = new JSONObject().put("hash", activity.sessionHash());
                    break;
                default:
                    throw new Exception("ACTION_NOT_ALLOWED");
            }
            activity.respond(id, result, null);
        } catch (Exception error) {
            activity.respond(id, null, code(error));
        }
    }

    /**
     * An exception with no message becomes NATIVE_REQUEST_FAILED, so the page always receives a
     * non-null code.
     */
    private static String code(Exception error) {
        return error.getMessage() == null ? "NATIVE_REQUEST_FAILED" : error.getMessage();
    }
}
