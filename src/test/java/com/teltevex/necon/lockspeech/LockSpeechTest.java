package com.teltevex.necon.lockspeech;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.widget.GridView;
import android.widget.TextView;

import com.teltevex.necon.AppHost;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import standin.AccountApi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockSpeechTest {

    /** With the lock-screen option set, screen-off shows LockSpeech; a request is answered aloud. */
    @Test
    public void lockScreenSendsTheRequestAndSpeaksTheAnswer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.fresh((ApplicationClass) app);
        // The returned map is the server's account row; its "id" builds the pref key below.
        Map<String, String> account = AccountApi.addAccount(AppHost.server(), "lock@example.com", "pass1234",
                "Lee", "01022223333", "1990-01-01");
        AppHost.login("lock@example.com", "pass1234");
        // The option as the guide settings set it; the main screen starts LockService when it opens.
        ((ApplicationClass) app).prefs().put("0" + account.get("id"), "1");
        AppHost.launch(new Intent(app, MainActivity.class));
        AppHost.phone();
        CloudSpeechService speech = Robolectric.buildService(CloudSpeechService.class).create().get();
        // Binding is routed to this service instance, so LockSpeech talks to a real
        // CloudSpeechService and not to an empty shadow binding.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CloudSpeechService.class),
                speech.onBind(null));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The condition never holds, so this always waits the full 200 ms, giving the screen-off
        // receiver time to start the lock activity.
        AppHost.waitFor(() -> false, 200);
        Intent lock = AppHost.nextStarted();
        assertEquals(LockSpeech.class.getName(), lock.getComponent().getClassName());
        LockSpeech screen = AppHost.launch(lock);
        // Joining both texts and comparing with "" checks that the recognized-text and answer
        // views both start empty.
        assertEquals("", ((TextView) screen.findViewById(R.id.speechRecogText)).getText().toString()
                + ((TextView) screen.findViewById(R.id.speechAnswerTest)).getText());
        screen.findViewById(R.id.recordButton).performClick();
        // A recognizer that heard nothing may give results without a list.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(new Bundle());
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("거실 불 켜줘")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        AppHost.waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null, 5000);
        assertEquals("거실 불 켜줘", AppHost.server().table("voice_actions").get(0).get("voice_text"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test calls onInit itself with SUCCESS, and the spoken text is only checked after
        // that call.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("'거실 불 켜줘' 요청을 전달했습니다.", shadowOf(tts).getLastSpokenText());

        screen.findViewById(R.id.leftbutton).performClick();
        LockSpeechSetting setting = AppHost.launch(AppHost.nextStarted());
        GridView grid = (GridView) setting.findViewById(R.id.lock_speech_setting_grid);
        // Without populating, the GridView has no child views, so getChildAt(1) would be null.
        shadowOf(grid).populateItems();
        // Item position 1 maps to the pref value ending in "_1".
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals("@drawable/lock_bg_gradient_1", ((ApplicationClass) app).prefs().get("LockScreenBackground"));
    }
}
