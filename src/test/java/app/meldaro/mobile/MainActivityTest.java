/*
 * Checks MainActivity with its bridge: calls reach the CallKeep plugin and unknown plugins or
 * methods are rejected, notification taps hand their action or peer to the web layer exactly once,
 * and the picture-in-picture calls set auto-enter or open a settings screen. Notification taps are
 * replayed by taking the saved intents from posted notifications and opening or renewing an
 * activity with them, so they pass through onCreate or onNewIntent as on a device.
 */
package app.meldaro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** MainActivity as the system sees it, keeping the picture-in-picture params that it sets. */
    public static class PipRecorder extends MainActivity {
        /**
         * Null until the activity first sets picture-in-picture params.
         */
        PictureInPictureParams params;

        /**
         * The params are kept instead of being passed to the system, so the test can read what
         * updatePip built.
         */
        @Override public void setPictureInPictureParams(PictureInPictureParams p) { params = p; }
    }

    @Test public void webLayerCallsReachCallKeepAndComeBack() {
        MainActivity app = Web.start();
        assertTrue(app.getBridge().getPlugin("CallKeep") instanceof CallKeepPlugin);
        // With nothing pending, takeAction is expected to resolve with an empty object.
        Web.Outcome out = Web.call(app, "takeAction", "{}");
        assertTrue(out.done);
        assertEquals("{}", out.data.toString());

        // Bridge.call rejects any name that is not a public method annotated with PluginMethod.
        assertEquals("method not found: CallKeep.notifResult", Web.call(app, "notifResult", "{}").error);
        String[] error = new String[1];
        app.getBridge().call("Camera", "open", "{}", (data, e) -> error[0] = e);
        assertEquals("plugin not found: Camera", error[0]);
    }

    @Test public void notificationTapsReachTheWebLayerOnce() {
        MainActivity posting = Web.start();
        Web.call(posting, "postNotify", "{\"call\":true}");
        Web.call(posting, "postNotify", "{\"bubble\":true,\"peer\":\"ann\",\"id\":3001}");
        NotificationManager nm = posting.getSystemService(NotificationManager.class);
        Intent answer = shadowOf(shadowOf(nm).getNotification(3000).actions[0].actionIntent).getSavedIntent();
        Intent chat = shadowOf(shadowOf(nm).getNotification(3001).getBubbleMetadata().getIntent()).getSavedIntent();

        // Opening with the answer intent runs keep in onCreate; the first takeAction returns the
        // action, the second finds it cleared.
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, answer).setup();
        assertEquals("answer", Web.call(opened.get(), "takeAction", "{}").data.optString("action"));
        assertFalse(Web.call(opened.get(), "takeAction", "{}").data.has("action"));

        // newIntent runs onNewIntent, and keep stores the peer only when the intent's action is
        // the open-chat action, so the bubble intent must carry it.
        opened.newIntent(chat);
        assertEquals("ann", Web.call(opened.get(), "takePeer", "{}").data.optString("peer"));
        assertFalse(Web.call(opened.get(), "takePeer", "{}").data.has("peer"));
    }

    @Test public void pipVideoTurnsAutoEnterOnAndOff() {
        PipRecorder app = Robolectric.buildActivity(PipRecorder.class).setup().get();
        Web.call(app, "pipVideo", "{\"on\":true}");
        // updatePip only sets params from API 31, so this expects the test to run at that level or
        // above.
        assertTrue(app.params.isAutoEnterEnabled());
        Web.call(app, "pipVideo", "{\"on\":false}");
        assertFalse(app.params.isAutoEnterEnabled());
    }

    @Test public void pipSettingsOpenOrFallBackToAppDetails() {
        MainActivity app = Web.start();
        Web.call(app, "openPipSettings", "{}");
        // Robolectric does not check whether an intent resolves by default, so the
        // picture-in-picture settings screen opens as is.
        assertEquals("android.settings.PICTURE_IN_PICTURE_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

        // From here an intent that resolves to no activity throws on start, and only the
        // app-details intent is made to resolve, so the plugin has to fall back to it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent details = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + app.getPackageName()));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "AppDetails";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, settings);
        Web.call(app, "openPipSettings", "{}");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(details.getAction(), opened.getAction());
        // Only the fallback start is expected in the record.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
