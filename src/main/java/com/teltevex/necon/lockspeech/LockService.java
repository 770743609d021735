package com.teltevex.necon.lockspeech;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.teltevex.necon.R;

/**
 * Lock-screen voice control: while it runs, each screen-off puts LockSpeech over the keyguard, so
 * it is what the screen shows when it comes on. Started while the lock-screen option (prefs
 * "0"+uid = "1") is set; LockSpeech stops it while it is shown and starts it again when it leaves.
 * It runs in the foreground on API 26+ so that it lasts in the background.
 */
public class LockService extends Service {

    private static final String CHANNEL_ID = "com.teltevex.necon.lockspeech.LockService";

    private final BroadcastReceiver mScreenOff = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startActivity(new Intent(context, LockSpeech.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.lock_service_notification),
                            NotificationManager.IMPORTANCE_MIN));
            startForeground(7301, new Notification.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.ic_launcher)
                    .setContentText(getString(R.string.lock_service_notification)).build());
        }
        registerReceiver(mScreenOff, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mScreenOff);
        super.onDestroy();
    }
}
