/*
 * Robolectric tests of the At home screen. Each test builds a station with four sensors through
 * open, logs in with its own account and station id, opens NSOKAthome from the main menu and
 * drives its checkboxes, Start button, alarm dialog and alarm-type chooser. Assertions look at the
 * frames the station received, its secuMode, toasts, the SecurityAlarmVO rows in the app's store
 * and the alarms scheduled on the shadow AlarmManager. Results that depend on the station are
 * polled with waitForPhone for up to 10000 ms, while work posted to the main thread is run by
 * idling the main Looper.
 */
package com.teltevex.htc.athome;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;

import com.teltevex.htc.R;
import com.teltevex.necon.AppHost;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.alarm.SecurityAlarmVO;
import com.teltevex.necon.main.MainSensorTest;
import com.teltevex.necon.views.MDialog;
import com.teltevex.necon.views.MDialogList;
import com.teltevex.necon.views.ToastPush;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import standin.Station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NSOKAthomeTest {
    private static final String DOOR = "00124B0A01", WINDOW = "00124B0A02", HALL = "00124B0A03";
    private MainActivity main;
    private Station st;
    private String uid;

    @After
    public void tearDown() throws Exception {
        // Runs after every test to end the process AppHost set up.
        AppHost.endProcess();
    }

    /**
     * Logged in and connected to a station with two doors, a motion and a temperature sensor
     * (athome: sensor ids to watch already); opens At home from Home's menu.
     */
    private NSOKAthome open(String email, String sid, String... athome) throws Exception {
        // Sensors are given as id, type and name triples; only Front door, Window and Hall appear
        // in the screen's list, the three rows reopen waits for.
        st = MainSensorTest.station(sid, DOOR, "2", "Front door", WINDOW, "2", "Window", HALL, "1", "Hall",
                "00124B0A04", "4", "Bedroom");
        // Marks the given sensors as watched before reporting, so the screen opens with their
        // boxes checked.
        for (String id : athome) st.sensors.get(id).put("athome", "on");
        st.report();
        main = AppHost.connectStation(email, "pw12", st);
        // uid is read back from prefs because the ATHOMEON frames and the alarm queries below
        // carry it.
        uid = main.app().prefs().get("uid");
        return reopen();
    }

    private NSOKAthome reopen() throws Exception {
        // Each call launches a new NSOKAthome through the menu of main, so what it shows comes
        // from the reported state, not from an earlier screen.
        shadowOf(main).clickMenuItem(R.id.nsok_menu_athome);
        Intent next = AppHost.nextStarted();
        assertEquals(NSOKAthome.class.getName(), next.getComponent().getClassName());
        final NSOKAthome a = AppHost.launch(next);
        // Waits until the three sensor rows are built.
        assertTrue(AppHost.waitForPhone(() -> list(a, R.id.nsok_athome_sensor_list).getChildCount() == 3, 10000));
        return a;
    }

    private static LinearLayout list(NSOKAthome a, int id) {
        return (LinearLayout) a.findViewById(id);
    }

    private static CheckBox check(NSOKAthome a, int row) {
        // Rows follow the list order: 0 Front door, 1 Window, 2 Hall.
        return (CheckBox) list(a, R.id.nsok_athome_sensor_list).getChildAt(row).findViewById(R.id.athome_sensor_item_check);
    }

    private boolean sent(String frame) {
        // Prefix match, so a frame can be found by its command and sensor id without knowing the
        // trailing uid.
        for (String f : st.received()) if (f.startsWith(frame)) return true;
        return false;
    }

    private static void touchUp(View v) {
        long t = SystemClock.uptimeMillis();
        // A lone ACTION_UP at (1, 1); the test expects it alone to open the alarm-type chooser.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void checkedSensorsAreWatchedAndStartTurnsAtHomeModeOn() throws Exception {
        final NSOKAthome a = open("athome@h.com", "61A0B0C1");
        assertEquals("Front door\nWindow\nHall\n", AppHost.screenOf(list(a, R.id.nsok_athome_sensor_list)));
        // Nothing is watched at first, since open got no sensor ids.
        assertFalse(check(a, 0).isChecked());

        check(a, 0).performClick();
        assertTrue(AppHost.waitForPhone(() -> "on".equals(st.sensors.get(DOOR).get("athome")), 10000));
        // The frame carries the sensor id and the account's uid.
        assertTrue(st.received().contains("@ATHOMEON," + DOOR + "," + uid + ";"));
        check(a, 2).performClick();
        // each frame goes out on a thread of its own: the second tap waits for the first to arrive
        assertTrue(AppHost.waitForPhone(() -> "on".equals(st.sensors.get(HALL).get("athome")), 10000));
        // A second tap on Hall turns watching off again.
        check(a, 2).performClick();
        assertTrue(AppHost.waitForPhone(() -> "off".equals(st.sensors.get(HALL).get("athome")), 10000));
        assertTrue(check(a, 0).isChecked());

        a.findViewById(R.id.nsok_athome_start).performClick();
        // Start disables the checkboxes; the station's secuMode then reads "3".
        assertTrue(AppHost.waitForPhone(() -> !check(a, 0).isEnabled(), 10000));
        assertEquals("3", st.secuMode);
        assertFalse(check(a, 1).isEnabled());
        assertTrue(check(reopen(), 0).isChecked());             // the server keeps what the station watches
    }

    @Test
    public void openWatchedDoorsAreListedAndAToggleTheStationRefusesIsUndone() throws Exception {
        final NSOKAthome a = open("athome2@h.com", "61A0B0C2", DOOR, WINDOW);
        st.sensors.get(DOOR).put("open", "1");
        st.sensors.get(WINDOW).put("open", "1");
        // Both were marked watched in open, and both are now reported open.
        assertTrue(check(a, 0).isChecked() && check(a, 1).isChecked());

        a.findViewById(R.id.nsok_athome_start).performClick();
        // Expected toast text: the names of the open watched sensors, quoted and comma-separated.
        String want = a.getString(R.string.door_open_when_security_on, "\"Front door\",\"Window\"");
        // Non-breaking spaces in the toast are turned into plain spaces before comparing.
        assertTrue(AppHost.waitForPhone(() -> AppHost.toastText().replace('\u00A0', ' ').contains(want), 10000));
        // The station stays off because Start was refused.
        assertEquals("off", st.secuMode);

        st.sensors.remove(HALL);                                   // the station no longer has it
        check(a, 2).performClick();
        // The frame for Hall still goes out, but the box ends unchecked.
        assertTrue(AppHost.waitForPhone(() -> sent("@ATHOMEON," + HALL), 10000));
        assertTrue(AppHost.waitForPhone(() -> !check(a, 2).isChecked(), 10000));
    }

    @Test
    public void startIsRefusedWithNoSensorCheckedOrWhileSecurityIsOn() throws Exception {
        NSOKAthome a = open("athome3@h.com", "61A0B0C3");
        a.findViewById(R.id.nsok_athome_start).performClick();
        // Idles the main Looper so posted work, such as showing the toast, runs before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.nsok_athome_sensor_all_off), AppHost.toast());

        st.sensors.get(DOOR).put("athome", "on");
        st.secuMode = "on";
        st.report();
        // Reopening picks up the watched door and the security state just reported.
        a = reopen();
        assertTrue(check(a, 0).isChecked());
        // While security is on the boxes are disabled.
        assertFalse(check(a, 0).isEnabled());
        a.findViewById(R.id.nsok_athome_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.nsok_athome_do_after_security_off), AppHost.toast());
        // A plain one-second wait whose result is ignored, giving any frame sent by mistake time
        // to arrive.
        AppHost.waitForPhone(() -> false, 1000);
        assertFalse(sent("@ATHOME,"));
        assertEquals("on", st.secuMode);
    }

    private List<SecurityAlarmVO> alarms() {
        // Alarms stored for this account and station.
        return main.app().secuAlarm().getAll(uid, st.sid);
    }

    private static int[] days(SecurityAlarmVO vo) {
        long[] t = vo.getTimes();
        int[] d = new int[t.length];
        Calendar c = Calendar.getInstance();
        for (int i = 0; i < t.length; i++) {
            c.setTimeInMillis(t[i]);
            // Encodes each alarm time as day * 10000 + hour * 100 + minute, days counted from
            // Calendar.SUNDAY = 1: Monday 07:30 gives 20730, Saturday 21:30 gives 72130.
            d[i] = c.get(Calendar.DAY_OF_WEEK) * 10000 + c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);
        }
        return d;
    }

    /** Checks exactly these weekdays (Calendar.SUNDAY..SATURDAY) in the dialog. */
    private static void weekdays(NSOKAthomeAlarmSettingDialog d, int... on) {
        int[] ids = {R.id.dialog_common_sun, R.id.dialog_common_mon, R.id.dialog_common_tue, R.id.dialog_common_wed,
                R.id.dialog_common_thu, R.id.dialog_common_fri, R.id.dialog_common_sat};
        // ids[day - 1] because Calendar.SUNDAY is 1; every day not in on is then unchecked, so
        // days the dialog checked by default do not stay checked.
        for (int day : on) ((CheckBox) d.findViewById(ids[day - 1])).setChecked(true);
        for (int i = 0; i < 7; i++) {
            boolean keep = false;
            for (int day : on) keep |= day == i + 1;
            if (!keep) ((CheckBox) d.findViewById(ids[i])).setChecked(false);
        }
    }

    private static String checkedDays(NSOKAthomeAlarmSettingDialog d) {
        StringBuilder out = new StringBuilder();
        // Collects the text of every checked CheckBox in the dialog's view tree, one per line.
        for (View v : d.findViewById(R.id.dialog_common_sun).getRootView().getTouchables()) {
            if (v instanceof CheckBox && ((CheckBox) v).isChecked()) out.append(((CheckBox) v).getText()).append('\n');
        }
        return out.toString();
    }

    private ShadowAlarmManager alarmManager() {
        // The shadow lets the test count the alarms that were scheduled.
        return shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void alarmsAreAddedEditedSwitchedAndDeletedWithTheirNotificationType() throws Exception {
        final NSOKAthome a = open("athome4@h.com", "61A0B0C4");
        a.findViewById(R.id.nsok_athome_alarm_set).performClick();
        // The wheels below select hour item 7 and minute item 30, which the row shows as 07:30.
        NSOKAthomeAlarmSettingDialog d = AppHost.dialog(NSOKAthomeAlarmSettingDialog.class);
        ((AbstractWheel) d.findViewById(R.id.dialog_common_wheel_1)).setCurrentItem(7);
        ((AbstractWheel) d.findViewById(R.id.dialog_common_wheel_2)).setCurrentItem(30);
        weekdays(d, Calendar.MONDAY, Calendar.WEDNESDAY);
        // With security-off chosen the stored type is 2; alarms added without it are type 1.
        d.findViewById(R.id.dialog_common_security_off).performClick();
        d.findViewById(R.id.dialog_common_ok).performClick();

        assertEquals(1, alarms().size());
        SecurityAlarmVO vo = alarms().get(0);
        assertEquals(2, vo.Type);
        assertEquals(1, vo.Enable);
        // One stored time per chosen day, Monday and Wednesday at 07:30, and one scheduled alarm
        // for each.
        assertEquals(20730, days(vo)[0]);
        assertEquals(40730, days(vo)[1]);
        assertEquals(2, alarmManager().getScheduledAlarms().size());
        View row = list(a, R.id.nsok_athome_alarm_list).getChildAt(0);
        assertEquals("07:30", ((TextView) row.findViewById(R.id.athome_alarm_item_time)).getText().toString());

        // Tapping the row's button opens the same dialog filled with this alarm.
        row.findViewById(R.id.athome_alarm_item_button).performClick();
        d = AppHost.dialog(NSOKAthomeAlarmSettingDialog.class);
        assertEquals("Mon\nWed\n", checkedDays(d));            // the alarm's days only, not today's too
        assertTrue(((CompoundButton) d.findViewById(R.id.dialog_common_security_off)).isChecked());
        ((AbstractWheel) d.findViewById(R.id.dialog_common_wheel_1)).setCurrentItem(21);
        weekdays(d, Calendar.SATURDAY);
        // Saving with hour 21 and only Saturday replaces the alarm's times, so one time and one
        // scheduled alarm remain.
        d.findViewById(R.id.dialog_common_ok).performClick();
        assertEquals(1, alarms().size());
        assertEquals(72130, days(alarms().get(0))[0]);
        assertEquals(1, days(alarms().get(0)).length);
        assertEquals(1, alarmManager().getScheduledAlarms().size());

        row = list(a, R.id.nsok_athome_alarm_list).getChildAt(0);
        ((CheckBox) row.findViewById(R.id.athome_alarm_item_check)).performClick();
        // Unchecking the row's box sets Enable to 2 and cancels its scheduled alarm.
        assertEquals(2, alarms().get(0).Enable);
        assertEquals(0, alarmManager().getScheduledAlarms().size());

        // Picking vibration in the chooser stores it in prefs under this uid and station and shows
        // it on the type view.
        touchUp(a.findViewById(R.id.nsok_athome_alarm_type));
        AppHost.choose(AppHost.dialog(MDialogList.class), a.getString(R.string.vibration));
        assertEquals(ToastPush.ALERT_VIBRATION, main.app().prefs().getNotificationInfo(uid, st.sid, "SECURITY_ALARM_NOTIFICATION_TYPE", ToastPush.ALERT_SOUNT));
        assertTrue(AppHost.screenOf(a.findViewById(R.id.nsok_athome_alarm_type)).contains(a.getString(R.string.vibration)));

        // a long press (held, then let go) asks to delete, and opens no editing
        View button = row.findViewById(R.id.athome_alarm_item_button);
        int shown = ShadowDialog.getShownDialogs().size();
        long t = SystemClock.uptimeMillis();
        // Down, then idling the Looper past the long-press timeout so the posted long-press
        // callback fires, then up 700 ms after the down.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one new dialog, the MDialog delete prompt; its OK removes the alarm and its row.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        ((MDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.dialog_common_ok).performClick();
        assertTrue(alarms().isEmpty());
        assertEquals(0, list(a, R.id.nsok_athome_alarm_list).getChildCount());
    }

    @Test
    public void aNewAlarmStartsOnTodayAndTheSeventhIsRefused() throws Exception {
        final NSOKAthome a = open("athome5@h.com", "61A0B0C5");
        // Taken before adding, to check the day a new alarm gets when no days are chosen.
        Calendar now = Calendar.getInstance();
        // Six alarms at hours 0 to 5, minute 0, without touching weekdays or type.
        for (int i = 0; i < 6; i++) {
            a.findViewById(R.id.nsok_athome_alarm_set).performClick();
            NSOKAthomeAlarmSettingDialog d = AppHost.dialog(NSOKAthomeAlarmSettingDialog.class);
            ((AbstractWheel) d.findViewById(R.id.dialog_common_wheel_1)).setCurrentItem(i);
            ((AbstractWheel) d.findViewById(R.id.dialog_common_wheel_2)).setCurrentItem(0);
            d.findViewById(R.id.dialog_common_ok).performClick();
        }
        assertEquals(6, alarms().size());
        SecurityAlarmVO first = alarms().get(0);
        assertEquals(1, first.Type);
        // Hour 0, minute 0 on today encodes as today's day * 10000, e.g. 30000 on a Tuesday.
        assertEquals(now.get(Calendar.DAY_OF_WEEK) * 10000, days(first)[0]);
        assertEquals(6, list(a, R.id.nsok_athome_alarm_list).getChildCount());

        a.findViewById(R.id.nsok_athome_alarm_set).performClick();
        // A seventh attempt shows the limit message and stores nothing.
        assertTrue(AppHost.dialog().contains(a.getString(R.string.nsok_schedule_alarm_max)));
        assertEquals(6, alarms().size());
    }
}
