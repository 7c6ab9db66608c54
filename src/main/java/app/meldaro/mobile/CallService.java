/*
 * Keeps the app in the foreground during a call. Each start command posts or replaces foreground
 * notification 4711 with a running chronometer, and the first one also takes a partial wake lock
 * capped at three hours. onDestroy releases the lock. The static ongoing() builder supplies the
 * channel and the base notification.
 */
package app.meldaro.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public class CallService extends Service {
    private PowerManager.WakeLock wl;

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * The intent may be null, so the title falls back to a fixed default when either the intent or
     * its "title" extra is missing.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String title = (intent != null && intent.getStringExtra("title") != null)
                ? intent.getStringExtra("title") : "Chatter Haven call";
        Notification.Builder b = ongoing(this, "ongoing_call", "Ongoing call");
        b.setContentTitle(title)
         .setContentText("Call in progress. Tap to return.")
         .setUsesChronometer(true).setWhen(System.currentTimeMillis());
        // Without FOREGROUND_SERVICE_IMMEDIATE, API 31+ may delay showing a foreground-service
        // notification by up to ten seconds.
        if (Build.VERSION.SDK_INT >= 31) b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        Notification n = b.build();
        if (Build.VERSION.SDK_INT >= 29) {
            // From API 29 the service is declared as microphone type, which keeps audio capture
            // allowed while the app is in the background.
            startForeground(4711, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(4711, n);
        }
        // The lock is taken once per service instance, so repeated start commands update the
        // notification but don't stack locks.
        if (wl == null) {
            wl = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "chatterhaven:call");
            // 3 × 60 × 60 × 1000 = 10 800 000 ms, so the lock expires after three hours even if
            // onDestroy never runs.
            wl.acquire(3 * 60 * 60 * 1000L);
        }
        // The system won't recreate the service after its process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Makes the silent, low-importance channel and starts an ongoing notification on it, with the
     * status-bar icon and a tap that returns to MainActivity. NotifyService uses it too.
     */
    static Notification.Builder ongoing(Service s, String channel, String channelName) {
        NotificationManager nm = (NotificationManager) s.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(channel, channelName,
                NotificationManager.IMPORTANCE_LOW);
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }
        Intent open = new Intent(s, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        int pf = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent pi = PendingIntent.getActivity(s, 0, open, pf);
        int icon = s.getResources().getIdentifier("ic_stat_icon", "drawable", s.getPackageName());
        if (icon == 0) icon = s.getApplicationInfo().icon;
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(s, channel) : new Notification.Builder(s);
        return b.setSmallIcon(icon).setOngoing(true).setContentIntent(pi);
    }

    @Override public void onDestroy() {
        // Checks isHeld because the three-hour timeout may already have released the lock;
        // release() on a lock that isn't held throws.
        try { if (wl != null && wl.isHeld()) wl.release(); } catch (Exception ignored) {}
        wl = null;
        super.onDestroy();
    }
}
