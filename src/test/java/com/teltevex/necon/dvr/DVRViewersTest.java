/*
 * Robolectric tests of the DVR viewers opened from the main screen's DVR list. They cover
 * HIKVision multi-view and single-channel playback, DraActivity split view, capture and playback,
 * and both viewers failing to log in. open() and back() do the activity handoff by hand, so they
 * must be called in that order. First the row is tapped, main is paused and the started intent is
 * launched. Later the viewer's result code goes to main and main is resumed. playing() searches
 * the view tree for HIKVisionSurfaceViews whose port is above -1, and the tests use its size as
 * the number of channels on screen. Because the results come asynchronously, the checks poll with
 * AppHost.waitFor.
 */
package com.teltevex.necon.dvr;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.hikvision.netsdk.HCNetSDK;
import com.lanvolio.drasample.RenderView;
import com.teltevex.necon.AppHost;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.main.MainDVRTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DVRViewersTest {

    /** Taps the DVR's row; returns the viewer it starts, with the main screen paused behind it. */
    static Activity open(MainActivity main, String name) throws Exception {
        // Clicking only records a start intent; nextStarted() takes it so the test can launch the
        // activity itself.
        MainDVRTest.row(main, name).performClick();
        Intent intent = AppHost.nextStarted();
        // Main is paused before the viewer comes up, as Android does when a new activity comes
        // forward.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        Activity viewer = AppHost.launch(intent);
        Thread.sleep(200);   // a DVR answers in real time
        return viewer;
    }

    /** Hands the finished viewer's result to the main screen, which then comes back. */
    static void back(MainActivity main, Activity viewer) {
        assertTrue(viewer.isFinishing());
        // Main gets the viewer's own intent and result code with no data, as onActivityResult
        // would.
        shadowOf(main).receiveResult(viewer.getIntent(), shadowOf(viewer).getResultCode(), null);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
    }

    static List<HIKVisionSurfaceView> playing(View v, List<HIKVisionSurfaceView> out) {
        // A view that plays is added and its children are not searched; views with port -1 or
        // below are skipped.
        if (v instanceof HIKVisionSurfaceView && ((HIKVisionSurfaceView) v).getPort() > -1) {
            out.add((HIKVisionSurfaceView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                playing(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    static List<HIKVisionSurfaceView> playing(Activity a) {
        // Starting at the decor view covers the whole window, not just the content layout.
        return playing(a.getWindow().getDecorView(), new ArrayList<HIKVisionSurfaceView>());
    }

    static String text(Activity a, int id) {
        // The cast throws ClassCastException if the id is not a Button.
        return ((Button) a.findViewById(id)).getText().toString();
    }

    @Test
    public void hikvisionMultiViewOneChannelPlayback() throws Exception {
        MainActivity main = MainDVRTest.openDvrs("1", "0", "Shop", "192.168.0.64", "8000", "admin", "pw");
        Activity dvr = open(main, "Shop");
        assertTrue(AppHost.waitFor(() -> playing(dvr).size() == 4, 5000));
        assertEquals("Shop", dvr.getActionBar().getTitle().toString());

        // Tapping the second of the four views shows that channel alone; "Camera 02" shows that
        // cameras are numbered from 1.
        playing(dvr).get(1).performClick();
        assertTrue(AppHost.waitFor(() -> playing(dvr).size() == 1, 5000));
        assertEquals("Camera 02 (Live)", dvr.getActionBar().getTitle().toString());
        assertEquals(dvr.getString(R.string.dvr_quality_high), text(dvr, R.id.dvr_btn_left));
        dvr.findViewById(R.id.dvr_btn_left).performClick();
        // In live view the left button toggles quality from high to low.
        assertEquals(dvr.getString(R.string.dvr_quality_low), text(dvr, R.id.dvr_btn_left));

        dvr.findViewById(R.id.dvr_btn_center).performClick();
        // The center button asks first; OK confirms the switch to playback.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_ok).performClick();
        assertEquals("Camera 02 (Playback)", dvr.getActionBar().getTitle().toString());
        // In playback the left button becomes pause/play instead of quality.
        assertEquals(dvr.getString(R.string.dvr_pause), text(dvr, R.id.dvr_btn_left));
        dvr.findViewById(R.id.dvr_btn_left).performClick();
        assertEquals(dvr.getString(R.string.dvr_play), text(dvr, R.id.dvr_btn_left));
        dvr.findViewById(R.id.dvr_btn_right).performClick();
        assertEquals("Camera 02 (Live)", dvr.getActionBar().getTitle().toString());
        // Back in live view, the low quality chosen earlier is still in place.
        assertEquals(dvr.getString(R.string.dvr_quality_low), text(dvr, R.id.dvr_btn_left));
        assertEquals(1, playing(dvr).size());

        // Back from a single channel returns to the four-view grid without finishing the activity.
        dvr.onBackPressed();
        assertTrue(AppHost.waitFor(() -> playing(dvr).size() == 4, 5000));

        Instrumentation phone = InstrumentationRegistry.getInstrumentation();   // home, then back to the app
        phone.callActivityOnPause(dvr);
        // This plays pressing Home: every activity still resumed, paused or started is stopped,
        // and then only the viewer is restarted, started and resumed.
        for (Stage stage : new Stage[] {Stage.RESUMED, Stage.PAUSED, Stage.STARTED}) {
            for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                phone.callActivityOnStop(a);
            }
        }
        phone.callActivityOnRestart(dvr);
        phone.callActivityOnStart(dvr);
        phone.callActivityOnResume(dvr);
        // A condition that is never true makes this a plain 1 s wait. After it, four streams must
        // be playing again.
        AppHost.waitFor(() -> false, 1000);
        assertEquals(4, playing(dvr).size());
        assertFalse(dvr.isFinishing());
        dvr.onBackPressed();
        assertTrue(dvr.isFinishing());
        // Back from the grid finishes the viewer with RESULT_OK for main.
        assertEquals(Activity.RESULT_OK, shadowOf(dvr).getResultCode());
    }

    @Test
    public void draLiveSplitCameraPlaybackPauseLive() throws Exception {
        MainActivity main = MainDVRTest.openDvrs("1", "2", "Blu", "10.0.0.9", "9000", "admin", "pw");
        DraActivity dra = (DraActivity) open(main, "Blu");
        RenderView render = dra.findViewById(R.id.render);
        assertTrue(AppHost.waitFor(() -> render.getChannelCount() == 4, 5000));
        assertEquals(dra.getString(R.string.dvr_split_screen), text(dra, R.id.dvr_btn_right));
        // Playback stays disabled while the split view is shown.
        assertFalse(dra.findViewById(R.id.dvr_btn_center).isEnabled());

        dra.findViewById(R.id.dvr_btn_right).performClick();
        // Picking division 1 leaves a single camera, Camera 01.
        MainDVRTest.pick(dra.getString(R.string.dvr_division, "1"));
        assertEquals("Camera 01 (Live)", dra.getActionBar().getTitle().toString());
        dra.findViewById(R.id.dvr_btn_right).performClick();
        MainDVRTest.pick("Camera 03");
        assertEquals("Camera 03 (Live)", dra.getActionBar().getTitle().toString());
        // Camera 03 is selected channel 2, so RenderView counts channels from zero.
        assertEquals(2, render.getSelectedChannel());
        dra.findViewById(R.id.dvr_btn_left).performClick();   // capture: the GL thread saves its next frame
        // The capture is written on the next frame. The test draws that frame itself, using a GL10
        // proxy that returns null for every call.
        render.onDrawFrame((GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (o, m, a) -> null));
        String shot = MainDVRTest.toast();
        // The toast shows the file name: DVR name, camera number, "_", 17 digits, ".jpg". The file
        // must exist under the media path and not be empty.
        assertTrue(shot, shot.matches("Blu3_\\d{17}\\.jpg") && new File(dra.app().getMediaPath() + shot).length() > 0);

        dra.findViewById(R.id.dvr_btn_center).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_ok).performClick();
        // Playback must start on the day three days back (3 × 86,400,000 ms), shown as yyyy.MM.dd.
        String day = new SimpleDateFormat("yyyy.MM.dd", Locale.US).format(new Date(System.currentTimeMillis() - 3 * 86400000L));
        TextView time = dra.findViewById(R.id.dvr_dra_playback_time);
        assertTrue(AppHost.waitFor(() -> time.getText().toString().startsWith(day), 5000));
        assertEquals("Camera 03 (Playback)", dra.getActionBar().getTitle().toString());
        String t0 = time.getText().toString();
        // The time label must change, which shows playback is running.
        assertTrue(AppHost.waitFor(() -> !time.getText().toString().equals(t0), 5000));

        dra.findViewById(R.id.dvr_btn_left).performClick();
        assertEquals(dra.getString(R.string.dvr_play), text(dra, R.id.dvr_btn_left));
        AppHost.waitFor(() -> false, 300);
        String paused = time.getText().toString();
        AppHost.waitFor(() -> false, 1500);
        // After 300 ms for any update already under way, the time must stay the same for 1.5 s
        // while paused.
        assertEquals(paused, time.getText().toString());
        dra.findViewById(R.id.dvr_btn_left).performClick();
        assertTrue(AppHost.waitFor(() -> !time.getText().toString().equals(paused), 5000));

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(dra);   // e.g. the screen turns off
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(dra);
        AppHost.waitFor(() -> false, 1000);
        String resumed = time.getText().toString();
        // After a pause and resume, playback must go on advancing by itself.
        assertTrue(AppHost.waitFor(() -> !time.getText().toString().equals(resumed), 5000));

        dra.findViewById(R.id.dvr_btn_right).performClick();
        assertEquals("Camera 03 (Live)", dra.getActionBar().getTitle().toString());
        assertEquals(View.INVISIBLE, time.getVisibility());
        // Going live hides the playback time and brings back all four channels.
        assertTrue(AppHost.waitFor(() -> render.getChannelCount() == 4, 5000));
        // The action bar's home item finishes with RESULT_OK, just as back does.
        shadowOf(dra).clickMenuItem(android.R.id.home);
        assertTrue(dra.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dra).getResultCode());
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(dra);
    }

    @Test
    public void failedLoginsEndTheViewersWithTheAlert() throws Exception {
        // Both viewers accept only "right" as the password, so the DVRs set up with "wrong" fail
        // to log in. The finally block clears both properties.
        System.setProperty(HCNetSDK.PROP_PASSWORD, "right");
        System.setProperty("dra.standin.password", "right");
        try {
            MainActivity main = MainDVRTest.openDvrs("1", "0", "Hik", "10.0.0.1", "8000", "admin", "wrong",
                    "2", "Blu", "10.0.0.2", "9000", "admin", "wrong");
            Activity hik = open(main, "Hik");
            assertTrue(AppHost.waitFor(hik::isFinishing, 5000));
            // The viewer ends itself with its own FAIL code instead of RESULT_OK.
            assertEquals(HIKVISION.FAIL, shadowOf(hik).getResultCode());
            back(main, hik);
            String failed = main.getString(R.string.failed_to_connect_to_dvr);
            // From the FAIL result, main shows the failed-to-connect alert.
            assertTrue(AppHost.waitFor(() -> failed.equals(MainDVRTest.alert()), 5000));
            // Closes the first alert before the DRA case checks for its own.
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_ok).performClick();

            Activity dra = open(main, "Blu");
            assertTrue(AppHost.waitFor(dra::isFinishing, 5000));
            assertEquals(DraActivity.FAIL, shadowOf(dra).getResultCode());
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(dra);
            back(main, dra);
            assertTrue(AppHost.waitFor(() -> failed.equals(MainDVRTest.alert()), 5000));
        } finally {
            System.clearProperty(HCNetSDK.PROP_PASSWORD);
            System.clearProperty("dra.standin.password");
        }
    }
}
