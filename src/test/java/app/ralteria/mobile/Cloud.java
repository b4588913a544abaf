package app.ralteria.mobile;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/** Test helpers: a started app that has consent, and the cloud stand-in's controls. */
final class Cloud {
    private Cloud() {
    }

    static MainActivity consentedApp() {
        AppHost.newProcess();
        MainActivity activity = AppHost.launch().get();
        AppHost.tap("同意并继续");
        AppHost.pageLoaded(activity);
        return activity;
    }

    /** Signs up a new user by username and password; returns the username. */
    static String signedUp(MainActivity activity) throws Exception {
        String name = "broker-" + UUID.randomUUID();
        result(AppHost.ask(activity, "auth", "{\"action\":\"signup\",\"data\":{\"username\":\"" + name + "\",\"password\":\"secret-123\"}}"));
        return name;
    }

    /** The answer's result, after checking it carries no error. */
    static Object result(JSONObject answer) {
        assertEquals(answer.toString(), false, answer.has("error"));
        return answer.opt("result");
    }

    static String error(JSONObject answer) {
        return answer.optString("error", null);
    }

    /** Calls a control of the stand-in (/__stub/...); a body makes it a POST. */
    static JSONObject control(String pathAndQuery, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://map.app.example/__stub/" + pathAndQuery).openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream input = connection.getInputStream()) {
            return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static int requests(String path) throws Exception {
        return control("count?path=" + path, null).getInt("count");
    }
}
