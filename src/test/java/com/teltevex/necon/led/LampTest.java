/*
 * Robolectric tests of the lamp screen. Each test creates a station, writes the lamp's mode and
 * fields into the server's lamp record through LampApi, and opens the lamp view. It then checks
 * which fragment appears in led_container, what the server record holds, or which @LAMP commands
 * the station has received. Mode changes go through LEDMenuActivity and the weather location goes
 * through LEDWeatherMapActivity; both are reached by tapping action bar items with tapMenu and
 * launched from the captured intent. While another screen is up the tests call pause() on the main
 * screen, and they call resume() to have it show the changed state.
 */
package com.teltevex.necon.led;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.teltevex.necon.AppHost;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import standin.AccountApi;
import standin.CloudServer;
import standin.LampApi;
import standin.Station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LampTest {

    /** The lamp screen of a logged-in app connected to a new station, in the server's lamp mode. */
    private static MainActivity lampScreen(String email, Station st, String mode) throws Exception {
        MainActivity main = AppHost.connectStation(email, "pw12", st);
        // The mode is written into the server record before the lamp view opens, so the view finds
        // it on its first load.
        LampApi.lamp(AppHost.server(), st.sid).put("mode", mode);
        main.displayView(MainActivity.MENU_LAMP);
        return main;
    }

    private static Fragment shown(MainActivity main) {
        // The lamp view puts one fragment per mode into led_container, and the tests tell the mode
        // by the fragment's class.
        return main.getSupportFragmentManager().findFragmentById(R.id.led_container);
    }

    /** Android pauses the main screen under another screen (or when the test ends), and resumes it. */
    private static void pause(MainActivity main) {
        // Only onPause is called, through instrumentation; no other lifecycle method runs.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
    }

    private static void resume(MainActivity main) {
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
    }

    /** Taps the shown item of the action bar's menu. */
    private static void tapMenu(MainActivity main, int id) {
        // Robolectric keeps the options menu the activity built, so items can be checked for
        // visibility as the current view left them.
        Menu menu = shadowOf(main).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Hidden items are skipped, so an item that the current mode hides counts as absent
            // and the test fails below.
            if (menu.getItem(i).getItemId() == id && menu.getItem(i).isVisible()) {
                // Going through onMenuItemSelected reaches the activity's own handler, as a real
                // tap would.
                main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
                return;
            }
        }
        // The resource entry name makes the failure message readable.
        throw new AssertionError("the menu shows no " + main.getResources().getResourceEntryName(id));
    }

    @Test
    public void modeFromServerThenChosenInMenu() throws Exception {
        Station st = AppHost.station("1A0B0C01", 0);
        MainActivity main = lampScreen("lampmode@x.com", st, "2");
        // Mode 2 read from the server shows the weather fragment.
        assertTrue(AppHost.waitForPhone(() -> shown(main) instanceof LEDWeather, 10000));

        tapMenu(main, R.id.menu_led_mode);
        Intent intent = AppHost.nextStarted();
        // The current mode reaches the menu as the MODE extra; the default is 0, so reading 2
        // shows the extra was sent.
        assertEquals(2, intent.getIntExtra("MODE", 0));
        LEDMenuActivity menu = AppHost.launch(intent);
        assertTrue(((RadioButton) menu.findViewById(R.id.led_mode_weather_rb)).isChecked());
        pause(main);
        menu.findViewById(R.id.led_mode_temperature_rb).performClick();
        // The menu closes itself once the change succeeds.
        assertTrue(AppHost.waitForPhone(menu::isFinishing, 10000));
        // The temperature button saved mode 3 on the server.
        assertEquals("3", LampApi.lamp(AppHost.server(), st.sid).get("mode"));

        resume(main);
        // On resume the main screen reloads the mode and swaps in the temperature fragment.
        assertTrue(AppHost.waitForPhone(() -> shown(main) instanceof LEDTemperature, 10000));
        pause(main);
    }

    /** A member who is not the station's master may not change the mode: an alert, and it stays. */
    @Test
    public void onlyMasterChangesMode() throws Exception {
        Station st = AppHost.station("1A0B0C06", 0);
        // The first account claims the station, which makes it the master.
        st.claim(AccountApi.addAccount(AppHost.server(), "lampowner@x.com", "pw12", "O", "0101", "1990-01-01").get("id"));
        Map<String, String> member = AccountApi.addAccount(AppHost.server(), "lampmember@x.com", "pw12", "M", "0102", "1990-01-01");
        // The second account is added as a member with grade 2, so it sees the station without
        // being its master.
        AppHost.server().insert("station_members", CloudServer.rec("sid", st.sid, "uid", member.get("id"), "grade", "2",
                "mem_date", "0", "new_alert", "0"));
        MainActivity main = lampScreen("lampmember@x.com", st, "1");
        // Mode 1 shows LEDNormal2.
        assertTrue(AppHost.waitForPhone(() -> shown(main) instanceof LEDNormal2, 10000));
        tapMenu(main, R.id.menu_led_mode);
        LEDMenuActivity menu = AppHost.launch(AppHost.nextStarted());
        pause(main);
        menu.findViewById(R.id.led_mode_weather_rb).performClick();
        assertTrue(AppHost.waitForPhone(() -> AppHost.dialog().contains(menu.getString(R.string.administrator_only)), 10000));
        // After the refusal the menu stays open and the server keeps mode 1.
        assertFalse(menu.isFinishing());
        assertEquals("1", LampApi.lamp(AppHost.server(), st.sid).get("mode"));
    }

    /**
     * The colour wheel starts at the lamp's colour; turning it to cyan and switching the lamp off
     * send lamp(mode, "RRRGGGBBB") to the station.
     */
    @Test
    public void normalColourAndOnOff() throws Exception {
        Station st = AppHost.station("1A0B0C02", 0);
        // The station's current colour in RRRGGGBBB form, which the first command must echo back.
        st.lampRgb = "255000000";
        MainActivity main = lampScreen("lampnormal@x.com", st, "1");
        // Opening in normal mode sends the station's own colour as LAMPNORMAL.
        assertTrue(AppHost.waitForPhone(() -> st.received().contains("@LAMPNORMAL,255000000;"), 10000));
        View wheel = main.findViewById(R.id.led_color_picker);
        float density = main.getResources().getDisplayMetrics().density;
        // The touch lies 10 dp from the wheel's left edge, and half the width is used as the y
        // coordinate.
        float c = wheel.getWidth() / 2f, left = 10 * density;
        long t = SystemClock.uptimeMillis();
        // A full down, move and up sequence at one point, 10 ms apart, is dispatched straight to
        // the wheel view.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, left, c, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, left, c, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, left, c, 0));
        // The LAMP command carries on-flag 1 and the picked colour, and the station then keeps
        // that colour as its own.
        assertTrue(AppHost.waitForPhone(() -> st.received().contains("@LAMP,1,000255255;"), 5000));
        assertEquals("000255255", st.lampRgb);

        // Tapping the normal button switches the lamp off, which sends on-flag 0 with all colour
        // digits zero.
        main.findViewById(R.id.led_btn_normal).performClick();
        assertTrue(AppHost.waitForPhone(() -> st.received().contains("@LAMP,0,000000000;"), 5000));
        pause(main);
    }

    /** The current weather's colour goes to the lamp; picking another colour for it sends that. */
    @Test
    public void weatherColours() throws Exception {
        Station st = AppHost.station("1A0B0C03", 0);
        // Weather entry on the server for the city that the lamp record names below.
        LampApi.addWeather(AppHost.server(), "Mokpo", 34.81, 126.39, 4, "12", "9", "15");
        Map<String, String> lamp = LampApi.lamp(AppHost.server(), st.sid);
        // The lamp's coordinates differ slightly from the weather entry's; the city name is set as
        // well.
        lamp.put("lat", "34.80");
        lamp.put("lon", "126.40");
        lamp.put("city", "Mokpo");
        MainActivity main = lampScreen("lampweather@x.com", st, "2");
        // On load the colour for the current weather goes out as LAMPWEATHER, and the city name is
        // shown on screen.
        assertTrue(AppHost.waitForPhone(() -> st.received().contains("@LAMPWEATHER,000000255;"), 10000));
        assertTrue(AppHost.screen(main).contains("Mokpo"));

        // Tapping item4 opens a colour dialog for that weather entry.
        main.findViewById(R.id.led_weather_item4).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.dialog().contains("Orange"), 5000));
        AppHost.tap(main, "Orange");
        AppHost.tap(main, "OK");
        // Confirming with OK sends the new colour to the station at once.
        assertTrue(AppHost.waitForPhone(() -> st.received().contains("@LAMPWEATHER,255128000;"), 5000));
        // The choice is also saved on the server under w4.
        assertEquals("2", lamp.get("w4"));
        pause(main);
    }

    /**
     * The weather location is searched on the map (the geocode call reaches the local stand-in),
     * and tapping the address the phone's geocoder finds there saves it; the lamp then shows the
     * weather there (sunny: yellow).
     */
    @Test
    public void weatherLocationOnMap() throws Exception {
        AppHost.maps();
        Station st = AppHost.station("1A0B0C04", 0);
        LampApi.addWeather(AppHost.server(), "Busan", 35.18, 129.07, 1, "20", "15", "24");
        MainActivity main = lampScreen("lampmap@x.com", st, "2");
        // Waits for the label that the screen shows before any city is set.
        assertTrue(AppHost.waitForPhone(() -> AppHost.screen(main).contains("도시"), 10000));   // no city yet
        tapMenu(main, R.id.menu_led_map);
        LEDWeatherMapActivity map = AppHost.launch(AppHost.nextStarted());
        pause(main);

        ((EditText) map.findViewById(R.id.led_weather_map_edittext)).setText("Busan");
        // The search button geocodes the typed text.
        map.findViewById(R.id.led_weather_map_button).performClick();
        TextView address = (TextView) map.findViewById(R.id.led_weather_map_address);
        // The address view appears only once the geocoder has a result whose text matches the
        // search.
        assertTrue(AppHost.waitForPhone(() -> address.isShown() && address.getText().toString().equals("Busan"), 10000));
        address.performClick();
        // Tapping the address saves the location and closes the map screen.
        assertTrue(AppHost.waitForPhone(map::isFinishing, 10000));
        Map<String, String> lamp = LampApi.lamp(AppHost.server(), st.sid);
        assertEquals("Busan", lamp.get("city"));
        // The saved latitude comes from the geocoder's result, not from the weather entry's 35.18.
        assertEquals(35.1796, Double.parseDouble(lamp.get("lat")), 1e-6);

        resume(main);
        // After resume the weather colour for the new city reaches the station.
        assertTrue(AppHost.waitForPhone(() -> st.received().contains("@LAMPWEATHER,255255000;"), 10000));
        pause(main);
    }

    /**
     * The lamp shows the chosen temperature sensor's colour (white while none is chosen); choosing
     * another sensor in the list sends its colour.
     */
    @Test
    public void temperatureFromChosenSensor() throws Exception {
        Station st = AppHost.station("1A0B0C05", 0);
        // Two temperature sensors of stype 4 whose values are strings, one with a leading plus
        // sign.
        AppHost.server().insert("sensors", CloudServer.rec("sid", st.sid, "sensor_id", "T000000001", "stype", "4",
                "name", "Living room", "value", "+18"));
        AppHost.server().insert("sensors", CloudServer.rec("sid", st.sid, "sensor_id", "T000000002", "stype", "4",
                "name", "Bedroom", "value", "26"));
        MainActivity main = lampScreen("lamptemp@x.com", st, "3");
        // Mode 3 with no sensor_id in the lamp record sends the white colour first.
        assertTrue(AppHost.waitForPhone(() -> st.received().contains("@LAMPTEMP,255255255;"), 10000));

        // Tapping the sensor's name in the list chooses it.
        AppHost.tap(main, "Bedroom");
        assertTrue(AppHost.waitForPhone(() -> st.received().contains("@LAMPTEMP,187068000;"), 5000));
        // The choice is stored on the server as the lamp's sensor_id.
        assertEquals("T000000002", LampApi.lamp(AppHost.server(), st.sid).get("sensor_id"));
        pause(main);
    }
}
