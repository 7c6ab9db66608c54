package app.meldaro.mobile;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The app's activity and the home of the bridge. Notification taps and chat bubbles reopen it;
 * what they carry waits in pendingAction and pendingPeer until the web layer takes it.
 */
public class MainActivity extends BridgeActivity {
    // Set from the intent that opened the activity; CallKeepPlugin reads and clears them.
    static volatile String pendingAction;
    static volatile String pendingPeer;

    private boolean pip;

    @Override public void onCreate(Bundle savedInstanceState) {
        registerPlugin(CallKeepPlugin.class);
        super.onCreate(savedInstanceState);
        keep(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        keep(intent);
    }

    // "cm_action" comes from a call notification, "cm_peer" from a chat bubble.
    private void keep(Intent intent) {
        if (intent == null) return;
        String a = intent.getStringExtra("cm_action");
        if (a != null) pendingAction = a;
        String p = intent.getStringExtra("cm_peer");
        if (p != null && "app.meldaro.mobile.OPEN_CHAT".equals(intent.getAction())) pendingPeer = p;
    }

    /** While on, leaving the app (during a video call) shrinks it to picture-in-picture. */
    public void updatePip(boolean on) {
        pip = on;
        // From API 31 the system enters it by itself; below that, onUserLeaveHint does.
        if (Build.VERSION.SDK_INT >= 31) setPictureInPictureParams(new PictureInPictureParams.Builder().setAutoEnterEnabled(on).build());
    }

    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (pip && Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 31) enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
    }
}
