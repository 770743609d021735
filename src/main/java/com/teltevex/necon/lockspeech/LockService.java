package com.teltevex.necon.lockspeech;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Prefs;

/**
 * Lock-screen voice control: while running, every screen-off puts LockSpeech on top (over the
 * keyguard) so it is what the user sees when the screen comes back on. Started when the guide
 * setting turns lock-screen speech on (prefs "0"+uid = "1") and again by LockSpeech when it
 * leaves the screen; LockSpeech stops it while it is shown. Runs in the foreground on API 26+.
 */
public class LockService extends Service {

    private static final String CHANNEL_ID = "com.teltevex.necon.lockspeech.LockService";
    private static final int NOTIFICATION_ID = 7301;

    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                return;
            }
            Prefs prefs = Prefs.getInstance(context);
            if (!"1".equals(prefs.get(Prefs.LOCKSCREEN + prefs.get(Prefs.UID)))) {
                // Turned off in the settings meanwhile.
                stopSelf();
                return;
            }
            int mode = ((AudioManager) getSystemService(AUDIO_SERVICE)).getMode();
            if (mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION) {
                return;
            }
            MLog.i("==> LockService: screen off, showing LockSpeech");
            Intent lock = new Intent(context, LockSpeech.class);
            lock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                startActivity(lock);
            } catch (Exception e) {
                // Android 10+ needs the overlay permission to start it from the background.
                MLog.w("==> LockService: " + e);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.lock_service_notification), NotificationManager.IMPORTANCE_MIN));
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.lock_service_notification))
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .build();
            startForeground(NOTIFICATION_ID, notification);
        }
        registerReceiver(mScreenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mScreenReceiver);
        if (Build.VERSION.SDK_INT >= 26) {
            stopForeground(true);
        }
        super.onDestroy();
    }
}
