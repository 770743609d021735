package com.teltevex.necon.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.teltevex.necon.util.MLog;

import java.util.Calendar;

/**
 * Local one-shot alarms through AlarmManager, used for schedules run on the phone (alarm/
 * AlarmReceiver handles the package's ".ALARM" broadcast).
 */
public class CAlarm {
    /**
     * alarmSetting kind: deliver the intent as a broadcast.
     */
    public static final int Broadcast = 0;

    private Context mContext;

    public CAlarm(Context context) {
        mContext = context;
    }

    /**
     * The next moment at hour:minute (seconds 0) after base, in epoch milliseconds. A base of 0
     * means now; a time of day already passed gives tomorrow's.
     */
    public long timeToMillisecond(int hour, int minute, long base) {
        long from = (base == 0L) ? System.currentTimeMillis() : base;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(from);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (c.getTimeInMillis() <= from) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return c.getTimeInMillis();
    }

    /**
     * Wakes the device at triggerAtMillis and delivers intent. The intent is limited to this
     * package, so its implicit action reaches the app's own manifest receiver. A later call with
     * the same action replaces the earlier alarm.
     */
    public void alarmSetting(long triggerAtMillis, Intent intent, int kind) {
        if (kind != Broadcast) {
            MLog.w("CAlarm: unsupported kind " + kind);
            return;
        }
        intent.setPackage(mContext.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
        }
        MLog.i("CAlarm set: " + intent.getAction() + " at " + triggerAtMillis);
    }
}
