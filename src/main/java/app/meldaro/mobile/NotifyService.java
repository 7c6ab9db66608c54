package app.meldaro.mobile;

import android.app.Notification;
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
        Notification n = CallService.ongoing(this, "background_listen", "Background listening")
            .setContentTitle("Chatter Haven").setContentText("Listening for messages and calls.").build();
        // The remote-messaging type, from API 34, matches the manifest entry.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(4713, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
        } else {
            startForeground(4713, n);
        }
        // Restarted if the system kills it, until stopListen stops it.
        return START_STICKY;
    }
}
