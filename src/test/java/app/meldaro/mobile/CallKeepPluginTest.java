/*
 * Drives the CallKeep plugin through the bridge under Robolectric and checks what each call leaves
 * on the shadowed system: started or stopped services, foreground and posted notifications, media
 * players, vibration, tones, permission prompts, opened settings screens and written files. Each
 * test calls a plugin method by name with JSON options through Web.call, which idles the main
 * looper before returning, then reads the outcome and the shadow state. Robolectric records a
 * started service without running it, so tests take the sent intent and build the service from it
 * with run. The sound tests count the media players that launch records.
 */
package app.meldaro.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallKeepPluginTest {
    /**
     * The application's shadow is where started services, granted permissions and app-level
     * activity starts are observed.
     */
    private Application app;
    private MainActivity activity;
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before public void launch() {
        app = RuntimeEnvironment.getApplication();
        activity = Web.start();
        // Every MediaPlayer created during a test is kept here, so a test can tell whether a call
        // made a new player by checking players.size().
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        // ShadowMediaPlayer can only prepare and play a data source it has media info for, so both
        // raw sounds are registered under the android.resource URI that resolves to their resource
        // id.
        for (String raw : new String[]{"ring", "msg"}) {
            int id = app.getResources().getIdentifier(raw, "raw", app.getPackageName());
            // MediaInfo(1000, 0) gives a 1000 ms clip with no preparation delay, so playback
            // starts at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    private NotificationManager notifications() { return app.getSystemService(NotificationManager.class); }

    private Vibrator vibrator() { return app.getSystemService(Vibrator.class); }

    /** Runs the service as Android would for the intent that the plugin sent. */
    private static <T extends android.app.Service> ServiceController<T> run(Class<T> c, Intent sent) {
        // The intent's component is checked first, because buildService would run the service from
        // any intent, even one sent to the wrong class.
        assertEquals(c.getName(), sent.getComponent().getClassName());
        // Flags 0 and start id 1 stand for a first, plain start; the controller is returned so a
        // test can destroy the service later.
        return Robolectric.buildService(c, sent).create().startCommand(0, 1);
    }

    @Test public void startWithNotificationsAllowedRunsCallServiceAndStopEndsIt() {
        // With the permission already granted, start does not prompt, so the call is expected to
        // resolve before Web.call returns.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(Web.call(activity, "start", "{\"title\":\"Call with Ann\"}").error);
        // getNextStartedService removes the intent from Robolectric's queue, so each intent can be
        // taken only once.
        ServiceController<CallService> service = run(CallService.class, shadowOf(app).getNextStartedService());
        assertEquals(4711, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Call with Ann", n.extras.getString(Notification.EXTRA_TITLE));
        // The test expects the call service to hold the most recently created wake lock while it
        // runs.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        assertNull(Web.call(activity, "stop", "{}").error);
        assertEquals(CallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // A stop request is only recorded by Robolectric, so the service is destroyed by hand; the
        // next assertion expects the lock to be released there.
        service.destroy();
        assertFalse(lock.isHeld());
    }

    @Test public void startAsksForNotificationsAndStartsCallServiceEvenWhenDenied() {
        // No permission is granted here, so done stays false: the call waits for the prompt's
        // answer.
        Web.Outcome started = Web.call(activity, "start", "{}");
        assertFalse(started.done);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        // No service may start before the answer comes back.
        assertNull(shadowOf(app).peekNextStartedService());

        // The answer goes through BridgeActivity to the Bridge, which runs the callback stored
        // under this request code; a denial still has to start the service.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(started.done);
        assertNull(started.error);
        ServiceController<CallService> service = run(CallService.class, shadowOf(app).getNextStartedService());
        // With no title in the options, the notification takes the default title asserted here.
        assertEquals("Chatter Haven call", shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void ringbackPlaysTheRingtoneTone() {
        assertNull(Web.call(activity, "ringStart", "{}").error);
        // Tones are read from ShadowToneGenerator's record; index 0 is the first tone played in
        // this test.
        assertEquals(ToneGenerator.TONE_SUP_RINGTONE, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertTrue(Web.call(activity, "ringStop", "{}").done);
    }

    @Test public void incomingRingFollowsRingerModeAndStopEndsIt() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        Web.call(activity, "postNotify", "{\"call\":true,\"id\":4712}");

        Web.call(activity, "incomingStart", "{}");
        MediaPlayer ring = players.get(0);
        assertTrue(ring.isPlaying());
        assertTrue(ring.isLooping());
        assertTrue(shadowOf(vibrator()).isVibrating());
        // Vibrator pattern semantics: wait 0 ms, buzz 700 ms, pause 900 ms, and repeat index 0
        // loops from the start until the vibration is cancelled.
        assertArrayEquals(new long[]{0, 700, 900}, shadowOf(vibrator()).getPattern());
        assertEquals(0, shadowOf(vibrator()).getRepeat());

        Web.call(activity, "incomingStop", "{}");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ring).getState());
        assertFalse(shadowOf(vibrator()).isVibrating());
        assertNull(shadowOf(notifications()).getNotification(4712));

        // In vibrate mode the size stays at 1, so no new player is made, and the phone only
        // buzzes.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        Web.call(activity, "incomingStart", "{}");
        assertEquals(1, players.size());
        assertTrue(shadowOf(vibrator()).isVibrating());
        Web.call(activity, "incomingStop", "{}");

        // In silent mode there is neither a new player nor vibration.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Web.call(activity, "incomingStart", "{}");
        assertEquals(1, players.size());
        assertFalse(shadowOf(vibrator()).isVibrating());
    }

    @Test public void messageSoundPlaysAndBuzzesOnlyWhenNotSilent() {
        Web.call(activity, "msgSound", "{}");
        assertTrue(players.get(0).isPlaying());
        // A single message buzz is expected to last 120 ms.
        assertEquals(120, shadowOf(vibrator()).getMilliseconds());

        // The reset clears the earlier buzz, so the silent-mode check below sees only what the
        // second call does.
        shadowOf(vibrator()).reset();
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Web.call(activity, "msgSound", "{}");
        assertEquals(1, players.size());
        assertFalse(shadowOf(vibrator()).isVibrating());
    }

    @Test public void messageNotificationTakesDefaults() {
        Web.call(activity, "postNotify", "{\"body\":\"hello\"}");
        // With no id in the options, the message notification is expected under id 3000 with the
        // default title.
        Notification n = shadowOf(notifications()).getNotification(3000);
        assertEquals("local_messages", n.getChannelId());
        assertEquals("Chatter Haven", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The channel has to exist after posting, otherwise the notification would have nowhere to
        // go on API 26 and up.
        assertNotNull(notifications().getNotificationChannel("local_messages"));
    }

    @Test public void callNotificationRingsInsistentlyWithAnswerAndDecline() {
        Web.call(activity, "postNotify", "{\"call\":true,\"id\":4712,\"title\":\"Ann\"}");
        Notification n = shadowOf(notifications()).getNotification(4712);
        assertEquals("incoming_call_v2", n.getChannelId());
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
        // The notification times out after 45000 ms, that is 45 seconds.
        assertEquals(45000, n.getTimeoutAfter());
        assertNotNull(n.fullScreenIntent);
        assertEquals("Answer", n.actions[0].title.toString());
        assertEquals("Decline", n.actions[1].title.toString());
        assertEquals("answer", shadowOf(n.actions[0].actionIntent).getSavedIntent().getStringExtra("cm_action"));
        assertEquals("decline", shadowOf(n.actions[1].actionIntent).getSavedIntent().getStringExtra("cm_action"));
        // PendingIntents whose intents differ only in extras, with the same request code, are
        // merged into one by Android, and both buttons would then send the same action; this
        // checks that they are distinct.
        assertNotEquals(n.actions[0].actionIntent, n.actions[1].actionIntent);

        // With ring false the quiet channel is expected, without the insistent flag.
        Web.call(activity, "postNotify", "{\"call\":true,\"ring\":false,\"id\":4713}");
        Notification quiet = shadowOf(notifications()).getNotification(4713);
        assertEquals("incoming_call_quiet", quiet.getChannelId());
        assertEquals(0, quiet.flags & Notification.FLAG_INSISTENT);
    }

    @Test public void bubbleSettingsOpenForThisApp() {
        Web.call(activity, "openBubbleSettings", "{}");
        // The settings screen is started from the activity, so it is read from the activity's
        // shadow.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_BUBBLE_SETTINGS", opened.getAction());
        assertEquals(app.getPackageName(), opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test public void listeningRunsNotifyServiceInForegroundUntilStopped() {
        assertNull(Web.call(activity, "startListen", "{}").error);
        NotifyService service = run(NotifyService.class, shadowOf(app).getNextStartedService()).get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Tapping the ongoing notification has to open MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        Web.call(activity, "stopListen", "{}");
        assertEquals(NotifyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void deviceIdNamesMakeModelAndOs() {
        Web.Outcome out = Web.call(activity, "deviceId", "{}");
        assertEquals(android.os.Build.MANUFACTURER, out.data.optString("make"));
        assertEquals(android.os.Build.MODEL, out.data.optString("model"));
        assertEquals("Android " + android.os.Build.VERSION.RELEASE + " (SDK 35)", out.data.optString("os"));
        assertTrue(out.data.has("id"));
    }

    @Test public void batteryStatusAndExemptionRequest() {
        assertFalse(Web.call(activity, "batteryStatus", "{}").data.optBoolean("ignoring"));
        // The shadow power manager reports the exemption only after this call; before it the
        // answer is false.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(Web.call(activity, "batteryStatus", "{}").data.optBoolean("ignoring"));

        Web.call(activity, "requestBatteryExemption", "{}");
        // This start is read from the application's shadow, not the activity's.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", opened.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), opened.getData());
    }

    @Test public void saveDownloadWritesTheTextOrRejectsWhatIsMissing() {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The written text reaches this stream only if the plugin opens exactly this content URI.
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/downloads/1"), written);
        Web.Outcome out = Web.call(activity, "saveDownload", "{\"name\":\"chats.json\",\"text\":\"[1]\"}");
        assertEquals("Downloads/chats.json", out.data.optString("path"));
        assertEquals("[1]", written.toString(StandardCharsets.UTF_8));

        // A call without text rejects with the message "missing" and writes nothing.
        assertEquals("missing", Web.call(activity, "saveDownload", "{\"name\":\"chats.json\"}").error);
    }
}
