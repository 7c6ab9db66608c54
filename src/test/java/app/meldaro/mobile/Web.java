package app.meldaro.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.JSObject;

import org.robolectric.Robolectric;

/** The web layer's side in tests: starts the app and posts calls to its bridge. */
final class Web {
    /** What came back for a call: done is false while it waits for an answer. */
    static final class Outcome {
        boolean done;
        JSObject data;
        String error;
    }

    private Web() {}

    static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    static Outcome call(MainActivity app, String method, String options) {
        Outcome out = new Outcome();
        app.getBridge().call("CallKeep", method, options, (data, error) -> {
            out.done = true;
            out.data = data;
            out.error = error;
        });
        shadowOf(Looper.getMainLooper()).idle();
        return out;
    }
}
