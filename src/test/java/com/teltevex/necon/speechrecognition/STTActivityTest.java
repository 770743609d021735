/*
 * Checks the speech screen in two ways. As a screen that MainHome opens for a result, its answer
 * text and the result it hands back are checked. As a bare helper object, its matching of spoken
 * words to stored remotes is checked against the command the station receives and the sentence
 * spoken aloud. The speak helper makes the recognizer hear the words through STTServiceTest's
 * shadows, completes text-to-speech setup, waits for the screen to finish, and then delivers its
 * result to the main screen.
 */
package com.teltevex.necon.speechrecognition;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.teltevex.necon.AppHost;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.Station;

import static com.teltevex.necon.speechrecognition.STTServiceTest.phoneSpeech;
import static com.teltevex.necon.speechrecognition.STTServiceTest.remote;
import static com.teltevex.necon.speechrecognition.STTServiceTest.say;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class STTActivityTest {

    /** The speech screen opened for a result from MainHome: speaks the words, returns what to do. */
    private STTActivity speak(MainActivity main, String words) throws Exception {
        // The home fragment starts the screen itself so that the result comes back to that
        // fragment and not only to the activity.
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        // What MainHome's speech menu does in manual mode (the NSOK menu leaves the item out).
        home.startActivityForResult(new Intent(main, STTActivity.class), 17713);
        // Robolectric only records the start. The recorded intent builds the screen here, and
        // later it matches the result to this request.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        STTActivity stt = Robolectric.buildActivity(STTActivity.class, asked.intent).setup().get();
        // Tapping the mic starts listening, which creates the recognizer that say() then drives.
        stt.findViewById(R.id.stt_mic).performClick();
        say(words);
        // The screen speaks only after its engine reports a successful init, and the shadow leaves
        // that call to the test.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The screen finishes itself once it has answered. Its result code and intent are read
        // only after that.
        AppHost.waitFor(stt::isFinishing, 2000);
        shadowOf(main).receiveResult(asked.intent, shadowOf(stt).getResultCode(), shadowOf(stt).getResultIntent());
        return stt;
    }

    /** MainHome shows the screen's #failAction message and opens the screen a #fragmentAction names. */
    @Test
    public void speechScreenAnswersMainHome() throws Exception {
        Station st = AppHost.station("5A0B0C02", 0);
        MainActivity main = AppHost.connectStation("screen@example.com", "pass1234", st);
        // Without a recognition service and an accelerometer, the screen would find no speech
        // support.
        phoneSpeech(main.app());
        // When say(null) gives results with no list, the screen answers with the not-understood
        // message.
        assertEquals("말씀을 알아듣지 못했습니다.",
                ((TextView) speak(main, null).findViewById(R.id.stt_answer)).getText().toString());
        STTActivity failed = speak(main, "네콘 냉장고 문 열어줘");
        assertEquals("'네콘 냉장고 문 열어줘' 명령을 찾지 못했습니다.",
                ((TextView) failed.findViewById(R.id.stt_answer)).getText().toString());
        // MainHome shows the same message as a toast with its own layout, so the text is read from
        // toast_text and not from the shadow's text.
        AppHost.waitFor(() -> ShadowToast.getLatestToast() != null, 2000);
        assertEquals("'네콘 냉장고 문 열어줘' 명령을 찾지 못했습니다.",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());

        // Words that name the settings screen come back as a fragment action, and the home
        // switches to settings.
        speak(main, "네콘 설정 열어줘");
        assertTrue(AppHost.waitFor(() -> AppHost.shows(main, R.string.fragment_main_setting), 3000));
    }

    /** As STTService uses it: the remote the words name (or a device word), its button, else a message. */
    @Test
    public void wordsNameTheRemoteAndItsButton() throws Exception {
        Station st = AppHost.station("5A0B0C03", 0);
        MainActivity main = AppHost.connectStation("rules@example.com", "pass1234", st);
        ApplicationClass app = main.app();
        String uid = app.prefs().get("uid"), sid = app.prefs().get("latest_necon_sid");
        remote(app, "거실TV", 1, "TV_VOL_UP", "A21");
        remote(app, "안방TV", 1, "TV_POWER", "A31");
        remote(app, "에어컨", 2, "AIR_25_AUTO_STOP_HITTER", "B41");
        app.remoconManager().addSensorRemote(uid, sid, "전등", 100008, "LS000001");
        // The helper is created with new and never launched. setInfo gives it the app and the ids,
        // so only word matching and sending run.
        STTActivity helper = new STTActivity();
        helper.setInfo(app, app, uid, sid);
        // This is the newest engine after setInfo, the one whose last spoken text each case
        // checks.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Each case holds the words, the exact command the station must get (null means nothing is
        // sent), and the spoken reply. For example, the generic word for television resolves to
        // 안방TV, the TV stored with a power button.
        String[][] cases = {
                {"네콘 안방 TV 전원", "@IR,41031;", "안방TV 전원 버튼을 눌렀습니다."},
                {"거실TV 볼륨 올려줘", "@IR,41021;", "거실TV 음량올려 버튼을 눌렀습니다."},
                {"네콘 텔레비전 켜줘", "@IR,41031;", "안방TV 전원 버튼을 눌렀습니다."},
                {"네콘 에어컨 25도로 설정해줘", "@IR,42041;", "에어컨을(를) 25도, 난방, 바람 자동으로 맞췄습니다."},
                {"네콘 전등 모두 꺼줘", "@LSWITCH,LS000001,00,0," + uid + ";", "전등 모두 껐습니다."},
                {"네콘 거실TV 채널 7번", null, "거실TV에 그 버튼이 등록되어 있지 않습니다."},
                {"네콘 냉장고 열어줘", null, "'네콘 냉장고 열어줘' 명령을 찾지 못했습니다."}};
        for (String[] c : cases) {
            // Counting beforehand means only the command that this phrase adds is compared.
            int sent = st.received().size();
            helper.remoconInfo();
            helper.setSpeech(c[0]);
            helper.speechAction();
            // The wait only times out when nothing should arrive, so that case waits 300 ms
            // instead of 3 s.
            AppHost.waitFor(() -> st.received().size() > sent, c[1] == null ? 300 : 3000);
            List<String> received = st.received();
            // The phrase is the assertion message, so a failure names the case.
            assertEquals(c[0], c[1] == null ? sent : sent + 1, received.size());
            if (c[1] != null) {
                assertEquals(c[0], c[1], received.get(sent));
            }
            assertEquals(c[0], c[2], shadowOf(tts).getLastSpokenText());
        }
    }
}
