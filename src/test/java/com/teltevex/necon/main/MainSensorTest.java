/*
 * Tests MainActivity's sensor tab against a simulated Station that reports its sensors to the
 * local server and receives the app's frames. Each test builds a station, connects a logged-in app
 * to it through AppHost and shows the tab. It then checks the row class and icons chosen per
 * sensor, the pairing flow through the type grid and guide popups along with the frames and
 * answers it exchanges, or renaming and deleting from a row's menu. Changes made on the station or
 * the server are seen only after showTab loads the tab again.
 */
package com.teltevex.necon.main;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.teltevex.necon.AppHost;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.sensor.SensorListItemAbstract;
import com.teltevex.necon.sensor.SensorListItemDoor;
import com.teltevex.necon.sensor.SensorListItemTemp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import standin.Station;
import standin.StationSensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainSensorTest {
    private MainActivity main;

    /** A station with these sensors (id, type, name...) that a logged-in app is connected to. */
    public static Station station(String sid, String... sensors) throws Exception {
        Station st = AppHost.station(sid, 0);
        for (int i = 0; i < sensors.length; i += 3) {
            st.sensors.put(sensors[i], StationSensors.sensor(sensors[i + 1], sensors[i + 2]));
        }
        st.report();
        return st;
    }

    /** The sensor tab, as loaded anew. */
    private void showTab() throws Exception {
        // The tab counts as shown once its title is on screen and either the list or the
        // empty-state add button exists.
        main.displayView(MainActivity.MENU_SENSOR);
        assertTrue(AppHost.waitForPhone(() -> AppHost.shows(main, R.string.fragment_main_sensor)
                && (main.findViewById(R.id.sensor_item_list) != null || main.findViewById(R.id.sensor_btn_add) != null), 10000));
    }

    private Station open(String email, String sid, String... sensors) throws Exception {
        Station st = station(sid, sensors);
        main = AppHost.connectStation(email, "pw12", st);
        showTab();
        return st;
    }

    /**
     * The class of a row's sensor_row_main view tells which row type was chosen for that sensor.
     */
    private SensorListItemAbstract row(int i) {
        return (SensorListItemAbstract) ((GridView) main.findViewById(R.id.sensor_item_list)).getChildAt(i).findViewById(R.id.sensor_row_main);
    }

    private void longPress(int i) throws Exception {
        row(i).findViewById(R.id.sensor_row_btn).performLongClick();
    }

    /** Taps the text once the dialog shows it. */
    private void tap(String text) throws Exception {
        // The wait is not asserted: if the text never shows, the tap is still tried.
        AppHost.waitFor(() -> AppHost.dialog().contains(text), 2000);
        AppHost.tap(main, text);
    }

    private static boolean shown(View v, int id) {
        return v.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Read from the application shadow, so this is whichever popup opened last: first the type
     * grid, then the pairing guide.
     */
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void listShowsEachSensorByItsType() throws Exception {
        Station st = open("list@s.com", "51A0B0C1", "00124B0001", "2", "Front door", "00124B0002", "4", "Bedroom",
                "00124B0003", "3", "Kitchen");
        // "45:+23" on the type 4 sensor shows on its row as 23℃ and 45%.
        st.radio.event("00124B0002", "45:+23");
        // A "low" event on the door sensor makes its battery icon show.
        st.radio.event("00124B0001", "low");
        // Status 0 marks the fire sensor as not working, which dims its row.
        st.sensors.get("00124B0003").put("status", "0");
        st.report();
        // Turning alert off in the server record hides the door row's notification icon, while the
        // temperature row still shows its icon.
        AppHost.server().find("sensors", "sensor_id", "00124B0001").put("alert", "off");
        // Loads the tab again so it picks up the station's report and the server edit.
        showTab();

        assertEquals(SensorListItemDoor.class, row(0).getClass());
        assertEquals(SensorListItemTemp.class, row(1).getClass());
        assertEquals(SensorListItemAbstract.class, row(2).getClass());      // a fire sensor: the plain row
        assertTrue(AppHost.screen(main).contains("Front door\nBedroom\n 23\u2103\n45%\nKitchen"));
        assertTrue(shown(row(0), R.id.sensor_row_battery) && !shown(row(1), R.id.sensor_row_battery));
        assertTrue(!shown(row(0), R.id.sensor_row_noti) && shown(row(1), R.id.sensor_row_noti));
        assertEquals(0.5f, row(2).getAlpha(), 0f);                           // not working: dimmed
    }

    @Test
    public void pairFromTheEmptyListThroughTheGuide() throws Exception {
        Station st = open("pair@s.com", "52A0B0C2");
        // The empty list's add button opens a popup with a grid of sensor-type tiles.
        main.findViewById(R.id.sensor_btn_add).performClick();
        GridView tiles = (GridView) popup().getContentView().findViewById(R.id.grid);
        // Tile index 1 leads to guide title 2; the tile at index i leads to guide i+1, as the
        // reuse test below also checks with index 7.
        tiles.getAdapter().getView(1, null, tiles).performClick();
        popup().getContentView().findViewById(R.id.confirm).performClick();
        AppHost.waitFor(() -> true, 200);
        final PopupWindow guide = popup();
        assertEquals(main.getString(R.string.sensor_guide_title_2), ((TextView) guide.getContentView().findViewById(R.id.title)).getText());
        // Confirming the guide sends @PAIR with the user's uid to the station.
        guide.getContentView().findViewById(R.id.confirm).performClick();
        assertTrue(AppHost.waitForPhone(() -> st.received().contains("@PAIR," + main.app().prefs().get("uid") + ",6;"), 5000));

        // join returns the station's answer code; after "00" the guide closes and the sensor
        // appears under a name built from type 2 and its id's last four characters,
        // "Sensor2_0009".
        assertEquals("00", st.radio.join("00124B0009", "2", 6));
        assertTrue(AppHost.waitForPhone(() -> !guide.isShowing() && main.findViewById(R.id.sensor_item_list) != null, 10000));
        assertTrue(AppHost.screen(main).contains("Sensor2_0009"));
    }

    @Test
    public void aTileViewReusedForAnotherTypePicksTheTypeItShows() throws Exception {
        open("tile@s.com", "56A0B0C6");
        main.findViewById(R.id.sensor_btn_add).performClick();
        GridView tiles = (GridView) popup().getContentView().findViewById(R.id.grid);
        // Passing view 0 as the convertView for position 7 mimics the grid recycling a tile; the
        // click must still select type 8.
        View tile = tiles.getAdapter().getView(0, null, tiles);
        // the grid scrolled: the first tile's view now shows the eighth type
        tiles.getAdapter().getView(7, tile, tiles).performClick();
        popup().getContentView().findViewById(R.id.confirm).performClick();
        AppHost.waitFor(() -> true, 200);
        assertEquals(main.getString(R.string.sensor_guide_title_8),
                ((TextView) popup().getContentView().findViewById(R.id.title)).getText());
    }

    @Test
    public void pairingAnswersOtherStationBuyerMismatchAndCancel() throws Exception {
        // Another station first reports sensor 00124B0010, so pairing the same sensor here is
        // refused as already connected elsewhere.
        station("53A0B0C3", "00124B0010", "1", "Theirs");
        Station st = open("codes@s.com", "54A0B0C4");
        main.findViewById(R.id.sensor_btn_add).performClick();
        GridView tiles = (GridView) popup().getContentView().findViewById(R.id.grid);
        tiles.getAdapter().getView(0, null, tiles).performClick();
        popup().getContentView().findViewById(R.id.confirm).performClick();
        AppHost.waitFor(() -> true, 200);
        View guide = popup().getContentView();
        // Each case holds the sensor id, the number passed to join, a code used only as the
        // assertion message, and the dialog text the app must show.
        String[][] cases = {{"00124B0010", "6", "05", main.getString(R.string.models_sensor_connected_other)},
                {"00124B0011", "2", "07", main.getString(R.string.sensor_pairing_miss_match)}};
        for (String[] c : cases) {
            guide.findViewById(R.id.confirm).performClick();
            // join is repeated until it returns non-null, that is, until this confirm has opened
            // pairing on the station.
            assertTrue(AppHost.waitForPhone(() -> st.radio.join(c[0], "1", Integer.parseInt(c[1])) != null, 5000));
            assertTrue(c[2], AppHost.waitForPhone(() -> AppHost.dialog().contains(c[3]), 5000));
            // Dismissed so the next case's dialog is the latest one.
            ShadowDialog.getLatestDialog().dismiss();
        }
        // Neither refused sensor was added to the station.
        assertTrue(st.sensors.isEmpty());

        guide.findViewById(R.id.confirm).performClick();
        // the app sends each frame on a thread of its own: the station has this request before it is cancelled
        assertTrue(AppHost.waitForPhone(() -> st.received().stream().filter(f -> f.startsWith("@PAIR,")).count() == 3, 5000));
        guide.findViewById(R.id.totalcancel).performClick();
        assertTrue(AppHost.waitForPhone(() -> st.received().contains("@PAIRCANCEL;"), 5000));
        // After @PAIRCANCEL, join is answered with null.
        assertNull(st.radio.join("00124B0012", "1", 6));
    }

    @Test
    public void renameAndDeleteFromTheRow() throws Exception {
        Station st = open("ren@s.com", "55A0B0C5", "00124B0020", "22", "Switch");
        // Set before the rename so the dialog shows the extra-device name label that is checked
        // next.
        main.app().prefs().put("latest_necon_extra_device", "genie_1");
        longPress(0);
        tap(main.getString(R.string.rename));
        assertTrue(AppHost.dialog().contains(main.getString(R.string.extra_device_giga_genie_add_sw_remocon_name)));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_edittext)).setText("Hall lights");
        tap(main.getString(R.string.ok));
        assertTrue(AppHost.waitForPhone(() -> AppHost.screen(main).contains("Hall lights"), 10000));

        longPress(0);
        tap(main.getString(R.string.delete));
        tap(main.getString(R.string.ok));
        // Deleting the only sensor brings the add button back and removes it from the station; the
        // server logs a del entry with the sensor's name at that time and the user's name.
        assertTrue(AppHost.waitForPhone(() -> main.findViewById(R.id.sensor_btn_add) != null, 10000));
        assertTrue(st.sensors.isEmpty());
        Map<String, String> del = AppHost.server().find("sensor_history", "status", "del");
        assertEquals("Hall lights", del.get("name"));
        assertEquals("Tester", del.get("uname"));
    }
}
