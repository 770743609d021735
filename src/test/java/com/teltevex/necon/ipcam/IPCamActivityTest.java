/*
 * Robolectric tests of the live camera screen, IPCamActivity, against Camera objects that serve
 * the stream and record each request and setting the app sends them. Each test makes its cameras
 * with camera(), whose first call creates one account and station for the whole test. The live
 * view then opens from the camera list with open(), or from a hand-built intent with show(). Tests
 * drive buttons, dialogs and touches, then assert on the camera's recorded state, the video
 * fragment shown and the server rows. Every screen started is kept in screens so leave() can tear
 * it down before the cameras stop.
 */
package com.teltevex.necon.ipcam;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.teltevex.necon.AppHost;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.util.Foreground;
import com.teltevex.necon.views.MDialog;
import com.teltevex.necon.views.MDialogAlert;
import com.teltevex.necon.views.MDialogAlertYESNO;
import com.teltevex.necon.views.MDialogCheckboxList;
import com.teltevex.necon.views.MDialogDVRWDateTimePicker;
import com.teltevex.necon.views.MDialogEditText;
import com.teltevex.necon.views.MDialogList;
import com.teltevex.necon.views.MDialogPresetKeyPad;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.AccountApi;
import standin.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IPCamActivityTest {
    /**
     * Static, so it counts across all tests of the run; each test numbers its own account from it,
     * and emails and station ids do not repeat within one JVM.
     */
    private static int sUsers;
    private final List<Camera> cams = new ArrayList<Camera>();
    /**
     * Holds every live view started through show(); leave() pauses, stops and destroys each, so a
     * test that tears one down itself removes it from this list first.
     */
    private final List<ActivityController<IPCamActivity>> screens = new ArrayList<ActivityController<IPCamActivity>>();
    /**
     * All three are set by the first camera() call of a test and reused by the later calls, so
     * every camera of a test shares one account and station.
     */
    private String email, uid, sid;

    @After
    public void leave() throws Exception {
        // Screens are torn down first, then pending background work is finished, and only then are
        // the cameras stopped.
        for (ActivityController<IPCamActivity> c : screens) c.pause().stop().destroy();
        AppHost.finishBackgroundTasks();
        for (Camera c : cams) c.stop();
        // Resets the microphone source that talkSendsTheMicrophoneToTheCamera sets, so later tests
        // do not read its sine wave.
        ShadowAudioRecord.clearSource();
    }

    /** A camera of the user's station (the user is made with the first one). */
    private Camera camera(String model) throws Exception {
        if (email == null) {
            // For example, the third account made in the run gets number 3 in both its email and
            // its station id.
            email = "live" + (++sUsers) + "@x.com";
            sid = "LIVE" + sUsers;
            uid = AccountApi.addAccount(AppHost.server(), email, "pw", "Kim", "01012345678", "1990-01-01").get("id");
        }
        // The camera id takes the last six digits of System.nanoTime(), and the name takes the
        // count of cameras made so far, so the first is Porch0 and the second Porch1.
        Camera c = AppHost.camera(uid, sid, "C" + System.nanoTime() % 1000000, model, "Porch" + cams.size());
        cams.add(c);
        return c;
    }

    /**
     * Looks up the camera's row in the server's ipcams table; tests put values such as sw_ver or
     * rtsp_port into the returned map before opening the live view.
     */
    private static Map<String, String> record(Camera c) throws Exception {
        return AppHost.server().find("ipcams", "ipcam_id", c.id);
    }

    /** Taps the camera in the list, accepting the mobile-data warning; the live view it opens. */
    private IPCamActivity open(MainActivity main, int position) throws Exception {
        GridView grid = (GridView) main.findViewById(R.id.ipcam_list_gridview);
        // The grid fills in asynchronously, so the tap waits up to 10 s until a child exists at
        // position.
        assertTrue(AppHost.waitFor(() -> grid.getChildCount() > position, 10000));
        grid.performItemClick(grid.getChildAt(position), position, position);
        // Confirms the MDialog shown on the tap, then starts the activity the list asked for.
        AppHost.dialog(MDialog.class).findViewById(R.id.dialog_common_ok).performClick();
        return show(AppHost.nextStarted());
    }

    /** Starts the live view; it is left again after the test. */
    private IPCamActivity show(Intent intent) throws Exception {
        // setup() runs create, start and resume, so the returned screen is already in the
        // foreground.
        ActivityController<IPCamActivity> screen = Robolectric.buildActivity(IPCamActivity.class, intent).setup();
        screens.add(screen);
        IPCamActivity live = screen.get();
        assertTrue(waitFor(live, () -> live.mMicButton.isEnabled(), 10000));   // the stream is up
        return live;
    }

    /** Waits as AppHost.waitFor does, while Android shows the video surfaces of the screen. */
    private static boolean waitFor(IPCamActivity live, Callable<Boolean> condition, long millis) throws Exception {
        // Robolectric's SurfaceView does not call the holder callbacks on its own, so each poll
        // first announces the surfaces and then checks the condition.
        return AppHost.waitFor(() -> {
            surfaces(live.getWindow().getDecorView());
            return condition.call();
        }, millis);
    }

    /**
     * Walks the view tree depth first and calls surfaceCreated on every callback registered with
     * each MjpegView holder; it runs on every poll, so those callbacks can be called many times.
     */
    private static void surfaces(View v) {
        if (v instanceof MjpegView) {
            SurfaceHolder holder = ((MjpegView) v).getHolder();
            for (SurfaceHolder.Callback cb : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
                cb.surfaceCreated(holder);
            }
        }
        // The instanceof check ends the loop at once for leaf views, so only ViewGroups are
        // descended into.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            surfaces(((ViewGroup) v).getChildAt(i));
        }
    }

    private IPCamActivity open() throws Exception {
        // Opens the first camera of the test's station with the account camera() made; camera()
        // must run first, because email and sid are null until then.
        return open(AppHost.cameraList(email, "pw", sid), 0);
    }

    private static void click(IPCamActivity a, int id) {
        a.findViewById(id).performClick();
    }

    private static Fragment view(IPCamActivity a) {
        // The fragment tagged IPCAM_VIDEO holds the video; tests tell MJPEG from RTSP by its
        // class.
        return a.getSupportFragmentManager().findFragmentByTag("IPCAM_VIDEO");
    }

    @Test
    public void liveViewShowsTheMjpegStream() throws Exception {
        Camera cam = camera("1");
        IPCamActivity live = open();
        assertTrue(view(live) instanceof IPCamViewMJPEG);
        MjpegView video = (MjpegView) live.findViewById(R.id.ipcam_activity_mjpegview);
        assertTrue(waitFor(live, () -> video.mWidth == 160, 5000));   // a 160x120 frame of the camera was read
        // The stream request carries the login admin and the password pw followed by the camera
        // id.
        assertTrue(cam.requests.contains("/cgi-bin/videostream.cgi?user=admin&pwd=pw" + cam.id));
    }

    @Test
    public void cameraLostWhileTheLiveViewWasAwayIsReportedOnReturn() throws Exception {
        Camera cam = camera("1");
        IPCamActivity live = open();
        // Paused and stopped but not destroyed, so the same activity comes back on restart.
        screens.get(0).pause().stop();   // the user switches apps; meanwhile the camera goes off
        cam.stop();
        screens.get(0).restart().start().resume();
        assertTrue(waitFor(live, () -> AppHost.screen(AppHost.dialog(MDialogAlert.class))
                .contains(live.getString(R.string.the_camera_does_not_respond)), 10000));
    }

    @Test
    public void streamModeButtonSwitchesToRtsp() throws Exception {
        Camera cam = camera("1");
        IPCamActivity live = open();
        click(live, R.id.ipcam_btn_stream_mode);
        // rtspOpen counts the RTSP sessions opened on the camera; exactly one is expected, and the
        // enabled mic button shows the stream is up again.
        assertTrue(AppHost.waitFor(() -> cam.rtspOpen == 1 && live.mMicButton.isEnabled(), 10000));
        assertTrue(view(live) instanceof IPCamViewRTSP);
    }

    @Test
    public void rtspThatFailsFallsBackToMjpeg() throws Exception {
        Camera cam = camera("1");
        // Binding port 0 yields a free port, and closing it leaves nothing listening there, so the
        // RTSP connection to the port written into the record is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        record(cam).put("rtsp_port", String.valueOf(closed.getLocalPort()));
        IPCamActivity live = open();
        // Frames sent before the switch; more than two further frames show that MJPEG streaming
        // resumed after the failed attempt.
        int frames = cam.framesSent;
        click(live, R.id.ipcam_btn_stream_mode);
        assertTrue(waitFor(live, () -> view(live) instanceof IPCamViewMJPEG && cam.framesSent > frames + 2, 15000));
        assertEquals(live.getString(R.string.the_camera_does_not_respond), AppHost.toast());
    }

    @Test
    public void ptzMovesWhileTheButtonIsHeld() throws Exception {
        Camera cam = camera("1");
        IPCamActivity live = open();
        View up = live.findViewById(R.id.ipcam_activity_up);
        // A down event with no up keeps the button held; the camera's tilt keeps falling, and the
        // test waits until it reaches -30 or below.
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(AppHost.waitFor(() -> cam.tilt <= -30, 5000));
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // A condition that never holds lets the full second pass, so commands sent before the
        // release can land before tilt is sampled.
        AppHost.waitFor(() -> false, 1000);
        int tilt = cam.tilt;
        AppHost.waitFor(() -> false, 1500);
        // After another 1.5 s tilt must be unchanged and pan still 0, so the motion stopped on
        // release and only tilt was driven.
        assertEquals(tilt, cam.tilt);
        assertEquals(0, cam.pan);
    }

    @Test
    public void captureSavesTheSnapshotInTheMediaFolder() throws Exception {
        camera("1");
        IPCamActivity live = open();
        File media = new File(live.app().getMediaPath());
        click(live, R.id.ipcam_activity_btn_capture);
        // media.list() is null until the folder exists, hence the null check before counting
        // exactly one file.
        assertTrue(AppHost.waitFor(() -> media.list() != null && media.list().length == 1, 10000));
        // The snapshot name is digits only, followed by .jpg.
        assertTrue(media.list()[0].matches("\\d+\\.jpg"));
    }

    @Test
    public void recordButtonStartsAndStopsSdRecording() throws Exception {
        Camera cam = camera("1");
        IPCamActivity live = open();
        Button record = (Button) live.findViewById(R.id.ipcam_activity_btn_record);
        click(live, R.id.ipcam_activity_btn_record);
        assertTrue(AppHost.waitFor(() -> cam.recordingSince != 0 && record.getText().toString().equals("Recording"), 10000));
        click(live, R.id.ipcam_activity_btn_record);
        assertTrue(AppHost.waitFor(() -> cam.recordingSince == 0 && record.getText().toString().equals("Record"), 10000));
        // Starting and stopping one recording leaves exactly one file on the camera's SD card.
        assertEquals(1, cam.sd.size());
    }

    @Test
    public void recordingNeedsNewFirmwareOnNeconCamsAndAnSdCard() throws Exception {
        Camera old = camera("1");
        // Both cameras report the same firmware version; only model 1 is gated by it, as the two
        // halves of the test show.
        record(old).put("sw_ver", "27.1.1.30");
        Camera xcam = camera("2");
        record(xcam).put("sw_ver", "27.1.1.30");
        xcam.sdCard = false;
        MainActivity main = AppHost.cameraList(email, "pw", sid);

        IPCamActivity live = open(main, 0);
        click(live, R.id.ipcam_activity_btn_record);
        MDialogAlertYESNO upgrade = AppHost.dialog(MDialogAlertYESNO.class);
        assertTrue(AppHost.screen(upgrade).contains(live.getString(R.string.cam_need_upgrade)));
        upgrade.findViewById(R.id.dialog_common_ok).performClick();
        // Confirming the upgrade starts the screen whose class name the app keeps in a string
        // resource.
        assertEquals(live.getString(R.string.activity_setting_Version_Info), AppHost.nextStarted().getComponent().getClassName());

        IPCamActivity xlive = open(main, 1);   // EveryXcam: no firmware gate, but the camera has no SD card
        click(xlive, R.id.ipcam_activity_btn_record);
        assertTrue(AppHost.waitFor(() -> xlive.getString(R.string.neconcam_not_save_sdcard).equals(AppHost.toast()), 10000));
        assertEquals("Record", ((Button) xlive.findViewById(R.id.ipcam_activity_btn_record)).getText().toString());
        // The sum is zero only if neither camera ever started recording.
        assertEquals(0, old.recordingSince + xcam.recordingSince);
    }

    @Test
    public void presetsAreSavedAndLoaded() throws Exception {
        Camera cam = camera("1");
        IPCamActivity live = open();
        // Pan is set before saving so the stored preset can be checked against it: slot 3 must
        // hold pan 30 as its first value.
        cam.pan = 30;
        click(live, R.id.ipcam_btn_preset_save);
        AppHost.dialog(MDialogPresetKeyPad.class).findViewById(R.id.dialog_keypad_3).performClick();
        MDialogEditText name = AppHost.dialog(MDialogEditText.class);
        ((EditText) name.findViewById(R.id.dialog_common_edittext)).setText("Gate");
        name.findViewById(R.id.dialog_common_ok).performClick();
        assertTrue(AppHost.waitFor(() -> cam.presets.containsKey(3), 10000));
        assertEquals(30, cam.presets.get(3)[0]);

        // Moved to -50 so that loading preset 3 visibly brings pan back to 30.
        cam.pan = -50;
        click(live, R.id.ipcam_btn_preset_load);
        MDialogPresetKeyPad keypad = AppHost.dialog(MDialogPresetKeyPad.class);
        Button three = (Button) keypad.findViewById(R.id.dialog_keypad_3);
        // The keypad labels its keys with the saved preset names, which arrive asynchronously, so
        // the test waits until key 3 reads Gate.
        assertTrue(AppHost.waitFor(() -> three.getText().toString().equals("Gate"), 5000));
        three.performClick();
        assertTrue(AppHost.waitFor(() -> cam.pan == 30, 5000));
    }

    @Test
    public void mirrorFlipAndReboot() throws Exception {
        Camera cam = camera("1");
        IPCamActivity live = open();
        click(live, R.id.ipcam_btn_mirror);
        click(live, R.id.ipcam_btn_reverse);
        assertTrue(AppHost.waitFor(() -> cam.mirror && cam.flip, 5000));
        click(live, R.id.ipcam_btn_mirror);
        assertTrue(AppHost.waitFor(() -> !cam.mirror && cam.flip, 5000));
        click(live, R.id.ipcam_btn_reboot);
        // Reboot finishes the screen at once, while the reboot request reaches the camera later.
        assertTrue(live.isFinishing());
        assertTrue(AppHost.waitFor(() -> cam.reboots == 1, 5000));
    }

    @Test
    public void cameraJoinsTheWifiChosenFromItsScan() throws Exception {
        Camera cam = camera("1");
        // Each scan row is the SSID followed by three numbers; the row with an empty SSID must be
        // left out, so the list shows HomeAP, Cafe and Add network in that order.
        cam.airwaves.add(new String[]{"HomeAP", "0", "3", "3"});
        cam.airwaves.add(new String[]{"", "0", "0", "0"});
        cam.airwaves.add(new String[]{"Cafe", "0", "0", "0"});
        IPCamActivity live = open();
        click(live, R.id.ipcam_btn_set_wifi);
        assertTrue(AppHost.waitFor(() -> AppHost.dialog(MDialogList.class) != null, 10000));
        MDialogList aps = AppHost.dialog(MDialogList.class);
        assertTrue(AppHost.screen(aps).contains("HomeAP\nCafe\nAdd network\n"));
        AppHost.choose(aps, "HomeAP");
        MDialogEditText pw = AppHost.dialog(MDialogEditText.class);
        ((EditText) pw.findViewById(R.id.dialog_common_edittext)).setText("s3cret&1");
        pw.findViewById(R.id.dialog_common_ok).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.screen(AppHost.dialog(MDialogAlert.class))
                .contains(live.getString(R.string.ipcam_wifi_setting)), 10000));
        // Expected: SSID, password, then the 3 and 3 from the chosen scan row.
        assertEquals("HomeAP/s3cret&1/3/3", cam.wifiSsid + "/" + cam.wifiPass + "/" + cam.wifiEnc + "/" + cam.wifiAuth);
    }

    @Test
    public void talkSendsTheMicrophoneToTheCamera() throws Exception {
        // Feeds the microphone a 440 Hz sine of amplitude 8000 as 16-bit little-endian samples at
        // 8 kHz, so the peak of the talk audio can be checked on the camera.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int n;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // i + 1 < size keeps both bytes of each sample inside the buffer; n is a field, so
                // the wave carries on across calls.
                for (int i = 0; i + 1 < size; i += 2, n++) {
                    // At 8 kHz a 440 Hz wave repeats about every 18 samples; amplitude 8000 stays
                    // above the peak of 6000 asserted below.
                    short s = (short) (8000 * Math.sin(n * 2 * Math.PI * 440 / 8000));
                    data[offset + i] = (byte) s;
                    data[offset + i + 1] = (byte) (s >> 8);
                }
                try {
                    // 8000 two-byte samples per second are 16 bytes per ms, so a 3200-byte read
                    // sleeps 200 ms and reads are paced like a real microphone.
                    Thread.sleep(size / 16);   // 8 kHz 16-bit: size/16 ms
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        Camera cam = camera("1");
        IPCamActivity live = open();
        click(live, R.id.ipcam_btn_mic);
        assertTrue(AppHost.waitFor(() -> AppHost.dialog(IPCamMicDialog.class) != null, 5000));
        // talkFrames above 3 shows that audio kept flowing rather than a single packet arriving.
        assertTrue(AppHost.waitFor(() -> cam.talking && cam.talkFrames > 3, 10000));
        assertTrue(cam.talkPeak > 6000);
        AppHost.dialog(IPCamMicDialog.class).findViewById(R.id.ipcam_mic_dialog_cancel).performClick();
        assertTrue(AppHost.waitFor(() -> !cam.talking, 5000));
    }

    @Test
    public void voiceSettingChangeIsSavedAndStopsRecording() throws Exception {
        Camera cam = camera("1");
        // The camera has been recording since 5 s ago, so the record button must show Recording
        // when the screen opens.
        cam.recordingSince = System.currentTimeMillis() - 5000;
        IPCamActivity live = open();
        Button record = (Button) live.findViewById(R.id.ipcam_activity_btn_record);
        assertTrue(AppHost.waitFor(() -> record.getText().toString().equals("Recording"), 5000));
        click(live, R.id.ipcam_btn_voice_recording);
        assertTrue(AppHost.waitFor(() -> AppHost.dialog(MDialogCheckboxList.class) != null, 10000));
        MDialogCheckboxList voice = AppHost.dialog(MDialogCheckboxList.class);
        AppHost.choose(voice, live.getString(R.string.ipcam_manual_record));
        voice.findViewById(R.id.dialog_common_ok).performClick();
        Map<String, String> saved = AppHost.server().find("ipcam_audio", "ipcam_id", cam.id);
        // manual must be saved as 1 in the ipcam_audio row, and the change must stop the running
        // recording on the camera.
        assertTrue(AppHost.waitFor(() -> "1".equals(saved.get("manual")) && cam.recordingSince == 0, 10000));
        assertEquals(1, cam.sd.size());
    }

    @Test
    public void everyXcamPlaysBackFromThePickedTimeAndReturnsToLive() throws Exception {
        Camera cam = camera("2");
        // Three days in milliseconds; the L suffix keeps the product a long.
        long picked = System.currentTimeMillis() - 3 * 24 * 3600 * 1000L;   // the picker's default
        // The first clip starts 300000 ms (5 minutes) before the picked time and the second starts
        // at its end, so playback begins inside the first clip and goes on to the second.
        Camera.SdFile first = cam.record(new Date(picked - 300000), 600);
        Camera.SdFile next = cam.record(new Date(first.end), 60);
        IPCamActivity live = open();
        assertTrue(live.getActionBar().getTitle().toString().endsWith("(Live)"));
        click(live, R.id.ipcam_activity_btn_everyxcam_playback);
        AppHost.dialog(MDialogDVRWDateTimePicker.class).findViewById(R.id.dialog_common_ok).performClick();
        String firstPath = "/data/" + first.dir + "/" + first.name, nextPath = "/data/" + next.dir + "/" + next.name;
        assertTrue(waitFor(live, () -> cam.requests.contains(firstPath) && cam.requests.contains(nextPath), 15000));
        // The clips must be requested in order, first before next.
        assertTrue(cam.requests.indexOf(firstPath) < cam.requests.indexOf(nextPath));
        assertTrue(waitFor(live, () -> live.getActionBar().getTitle().toString().endsWith("(Live)")
                && view(live) instanceof IPCamViewMJPEG, 15000));   // the mode the user watched before
    }

    @Test
    public void offWifiTheRemoteAddressIsUsedEvenForACameraFoundOnTheLan() throws Exception {
        Camera cam = camera("1");
        // The intent is built by hand with the extras IPCamActivity reads, marked as local with an
        // internal address, to start the screen without going through the list.
        Intent intent = new Intent(AppHost.cameraList(email, "pw", sid), IPCamActivity.class)
                .putExtra("EXTERNAL_IP", "127.0.0.1").putExtra("EXTERNAL_DATA", cam.httpPort())
                .putExtra("EXTERNAL_AUDIO", cam.audioPort()).putExtra("EXTERNAL_RTSP", cam.rtspPort())
                .putExtra("IS_LOCAL", true).putExtra("INTERNAL_IP", "127.0.0.1").putExtra("CID", cam.id)
                .putExtra("LID", "admin").putExtra("LPW", "pw" + cam.id).putExtra("NAME", "Porch")
                .putExtra("MODEL", "1").putExtra("SWVER", cam.swVer).putExtra("HWVER", cam.hwVer);
        show(intent);
        assertTrue(cam.requests.contains("/cgi-bin/videostream.cgi?user=admin&pwd=pw" + cam.id));
    }

    @Test
    public void everyXcamSdCardListsDaysDownloadsAndPlaysAClip() throws Exception {
        Camera cam = camera("2");
        // Two clips a day apart, the older from two days ago, so the SD list shows two days.
        long t = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
        Camera.SdFile older = cam.record(new Date(t), 60);
        Camera.SdFile newer = cam.record(new Date(t + 24 * 3600 * 1000L), 60);
        IPCamActivity live = open();
        click(live, R.id.ipcam_activity_btn_storage);
        AppHost.choose(AppHost.dialog(MDialogList.class), live.getString(R.string.sdcard));
        Intent request = AppHost.nextStarted();
        ActivityController<IPCamStorageXcamSDCardActivity> storage =
                Robolectric.buildActivity(IPCamStorageXcamSDCardActivity.class, request).setup();
        IPCamStorageXcamSDCardActivity sd = storage.get();
        ListView list = (ListView) sd.findViewById(R.id.ipcam_storage_listview);
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 2, 10000));   // the days, newest first
        // (?s) lets .* span lines, so the pattern checks that the newer day's name appears before
        // the older one's.
        assertTrue(AppHost.screen(sd).matches("(?s).*" + newer.dir + "\n.*" + older.dir + "\n.*"));
        // Row 1 is the older day; its button opens that day's files, after which the list holds
        // only the older clip.
        list.getChildAt(1).findViewById(R.id.ipcam_sdcard_list_row_btn).performClick();
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 1 && sd.mItems.get(0).name.equals(older.name), 10000));

        list.getChildAt(0).findViewById(R.id.ipcam_sdcard_list_row_select1).performClick();
        sd.findViewById(R.id.ipcam_storage_download).performClick();
        File saved = new File(sd.app().getMediaPath(), older.name);
        // The download is complete once the saved file is as long as the clip's data.
        assertTrue(AppHost.waitFor(() -> saved.length() == older.data.length, 10000));

        list.getChildAt(0).findViewById(R.id.ipcam_sdcard_list_row_btn).performClick();
        AppHost.choose(AppHost.dialog(MDialogList.class), sd.getString(R.string.streaming_video_playback));
        // Choosing streaming playback ends the SD screen with RESULT_OK; the test hands that
        // result to the live screen itself.
        assertEquals(Activity.RESULT_OK, shadowOf(sd).getResultCode());
        shadowOf(live).receiveResult(request, Activity.RESULT_OK, shadowOf(sd).getResultIntent());
        storage.pause().stop().destroy();
        assertTrue(waitFor(live, () -> cam.requests.contains("/data/" + older.dir + "/" + older.name)
                && view(live) instanceof IPCamViewRTSP, 15000));

        // Reads the private listener list of Foreground by reflection to count the listeners it
        // holds.
        Field listeners = Foreground.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        List<?> held = (List<?>) listeners.get(Foreground.init(live.app()));
        int playing = held.size();
        // Removed from screens so that leave() does not tear it down a second time.
        screens.remove(0).pause().stop().destroy();   // leaving during playback lets go of its background listener
        assertEquals(playing - 1, held.size());
    }

    @Test
    public void pinchZoomsTheLandscapeVideo() throws Exception {
        camera("1");
        IPCamActivity live = open();
        // Switches the device to landscape and tells the running screen of the change without
        // recreating it.
        RuntimeEnvironment.setQualifiers("+land");
        screens.get(0).configurationChange(live.getResources().getConfiguration());
        View video = live.findViewById(R.id.ipcam_activity_mjpegview_scrollview);
        long t = SystemClock.uptimeMillis();
        video.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_DOWN, 1, 200));
        // POINTER_DOWN with index 1 shifted into the action adds the second finger, 200 px from
        // the first.
        video.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, 200));
        // Fifteen moves widen the span from 220 to 500 px in 20 px steps, each 20 ms later than
        // the last.
        for (int span = 220; span <= 500; span += 20) video.dispatchTouchEvent(fingers(t += 20, MotionEvent.ACTION_MOVE, 2, span));
        // The view's private mMatrix is read by reflection; its X scale must exceed 2.
        Field field = MjpegView.class.getDeclaredField("mMatrix");
        field.setAccessible(true);
        float[] m = new float[9];
        ((Matrix) field.get(live.findViewById(R.id.ipcam_activity_mjpegview))).getValues(m);
        assertTrue(m[Matrix.MSCALE_X] > 2f);   // 200 to 500 px between the fingers: 2.5 times
        // In landscape the PTZ up arrow is hidden.
        assertEquals(View.INVISIBLE, live.findViewById(R.id.ipcam_activity_up).getVisibility());
    }

    /** Fingers on a horizontal line through (240, 160), span pixels apart. */
    private static MotionEvent fingers(long t, int action, int n, float span) {
        // n is 1 or 2 in these tests; pointer i gets id i.
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            p[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            c[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits span/2 left of x 240 and finger 1 span/2 right of it; with span 200
            // they are at 140 and 340, and a lone finger is at 240 - span/2.
            c[i].x = 240 + (i == 0 ? -span : span) / 2;
            c[i].y = 160;
            c[i].pressure = 1;
            c[i].size = 1;
        }
        return MotionEvent.obtain(t, t, action, n, p, c, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
