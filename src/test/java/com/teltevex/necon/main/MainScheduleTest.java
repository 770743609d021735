/*
 * Drives MainActivity's schedule screen against the local CloudServer. Each test creates an
 * account, logs in, seeds a station and a TV remote into the app's managers, and opens the
 * schedule menu through open. It then works the dialogs as a user would: helpers find the most
 * recent dialog through ShadowDialog, pick list rows by their text, click views by id and pause
 * briefly after each step so posted work can run. Results are checked both in the server's
 * schedules table and in the text the screen shows. open must run before any helper that reads
 * main, app, uid or SID.
 */
package com.teltevex.necon.main;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TimePicker;

import com.teltevex.necon.AppHost;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.views.MDialogProgress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import standin.AccountApi;
import standin.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScheduleTest {
    private MainActivity main;
    private ApplicationClass app;
    /**
     * User id read from the app's prefs after login; the managers key stations and remotes by it
     * together with the station id.
     */
    private String uid;
    /**
     * Station id set by open; the test bodies query the server's schedules by it.
     */
    private String SID;

    @After
    public void tearDown() throws Exception {
        // Runs after every test, passed or failed, to end the app process that open started.
        AppHost.endProcess();
    }

    /** Logs in, gives the user a station (grade as given) with a TV remote, opens the schedule screen. */
    private void open(String email, String sid, String grade) throws Exception {
        SID = sid;
        AccountApi.addAccount(AppHost.server(), email, "pw1234", "Kim", "01012345678", "1990-01-01");
        main = (MainActivity) AppHost.login(email, "pw1234");
        app = (ApplicationClass) main.getApplication();
        uid = app.prefs().get("uid");
        AppHost.waitFor(() -> settled(MainNecon.class), 10000);     // the station list it loads first has come back
        // The grade is passed through as given: the tests open with "1" to add and edit, and with
        // "2" for an ordinary member who is refused.
        app.neconManager().set(uid, SID, "Home", "127.0.0.1", 0, grade, "", "0", "1", "0", "off", "1", "", "", "Kim", "", "");
        // Stored before the schedule screen opens, so the screen finds this sid already set when
        // it loads.
        app.prefs().put("latest_necon_sid", SID);
        // A single TV remote whose one key TV_POWER has IR code IRTV01; the add flow later picks
        // "TV" and its power key, and the server record is expected to carry this code.
        app.remoconManager().addNewRemocon(uid, SID, "TV", 1,
                new ArrayList<String>(Arrays.asList("TV_POWER")), new ArrayList<String>(Arrays.asList("IRTV01")));
        // Waits until the key's IR code reads back, so the screen does not open before the remote
        // is stored; the result is not asserted.
        AppHost.waitFor(() -> !app.remoconManager().getIrCode(uid, SID, "TV", "TV_POWER").isEmpty(), 5000);
        main.displayView(MainActivity.MENU_SCHEDULE);
        assertTrue(AppHost.waitFor(() -> settled(MainSchedule.class), 10000));
    }

    /** The main screen shows that fragment, and what it loaded has come back (no progress dialog). */
    private boolean settled(Class<?> fragment) {
        // A null or different fragment fails isInstance, so the method returns false until the
        // main container holds a resumed fragment of the given class.
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        if (!fragment.isInstance(f) || !f.isResumed()) return false;
        // Any progress dialog still showing means a load has not come back yet.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof MDialogProgress && d.isShowing()) return false;
        return true;
    }

    /**
     * Each helper below acts on this dialog, so a step that opens a new dialog changes what the
     * next helper finds.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks the row whose adapter item equals item in the latest dialog's common list; fails with
     * the dialog's text if no row matches.
     */
    private static void pick(String item) throws Exception {
        ListView list = (ListView) dialog().findViewById(R.id.dialog_common_list);
        // A short pause lets the list fill before its adapter is read.
        AppHost.waitFor(() -> true, 100);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
                AppHost.waitFor(() -> true, 100);
                return;
            }
        }
        throw new AssertionError(item + " not in " + AppHost.dialogText());
    }

    private static void click(int id) throws Exception {
        dialog().findViewById(id).performClick();
        AppHost.waitFor(() -> true, 100);
    }

    /**
     * The first child of the schedule grid, after waiting up to 5 s for any child; the tests act
     * only on the first schedule shown.
     */
    private View row() throws Exception {
        final GridView grid = (GridView) main.findViewById(R.id.dvr_item_list);
        assertTrue(AppHost.waitFor(() -> grid.getChildCount() > 0, 5000));
        return grid.getChildAt(0);
    }

    @Test
    public void addListToggleEditDelete() throws Exception {
        open("sched@b.c", "NC0000A1B2", "1");
        // With no schedules the screen shows the add button; it opens the remote list, and the
        // chosen remote opens its key list.
        main.findViewById(R.id.dvr_btn_add).performClick();
        pick("TV");
        pick(main.getString(R.string.schedule_remote_power));
        Dialog picker = dialog();
        click(R.id.dialog_common_ok);                       // no day chosen: stays open
        assertTrue(AppHost.toastText().contains(main.getString(R.string.please_select_a_day_of_the_week_or_date)));
        click(R.id.dialog_common_toggle_schedule_mon);
        click(R.id.dialog_common_toggle_schedule_wed);
        TimePicker tp = (TimePicker) picker.findViewById(R.id.dialog_common_week_timepicker);
        tp.setHour(7);
        tp.setMinute(30);
        click(R.id.dialog_common_ok);
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.dvr_item_list) != null, 5000));

        // Exactly one record exists for the station after the first OK was refused.
        assertEquals(1, AppHost.server().findAll("schedules", "sid", SID).size());
        Map<String, String> s = AppHost.server().findAll("schedules", "sid", SID).get(0);
        // date_type 2 is the weekly form; week holds seven flags starting on Sunday, so Mon and
        // Wed give "0101000" with 1 in the second and fourth places.
        assertEquals("1", s.get("type"));
        assertEquals("2", s.get("date_type"));
        assertEquals("0101000", s.get("week"));
        assertEquals("IRTV01", s.get("ir_code"));
        // The name joins the remote's name and the key's label.
        assertEquals("TV - Power", s.get("name"));
        String shown = AppHost.screen(main);
        assertTrue(shown, shown.contains("Mon Wed") && shown.contains("07:30") && shown.contains("TV - Power"));

        ((CheckBox) row().findViewById(R.id.schedule_action_control)).performClick();    // disable
        // The poll rereads the map s fetched above rather than querying the server again.
        assertTrue(AppHost.waitFor(() -> "0".equals(s.get("is_enable")), 5000));

        // A long press opens the row's menu; the Setting entry reopens the weekly editor with its
        // week time picker.
        row().findViewById(R.id.schedule_row_item_layout).performLongClick();
        pick(main.getString(R.string.setting));
        tp = (TimePicker) dialog().findViewById(R.id.dialog_common_week_timepicker);
        tp.setHour(0);
        tp.setMinute(45);
        click(R.id.dialog_common_ok);
        assertTrue(AppHost.waitFor(() -> AppHost.screen(main).contains("00:45"), 5000));
        // Changing only the time keeps the chosen days.
        assertEquals("0101000", s.get("week"));

        row().findViewById(R.id.schedule_row_item_layout).performLongClick();
        pick(main.getString(R.string.setting));                // a weekly schedule at hour 0 edits as weekly
        assertEquals(View.GONE, dialog().findViewById(R.id.dialog_common_scroll).getVisibility());
        // Cancel closes the editor without saving, so the record stays as it was for the delete
        // step.
        click(R.id.dialog_common_cancel);

        row().findViewById(R.id.schedule_row_item_layout).performLongClick();
        pick(main.getString(R.string.delete));
        // Deleting the only schedule brings back the add button, and the server keeps no record
        // for the station.
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.dvr_btn_add) != null, 5000));
        assertEquals(0, AppHost.server().findAll("schedules", "sid", SID).size());
    }

    /**
     * Starts a new schedule from whichever add control the screen shows: the button when the list
     * is empty, otherwise the options menu item.
     */
    private void addTvPower() throws Exception {
        if (main.findViewById(R.id.dvr_btn_add) != null) main.findViewById(R.id.dvr_btn_add).performClick();
        else shadowOf(main).clickMenuItem(R.id.add_new_schedule);
        pick("TV");
        pick(main.getString(R.string.schedule_remote_power));
    }

    /**
     * Formats a local time the way set_date is kept: in UTC with seconds fixed at 00. For example,
     * 08:15 local in GMT+09:00 gives 23:15:00 on the previous day.
     */
    private static String utc(Calendar local) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:00", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(local.getTime());
    }

    @Test
    public void dateTypesAndTheListAsTheServerKeepsIt() throws Exception {
        // The default zone is changed for this test and restored in finally, so other tests keep
        // the machine's zone.
        TimeZone saved = TimeZone.getDefault();
        // The offset puts local time at about noon, so today's 09:00 is past and tomorrow's 08:15
        // is ahead; for example, at 15:xx UTC the zone is GMT-03:00, and at 00:xx UTC it is
        // GMT+12:00.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", 12 - utcHour)));  // local noon
        try {
            String sid = "NC0000C3D4";
            CloudServer s = AppHost.server();
            // A weekly record seeded before the app loads; week "1000001" sets the Sunday and
            // Saturday flags, which the list shows as "Sun Sat".
            s.insert("schedules", CloudServer.rec("uid", "9", "sid", sid, "name", "Lamp", "type", "1", "date_type", "2",
                    "week", "1000001", "set_date", "2030-05-04 22:30:00", "is_enable", "1", "ir_code", "X"));
            open("dates@b.c", sid, "1");
            String shown = AppHost.screen(main);
            // set_date is kept in UTC and shown in the local zone, so 22:30 UTC is expected as
            // 19:30 when the zone is GMT-03:00.
            Calendar kept = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            kept.set(2030, Calendar.MAY, 4, 22, 30, 0);
            SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.US);
            assertTrue(shown, shown.contains("Sun Sat") && shown.contains(hm.format(kept.getTime())));

            addTvPower();                                                  // a date: today 09:00 is past
            // The date toggle switches the dialog to its date and time pickers, which are separate
            // from the week time picker.
            click(R.id.dialog_common_toggle_schedule_date);
            Calendar day = Calendar.getInstance();
            DatePicker dp = (DatePicker) dialog().findViewById(R.id.dialog_common_datepicker);
            TimePicker tp = (TimePicker) dialog().findViewById(R.id.dialog_common_timepicker);
            dp.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
            tp.setHour(9);
            tp.setMinute(0);
            click(R.id.dialog_common_ok);
            // The refused OK leaves the dialog open, so the same pickers are set again below.
            assertTrue(AppHost.toastText().contains(main.getString(R.string.please_select_after_the_current_time)));
            day.add(Calendar.DATE, 1);                                     // tomorrow 08:15
            dp.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
            tp.setHour(8);
            tp.setMinute(15);
            click(R.id.dialog_common_ok);
            assertTrue(AppHost.waitFor(() -> s.findAll("schedules", "sid", sid).size() == 2, 5000));
            // get(1) takes the record that follows the seeded one.
            Map<String, String> d = s.findAll("schedules", "sid", sid).get(1);
            day.set(Calendar.HOUR_OF_DAY, 8);
            day.set(Calendar.MINUTE, 15);
            // A date schedule stores date_type 1, no week flags, and the chosen local time
            // converted by utc.
            assertEquals(Arrays.asList("1", "0000000", utc(day)), Arrays.asList(d.get("date_type"), d.get("week"), d.get("set_date")));
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
            assertTrue(AppHost.waitFor(() -> AppHost.screen(main).contains(date), 5000));

            addTvPower();                                                  // a timer: 1 h 30 min from now
            // The timer toggle uses the week time picker as a duration; 0:00 from now is not after
            // the current time and is refused.
            click(R.id.dialog_common_toggle_schedule_timer);
            tp = (TimePicker) dialog().findViewById(R.id.dialog_common_week_timepicker);
            tp.setHour(0);
            tp.setMinute(0);
            click(R.id.dialog_common_ok);
            assertTrue(AppHost.toastText().contains(main.getString(R.string.please_select_after_the_current_time)));
            tp.setHour(1);
            tp.setMinute(30);
            // Now plus 90 minutes, read just before OK so it matches the app's own reading.
            Calendar at = Calendar.getInstance();
            at.add(Calendar.MINUTE, 90);
            click(R.id.dialog_common_ok);
            assertTrue(AppHost.waitFor(() -> s.findAll("schedules", "sid", sid).size() == 3, 5000));
            Map<String, String> t = s.findAll("schedules", "sid", sid).get(2);
            // A timer is stored like a date schedule: date_type 1 with an absolute set_date.
            assertEquals("1", t.get("date_type"));
            Calendar later = (Calendar) at.clone();         // the minute may turn while OK is pressed
            later.add(Calendar.MINUTE, 1);
            assertTrue(t.get("set_date"), t.get("set_date").equals(utc(at)) || t.get("set_date").equals(utc(later)));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void refusals() throws Exception {
        String sid = "NC0000E5F6";
        CloudServer s = AppHost.server();
        // Fills the station with exactly LIMIT weekly records, each on week "0000010", so any
        // further add goes over the limit.
        for (int i = 0; i < standin.ScheduleApi.LIMIT; i++) {
            s.insert("schedules", CloudServer.rec("uid", "9", "sid", sid, "name", "Lamp" + i, "type", "1", "date_type", "2",
                    "week", "0000010", "set_date", "2030-05-04 10:00:00", "is_enable", "1", "ir_code", "X"));
        }
        open("refuse@b.c", sid, "2");                                   // an ordinary member
        // An ordinary member is refused both from the options menu and from a row's long-press
        // menu, each time with an administrator-only dialog.
        shadowOf(main).clickMenuItem(R.id.add_new_schedule);
        assertTrue(AppHost.dialogText().contains(main.getString(R.string.administrator_only)));
        row().findViewById(R.id.schedule_row_item_layout).performLongClick();
        assertTrue(AppHost.dialogText().contains(main.getString(R.string.administrator_only)));

        // Regrading the same station to 1 in the local manager lets the add go through to the
        // server, which answers with the limit message carrying LIMIT and leaves the count
        // unchanged.
        app.neconManager().set(uid, sid, "Home", "127.0.0.1", 0, "1", "", "0", "1", "0", "off", "1", "", "", "Kim", "", "");
        addTvPower();
        click(R.id.dialog_common_toggle_schedule_fri);
        click(R.id.dialog_common_ok);
        assertTrue(AppHost.waitFor(() -> AppHost.dialogText().contains(
                String.format(main.getString(R.string.schedule_action_limit_count), standin.ScheduleApi.LIMIT)), 5000));
        assertEquals(standin.ScheduleApi.LIMIT, s.findAll("schedules", "sid", sid).size());

        // With the station's remotes removed, the add stops at once with a message to add a remote
        // first.
        app.remoconManager().removeRemoconByUIDnSID(uid, sid);
        shadowOf(main).clickMenuItem(R.id.add_new_schedule);
        assertTrue(AppHost.dialogText().contains(main.getString(R.string.please_add_a_remote_control)));
    }
}
