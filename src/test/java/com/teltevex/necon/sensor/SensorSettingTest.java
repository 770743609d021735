/*
 * Opens each kind of sensor settings screen from the sensor tab and drives its controls. Each test
 * first calls connect, which sets the shared station and main screen. It then opens screens
 * through row, which taps a grid row, launches the started intent and waits out progress dialogs.
 * Changes are checked on the station's sensor state or on the server's sensors row. Wheel dialogs
 * are set by item index, and touch sends only a release, which is what these buttons click on.
 */
package com.teltevex.necon.sensor;

import android.app.Activity;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltevex.necon.AppHost;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.main.MainSensorTest;
import com.teltevex.necon.views.MDialogProgress;
import com.teltevex.necon.views.ToastPush;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import antistatic.spinnerwheel.AbstractWheel;
import standin.CloudServer;
import standin.PushService;
import standin.Station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SensorSettingTest {
    /**
     * Set by connect; row, the assertions on sensor state and the station's sid all read it, so
     * connect must run first.
     */
    private Station st;
    private MainActivity main;

    /** A logged-in app connected to a station with these sensors (id, type, name...). */
    private void connect(String email, String sid, String... sensors) throws Exception {
        // sensors come in threes (id, type, name), so the test's first sensor is row 0 of the
        // grid.
        st = MainSensorTest.station(sid, sensors);
        main = AppHost.connectStation(email, "pw12", st);
    }

    /** Taps row i of the sensor tab; returns the settings screen it opens, once loaded. */
    private <T extends Activity> T row(int i) throws Exception {
        // Waits until the grid has more than i children, so row i exists before it is tapped.
        main.displayView(MainActivity.MENU_SENSOR);
        assertTrue(AppHost.waitForPhone(() -> main.findViewById(R.id.sensor_item_list) != null
                && ((GridView) main.findViewById(R.id.sensor_item_list)).getChildCount() > i, 10000));
        ((GridView) main.findViewById(R.id.sensor_item_list)).getChildAt(i).findViewById(R.id.sensor_row_btn).performClick();
        // T is chosen by the caller's variable, so assigning the result checks which settings
        // class the row opened and throws ClassCastException if it is another.
        T screen = AppHost.launch(AppHost.nextStarted());
        settle();
        return screen;
    }

    /** Runs the looper until no progress dialog shows. */
    private static void settle() throws Exception {
        AppHost.waitForPhone(() -> {
            // Any MDialogProgress still showing keeps the wait going; the result is not asserted,
            // so after 10 s the test goes on either way.
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof MDialogProgress && d.isShowing()) return false;
            return true;
        }, 10000);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A tap on a ComponentButtonStyle button (it clicks on the touch's release). */
    private static void touch(View v) throws Exception {
        // Only an ACTION_UP at (0, 0) is dispatched, with no ACTION_DOWN, followed by a 200 ms
        // wait.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AppHost.waitFor(() -> true, 200);
    }

    private static void tap(Activity a, String text) throws Exception {
        // Waits up to 3 s for a dialog holding the text; the tap happens even if none appears.
        AppHost.waitFor(() -> AppHost.dialog().contains(text), 3000);
        AppHost.tap(a, text);
    }

    /** Sets the wheels of the dialog shown last to these item indexes and taps OK. */
    private static void wheels(int... items) throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        // One item sets the single wheel and two set wheel 1 and wheel 2; more than two items
        // would index past ids.
        int[] ids = items.length == 1 ? new int[]{R.id.dialog_common_wheel} : new int[]{R.id.dialog_common_wheel_1, R.id.dialog_common_wheel_2};
        for (int i = 0; i < items.length; i++) ((AbstractWheel) d.findViewById(ids[i])).setCurrentItem(items[i]);
        d.findViewById(R.id.dialog_common_ok).performClick();
        settle();
    }

    private Map<String, String> serverRow(String id) throws Exception {
        // Reads the server's sensors record whose sensor_id matches, as a field-to-value map.
        return AppHost.server().find("sensors", "sensor_id", id);
    }

    @Test
    public void doorAndMotion() throws Exception {
        // Type "2" opens the door screen and type "1" the motion screen.
        connect("door@s.com", "61A0B0C1", "00124B0101", "2", "Door", "00124B0102", "1", "Hall");
        SensorSettingDoor door = row(0);
        assertEquals("00124B0101", text(door, R.id.sensor_setting_id));
        assertEquals(door.getString(R.string.battery_good_msg), text(door, R.id.sensor_setting_battery));
        CheckBox alert = (CheckBox) door.findViewById(R.id.sensor_setting_noti_check);
        // Alerts start on; unchecking is expected to set the server's alert to "off" and the
        // station's armed flag to "off".
        assertTrue(alert.isChecked());
        alert.performClick();
        assertTrue(AppHost.waitForPhone(() -> "off".equals(serverRow("00124B0101").get("alert")), 5000));
        assertEquals("off", st.sensors.get("00124B0101").get("armed"));

        touch(door.findViewById(R.id.sensor_setting_noti_type));
        tap(door, door.getString(R.string.vibration));
        // ALERT_SOUNT is the default passed to the lookup, so the assertion only passes if
        // vibration was really stored.
        assertEquals(ToastPush.ALERT_VIBRATION, door.app().prefs().getNotificationInfo(main.app().prefs().get("uid"), st.sid, "00124B0101", ToastPush.ALERT_SOUNT));

        CloudServer s = AppHost.server();
        // A camera and one of its presets are added on the server first, so the auto-action list
        // offers the "camera name : preset name" entry "Porch cam : Gate".
        s.insert("ipcams", CloudServer.rec("ipcam_id", "CAM61", "sid", st.sid, "name", "Porch cam"));
        s.insert("ipcam_presets", CloudServer.rec("key", "CAM61/3", "ipcam_id", "CAM61", "num", "3", "name", "Gate"));
        door.findViewById(R.id.sensor_setting_autoaction_check).performClick();
        tap(door, "Porch cam : Gate");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_radio2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_ok).performClick();
        assertTrue(AppHost.waitForPhone(() -> "Gate".equals(text(door, R.id.sensor_setting_autoaction_check)), 5000));
        // After the second radio choice, the server row should hold camera CAM61, preset 3, type 2
        // and status on.
        assertEquals("CAM61 3 2 on", String.join(" ", serverRow("00124B0101").get("auto_ipcam"), serverRow("00124B0101").get("auto_preset"),
                serverRow("00124B0101").get("auto_type"), serverRow("00124B0101").get("auto_status")));

        assertEquals(SensorSettingMotion.class, row(1).getClass());
    }

    @Test
    public void temperatureLimitsAndDayGraph() throws Exception {
        connect("temp@s.com", "62A0B0C2", "00124B0201", "4", "Bedroom");
        // Two readings are fed before the screen opens; they become the day graph's two points,
        // the second with value 23.
        st.radio.event("00124B0201", "40:+21");
        st.radio.event("00124B0201", "45:+23");
        SensorSettingTempActivity temp = row(0);
        // Defaults in order: temperature below and above, humidity below and above.
        assertEquals("10 30 20 80", String.join(" ", text(temp, R.id.sensor_setting_temp_below), text(temp, R.id.sensor_setting_temp_above),
                text(temp, R.id.sensor_setting_hum_below), text(temp, R.id.sensor_setting_hum_above)));

        temp.findViewById(R.id.sensor_setting_temp_btn).performClick();
        // Wheel indexes map straight to values here (15 and 35 show "15 35"), so 40 below and 20
        // above is a refused pair and the old 10 stays.
        wheels(40, 20);                                     // below above the upper limit: refused
        assertEquals("10", text(temp, R.id.sensor_setting_temp_below));
        assertTrue(AppHost.waitFor(() -> AppHost.toastText().contains(temp.getString(R.string.error_has_occurred_desc)), 2000));
        temp.findViewById(R.id.sensor_setting_temp_btn).performClick();
        wheels(15, 35);
        assertEquals("15 35", text(temp, R.id.sensor_setting_temp_below) + " " + text(temp, R.id.sensor_setting_temp_above));
        assertEquals("15", serverRow("00124B0201").get("temp_below"));

        // The offset is set to 11 h minus the current UTC hour, and daylight time adds 1 h for the
        // whole year. For example, at 03:xx UTC the offset is +8 h and local time is 12:xx,
        // several hours from midnight either way. The zone is restored in finally so later tests
        // keep the default.
        TimeZone saved = TimeZone.getDefault();   // about local noon, in summer time all year
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(new SimpleTimeZone((11 - utcHour) * 3600000, "Summer",
                Calendar.JANUARY, 1, 0, 0, Calendar.DECEMBER, 31, 0, 23 * 3600000));
        try {
            temp.findViewById(R.id.sensor_setting_temp_graph_btn).performClick();
            SensorSettingTempGraph graph = AppHost.launch(AppHost.nextStarted());
            settle();
            // The dataset is private, so reflection reads it from the graph screen.
            Field f = SensorSettingTempGraph.class.getDeclaredField("mTempDataset");
            f.setAccessible(true);
            XYMultipleSeriesDataset temps = (XYMultipleSeriesDataset) f.get(graph);
            assertEquals(1, temps.getSeriesCount());
            assertEquals(2, temps.getSeriesAt(0).getItemCount());
            assertEquals(23.0, temps.getSeriesAt(0).getY(1), 0);
            // X values are epoch milliseconds, so the newest point must lie within 5 minutes of
            // now.
            assertEquals(System.currentTimeMillis(), temps.getSeriesAt(0).getX(1), 5 * 60000);   // at the local time it was read
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void gasBreakerClosesAndSetsItsLimitAndTimer() throws Exception {
        connect("gas@s.com", "63A0B0C3", "00124B0301", "7", "Gas");
        // The valve starts open with a limit of 60, and report makes the station send this state
        // before the screen loads.
        st.sensors.get("00124B0301").put("valve", "1");
        st.sensors.get("00124B0301").put("set_temp", "60");
        st.report();
        SensorSettingGasCircuitBreakerActivity gas = row(0);
        assertEquals(gas.getString(R.string.gas_valve_is_opened), text(gas, R.id.sensor_gas_valve_state));
        assertEquals("00124B0301", text(gas, R.id.sensor_setting_id));
        gas.findViewById(R.id.sensor_setting_gas_circuit_breaker_close).performClick();
        assertTrue(AppHost.waitForPhone(() -> "0".equals(st.sensors.get("00124B0301").get("valve")), 5000));
        // its alert is on, so the screen waits for the server's push of the closed valve
        PushService.gcm(gas, "action", "1", "sid", st.sid, "seid", "00124B0301", "type", "7", "value", Sensor.GAS_CLOSED_BY_APP,
                "title", "Gas", "alert", "closed");
        // The push is handled like the alert test's: the looper gets a turn, then started services
        // run.
        AppHost.waitFor(() -> true, 100);
        AppHost.runStartedServices();
        assertTrue(AppHost.waitForPhone(() -> text(gas, R.id.sensor_gas_valve_state).equals(gas.getString(R.string.gas_valve_is_closed)), 5000));

        touch(gas.findViewById(R.id.sensor_setting_gas_circuit_breaker_temp));
        // Index 15 is expected to give a limit of 65, not 15.
        wheels(15);
        assertTrue(AppHost.waitForPhone(() -> "65".equals(st.sensors.get("00124B0301").get("set_temp")), 5000));
        touch(gas.findViewById(R.id.sensor_setting_gas_circuit_breaker_timer));
        // Index 9 is expected to show 10 minutes.
        wheels(9);
        assertTrue(AppHost.waitForPhone(() -> AppHost.screen(gas).contains("10" + gas.getString(R.string.minutes)), 5000));
        assertTrue(AppHost.screen(gas).contains("65\u00b0C >"));
    }

    @Test
    public void lightSwitchesTurnLinesAndRenameThem() throws Exception {
        connect("light@s.com", "64A0B0C4", "00124B0401", "8", "Three", "00124B0402", "22", "Two");
        SensorSettingLightSwitch three = row(0);
        ListView lines = (ListView) three.findViewById(R.id.sensor_setting_light_switch_list);
        // Type "8" is expected to give three lines; line index 1 is the second line and maps to
        // the station's s2.
        assertEquals(3, lines.getAdapter().getCount());
        View line2 = lines.getAdapter().getView(1, null, lines);
        line2.findViewById(R.id.sensor_setting_light_switch_row_checkbox).performClick();
        assertTrue(AppHost.waitForPhone(() -> "1".equals(st.sensors.get("00124B0401").get("s2")), 5000));
        // A long press on the line's name opens the rename dialog; the new name is expected on
        // adapter item 1.
        line2.findViewById(R.id.sensor_setting_light_switch_row_text).performLongClick();
        AppHost.waitFor(() -> AppHost.dialog().contains(three.getString(R.string.rename)), 3000);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_edittext)).setText("Porch");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_ok).performClick();
        assertTrue(AppHost.waitForPhone(() -> "Porch".equals(((LightSwitchButton) lines.getAdapter().getItem(1)).name), 5000));
        // The first screen is finished before the next row is opened from the main screen.
        three.finish();

        SensorSettingLightSwitch two = row(1);
        two.findViewById(R.id.sensor_setting_light_switch_all_on).performClick();
        // All-on is expected to send the station one command naming the sensor and the user's uid,
        // and to turn s2 on.
        assertTrue(AppHost.waitForPhone(() -> st.received().contains("@LSWITCH2,00124B0402,00,1," + main.app().prefs().get("uid") + ";"), 5000));
        assertTrue(AppHost.waitForPhone(() -> "1".equals(st.sensors.get("00124B0402").get("s2")), 5000));
    }

    @Test
    public void doorLocksUnlockAndOpen() throws Exception {
        connect("lock@s.com", "65A0B0C5", "00124B0501", "19", "Front lock", "00124B0502", "15", "Cherish");
        // With lock "0" reported, the smart door screen is expected to show locked; one press
        // should show unlocked.
        st.sensors.get("00124B0501").put("lock", "0");
        st.report();
        SensorSettingSmartDoorActivity smart = row(0);
        assertEquals(smart.getString(R.string.doorlock_locked), text(smart, R.id.sensor_door_state_text));
        smart.findViewById(R.id.sensor_setting_door_loock).performClick();
        assertTrue(AppHost.waitForPhone(() -> text(smart, R.id.sensor_door_state_text).equals(smart.getString(R.string.doorlock_unlocked)), 5000));
        smart.finish();

        SensorSettingCherishDoorLock cherish = row(1);
        cherish.findViewById(R.id.sensor_setting_cherish_door_lock_on).performClick();
        // Any sensor_history row for the lock on the server counts as the command having gone
        // through.
        assertTrue(AppHost.waitForPhone(() -> AppHost.server().find("sensor_history", "sensor_id", "00124B0502") != null, 5000));
    }

    @Test
    public void blindAndCurtainMoveAndHalt() throws Exception {
        connect("blind@s.com", "66A0B0C6", "00124B0601", "24", "Blind", "00124B0602", "23", "Curtain");
        SensorSettingSompyBlindActivity blind = row(0);
        blind.findViewById(R.id.up).performClick();
        // Up sets s1 to "1"; down is refused with a toast while the blind moves, and halt sets s1
        // back to "0".
        assertTrue(AppHost.waitForPhone(() -> "1".equals(st.sensors.get("00124B0601").get("s1")), 5000));
        blind.findViewById(R.id.down).performClick();              // moving: halt first
        assertTrue(AppHost.waitFor(() -> AppHost.toastText().contains(blind.getString(R.string.sensor_sompy_blind_halt_btn_press)), 2000));
        blind.findViewById(R.id.halt).performClick();
        assertTrue(AppHost.waitForPhone(() -> "0".equals(st.sensors.get("00124B0601").get("s1")), 5000));
        settle();                                                   // back is ignored while the halt's answer is pending
        // Back is only pressed after settle, so the pending halt reply is done first.
        blind.onBackPressed();
        assertTrue(AppHost.waitForPhone(blind::isFinishing, 5000));

        SensorSettingSompyCurtainActivity curtain = row(1);
        // Opening the curtain screen alone is expected to set s1; up and halt then drive s2.
        assertTrue(AppHost.waitForPhone(() -> "1".equals(st.sensors.get("00124B0602").get("s1")), 5000));   // its power relay
        curtain.findViewById(R.id.up).performClick();
        assertTrue(AppHost.waitForPhone(() -> "1".equals(st.sensors.get("00124B0602").get("s2")), 5000));
        curtain.findViewById(R.id.halt).performClick();
        assertTrue(AppHost.waitForPhone(() -> "0".equals(st.sensors.get("00124B0602").get("s2")), 5000));
        // Halt is also expected to clear the up button's checked state.
        assertFalse(((com.teltevex.necon.views.DigiButton) curtain.findViewById(R.id.up)).getChecked());
    }

    @Test
    public void plugPlainInfoZigbeeIrAndOtherScreens() throws Exception {
        connect("info@s.com", "67A0B0C7", "00124B0701", "6", "Plug", "00124B0702", "18", "Feeder", "00124B0703", "13", "IR",
                "00124B0704", "3", "Smoke");
        // Types map to screens: "6" smart plug, "18" and "3" the plain info screen, "13" the
        // zigbee IR screen.
        assertEquals(SensorSettingSmartPlugActivity.class, row(0).getClass());
        SensorSettingDefault info = row(1);
        assertEquals("00124B0702", text(info, R.id.sensor_setting_id));
        SensorSettingZigbeeIR ir = row(2);
        ir.findViewById(R.id.sensor_setting_noti_check).performClick();
        assertTrue(AppHost.waitForPhone(() -> "off".equals(serverRow("00124B0703").get("alert")), 5000));
        SensorSettingDefault smoke = row(3);                       // any other type: the plain info screen
        assertEquals("00124B0704", text(smoke, R.id.sensor_setting_id));
    }
}
