/*
 * Drives an NSOK sensor alert end to end under Robolectric: a station with a door and a hall
 * sensor is connected, the station's pushes reach the app through the push service, and the test
 * checks what the user gets. While the app is in front, a hall motion push must show the shared
 * NSOK toast with its text, motion icon and vibration. Once every screen has stopped, a door push
 * must instead start NSOKSensorAlertActivity, whose OK button opens MainActivity at home. tearDown
 * clears the Prefs singleton so this login does not carry into the next test.
 */
package com.teltevex.htc.sensor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Vibrator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.teltevex.htc.R;
import com.teltevex.htc.views.NSOKToastPush;
import com.teltevex.necon.AppHost;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.main.MainSensorTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.PushService;
import standin.Station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NSOKSensorAlertActivityTest {
    private static final String DOOR = "00124B0D01", HALL = "00124B0D02";

    @After
    public void tearDown() throws Exception {
        AppHost.endProcess();
    }

    /** The station's server pushes this message and Android runs the push service it starts. */
    private static void push(MainActivity main, String... data) throws Exception {
        PushService.gcm(main, data);
        // The condition holds at once, so this gives the main looper a single turn, and work the
        // push queued there runs before the started services are created.
        AppHost.waitFor(() -> true, 100);
        AppHost.runStartedServices();
    }

    /** The user leaves the app: every screen still shown stops. */
    private static void toBackground() {
        // Resumed screens are paused before they stop. Each stage's screens are fetched when that
        // stage comes up, so a screen already stopped here is not stopped again under PAUSED.
        for (Stage stage : new Stage[] {Stage.RESUMED, Stage.PAUSED, Stage.STARTED}) {
            for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                if (stage == Stage.RESUMED) InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
                InstrumentationRegistry.getInstrumentation().callActivityOnStop(a);
            }
        }
    }

    private static int icon(ImageView img) {
        // Gives the drawable's resource id, so it can be compared with R.drawable ids or array
        // entries.
        return shadowOf(img.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void motionInTheAppIsTheNsokToastAndADoorInTheBackgroundOpensTheNsokAlert() throws Exception {
        Station st = MainSensorTest.station("61A0B0D1", DOOR, "2", "Front door", HALL, "1", "Hall");
        MainActivity main = AppHost.connectStation("nsok@h.com", "pw12", st);
        // Sets the hall sensor's notification for this user and station to ALERT_VIBRATION; the
        // vibration check below relies on it.
        main.app().prefs().setNotificationInfo(main.app().prefs().get("uid"), st.sid, HALL, NSOKToastPush.ALERT_VIBRATION);

        push(main, "action", "1", "sid", st.sid, "seid", HALL, "type", "1", "title", "Hall", "alert", "motion seen");
        assertTrue(AppHost.waitFor(() -> ShadowToast.getLatestToast() != null, 5000));
        Toast t = ShadowToast.getLatestToast();
        assertSame(NSOKToastPush.T, t);
        // The shown text has a no-break space where the pushed alert had a plain space.
        assertEquals("motion\u00A0seen", ((TextView) t.getView().findViewById(R.id.dialog_sensor_alert_txt)).getText().toString());
        assertEquals(R.drawable.c_notice_motion, icon((ImageView) t.getView().findViewById(R.id.dialog_sensor_alert_img)));
        assertTrue(shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        toBackground();
        push(main, "action", "1", "sid", st.sid, "seid", DOOR, "type", "2", "title", "Front door", "alert", "was opened");
        // A one-slot array lets the lambda hand the started intent back out.
        Intent[] next = new Intent[1];
        assertTrue(AppHost.waitFor(() -> (next[0] = AppHost.nextStarted()) != null, 5000));
        Intent started = next[0];
        assertEquals(NSOKSensorAlertActivity.class.getName(), started.getComponent().getClassName());
        NSOKSensorAlertActivity alert = AppHost.launch(started);
        assertEquals("Front\u00A0door", ((TextView) alert.findViewById(R.id.dialog_sensor_alert_title)).getText().toString());
        assertEquals("was\u00A0opened", ((TextView) alert.findViewById(R.id.dialog_sensor_alert_txt)).getText().toString());
        TypedArray icons = alert.getResources().obtainTypedArray(R.array.sensor_type_alert_popup_icons);
        // The pushed type "2" picks entry 2 of the popup icon array.
        assertEquals(icons.getResourceId(2, 0), icon((ImageView) alert.findViewById(R.id.dialog_sensor_alert_img)));

        alert.findViewById(R.id.dialog_sensor_alert_ok).performClick();
        // waitForPhone also runs phone() each turn, so services the tap started are created while
        // waiting.
        assertTrue(AppHost.waitForPhone(() -> (next[0] = AppHost.nextStarted()) != null, 10000));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // -1 is returned when the intent has no ACTION_MODE extra, so the assertion fails on a
        // missing extra.
        assertEquals(MainActivity.ACTION_MOVE_HOME, next[0].getIntExtra(MainActivity.ACTION_MODE, -1));
        assertTrue(alert.isFinishing());
    }
}
