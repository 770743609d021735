/*
 * Drives MainActivity's home screen against simulated stations and checks what each control sends
 * and shows: the security toggle and its 10-second time-out, warning or danger from the number of
 * alarms, the colour wheel's lamp command, the shortcut buttons and the options menu. home logs in
 * and waits until the security button names a mode, which every test needs before pressing any
 * control. Station-side fields such as secuMode and lampRgb, and the frames in received(), show
 * the effect each command had on the station.
 */
package com.teltevex.necon.main;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;

import com.teltevex.necon.AppHost;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.home.ColorPickerRadius;
import com.teltevex.necon.sensor.SensorHistoryActivity;
import com.teltevex.necon.speechrecognition.STTService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.CloudServer;
import standin.Station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainHomeTest {

    /**
     * Package-visible so other tests in this package can reuse it.
     */
    static Button button(MainActivity main, int id) {
        return (Button) main.findViewById(id);
    }

    /** Home of a logged-in app connected to a new station sid (TCP), its mode shown. */
    static MainActivity home(String email, Station st) throws Exception {
        final MainActivity main = AppHost.connectStation(email, "pw12", st);
        // Polls the button text because it only reads "Security mode ..." once the station has
        // reported its mode.
        assertTrue(AppHost.waitForPhone(() -> button(main, R.id.home_btn_security).getText().toString()
                .startsWith("Security mode"), 10000));
        return main;
    }

    @Test
    public void securityModeFromServerTurnsOnAndOffOverTheStation() throws Exception {
        // The second argument 0 gives a station on a free TCP port, as opposed to
        // ApplicationClass.MQTT_PORT.
        Station st = AppHost.station("51A0B0C1", 0);
        final MainActivity main = home("secu@x.com", st);
        final Button secu = button(main, R.id.home_btn_security);
        assertEquals("Security mode OFF", secu.getText().toString());

        secu.performClick();
        assertTrue(AppHost.waitForPhone(() -> secu.getText().toString().equals("Security mode ON"), 10000));
        // The command frame must carry the logged-in user's uid, read here from the app's prefs.
        String uid = main.app().prefs().get("uid");
        assertTrue(st.received().contains("@SECUON," + uid + ";"));
        assertEquals("on", st.secuMode);

        secu.performClick();
        assertTrue(AppHost.waitForPhone(() -> secu.getText().toString().equals("Security mode OFF"), 10000));
        assertEquals("off", st.secuMode);
    }

    @Test
    public void securityCommandUnansweredForTenSecondsShowsTheError() throws Exception {
        Station st = AppHost.station("51A0B0C2", 0);
        final MainActivity main = home("secu2@x.com", st);
        // A handler that returns null leaves SECUON unanswered, so only the app's time-out can end
        // the wait.
        st.on("SECUON", a -> null);
        button(main, R.id.home_btn_security).performClick();
        // The main looper's clock is moved 9 s, still short of the 10 s time-out, so no error may
        // show yet; 2 s more passes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(AppHost.dialog().contains("An error has occurred"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(AppHost.dialog().contains("An error has occurred"));
        // After the time-out the button keeps its old state instead of switching.
        assertEquals("Security mode OFF", button(main, R.id.home_btn_security).getText().toString());
    }

    /** 1 or 2 alarms since the mode went on show the warning, 3 or more the danger. */
    @Test
    public void alarmsSinceSecurityWentOnPickWarningOrDanger() throws Exception {
        Station st = AppHost.station("51A0B0C3", 0);
        // Set before login so the home screen shows ON from the start.
        st.secuMode = "on";
        CloudServer s = AppHost.server();
        MainActivity main = home("alarm@x.com", st);
        assertEquals("Security mode ON", button(main, R.id.home_btn_security).getText().toString());
        assertFalse(AppHost.screen(main).contains(main.getString(R.string.security_warning)));
        for (int i = 0; i < 3; i++) {
            // Each alert carries the current time so it counts as raised after the mode went on;
            // for i = 0 and 1 there are 1 and 2 alarms (warning), and for i = 2 there are 3
            // (danger).
            s.insert("alerts", CloudServer.rec("sid", st.sid, "sensor_id", "0000000001", "time", "" + System.currentTimeMillis()));
            // Redisplaying home makes it fetch the alert count again.
            main.displayView(MainActivity.MENU_HOME);
            final String want = main.getString(i < 2 ? R.string.security_warning : R.string.security_danger);
            assertTrue(AppHost.waitForPhone(() -> AppHost.screen(main).contains(want), 10000));
        }
    }

    @Test
    public void colourWheelSendsTheLampColour() throws Exception {
        Station st = AppHost.station("51A0B0C4", 0);
        MainActivity main = home("lamp@x.com", st);
        ColorPickerRadius wheel = (ColorPickerRadius) main.findViewById(R.id.home_color_picker);
        long t = SystemClock.uptimeMillis();
        // A touch 5 px inside the right edge at half height lands on the wheel; the colour it
        // picks is read back just after.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, wheel.getWidth() - 5, wheel.getHeight() / 2, 0));
        final String rgb = wheel.get255Color();
        assertTrue(AppHost.waitForPhone(() -> st.received().contains("@LAMP,1," + rgb + ";"), 5000));
        // The station records a frame before it runs the command.
        AppHost.waitFor(() -> rgb.equals(st.lampRgb), 1000);
        assertEquals(rgb, st.lampRgb);
    }

    @Test
    public void shortcutOpensItsScreenAndLongPressChangesIt() throws Exception {
        Station st = AppHost.station("51A0B0C5", 0);
        final MainActivity main = home("short@x.com", st);
        button(main, R.id.home_btn_remote).performClick();
        assertTrue(AppHost.waitForPhone(() -> AppHost.shows(main, R.string.fragment_main_remocon), 5000));

        main.displayView(MainActivity.MENU_HOME);
        AppHost.waitForPhone(() -> AppHost.shows(main, R.string.fragment_main_home), 5000);
        // A long press opens the change-shortcut dialog, which lists the lamp among its choices.
        button(main, R.id.home_btn_sensor).performLongClick();
        AppHost.waitFor(() -> AppHost.dialog().contains(main.getString(R.string.lamp)), 2000);
        assertTrue(AppHost.dialog().contains(main.getString(R.string.change_shortcut)));
        AppHost.tap(main, main.getString(R.string.lamp));
        assertEquals(main.getString(R.string.lamp), button(main, R.id.home_btn_sensor).getText().toString());
        // The choice is stored under HomeBtn3Key, and the button now opens the lamp screen instead
        // of its old one.
        assertEquals(main.getString(R.string.lamp), main.app().prefs().get("HomeBtn3Key"));
        button(main, R.id.home_btn_sensor).performClick();
        assertTrue(AppHost.waitForPhone(() -> AppHost.shows(main, R.string.fragment_main_led), 5000));
    }

    @Test
    public void optionsMenuOpensSensorHistoryAndSpeech() throws Exception {
        Station st = AppHost.station("51A0B0C6", 0);
        MainActivity main = home("menu@x.com", st);
        shadowOf(main).clickMenuItem(R.id.menu_sensor_history);
        Intent history = AppHost.nextStarted();
        assertEquals(SensorHistoryActivity.class.getName(), history.getComponent().getClassName());
        // The default of true makes the check fail unless the extra is present and false.
        assertFalse(history.getBooleanExtra("fromPopup", true));

        // Speech is offered in Korean to a DEBUG build of this product.
        ApplicationClass.DEBUG = true;
        // DEBUG is static, so it is reset in finally even when an assertion fails, keeping it from
        // leaking into later tests.
        try {
            // Switching to Korean only takes effect once the menu is rebuilt; the 200 ms wait lets
            // that happen before the speech item is clicked.
            RuntimeEnvironment.setQualifiers("ko");
            main.invalidateOptionsMenu();
            AppHost.waitFor(() -> true, 200);
            shadowOf(main).clickMenuItem(R.id.menu_speech_recognition);
            // The speech item starts a service rather than an activity, so the application's next
            // started service is checked.
            Intent speech = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(STTService.class.getName(), speech.getComponent().getClassName());
            assertEquals(main.getPackageName() + ".START_SERVICE", speech.getAction());
            assertTrue(speech.getBooleanExtra("ACTION_SERVICE_START", false));
        } finally {
            ApplicationClass.DEBUG = false;
        }
    }
}
