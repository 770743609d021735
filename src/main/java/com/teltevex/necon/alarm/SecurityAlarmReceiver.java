/*
 * Handles two kinds of broadcasts. One is the weekly security alarm scheduled by
 * SecurityAlarmManager. The others are system broadcasts for boot, clock or time zone changes,
 * time ticks and a package update, which rebuild the schedule for the uid stored in Prefs. An
 * alarm broadcast is first checked against the current weekday and minute by isCurrentAlarm. Its
 * time then becomes the title and its type selects an on or off message, shown through
 * SensorAlertActivity or, when ApplicationClass.sContext is set, through a ToastPush plus an
 * in-app broadcast.
 */
package com.teltevex.necon.alarm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.R;
import com.teltevex.necon.sensor.SensorAlertActivity;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Prefs;
import com.teltevex.necon.views.ToastPush;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Set;

public class SecurityAlarmReceiver extends WakefulBroadcastReceiver {

    /**
     * Action set on every PendingIntent that SecurityAlarmManager registers; the next constant is
     * a distinct action used for the in-app rebroadcast.
     */
    public static final String ACTION_SECURITY_ALARM = "com.teltevex.necon.SECURITY_ALARM";
    public static final String ACTION_SECURITY_LOCAL_ALARM = "com.teltevex.necon.ACTION_SECURITY_ALARM";
    public static final String TYPE_SECURITY_ALARM_NOTIFICATION = "SECURITY_ALARM_NOTIFICATION_TYPE";

    @Override
    public void onReceive(Context context, Intent intent) {

        logExtras(intent.getExtras());
        String action = intent.getAction();
        Bundle extra = null;
        String sid, seid;
        String title, msg;
        long time;
        Calendar c;

        if (action.equals(ACTION_SECURITY_ALARM)) {
            extra = intent.getExtras();
            // Extras missing from the bundle read as 0 or null.
            int id = extra.getInt("ID");
            sid = extra.getString("SID");
            time = extra.getLong("TIME");

            int type = extra.getInt("TYPE");
            c = Calendar.getInstance();
            c.setTimeInMillis(time);
            MLog.d("@ALARM@", "@ ID:" + id);

            // Inexact or catch-up deliveries are dropped unless they fall within 3 minutes after
            // the alarm's weekday and time.
            if (!isCurrentAlarm(time))
                return;

            int imageId;
            SimpleDateFormat sdf = new SimpleDateFormat("a hh:mm");
            title = sdf.format(c.getTime());
            // Type 1 gives the security-on message with image 9; every other type is shown as off
            // with image 10.
            if (type == 1) {
                msg = context.getString(R.string.alarm_desc_security_on);
                imageId = 9;
            } else {
                imageId = 10;
                msg = context.getString(R.string.alarm_desc_security_off);
            }

            action = ACTION_SECURITY_ALARM;
            seid = TYPE_SECURITY_ALARM_NOTIFICATION;

            // Without sContext the alert is shown by starting the activity, which needs
            // FLAG_ACTIVITY_NEW_TASK because a receiver's context is not an activity.
            if (ApplicationClass.sContext == null) {
                Intent i = new Intent(context, SensorAlertActivity.class);
                i.putExtra("TITLE", title);
                i.putExtra("ALERT", msg);
                i.putExtra("TYPE", String.valueOf(imageId));
                i.putExtra("SID", sid);
                i.putExtra("SEID", seid);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                context.startActivity(i);
            } else {
                int icon = R.drawable.c_icon_arrow;
                if (type == 1) {
                    icon = R.drawable.c_notice_security_on;
                } else {
                    icon = R.drawable.c_notice_security_off;
                }

                ToastPush.show(context, action, icon, title, msg, sid, seid);

                Intent intentSensorAlert = new Intent(ACTION_SECURITY_LOCAL_ALARM);
                intentSensorAlert.putExtra("TITLE", title);
                intentSensorAlert.putExtra("ALERT", msg);
                intentSensorAlert.putExtra("TYPE", String.valueOf(imageId));
                intentSensorAlert.putExtra("SID", sid);
                intentSensorAlert.putExtra("SEID", seid);
                context.sendBroadcast(intentSensorAlert);
            }
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_TIME_CHANGED) ||
                action.equals(Intent.ACTION_TIMEZONE_CHANGED) ||
                action.equals("android.intent.action.ACTION_TIME_CHANGED") ||
                action.equals(Intent.ACTION_TIME_TICK) || action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            Log.d("@ALARM@", "@@@@@@@@ " + action);
            // Falls back to an empty uid when none is stored.
            String uid = Prefs.getInstance(context).get("uid", "");
            SecurityAlarmManager sam = new SecurityAlarmManager(context);
            // Only missing broadcasts are added, so frequent triggers such as time ticks do not
            // reset existing ones.
            sam.refereshAlarms(uid);
        }
    }

    /**
     * Compares the weekday and time of now with the alarm time. The gap is the minutes from the
     * alarm weekday and time to now, e.g. alarm at 09:00 and now 09:02 gives gap 2, which fires,
     * while 09:03 gives 3, which does not. A negative gap in the same hour also passes.
     */
    private boolean isCurrentAlarm(long time) {
        Calendar c;
        int ad, cd, ah, ch, gap;
        c = Calendar.getInstance();
        cd = c.get(Calendar.DAY_OF_WEEK);
        ch = c.get(Calendar.HOUR_OF_DAY);
        int cm;
        cm = c.get(Calendar.MINUTE);

        SimpleDateFormat sdf = new SimpleDateFormat("현재 : yy년 MM월 dd일 E요일 a hh:mm:ss.SSS");
        MLog.i(sdf.format(c.getTime()));

        c.setTimeInMillis(time);
        ad = c.get(Calendar.DAY_OF_WEEK);
        ah = c.get(Calendar.HOUR_OF_DAY);
        // Crossing midnight works: an alarm at Monday 23:59 checked at Tuesday 00:01 gives 1440 -
        // 1380 - 58 = 2 and fires. When now is the day before the alarm's weekday, (cd - ad + 7) %
        // 7 is 6, so the gap is several thousand minutes and the alarm is dropped.
        gap = ((cd - ad + 7) % 7) * 24 * 60 + (ch - ah) * 60 + cm - c.get(Calendar.MINUTE);
        sdf = new SimpleDateFormat("알람 : yy년 MM월 dd일 E요일 a hh:mm:ss.SSS");
        MLog.i(sdf.format(c.getTime()), "gap:" + gap);

        // fire only within 3 minutes after the set weekday and time, or earlier in the same hour
        if (gap >= 3 || (gap < 0 && ah != ch))
            return false;

        MLog.d("@@@ Alarm Fire @@@");
        return true;
    }

    /**
     * Debug only; an exception, such as toString on a null value, is printed and stops the
     * remaining keys from being logged.
     */
    public void logExtras(Bundle extract) {
        if (!ApplicationClass.DEBUG)
            return;

        try {
            Set<String> keys = extract.keySet();
            for (String key : keys) {
                MLog.i(key + " = " + extract.get(key).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
