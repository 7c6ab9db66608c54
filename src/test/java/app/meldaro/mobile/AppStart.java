package app.meldaro.mobile;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app's start under Robolectric (see README): launches MainActivity and plays the web layer,
 * posting each call of the file named by -Dcalls (one JSON message a line: plugin, method,
 * options) to the bridge and printing each outcome. An example, not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test public void run() throws Exception {
        MainActivity app = Web.start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            JSONObject msg = new JSONObject(line);
            String name = msg.getString("plugin") + "." + msg.getString("method");
            JSONObject options = msg.optJSONObject("options");
            app.getBridge().call(msg.getString("plugin"), msg.getString("method"), options == null ? "{}" : options.toString(),
                (JSObject data, String error) -> System.out.println(name + (error == null ? " resolved " + data : " rejected: " + error)));
        }
    }
}
