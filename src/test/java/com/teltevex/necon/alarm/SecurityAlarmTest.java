/*
 * Robolectric tests for the weekly security reminders kept through app.secuAlarm(). They check
 * that each reminder is set on AlarmManager and what it does when it goes off, with the app
 * running and without it. They also check that a boot or a time zone change puts the reminder
 * back, and that AlarmReceiver holds its broadcast until a delayed remote send is done. Each test
 * first calls login(), which also starts collecting the in-app alarm broadcasts into local. ring()
 * fires every scheduled alarm and reboot() clears them all.
 */
package com.teltevex.necon.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.teltevex.necon.AppHost;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.R;
import com.teltevex.necon.schedule.Schedule;
import com.teltevex.necon.sensor.SensorAlertActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import standin.AccountApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecurityAlarmTest {
    /**
     * The station every reminder in these tests belongs to; alarm broadcasts carry it back as the
     * SID extra.
     */
    private static final String SID = "NC0000B7C8";
    /**
     * 86,400,000 × 7 = 604,800,000 ms. It is both the expected repeat interval and the offset that
     * sets a reminder "last week", on the current weekday and time.
     */
    private static final long WEEK = AlarmManager.INTERVAL_DAY * 7;

    @After
    public void tearDown() throws Exception {
        // Runs after every test, so the next test starts with its own account and a new login.
        AppHost.endProcess();
    }

    private ApplicationClass app;
    /**
     * Every in-app alarm broadcast received since login, in arrival order; the tests check its
     * size and extras.
     */
    private final List<Intent> local = new ArrayList<Intent>();

    /** Logs in (the reminders belong to the logged-in user) and listens for the in-app alarm broadcast. */
    private String login(String email) throws Exception {
        // The account must exist on the server from AppHost.server() before AppHost.login can sign
        // in with it.
        AccountApi.addAccount(AppHost.server(), email, "pw1234", "Kim", "01012345678", "1990-01-01");
        app = (ApplicationClass) AppHost.login(email, "pw1234").getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent);
            }
        }, new IntentFilter(SecurityAlarmReceiver.ACTION_SECURITY_LOCAL_ALARM), Context.RECEIVER_NOT_EXPORTED);
        // Every secuAlarm call below is keyed by this uid.
        return app.prefs().get("uid");
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Delivers every scheduled alarm as AlarmManager does when it goes off. */
    private void ring() throws Exception {
        // Sends each PendingIntent at once, whatever its trigger time, so the receiver itself must
        // decide whether the reminder is due.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) a.operation.send();
        AppHost.waitFor(() -> true, 100);
    }

    /** What a restart leaves: no alarms, no pending intents. */
    private void reboot() {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            PendingIntent pi = a.operation;
            am.cancel(pi);
            pi.cancel();
        }
    }

    @Test
    public void weeklyReminderRingsAndComesBackAfterBootAndZoneChange() throws Exception {
        String uid = login("alarm@b.c");
        long time = System.currentTimeMillis() - WEEK;      // set last week for this weekday and hour
        app.secuAlarm().set(uid, SID, new SecurityAlarmVO(SID, 0, 1, String.valueOf(time), 1));   // as the at-home screen sets it
        assertEquals(1, app.secuAlarm().getAlarmLength(uid, SID));
        ShadowAlarmManager.ScheduledAlarm a = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, a.getType());
        assertEquals(time, a.getTriggerAtMs());
        // The alarm goes off at the stored time and then every WEEK; RTC_WAKEUP means wall-clock
        // time that wakes the device.
        assertEquals(WEEK, a.getIntervalMs());

        ring();                                            // the app is running: a toast and the in-app broadcast
        // The toast shows no-break spaces (U+00A0), so the expected text gets the same change
        // before the contains check.
        assertTrue(AppHost.toastText().contains(app.getString(R.string.alarm_desc_security_on).replace(' ', '\u00A0')));
        assertEquals("9", local.get(0).getStringExtra("TYPE"));
        assertEquals(SID, local.get(0).getStringExtra("SID"));

        Context saved = ApplicationClass.sContext;
        // The finally block puts the context back, so the later steps and tearDown see the running
        // app again.
        ApplicationClass.sContext = null;                  // a process the alarm has just started: the alert screen
        try {
            ring();
        } finally {
            ApplicationClass.sContext = saved;
        }
        Intent alert = AppHost.nextStarted();
        assertEquals(SensorAlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("9", alert.getStringExtra("TYPE"));
        assertEquals(app.getString(R.string.alarm_desc_security_on), alert.getStringExtra("ALERT"));

        // Each pass clears every alarm, then checks that this broadcast alone schedules the
        // reminder again from what is stored.
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIMEZONE_CHANGED}) {
            reboot();
            assertNull(alarms().peekNextScheduledAlarm());
            app.sendBroadcast(new Intent(action));
            AppHost.waitFor(() -> true, 100);
            // The action is the assertion message, so a failure names the broadcast that did not
            // bring the alarm back.
            assertEquals(action, time, alarms().peekNextScheduledAlarm().getTriggerAtMs());
        }
    }

    @Test
    public void ringsOnlyOnTheSameWeekdayAndHourWithinThreeMinutes() throws Exception {
        String uid = login("alarm2@b.c");
        long now = System.currentTimeMillis();
        for (long t : new long[]{now - AlarmManager.INTERVAL_DAY, now - AlarmManager.INTERVAL_HOUR, now - 3 * 60000}) {
            app.secuAlarm().set(uid, SID, new SecurityAlarmVO(SID, 0, 2, String.valueOf(t), 1));
            ring();
            app.secuAlarm().delAlarms(uid, SID);
            // delAlarms must also cancel the AlarmManager entry, not just the stored reminder.
            assertNull(alarms().peekNextScheduledAlarm());
        }
        app.secuAlarm().set(uid, SID, new SecurityAlarmVO(SID, 0, 2, String.valueOf(now - WEEK), 0));   // switched off
        // A switched-off reminder is stored but never scheduled.
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals(0, local.size());

        app.secuAlarm().delAlarms(uid, SID);
        app.secuAlarm().set(uid, SID, new SecurityAlarmVO(SID, 0, 2, String.valueOf(now - WEEK), 1));
        ring();
        assertEquals(1, local.size());
        assertEquals("10", local.get(0).getStringExtra("TYPE"));
        assertEquals(app.getString(R.string.alarm_desc_security_off), local.get(0).getStringExtra("ALERT"));

        TimeZone saved = TimeZone.getDefault();   // a zone where it is now hh:00: set for the minute before, it still rings
        int utcMinute = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.MINUTE);
        // The offset is +00:mm with mm = (60 − UTC minute) % 60, which puts local time on the
        // hour. At 14:37 UTC the offset is +00:23 and local time is 15:00; at minute 0 the offset
        // is +00:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT+00:%02d", (60 - utcMinute) % 60)));
        try {
            app.secuAlarm().delAlarms(uid, SID);
            // One minute before the hour, a week back: for example 14:59 while it is 15:00 now.
            // The ringing window must reach across the hour boundary.
            app.secuAlarm().set(uid, SID, new SecurityAlarmVO(SID, 0, 2, String.valueOf(System.currentTimeMillis() - 60000 - WEEK), 1));
            ring();
            assertEquals("set for hh-1:59, rung at hh:00", 2, local.size());
        } finally {
            // Puts back the JVM-wide default zone so later tests are not shifted.
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void scheduledRemoteHoldsItsAlarmUntilTheDelayedSend() throws Exception {
        String uid = login("remote@b.c");                 // no station: the link is down, the receiver connects first
        AlarmReceiver receiver = new AlarmReceiver();
        // The test registers the instance itself, so Robolectric's shadow can reach the
        // PendingResult it received.
        app.registerReceiver(receiver, new IntentFilter(app.getPackageName() + ".ALARM"), Context.RECEIVER_NOT_EXPORTED);
        app.sendBroadcast(new Intent(app.getPackageName() + ".ALARM").setPackage(app.getPackageName())
                .putExtra("UID", uid).putExtra("SID", SID).putExtra("TYPE", Schedule.TYPE_REMOCON));
        AppHost.waitFor(() -> true, 100);
        // The future of this PendingResult completes only when the receiver finishes the
        // broadcast.
        BroadcastReceiver.PendingResult alarm = shadowOf(receiver).getOriginalPendingResult();
        assertFalse("the alarm is held (with its wake lock) while the link comes up", shadowOf(alarm).getFuture().isDone());
        // Allows up to 7 s for the link to come up and the delayed send to run.
        assertTrue(AppHost.waitFor(() -> shadowOf(alarm).getFuture().isDone(), 7000));   // released after the send
    }
}
