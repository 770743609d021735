/*
 * Posts notifications that open MainActivity when tapped: setNotification posts one with a red
 * light, and setAlarm adds the default notification sound and a vibration. Each method reuses its
 * own fixed id, so a new call replaces the earlier notification of the same kind while the two
 * kinds coexist.
 */
package com.teltevex.necon.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import com.teltevex.necon.MainActivity;

public class NotiManager {
	public final static int ID_NOTI1 = 168486;
	public final static int ID_ALARM = 168485;
	
	public static void setNotification(Context context, String title, String msg, int smallIcon) {
		// The request code is the current time truncated to int, giving each PendingIntent its own
		// request code.
		int requestID = (int) System.currentTimeMillis();
    	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(smallIcon);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(msg);
        mBuilder.setAutoCancel(true);
        // The red light blinks 1000 ms on and 500 ms off; auto-cancel removes the notification
        // once it is tapped.
        mBuilder.setLights(Color.RED, 1000, 500);
        
        Intent intent = new Intent(context, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
		// stacking a new one; FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pendingIntent);
		
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.notify(ID_NOTI1, mBuilder.build());
	}

	public static void setAlarm(Context context, String title, String msg, int smallIcon) {
		int requestID = (int) System.currentTimeMillis();
    	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(smallIcon);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(msg);
        mBuilder.setAutoCancel(true);
        mBuilder.setLights(Color.RED, 1000, 500);
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // The first value is the delay before vibrating, so this waits 1 s, vibrates 1 s, then
        // pauses 1 s.
        mBuilder.setVibrate(new long[] {1000, 1000, 1000});
        Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pendingIntent);
		
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(ID_ALARM, mBuilder.build());
	}

	
}
