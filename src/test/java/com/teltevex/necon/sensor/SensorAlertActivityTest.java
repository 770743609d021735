/*
 * Checks the alert screen that a server push opens. The push helper delivers the message, runs the
 * services it started and launches the next started intent as a SensorAlertActivity. The test
 * checks that screen's text, icon and vibration, what OK starts, and that Cancel closes a second
 * alert.
 */
package com.teltevex.necon.sensor;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Vibrator;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltevex.necon.AppHost;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.main.MainSensorTest;
import com.teltevex.necon.views.ToastPush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PushService;
import standin.Station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SensorAlertActivityTest {

    /** The station's server pushes this message; returns the alert screen the app opens for it. */
    private static SensorAlertActivity push(MainActivity main, String... data) throws Exception {
        // data holds keys and values in turn, such as "action", "10", "sid", and so on.
        PushService.gcm(main, data);
        AppHost.waitFor(() -> true, 100);
        AppHost.runStartedServices();
        // A one-element array lets the lambda keep the intent it polled, because a lambda may only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        assertTrue(AppHost.waitFor(() -> (next[0] = AppHost.nextStarted()) != null, 5000));
        return AppHost.launch(next[0]);
    }

    private static int icon(SensorAlertActivity a) {
        // Robolectric's drawable shadow gives the resource id the image was created from, so it
        // can be compared with an entry of the icon array.
        return shadowOf(((ImageView) a.findViewById(R.id.dialog_sensor_alert_img)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void alertShowsItsPushAndOkOpensTheStationsRemote() throws Exception {
        Station st = MainSensorTest.station("71A0B0C1", "00124B0801", "2", "Door");
        MainActivity main = AppHost.connectStation("alert@s.com", "pw12", st);
        // Vibration is chosen for this user, station and sensor before the push, which is why the
        // vibrator is expected to run once the alert shows.
        main.app().prefs().setNotificationInfo(main.app().prefs().get("uid"), st.sid, "00124B0801", ToastPush.ALERT_VIBRATION);

        SensorAlertActivity alert = push(main, "action", "10", "sid", st.sid, "seid", "00124B0801", "type", "0",
                "title", "Front door", "alert", "was opened");
        // Where the pushed title had plain spaces, the expected text has non-breaking ones.
        assertEquals("Front\u00A0door", ((TextView) alert.findViewById(R.id.dialog_sensor_alert_title)).getText().toString());
        assertEquals("was\u00A0opened", ((TextView) alert.findViewById(R.id.dialog_sensor_alert_txt)).getText().toString());
        // Entry 0 is expected for this push of type "0".
        TypedArray icons = alert.getResources().obtainTypedArray(R.array.sensor_type_alert_popup_icons);
        assertEquals(icons.getResourceId(0, 0), icon(alert));
        assertTrue(shadowOf((Vibrator) alert.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // OK is expected to start MainActivity in remote mode, store the station's sid as
        // latest_necon_sid and finish the alert.
        alert.findViewById(R.id.dialog_sensor_alert_ok).performClick();
        Intent[] next = new Intent[1];
        assertTrue(AppHost.waitForPhone(() -> (next[0] = AppHost.nextStarted()) != null, 10000));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(MainActivity.ACTION_MOVE_REMOCON, next[0].getIntExtra(MainActivity.ACTION_MODE, -1));
        assertEquals(st.sid, main.app().prefs().get("latest_necon_sid"));
        assertTrue(alert.isFinishing());

        SensorAlertActivity changed = push(main, "action", "10", "sid", st.sid, "seid", "00124B0801", "type", "2",
                "title", "Door", "alert", "opened again");
        // The type changes from "0" to "2" here, yet the icon is still expected to be entry 0.
        assertEquals(icons.getResourceId(0, 0), icon(changed));        // only action 1 shows the sensor type's icon
        changed.findViewById(R.id.dialog_sensor_alert_cancel).performClick();
        assertTrue(changed.isFinishing());
    }
}
