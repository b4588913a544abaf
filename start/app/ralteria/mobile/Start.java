package app.ralteria.mobile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: runs the app under Robolectric as a phone would. It launches MainActivity, shows the
 * screen, taps the consent choice given by -Dstart.consent (agree or demo), loads the page, then
 * sends each line of the calls file -Dstart.calls ("method {json}") to MapAndroid and prints every
 * script the app evaluates. A line "tap text" taps that button or item of the open dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class Start {
    @Test
    public void run() throws Exception {
        AppHost.newProcess();
        MainActivity activity = AppHost.launch().get();
        System.out.print(AppHost.screen(activity));
        String consent = System.getProperty("start.consent", "agree");
        System.out.println("tap: " + consent);
        AppHost.tap(consent.equals("demo") ? "先体验" : "同意并继续");
        AppHost.pageLoaded(activity);
        System.out.print(AppHost.screen(activity));
        String calls = System.getProperty("start.calls", "");
        int seen = AppHost.scripts(activity).size();
        int id = 1;
        for (String line : calls.isEmpty() ? new String[0] : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8).toArray(new String[0])) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int space = line.indexOf(' ');
            String method = space < 0 ? line : line.substring(0, space);
            String json = space < 0 ? "{}" : line.substring(space + 1).trim();
            System.out.println("> " + method + " " + json);
            if (method.equals("tap")) {
                AppHost.tap(json);
                AppHost.settle(activity);
            } else {
                AppHost.call(activity, "c" + id++, method, json);
            }
            System.out.print(AppHost.screen(activity).replaceAll("(?m)^page: .*\n", ""));
            for (String script : AppHost.scriptsSince(activity, seen)) System.out.println("< " + script);
            seen = AppHost.scripts(activity).size();
        }
    }
}
