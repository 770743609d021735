/*
 * Exercises the sensor-history screen under Robolectric against a simulated station holding twelve
 * door events and one temperature reading, checking paging by scroll, the sensor and month
 * filters, and the home-menu path to the standalone history activity. connect builds that station
 * and logs in, while list, rowText and count read the history ListView through its adapter so the
 * tests can poll with AppHost.waitForPhone. The first test's steps must run in order, since each
 * filter starts from the list the previous step left behind.
 */
package com.teltevex.necon.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teltevex.necon.AppHost;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.sensor.SensorHistoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainHistoryTest {
    /**
     * Set by connect so a test can reach the station it is connected to; each call replaces it.
     */
    private Station st;

    /** A station whose door opened and closed six times (12 events) and whose temperature sensor read once. */
    private MainActivity connect(String email, String sid) throws Exception {
        st = MainSensorTest.station(sid, "00124B0901", "2", "Door", "00124B0902", "4", "Bedroom");
        // Alternates the two values, so each appears six times and the last one sent, at i = 11,
        // is "0"; the test then expects row 0 to read closed and row 1 opened.
        for (int i = 0; i < 12; i++) st.radio.event("00124B0901", i % 2 == 0 ? "1" : "0");
        // Read back at the end of the first test as a single row showing 23° and 45%.
        st.radio.event("00124B0902", "45:+23");
        return AppHost.connectStation(email, "pw12", st);
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.sensor_history_list2);
    }

    private static String rowText(ListView list, int i) {
        View row = list.getAdapter().getView(i, null, list);
        return ((TextView) row.findViewById(R.id.sensor_history_row_module_name)).getText().toString();
    }

    /**
     * The list and its adapter are looked up afresh on every poll because the view may not exist
     * yet; the dialog check makes the poll pass only after some dialog has been shown.
     */
    private static boolean count(Activity a, int n) {
        return list(a) != null && list(a).getAdapter().getCount() == n && ShadowDialog.getLatestDialog() != null;
    }

    @Test
    public void tabPagesByScrollFiltersBySensorAndMonth() throws Exception {
        MainActivity main = connect("hist@s.com", "81A0B0C1");
        main.displayView(MainActivity.MENU_HISTORY);
        // The first page holds ten rows even though the station has more events.
        assertTrue(AppHost.waitForPhone(() -> count(main, 10), 10000));
        ListView list = list(main);
        assertEquals(String.format(main.getString(R.string.was_closed), "Door"), rowText(list, 0));
        assertEquals(String.format(main.getString(R.string.was_opened), "Door"), rowText(list, 1));

        MainHistory history = (MainHistory) main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        // First visible 0 plus 10 visible equals the total of 10, so the fragment sees the last
        // row on screen and loads the next page, after which 12 rows are expected.
        history.onScroll(list, 0, 10, 10);                          // the last row shows: the next page
        assertTrue(AppHost.waitForPhone(() -> count(main, 12), 10000));
        // 2 + 10 = 12 reaches the end again; with nothing left to load, the fragment shows the
        // last-page toast instead.
        history.onScroll(list, 2, 10, 12);
        assertTrue(AppHost.waitFor(() -> AppHost.toastText().contains(main.getString(R.string.history_last_page)), 3000));

        main.findViewById(R.id.history_btn_sensor).performClick();
        AppHost.waitFor(() -> AppHost.dialog().contains("Bedroom"), 3000);
        ListView boxes = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_list);
        // A view built for row 0 is handed back as the convert view for row 1, so the adapter's
        // recycling path must still toggle Bedroom's checkbox and not Door's.
        View reused = boxes.getAdapter().getView(0, null, boxes);
        boxes.getAdapter().getView(1, reused, boxes).findViewById(R.id.dialog_item_checkbox).performClick();   // Bedroom on
        // The reverse recycling case: row 0 (Door) is drawn onto a view first built for row 1.
        boxes.getAdapter().getView(0, boxes.getAdapter().getView(1, null, boxes), boxes)
                .findViewById(R.id.dialog_item_checkbox).performClick();                                     // Door off
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_ok).performClick();
        // With only Bedroom selected, the single temperature event is all that remains.
        assertTrue(AppHost.waitForPhone(() -> count(main, 1), 10000));
        assertEquals(String.format(main.getString(R.string.has_detected_temperature_change), "Bedroom", "23\u00B0", "45%"), rowText(list, 0));

        // A fixed 600 ms wait with no condition, so the filter buttons are shown again before the
        // date button is clicked.
        AppHost.waitFor(() -> true, 600);                          // the filter buttons come back
        main.findViewById(R.id.history_btn_date).performClick();
        AppHost.waitFor(() -> AppHost.dialog().contains(main.getString(R.string.select_month)), 3000);
        ListView months = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_list);
        // Month at position 3 has no history, so a dialog reports that and the list is emptied.
        shadowOf(months).performItemClick(3);
        assertTrue(AppHost.waitForPhone(() -> AppHost.dialog().contains(main.getString(R.string.history_does_not_exist)), 10000));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void homeMenuOpensTheHistoryScreen() throws Exception {
        MainActivity main = connect("histact@s.com", "82A0B0C2");
        shadowOf(main).clickMenuItem(R.id.menu_sensor_history);
        Intent next = AppHost.nextStarted();
        // The default of true makes the check fail if the extra is missing, so the extra must be
        // present and false.
        assertTrue(!next.getBooleanExtra("fromPopup", true));
        SensorHistoryActivity screen = AppHost.launch(next);
        assertTrue(AppHost.waitForPhone(() -> count(screen, 10), 10000));
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // Back only finishes the activity and starts no other screen.
        assertEquals(null, AppHost.nextStarted());
    }
}
