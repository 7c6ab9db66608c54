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

/**
 * Foreground service that keeps the app running in the background, with its ongoing notification
 * (id 4713), so the web layer goes on hearing new messages and calls until stopListen.
 */
public class NotifyService extends Service {
    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel("background_listen", "Background listening",
                NotificationManager.IMPORTANCE_LOW);
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        int pf = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, pf);
        int icon = getResources().getIdentifier("ic_stat_icon", "drawable", getPackageName());
        if (icon == 0) icon = getApplicationInfo().icon;
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, "background_listen") : new Notification.Builder(this);
        b.setSmallIcon(icon).setContentTitle("Chatter Haven")
         .setContentText("Listening for messages and calls.")
         .setOngoing(true).setContentIntent(pi);
        // The remote-messaging type, from API 34, matches the manifest entry.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(4713, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
        } else {
            startForeground(4713, b.build());
        }
        // Restarted if the system kills it, until stopListen stops it.
        return START_STICKY;
    }
}
