/*
 * Exposes native Android call and message helpers to a Capacitor web layer. Each @PluginMethod
 * reads its arguments from the PluginCall and settles it; most of them resolve even when the
 * Android call underneath fails. Starting the call service first asks for notification permission
 * on API 33+, and the permission callback then finishes the start. The fields tg, ringMp and vib
 * hold the current ringing; the start methods replace it and the stop methods release it, so a
 * matching stop is needed to silence a start. takePeer and takeAction read MainActivity's static
 * pendingPeer and pendingAction once, then clear them.
 */
package app.meldaro.mobile;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(name = "CallKeep", permissions = {@Permission(alias = "notif", strings = {Manifest.permission.POST_NOTIFICATIONS})})
public class CallKeepPlugin extends Plugin {

    // Starts CallService in the foreground and passes the optional "title" through as an intent
    // extra; without it, CallService falls back to its own default title. If the start throws, the
    // call is rejected with the exception message instead of resolved.
    private void startCallService(PluginCall call) {
        try {
            Intent i = new Intent(getContext(), CallService.class);
            String t = call.getString("title");
            if (t != null) i.putExtra("title", t);
            ContextCompat.startForegroundService(getContext(), i);
            call.resolve();
        } catch (Exception e) { call.reject("service: " + e.getMessage()); }
    }

