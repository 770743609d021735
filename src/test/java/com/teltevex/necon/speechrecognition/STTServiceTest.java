/*
 * Helpers fake the phone's speech hardware and inputs. phoneSpeech registers a recognition service
 * and an accelerometer, shake pushes one accelerometer reading, say delivers one recognizer
 * result, and remote stores a custom remote with learned IR codes for the current user and
 * station. The tests check several things: the speech settings start and stop STTService, spoken
 * words reach the station as IR commands, only a shake stronger than the stored force starts
 * listening, and the ringer mode changed at start is restored on destroy. STTActivityTest imports
 * these helpers statically.
 */
package com.teltevex.necon.speechrecognition;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.teltevex.necon.AppHost;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.setting.SettingNeconGuideSpeechRecognitionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.AccountApi;
import standin.Station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class STTServiceTest {

    /** The phone's parts that speech uses: a speech recognizer and an accelerometer (returned). */
    static Sensor phoneSpeech(Application app) {
        // The component's name plays no part. Speech availability is found through a service with
        // the RecognitionService interface filter, which the next lines add.
        ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(app.getPackageManager()).addIntentFilterForService(recognizer,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        // The accelerometer is registered so that a listener asking the sensor manager for it gets
        // this instance, the one that shake() feeds.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app.getSystemService(Application.SENSOR_SERVICE)).addSensor(accelerometer);
        return accelerometer;
    }

    /** The phone shaken with this force (in g). */
    static void shake(Application app, Sensor accelerometer, float g) throws Exception {
        // Only the z axis carries force, at g times Earth's gravity. For example, g = 3 gives
        // about 29.4 m/s².
        shadowOf((SensorManager) app.getSystemService(Application.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer)
                        .setValues(new float[]{0, 0, g * SensorManager.GRAVITY_EARTH}).build());
        // A condition that is never true turns waitFor into a pause, giving the app time to react
        // to the reading.
        AppHost.waitFor(() -> false, 200);
    }

    /** The recognizer hears the words; null: it heard nothing and gives results without a list. */
    static void say(String words) throws Exception {
        Bundle heard = new Bundle();
        // With no RESULTS_RECOGNITION entry, the bundle has no list, which is the case where
        // nothing was heard.
        if (words != null) {
            heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(words)));
        }
        // The recognizer exists only after something has started listening. Calling this earlier
        // would have no recognizer to drive.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        AppHost.waitFor(() -> false, 300);
    }

    /** A remote as a custom remote with learned buttons is kept: tag, IR code, tag, IR code... */
    static void remote(ApplicationClass app, String name, int rdid, String... tagCode) {
        String uid = app.prefs().get("uid"), sid = app.prefs().get("latest_necon_sid");
        app.remoconManager().addNewCustomRemocon(uid, sid, name, rdid);
        // tagCode must have an even length, because each step reads a tag and the code after it.
        // For example, ("TV_1", "A11") stores one button.
        for (int i = 0; i < tagCode.length; i += 2) {
            app.remoconManager().updateIRCodeByTag(uid, sid, name, rdid, tagCode[i], tagCode[i], 0, tagCode[i + 1]);
        }
    }

    /** Speech settings start the service; a shake and "네콘 거실TV 채널 11번" send the TV's keys and answer. */
    @Test
    public void settingsStartTheServiceAndSpokenWordsWorkTheRemote() throws Exception {
        Station st = AppHost.station("5A0B0C01", 0);
        MainActivity main = AppHost.connectStation("talk@example.com", "pass1234", st);
        ApplicationClass app = main.app();
        Sensor accelerometer = phoneSpeech(app);
        remote(app, "거실 TV", 1, "TV_1", "A11");
        Activity settings = AppHost.launch(new Intent(main, SettingNeconGuideSpeechRecognitionActivity.class));
        // The help screen's example command uses the stored remote's name without its space: "거실
        // TV" becomes 거실TV.
        settings.findViewById(R.id.setting_necon_guide_speech_help).performClick();
        Activity help = AppHost.launch(AppHost.nextStarted());
        assertTrue(((TextView) help.findViewById(R.id.setting_necon_guide_speech_help_commend_tv)).getText()
                .toString().contains("거실TV 채널 11번"));

        ((CheckBox) settings.findViewById(R.id.setting_necon_guide_speech_check_mode)).setChecked(true);
        AppHost.phone();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The service's first words are spoken only after init succeeds, so the prompt is checked
        // right after.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("흔들어 시작하세요.", shadowOf(tts).getLastSpokenText());
        // The first start shows the speech help in the speech screen; back closes it.
        STTActivity helpScreen = AppHost.launch(AppHost.nextStarted());
        // The first start shows the help fragment inside the speech screen, and back finishes the
        // screen.
        assertEquals(View.VISIBLE, helpScreen.findViewById(R.id.stt_fragment_container).getVisibility());
        helpScreen.onBackPressed();
        assertTrue(helpScreen.isFinishing());

        // Heard nothing: the next shake listens again.
        shake(app, accelerometer, 3f);
        // If nothing is heard, the next shake must listen again. Otherwise the second say would
        // find no fresh listening.
        say(null);
        shake(app, accelerometer, 3f);
        say("네콘 거실 TV 채널 11번");
        // Only the TV_1 button is stored, and channel 11 is keyed as that button twice, so the
        // same command must arrive twice.
        assertTrue(AppHost.waitFor(() -> Collections.frequency(st.received(), "@IR,41011;") == 2, 3000));
        List<String> spoken = shadowOf(tts).getSpokenTextList();
        assertTrue(spoken.contains("거실 TV 채널을 11번으로 바꿨습니다."));
        // After a command the service asks for another shake, so that prompt is the last thing
        // spoken.
        assertEquals("다시 흔들어 주세요.", spoken.get(spoken.size() - 1));

        ((CheckBox) settings.findViewById(R.id.setting_necon_guide_speech_check_mode)).setChecked(false);
        Intent stopped;
        // The loop has an empty body. It drains stopped services until it reaches STTService and
        // yields null if none was stopped.
        while ((stopped = shadowOf(app).getNextStoppedService()) != null
                && !stopped.getComponent().getClassName().equals(STTService.class.getName())) {
        }
        assertNotNull(stopped);
    }

    /** The shake force set in the speech settings (kept within 1.0 to 7.0) decides what starts listening. */
    @Test
    public void shakeOverTheStoredForceStartsListening() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.fresh((ApplicationClass) app);
        AccountApi.addAccount(AppHost.server(), "shake@example.com", "pass1234", "Park", "01033334444", "1990-01-01");
        Activity main = AppHost.login("shake@example.com", "pass1234");
        Sensor accelerometer = phoneSpeech(app);
        Activity settings = AppHost.launch(new Intent(main, SettingNeconGuideSpeechRecognitionActivity.class));
        // The Shake row reacts to the touch's up event, so a lone ACTION_UP opens the force
        // dialog.
        settings.findViewById(R.id.setting_necon_guide_speech_Shake)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Dialog force = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 1);
        ((TextView) force.findViewById(R.id.dialog_common_edittext)).setText("9");
        force.findViewById(R.id.dialog_common_ok).performClick();
        // 9 is above the 1.0 to 7.0 range, so it is stored as "7.0".
        assertEquals("7.0", ((ApplicationClass) app).prefs().get(ShakeDetecter.PRE_SHAKE_GRAVITY));

        ((CheckBox) settings.findViewById(R.id.setting_necon_guide_speech_check_mode)).setChecked(true);
        AppHost.phone();
        // At 6.5 g, below the stored 7.0, no recognizer is created.
        shake(app, accelerometer, 6.5f);
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        shake(app, accelerometer, 7.5f);
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull(recognizer);
        // Listening asks the recognizer for Korean through the language extra.
        assertEquals("ko", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
    }

    /** Started again while running (widget, settings), the service still puts back the ringer mode it found when stopped. */
    @Test
    public void stopAfterASecondStartRestoresTheRingerMode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.fresh((ApplicationClass) app);
        phoneSpeech(app);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Normal mode is set first so that the restore can be told apart from the vibrate mode the
        // service sets.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        Intent start = new Intent(app, STTService.class).setAction(app.getPackageName() + ".START_SERVICE");
        // The START_SERVICE action, with flags 0 and start id 1, switches the ringer to vibrate.
        ServiceController<STTService> stt = Robolectric.buildService(STTService.class, start).create().startCommand(0, 1);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // The second start comes while the mode is already vibrate. The destroy must still put
        // back normal, the mode found by the first start.
        stt.startCommand(0, 2).destroy();
        assertEquals("ringer mode after the stop (2 normal, 1 vibrate)", AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }
}
