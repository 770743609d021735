/*
 * Exercises the main screen's navigation drawer against the server that AppHost runs. It checks
 * which rows the drawer lists, which fragment each row puts in the container, which dialogs stop a
 * menu, and where back leads. The helpers tap a drawer row and press back, each followed by a
 * short wait. They read the shown fragment's class name and the latest dialog's description.
 * AppHost's waits come between steps so that queued work has run before each assertion.
 */
package com.teltevex.necon;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.teltevex.necon.drawer.DrawerItem;
import com.teltevex.necon.lockspeech.LockService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AccountApi;
import standin.Station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs before each test, so every test begins from the phone state AppHost.newPhone sets up.
     */
    @Before
    public void newPhone() {
        AppHost.newPhone();
    }

    /** The drawer shows the station and the menus; each item opens the fragment its fragment_main_* names; back there asks before leaving, then starts the lock screen when set. */
    @Test
    public void drawerOpensEachMenuAndBackAsksBeforeLeaving() throws Exception {
        // The station's sid becomes the first drawer title, "NECON_" + sid, as the list below
        // expects.
        Station st = AppHost.station("3A0B0C01", 0);
        MainActivity main = AppHost.connectStation("main@example.com", "abc123", st);
        List<String> titles = new ArrayList<String>();
        for (DrawerItem d : main.getNavDrawerItems()) titles.add(d.getTitle());
        assertEquals(Arrays.asList("NECON_" + st.sid, "Home", "Camera", "Remote", "Sensor", "Lamp", "History", "Settings"), titles);

        // Kept in drawer-row order: entry i is the string holding the class name of the fragment
        // row i must show.
        int[] names = {R.string.fragment_main_necon, R.string.fragment_main_home, R.string.fragment_main_camlist,
                R.string.fragment_main_remocon, R.string.fragment_main_sensor, R.string.fragment_main_led,
                R.string.fragment_main_history, R.string.fragment_main_setting};
        // Goes from the last row (7, Settings) down to row 0, so the station row is the last one
        // tapped.
        for (int i = names.length - 1; i >= 0; i--) {
            tap(main, i);
            // The row's title is the failure message, so a failure names the row that showed the
            // wrong fragment.
            assertEquals(titles.get(i), main.getString(names[i]), shown(main));
            AppHost.waitForPhone(() -> false, 1000);  // its server answers arrive while it shows
        }

        // The key is "0" followed by the uid, for example uid 17 gives "017", and "1" switches the
        // lock screen on.
        main.app().prefs().put("0" + main.app().prefs().get("uid"), "1");  // lock screen on, as the guide settings keep it
        main.onBackPressed();
        assertEquals(main.getString(R.string.exit_app), description());
        // Confirming the exit dialog is what finishes the activity and ends the process, as the
        // next two lines check.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_ok).performClick();
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        Intent lock;  // leaving starts the lock screen service
        // Takes started-service intents in order, skipping any other service, until it reaches
        // LockService. The loop stops at null if LockService was never started, which the
        // assertion then reports.
        while ((lock = shadowOf(main.getApplication()).getNextStartedService()) != null
                && !lock.getComponent().getClassName().equals(LockService.class.getName())) {
        }
        assertNotNull("LockService started on leaving", lock);
    }

    /** Station menus need a usable station; settings opens anyway; back goes menu -> home -> station list. */
    @Test
    public void stationMenusNeedAUsableStationAndBackStepsToTheList() throws Exception {
        // The station exists but is not claimed yet, so the new account starts with no usable
        // station.
        Station st = AppHost.station("3A0B0C02", 0);
        AccountApi.addAccount(AppHost.server(), "drawer-rules@example.com", "abc123", "Main", "01011112222", "1990-01-01");
        // The cast holds only because login of this account lands on MainActivity.
        MainActivity main = (MainActivity) AppHost.login("drawer-rules@example.com", "abc123");
        // Home (row 1) with no station gives the register-first dialog and leaves the station
        // fragment in place.
        tap(main, 1);
        assertEquals(main.getString(R.string.after_registering_the_necon), description());
        assertEquals(main.getString(R.string.fragment_main_necon), shown(main));
        // Settings (row 7) opens even with no station.
        tap(main, 7);
        assertEquals(main.getString(R.string.fragment_main_setting), shown(main));

        st.claim(main.app().prefs().get("uid"));  // the station list gets it from the server and connects
        tap(main, 0);
        // Allows up to 20 seconds for the list to connect and switch to the home fragment.
        assertTrue(AppHost.waitForPhone(() -> main.app().isConnected() && AppHost.shows(main, R.string.fragment_main_home), 20000));
        AppHost.waitForPhone(() -> false, 1000);
        // Marks every row of the local necon table as status '4', so the Camera tap right after is
        // refused.
        main.app().neconManager().getWritableDatabase().execSQL("UPDATE necon SET status='4'");  // "4": not usable
        tap(main, 2);
        assertEquals(main.getString(R.string.this_service_is_not_available), description());
        tap(main, 0);  // the list from the server again: usable
        AppHost.waitForPhone(() -> false, 1000);
        tap(main, 2);
        assertEquals(main.getString(R.string.fragment_main_camlist), shown(main));
        AppHost.waitForPhone(() -> false, 1000);
        // Back steps one level each time: camera list to home, then home to the station list.
        back(main);
        assertEquals(main.getString(R.string.fragment_main_home), shown(main));
        back(main);
        assertEquals(main.getString(R.string.fragment_main_necon), shown(main));
    }

    /**
     * Gets the row's view from the adapter and clicks it through the ListView, passing the
     * position also as the id, as a user's tap would. It then waits 100 ms.
     */
    private static void tap(MainActivity main, int position) throws Exception {
        ListView list = (ListView) main.findViewById(R.id.main_drawer_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppHost.waitFor(() -> true, 100);
    }

    private static void back(MainActivity main) throws Exception {
        main.onBackPressed();
        AppHost.waitFor(() -> true, 100);
    }

    private static String shown(MainActivity main) {
        // The fragment now in the container. If nothing is shown, the getClass call below throws.
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        return f.getClass().getName();
    }

    /**
     * Reads the description text of the most recent dialog. The test fails here if no dialog has
     * been shown.
     */
    private static String description() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_description)).getText().toString();
    }
}