    @PluginMethod
    public void start(PluginCall call) {
        // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so no check is made there.
        // When it is not granted, the call goes to the permission prompt and is finished by
        // notifResult, not here.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionForAlias("notif", call, "notifResult");
            return;
        }
        startCallService(call);
    }

    // Runs startCallService() after the prompt, whatever the result. A denied permission only
    // hides the notification; it does not block the service.
    @PermissionCallback
    private void notifResult(PluginCall call) { startCallService(call); }

    // Playback state shared between calls. tg belongs to ringStart/ringStop; ringMp and vib belong
    // to incomingStart/stopIncoming. Each start releases the previous instance first, so at most
    // one loop of each kind plays.
    private ToneGenerator tg;
    private android.media.MediaPlayer ringMp;
    private android.os.Vibrator vib;

    // Looks up a res/raw resource by name at runtime and returns 0 when none exists. Every caller
    // checks for 0 before using the id.
    private int rawId(String n) { return getContext().getResources().getIdentifier(n, "raw", getContext().getPackageName()); }

    // Falls back to RINGER_MODE_NORMAL when the audio service can't be read, so callers then both
    // play sound and vibrate.
    private int ringerMode() {
        try { return ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).getRingerMode(); }
        catch (Exception e) { return AudioManager.RINGER_MODE_NORMAL; }
    }

    @PluginMethod
    public void ringStart(PluginCall call) {
        try {
            // A tone that is already sounding is stopped and released first, so repeated ringStart
            // calls neither overlap tones nor leak generators.
            if (tg != null) { tg.stopTone(); tg.release(); tg = null; }
            // Plays on the voice-call stream at 70 on ToneGenerator's 0–100 scale, so it follows
            // the in-call volume and not the ringer volume. The supervisory ringtone repeats until
            // stopTone.
            tg = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70);
            tg.startTone(ToneGenerator.TONE_SUP_RINGTONE);
        } catch (Exception ignored) {}
        // Any failure above is swallowed, so the JS side always sees success.
        call.resolve();
    }

    @PluginMethod
    public void ringStop(PluginCall call) {
        try {
            if (tg != null) { tg.stopTone(); tg.release(); tg = null; }
        } catch (Exception ignored) {}
        call.resolve();
    }

    @PluginMethod
    public void incomingStart(PluginCall call) {
        // Clears any earlier ringtone or vibration first, so repeated calls don't stack loops.
        stopIncoming();
        int mode = ringerMode();
        try {
            // Sound plays only in normal mode. Vibrate mode skips the player but still runs the
            // vibration branch below, and silent mode does neither.
            if (mode == AudioManager.RINGER_MODE_NORMAL) {
                int id = rawId("ring");
                if (id != 0) {
                    // A fresh audio session with ringtone usage routes playback through the
                    // ringtone volume. create() can return null; that null is stored as is and
                    // guarded before start.
                    android.media.MediaPlayer mp = android.media.MediaPlayer.create(getContext(), id,
                        new android.media.AudioAttributes.Builder().setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
                        ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).generateAudioSessionId());
                    ringMp = mp;
                    if (mp != null) { mp.setLooping(true); mp.start(); }
                }
            }
            if (mode != AudioManager.RINGER_MODE_SILENT) {
                vib = (android.os.Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                // Pattern: wait 0 ms, vibrate 700 ms, pause 900 ms. Repeat index 0 loops the whole
                // 1.6 s cycle until cancel() in stopIncoming.
                long[] pat = new long[]{0, 700, 900};
                if (Build.VERSION.SDK_INT >= 26) vib.vibrate(android.os.VibrationEffect.createWaveform(pat, 0));
                else vib.vibrate(pat, 0);
            }
        } catch (Exception ignored) {}
        call.resolve();
    }

    // Each resource is released in its own try, so a failure stopping the player can't leave
    // vibration running. ringMp is cleared even when stop() throws.
    private void stopIncoming() {
        try { if (ringMp != null) { ringMp.stop(); ringMp.release(); ringMp = null; } } catch (Exception e) { ringMp = null; }
        try { if (vib != null) { vib.cancel(); vib = null; } } catch (Exception ignored) {}
    }

    @PluginMethod
    public void incomingStop(PluginCall call) {
        stopIncoming();
        // Also cancels notification id 4712. postNotify posts under the caller's "id", with 3000
        // when it is absent.
        try { ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(4712); } catch (Exception ignored) {}
        call.resolve();
    }

    @PluginMethod
    public void msgSound(PluginCall call) {
        // Same ringer-mode gating as incomingStart, but one-shot. The player releases itself on
        // completion instead of being kept in a field, and vibration is a single 120 ms pulse.
        int mode = ringerMode();
        try {
            if (mode == AudioManager.RINGER_MODE_NORMAL) {
                int id = rawId("msg");
                if (id != 0) {
                    android.media.MediaPlayer mp = android.media.MediaPlayer.create(getContext(), id,
                        new android.media.AudioAttributes.Builder().setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION).setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
                        ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).generateAudioSessionId());
                    if (mp != null) { mp.setOnCompletionListener(m -> m.release()); mp.start(); }
                }
            }
            if (mode != AudioManager.RINGER_MODE_SILENT) {
                android.os.Vibrator v = (android.os.Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= 26) v.vibrate(android.os.VibrationEffect.createOneShot(120, android.os.VibrationEffect.DEFAULT_AMPLITUDE));
                else v.vibrate(120);
            }
        } catch (Exception ignored) {}
        call.resolve();
    }

    @PluginMethod
    public void postNotify(PluginCall call) {
        try {
            Context c = getContext();
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            // Capacitor's getBoolean returns null for a missing key. A missing "call" therefore
            // counts as false, and a missing "ring" counts as true.
            boolean isCall = Boolean.TRUE.equals(call.getBoolean("call"));
            boolean ringOn = !Boolean.FALSE.equals(call.getBoolean("ring"));
            // An app can't change a channel's sound or vibration once the channel is created, so
            // each variant gets its own id. Example: call=true with ring=false picks
            // incoming_call_quiet.
            String ch = isCall ? (ringOn ? "incoming_call_v2" : "incoming_call_quiet") : "local_messages";
            // Channels exist only from API 26. Recreating a channel with the same id on every post
            // does not reset settings the user has changed.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel nc = new NotificationChannel(ch, isCall ? (ringOn ? "Incoming calls" : "Incoming calls (silent)") : "Message alerts", NotificationManager.IMPORTANCE_HIGH);
                if (isCall) {
                    if (ringOn) {
                        int rid = rawId("ring");
                        if (rid != 0) nc.setSound(Uri.parse("android.resource://" + c.getPackageName() + "/" + rid),
                            new android.media.AudioAttributes.Builder().setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                        // No delay, then two 700 ms buzzes with 900 ms pauses.
                        nc.enableVibration(true); nc.setVibrationPattern(new long[]{0, 700, 900, 700, 900});
                    } else { nc.setSound(null, null); nc.enableVibration(false); }
                    nc.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
                } else {
                    int id = rawId("msg");
                    if (id != 0) nc.setSound(Uri.parse("android.resource://" + c.getPackageName() + "/" + id),
                        new android.media.AudioAttributes.Builder().setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION).setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                }
                nm.createNotificationChannel(nc);
            }
            // A tap brings the existing MainActivity forward instead of stacking a new one. With
            // request code 0 and FLAG_UPDATE_CURRENT, later posts update this same PendingIntent.
            Intent open = new Intent(c, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent pi = PendingIntent.getActivity(c, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
            // Prefers a drawable named ic_stat_icon for the status bar and falls back to the
            // launcher icon when it is absent.
            int icon = c.getResources().getIdentifier("ic_stat_icon", "drawable", c.getPackageName());
            if (icon == 0) icon = c.getApplicationInfo().icon;
            android.app.Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new android.app.Notification.Builder(c, ch) : new android.app.Notification.Builder(c);
            String t = call.getString("title");
            String body = call.getString("body");
            b.setSmallIcon(icon).setContentTitle(t == null ? "Chatter Haven" : t).setContentText(body == null ? "" : body).setAutoCancel(true).setContentIntent(pi);
            // Bubbles are for messages only. They need API 30+ and the caller's "bubble" opt-in,
            // and any failure inside leaves the plain notification built above.
            if (!isCall && Build.VERSION.SDK_INT >= 30 && Boolean.TRUE.equals(call.getBoolean("bubble"))) {
                try {
                    String peer = call.getString("peer");
                    // A conversation bubble needs a long-lived shortcut and a MessagingStyle
                    // sender, both keyed by peer. The shortcut id "chat-<peer>" must match
                    // setShortcutId below.
                    if (peer != null && !peer.isEmpty()) {
                        if (t == null) t = "Chatter Haven";
                        android.app.Person senderP = new android.app.Person.Builder().setName(t).setKey(peer).build();
                        android.app.Person meP = new android.app.Person.Builder().setName("Me").build();
                        Intent chatI = new Intent(c, MainActivity.class);
                        chatI.setAction("app.meldaro.mobile.OPEN_CHAT");
                        chatI.putExtra("cm_peer", peer);
                        // Request code 3001 keeps this PendingIntent apart from the default tap
                        // intent (code 0). Bubble intents must be mutable, hence FLAG_MUTABLE.
                        PendingIntent chatPi = PendingIntent.getActivity(c, 3001, chatI, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                        android.content.pm.ShortcutInfo sc = new android.content.pm.ShortcutInfo.Builder(c, "chat-" + peer)
                            .setShortLabel(t).setLongLived(true).setPerson(senderP)
                            .setCategories(java.util.Collections.singleton("android.shortcut.conversation"))
                            .setIntent(chatI).build();
                        // Adds the shortcut, or updates it if one with the same id already exists.
                        c.getSystemService(android.content.pm.ShortcutManager.class).pushDynamicShortcut(sc);
                        android.app.Notification.MessagingStyle ms = new android.app.Notification.MessagingStyle(meP)
                            .setConversationTitle(t)
                            .addMessage(body == null ? "" : body, System.currentTimeMillis(), senderP);
                        // 600 is the desired bubble height in dp. The bubble starts collapsed and
                        // the notification stays visible.
                        android.app.Notification.BubbleMetadata bub = new android.app.Notification.BubbleMetadata.Builder(chatPi, android.graphics.drawable.Icon.createWithResource(c, icon))
                            .setDesiredHeight(600).setAutoExpandBubble(false).setSuppressNotification(false).build();
                        // The chat intent also replaces the default tap target, so tapping the
                        // notification opens the conversation.
                        b.setStyle(ms).setShortcutId("chat-" + peer).setCategory(android.app.Notification.CATEGORY_MESSAGE).setBubbleMetadata(bub).setContentIntent(chatPi);
                    }
                } catch (Exception bubErr) { }
            }
            // A call notification stays until it is cancelled in code, shows full content on the
            // lock screen, and carries open/answer/decline intents.
            if (isCall) {
                b.setOngoing(true).setCategory(android.app.Notification.CATEGORY_CALL).setVisibility(android.app.Notification.VISIBILITY_PUBLIC);
                int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
                // NEW_TASK lets the activity start from outside an existing task, for example when
                // the intent fires from the lock screen.
                int intentFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
                // The three intents differ only in the "cm_action" extra. Extras don't make
                // PendingIntents distinct, so each gets its own request code (10, 11, 12);
                // otherwise FLAG_UPDATE_CURRENT would merge them into one.
                Intent fi = new Intent(c, MainActivity.class); fi.setFlags(intentFlags); fi.putExtra("cm_action", "open");
                Intent ai = new Intent(c, MainActivity.class); ai.setFlags(intentFlags); ai.putExtra("cm_action", "answer");
                Intent di = new Intent(c, MainActivity.class); di.setFlags(intentFlags); di.putExtra("cm_action", "decline");
                PendingIntent pfull = PendingIntent.getActivity(c, 10, fi, pendingFlags);
                PendingIntent pans = PendingIntent.getActivity(c, 11, ai, pendingFlags);
                PendingIntent pdec = PendingIntent.getActivity(c, 12, di, pendingFlags);
                // The full-screen intent lets the call appear over the lock screen, and it is the
                // same PendingIntent used for a plain tap.
                b.setContentIntent(pfull).setFullScreenIntent(pfull, true);
                // Actions built with an Icon need API 23, so older devices show no Answer/Decline
                // buttons.
                if (Build.VERSION.SDK_INT >= 23) {
                    b.addAction(new android.app.Notification.Action.Builder(android.graphics.drawable.Icon.createWithResource(c, icon), "Answer", pans).build());
                    b.addAction(new android.app.Notification.Action.Builder(android.graphics.drawable.Icon.createWithResource(c, icon), "Decline", pdec).build());
                }
                // The system removes the notification after 45 000 ms (45 s) if nothing cancels it
                // first. This needs API 26+.
                if (Build.VERSION.SDK_INT >= 26) b.setTimeoutAfter(45000);
            } else if (Build.VERSION.SDK_INT < 26) {
                int id = rawId("msg");
                if (id != 0) b.setSound(Uri.parse("android.resource://" + c.getPackageName() + "/" + id));
            }
            // The caller's "id" picks the notification slot, 3000 by default. Posting again with
            // the same id replaces the earlier notification.
            Integer nid = call.getInt("id", 3000);
            try {
                android.app.Notification nn = b.build();
                // FLAG_INSISTENT repeats the sound until the notification is cancelled or opened.
                if (isCall && ringOn) nn.flags |= android.app.Notification.FLAG_INSISTENT;
                nm.notify(nid, nn);
            } catch (Exception e) {
                android.app.Notification.Builder b2 = Build.VERSION.SDK_INT >= 26 ? new android.app.Notification.Builder(c, ch) : new android.app.Notification.Builder(c);
                b2.setSmallIcon(icon).setContentTitle(t == null ? "Chatter Haven" : t).setContentText(body == null ? "" : body).setAutoCancel(true).setContentIntent(pi);
                android.app.Notification nn2 = b2.build();
                if (isCall && ringOn) nn2.flags |= android.app.Notification.FLAG_INSISTENT;
                nm.notify(nid, nn2);
            }
        } catch (Exception e) { }
        call.resolve();
    }

    @PluginMethod
    public void pipVideo(PluginCall call) {
        // A missing "on" counts as false and turns picture-in-picture off.
        final boolean enable = Boolean.TRUE.equals(call.getBoolean("on"));
        try {
            final android.app.Activity a = getActivity();
            if (a instanceof MainActivity) {
                // updatePip touches the activity, so it is posted to the UI thread. Nothing
                // happens if the host activity isn't MainActivity.
                a.runOnUiThread(() -> ((MainActivity) a).updatePip(enable));
            }
        } catch (Exception e) { }
        call.resolve();
    }

    @PluginMethod
    public void openPipSettings(PluginCall call) {
        Context c = getContext();
        try {
            // Tries the per-app picture-in-picture settings first. If no activity handles that
            // intent, startActivity throws and the app details page opens instead. NEW_TASK is
            // needed because the start comes from a plain Context.
            Intent i = new Intent("android.settings.PICTURE_IN_PICTURE_SETTINGS");
            i.setData(Uri.parse("package:" + c.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
        } catch (Exception e) {
            try {
                Intent j = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                j.setData(Uri.parse("package:" + c.getPackageName()));
                j.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(j);
            } catch (Exception ig) { }
        }
        call.resolve();
    }

    @PluginMethod
    public void takePeer(PluginCall call) {
        // Read and clear: the stored peer is returned once, so a second call gets null.
        String p = MainActivity.pendingPeer;
        MainActivity.pendingPeer = null;
        call.resolve(new JSObject().put("peer", p));
    }

    @PluginMethod
    public void openBubbleSettings(PluginCall call) {
        try {
            // The bubble settings page exists only from API 30. On older devices, or with no
            // activity, this just resolves.
            if (Build.VERSION.SDK_INT >= 30 && getActivity() != null) {
                Intent i = new Intent("android.settings.APP_NOTIFICATION_BUBBLE_SETTINGS");
                i.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
                getActivity().startActivity(i);
            }
        } catch (Exception ignored) {}
        call.resolve();
    }

    @PluginMethod
    public void takeAction(PluginCall call) {
        JSObject r = new JSObject();
        // Same read-once pattern as takePeer. When nothing is pending, it resolves an empty object
        // with no "action" key.
        String a = MainActivity.pendingAction;
        MainActivity.pendingAction = null;
        if (a != null) r.put("action", a);
        call.resolve(r);
    }

    @PluginMethod
    public void startListen(PluginCall call) {
        try {
            // Starts NotifyService in the foreground and rejects with the message if that fails.
            // stopListen below resolves even when stopping fails.
            ContextCompat.startForegroundService(getContext(), new Intent(getContext(), NotifyService.class));
            call.resolve();
        } catch (Exception e) { call.reject("listen: " + e.getMessage()); }
    }

    @PluginMethod
    public void stopListen(PluginCall call) {
        try { getContext().stopService(new Intent(getContext(), NotifyService.class)); } catch (Exception ignored) {}
        call.resolve();
    }

    @PluginMethod
    public void deviceId(PluginCall call) {
        JSObject r = new JSObject();
        String id = "";
        try {
            // A null or failed lookup both give "", so "id" is always a string.
            id = android.provider.Settings.Secure.getString(getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {}
        r.put("id", id == null ? "" : id);
        r.put("make", Build.MANUFACTURER);
        r.put("model", Build.MODEL);
        // Example: "Android 14 (SDK 34)".
        r.put("os", "Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
        call.resolve(r);
    }

    @PluginMethod
    public void batteryStatus(PluginCall call) {
        // Reports true by default: below API 23 there are no battery optimizations, and read
        // failures also report true.
        boolean ign = true;
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                android.os.PowerManager pm = (android.os.PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                ign = pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
            }
        } catch (Exception ignored) {}
        JSObject r = new JSObject();
        r.put("ignoring", ign);
        call.resolve(r);
    }

    @PluginMethod
    public void requestBatteryExemption(PluginCall call) {
        try {
            // Opens the exemption prompt for this package. If it can't be launched, the general
            // battery optimization list opens instead.
            Intent i = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
            i.setData(Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        } catch (Exception e) {
            try {
                Intent j = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                j.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(j);
            } catch (Exception ignored) {}
        }
        call.resolve();
    }

    @PluginMethod
    public void saveDownload(PluginCall call) {
        try {
            String name = call.getString("name");
            String text = call.getString("text");
            // Both fields are required, but empty strings pass.
            if (name == null || text == null) { call.reject("missing"); return; }
            Context c = getContext();
            // Text is written as UTF-8, and the MIME type is always application/json whatever the
            // file name.
            byte[] bytes = text.getBytes("UTF-8");
            // API 29+ writes through MediaStore into Downloads. Older versions write the file
            // straight into the public Downloads directory.
            if (Build.VERSION.SDK_INT >= 29) {
                android.content.ContentValues v = new android.content.ContentValues();
                v.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, name);
                v.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "application/json");
                v.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS);
                android.net.Uri u = c.getContentResolver().insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                // insert() returns null when the provider refuses the entry.
                if (u == null) { call.reject("could not create file"); return; }
                try (java.io.OutputStream os = c.getContentResolver().openOutputStream(u)) {
                    os.write(bytes);
                } catch (Exception e) {
                    // Remove the half-created entry so no broken file stays in Downloads.
                    c.getContentResolver().delete(u, null, null);
                    throw e;
                }
            } else {
                java.io.File d = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
                // The mkdirs result is not checked. If the folder still doesn't exist,
                // FileOutputStream throws and the call is rejected.
                d.mkdirs();
                try (java.io.FileOutputStream os = new java.io.FileOutputStream(new java.io.File(d, name))) {
                    os.write(bytes);
                }
            }
            JSObject r = new JSObject();
            // The reported path is built from the requested name and is not an absolute file path.
            r.put("path", "Downloads/" + name);
            call.resolve(r);
        } catch (Exception e) {
            call.reject("save: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Stops CallService, which releases its wake lock in onDestroy.
        try { getContext().stopService(new Intent(getContext(), CallService.class)); } catch (Exception ignored) {}
        call.resolve();
    }
}
