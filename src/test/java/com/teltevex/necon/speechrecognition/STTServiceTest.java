package com.teltevex.necon.speechrecognition;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.teltevex.necon.AppHost;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.R;
import com.teltevex.necon.setting.SettingNeconGuideSpeechRecognitionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import standin.AccountApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class STTServiceTest {

    /** The phone's parts the service uses: an accelerometer and a speech recognizer. */
    static Sensor phoneSpeech(Application app) {
        ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(app.getPackageManager()).addIntentFilterForService(recognizer,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app.getSystemService(Application.SENSOR_SERVICE)).addSensor(accelerometer);
        return accelerometer;
    }

    /** The phone shaken with this force (in g). */
    static void shake(Application app, Sensor accelerometer, float g) throws Exception {
        shadowOf((SensorManager) app.getSystemService(Application.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer)
                        .setValues(new float[]{0, 0, g * SensorManager.GRAVITY_EARTH}).build());
        AppHost.waitFor(() -> false, 200);
    }

    /** The shake force set in the speech settings (kept within 1.0 to 7.0) decides what starts listening. */
    @Test
    public void shakeOverTheStoredForceStartsListening() throws Exception {
        AccountApi.addAccount(AppHost.server(), "shake@example.com", "pass1234", "Park", "01033334444", "1990-01-01");
        Activity main = AppHost.login("shake@example.com", "pass1234");
        Application app = RuntimeEnvironment.getApplication();
        Sensor accelerometer = phoneSpeech(app);
        Activity settings = AppHost.launch(new Intent(main, SettingNeconGuideSpeechRecognitionActivity.class));
        settings.findViewById(R.id.setting_necon_guide_speech_Shake)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Dialog force = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 1);
        ((TextView) force.findViewById(R.id.dialog_common_edittext)).setText("9");
        force.findViewById(R.id.dialog_common_ok).performClick();
        assertEquals("7.0", ((ApplicationClass) app).prefs().get(ShakeDetecter.PRE_SHAKE_GRAVITY));

        ((CheckBox) settings.findViewById(R.id.setting_necon_guide_speech_check_mode)).setChecked(true);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(STTService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(STTService.class, started).create().startCommand(0, 1);
        shake(app, accelerometer, 6.5f);
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        shake(app, accelerometer, 7.5f);
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull(recognizer);
        assertEquals("ko", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
    }
}
