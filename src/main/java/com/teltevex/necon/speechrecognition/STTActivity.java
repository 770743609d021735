/*
 * Turns one recognised utterance into a device action and a spoken answer. speechAction strips
 * punctuation, removes the assistant name, picks a remote from mRemocons by its name or by a
 * device word, and dispatches on its rdid to tvCommand, airCommand or lightCommand. These end in
 * sendIR or sendLight, which send through mApp, or in fail; device commands and failures all end
 * in answer, which speaks through the one TextToSpeech and its single pending slot. On the screen,
 * the end of the ANSWER utterance closes the activity. As a helper, setInfo must come before
 * remoconInfo and speechAction, because those read mApp, mContext, mUID and mSID.
 */
package com.teltevex.necon.speechrecognition;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.remocon.RemoconPad2Air;
import com.teltevex.necon.sensor.Sensor;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The voice assistant: "[assistant name] <remote name> <command>", with the commands the help
 * lists, becomes the remote's IR button or the light switch's line sent to the station, and the
 * answer is spoken.
 * As a screen (MainHome and the widgets in manual mode, the speech test with KEYWORD=true,
 * STTService's help with FRAGMENT_NUM=1) it first refreshes the remote list
 * (STTRemoconUpdateFragment), then listens. A failure returns SPEECH="#failAction" with
 * EXECUT=<message>, a screen name SPEECH="#fragmentAction" with EXECUT=<MainActivity menu>.
 * STTService creates it with new and uses it as a helper (setInfo, setVolume, remoconInfo,
 * setSpeech, speechAction, setSpeechEcho/startTTS); then only the context given to setInfo is used.
 */
public class STTActivity extends AbstractActivity {

    /**
     * Set per instance through setOnTTSListener, and called on the main thread from mUtterance.
     */
    public interface OnTTSListener {
        /** True when an answer starts, false when it ends; startTTS prompts do not report. */
        void onTTSisSpeaking(boolean state);
    }

    /**
     * Held in a static field, so one listener serves every instance, the helpers included.
     * airCommand calls it with the remote's name and msg 0 after it has passed a command to
     * sendIR, even when sendIR then fails.
     */
    public interface OnAIRListener {
        void onAIRPowerControl(String room, int msg);

        void onAIRControl(String room, int msg);
    }

    /**
     * Set by the help screen. onBackPressed calls it at most once and then drops it, so the help
     * must set it again to hear the next back press.
     */
    public interface onKeyBackPressedListener {
        void onBack();
    }

    /**
     * A character class covering every printable ASCII character that is not a letter or digit,
     * space included. Stripping with it leaves ASCII letters, digits and non-ASCII text such as
     * Hangul, so "거실 TV, 전원" becomes "거실TV전원".
     */
    private static final String STRIP = "[ -/,:-@,^-`,{-~,\\[-\\]]";
    private static final String ANSWER = "ANSWER";
    /**
     * Light-switch types in the form that remotes' rdid takes here; findRemocon, speechAction and
     * sendLight compare a remote's rdid against these two values.
     */
    private static final int LIGHT3 = Integer.parseInt(Sensor.TYPE_LIGHT_SWITCH_THREE_LINE) + 100000;
    private static final int LIGHT2 = Integer.parseInt(Sensor.TYPE_LIGHT_SWITCH_TWO_LINE) + 100000;
    /** Device words for a remote not named: rdid, then the words (the help's default names). */
    private static final Object[][] DEVICES = {{5, "셋탑", "셋톱"}, {2, "에어컨"},
            {LIGHT3, "전등", "스위치"}, {LIGHT2, "전등", "스위치"}, {1, "텔레비젼", "텔레비전", "티비", "TV"}};
    /** TV and set-top commands: button tag after "TV_"/"SAT_", then the words (spaces removed). */
    private static final String[][] TV_KEYS = {{"MUTE", "음소거", "조용히"}, {"INPUT", "입력"}, {"MENU", "메뉴"},
            {"BACK", "뒤로"}, {"EXIT", "나가"}, {"VOL_UP", "음량올려", "볼륨올려", "소리크게"},
            {"VOL_DOWN", "음량내려", "볼륨내려", "소리작게"}, {"CH_UP", "채널올려"}, {"CH_DOWN", "채널내려"},
            {"POWER", "전원", "틀어", "켜", "꺼"}};
    /** Screens that a word opens, as MainActivity.displayView numbers them. */
    private static final Object[][] SCREENS = {{MainActivity.MENU_HOME, "홈"}, {MainActivity.MENU_NECONCAM, "카메라"},
            {MainActivity.MENU_REMOTE, "리모컨"}, {MainActivity.MENU_SENSOR, "센서"}, {MainActivity.MENU_LAMP, "램프"},
            {MainActivity.MENU_HISTORY, "히스토리"}, {MainActivity.MENU_SETTING, "설정"}};

    /**
     * Static so that it can be registered before any instance exists, and so that helper instances
     * created with new also reach it.
     */
    private static OnAIRListener sAIRListener;

    private ApplicationClass mApp;
    /**
     * Posts the TTS progress callbacks to the main thread, where the listener runs and finish may
     * be called.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Rows of {_id as Integer, rname as String, rdid as Integer}, filled by remoconInfo; index 1
     * is the name and index 2 the type everywhere below.
     */
    private final ArrayList<Object[]> mRemocons = new ArrayList<Object[]>();
    private String mSpeech = "";
    private String mEcho = "";
    /**
     * Negative means the stream volume is left alone; speak applies any value of 0 or more to the
     * music stream first.
     */
    private int mVolume = -1;
    private TextToSpeech mTTS;
    private boolean mTTSReady;
    /**
     * One {text, utterance id} slot for speech asked for before the engine is ready. A second
     * request before init replaces the first, so only the latest is spoken.
     */
    private String[] mPending;
    private OnTTSListener mTTSListener;
    private onKeyBackPressedListener mBackListener;
    /**
     * mScreen is set only in onCreate, so helper instances never set a result, touch views or
     * finish.
     */
    private boolean mScreen, mKeyword, mHelpOpen;
    private SpeechRecognizer mRecognizer;
    private TextView mSpeechText, mAnswerText;
    private ImageButton mMic;

    public static void setOnAIRListener(OnAIRListener listener) {
        sAIRListener = listener;
    }

    public void setOnTTSListener(OnTTSListener listener) {
        mTTSListener = listener;
    }

    public void setOnKeyBackPressedListener(onKeyBackPressedListener listener) {
        mBackListener = listener;
    }

    public void setInfo(Context context, ApplicationClass app, String uid, String sid) {
        // The TTS engine is made once per instance; a later call swaps the context and ids but
        // keeps the engine that was built with the first context.
        mContext = context;
        mApp = app;
        mUID = uid;
        mSID = sid;
        if (mTTS == null) {
            initTTS();
        }
    }

    /** The music volume set before each answer. */
    public void setVolume(int volume) {
        mVolume = volume;
    }

    public void setSpeechEcho(String echo) {
        mEcho = echo;
    }

    public void startTTS() {
        speak(mEcho, "ECHO");
    }

    public void stopTTS() {
        if (mTTS != null) {
            mTTS.shutdown();
            mTTS = null;
        }
        mTTSReady = false;
    }

    public void setSpeech(String speech) {
        mSpeech = speech;
    }

    /** Reads the user's remotes of this station: {_id, rname, rdid}. */
    public void remoconInfo() {
        // Cleared first, so a reload never keeps remotes deleted since the last call.
        mRemocons.clear();
        Cursor c = mApp.remoconManager().getRemoconCursor(mUID, mSID);
        while (c.moveToNext()) {
            // Looks up the column positions by name for each row.
            mRemocons.add(new Object[]{c.getInt(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("rname")),
                    c.getInt(c.getColumnIndex("rdid"))});
        }
        c.close();
    }

    public void speechAction() {
        // Both the utterance and the assistant name are stripped the same way, so "네콘," in speech
        // still matches a stored name written "네콘".
        String text = mSpeech.replaceAll(STRIP, "");
        // The assistant name is stored per station under KEY_SPEECH_NAME plus the sid; without it
        // the app's default name string is used.
        String name = mApp.prefs().get(STTService.KEY_SPEECH_NAME + mSID,
                mContext.getString(R.string.necon_speech_recognition)).replaceAll(STRIP, "");
        // Only the speech test requires the name. In normal use a missing name is ignored, and the
        // rest of the text is parsed as it is.
        if (!text.contains(name) && mKeyword) {
            // The speech test wants the name: sound-alikes of "네콘" count as it.
            text = STTService.expansionKeyWordSerch(mContext, text, name, text, false);
            if (!text.contains(name)) {
                fail("음성비서 이름(" + name + ")을 불러 주세요.");
                return;
            }
        }
        // Pattern.quote makes the name match literally; only its first occurrence is removed, so a
        // remote whose name contains the assistant name can still be found.
        text = text.replaceFirst(Pattern.quote(name), "");
        Object[] remocon = findRemocon(text);
        if (remocon == null) {
            // Screen words are tried only on the screen and only when no remote matched. "센서보여줘",
            // for example, returns MENU_SENSOR as a string.
            for (int i = 0; mScreen && i < SCREENS.length; i++) {
                if (text.contains((String) SCREENS[i][1])) {
                    setResult(RESULT_OK, new Intent().putExtra("SPEECH", "#fragmentAction")
                            .putExtra("EXECUT", String.valueOf(SCREENS[i][0])));
                    finish();
                    return;
                }
            }
            // The helper and any unmatched text end here, with the original utterance quoted in
            // the spoken answer.
            fail("'" + mSpeech + "' 명령을 찾지 못했습니다.");
            return;
        }
        String rname = (String) remocon[1];
        int rdid = (Integer) remocon[2];
        // Every occurrence of the stripped remote name is removed, leaving only the command words.
        // For a remote named "거실TV", "거실TV볼륨올려" leaves "볼륨올려".
        String cmd = text.replace(rname.replaceAll(STRIP, ""), "");
        // rdid 1 is the TV and 5 the set-top box, as the DEVICES words show; the prefix chooses
        // which button tags are looked up.
        if (rdid == 1 || rdid == 5) {
            tvCommand(rname, rdid == 1 ? "TV_" : "SAT_", cmd);
        } else if (rdid == 2) {
            airCommand(rname, cmd);
        } else if (rdid == LIGHT3 || rdid == LIGHT2) {
            // The row's _id is passed because lightCommand needs it to find the switch's sensor
            // tag.
            lightCommand((Integer) remocon[0], rname, rdid, cmd);
        } else {
            fail(rname + "은(는) 음성으로 쓸 수 없는 리모컨입니다.");
        }
    }

    /** The remote with the longest name in the text, else the first of the type a device word names. */
    private Object[] findRemocon(String text) {
        // Among remotes whose stripped name is in the text, the longest wins. With "거실" and "거실TV"
        // both stored, "거실TV전원" picks "거실TV"; an equal length keeps the earlier row.
        Object[] found = null;
        for (Object[] r : mRemocons) {
            String rname = ((String) r[1]).replaceAll(STRIP, "");
            if (!rname.isEmpty() && text.contains(rname)
                    && (found == null || rname.length() > ((String) found[1]).replaceAll(STRIP, "").length())) {
                found = r;
            }
        }
        // Tried only when no name matched, in DEVICES order. A word whose type has no remote
        // leaves found null and the search goes on; for a light word that means trying a two-line
        // switch when no three-line one exists.
        for (int i = 0; found == null && i < DEVICES.length; i++) {
            for (int w = 1; found == null && w < DEVICES[i].length; w++) {
                if (text.contains((String) DEVICES[i][w])) {
                    found = firstOfType((Integer) DEVICES[i][0]);
                }
            }
        }
        return found;
    }

    private Object[] firstOfType(int rdid) {
        for (Object[] r : mRemocons) {
            // The cast unboxes to int, so this compares values, not Integer identity.
            if ((Integer) r[2] == rdid) {
                return r;
            }
        }
        return null;
    }

    private void tvCommand(String rname, String prefix, String cmd) {
        // "채널" directly followed by digits, after stripping has removed any spaces, is a channel
        // number and is checked before any button word.
        Matcher channel = Pattern.compile("채널([0-9]+)").matcher(cmd);
        if (channel.find()) {
            String number = channel.group(1);
            String[] tags = new String[number.length()];
            // Each digit becomes its own button press: "채널11" on a TV gives TV_1, TV_1.
            for (int i = 0; i < tags.length; i++) {
                tags[i] = prefix + number.charAt(i);
            }
            sendIR(rname, tags, rname + " 채널을 " + number + "번으로 바꿨습니다.");
            return;
        }
        // A set-top command that mentions the TV is first tried as the TV's power. With no TV
        // remote or no power word, it falls through to the set-top keys, where "전원" gives
        // SAT_POWER.
        if (prefix.equals("SAT_") && cmd.matches(".*(TV|텔레비|티비).*")) {
            // The set-top line "TV 전원" works the TV remote's power.
            Object[] tv = firstOfType(1);
            if (tv != null && cmd.matches(".*(전원|틀어|켜|꺼).*")) {
                sendIR((String) tv[1], new String[]{"TV_POWER"}, tv[1] + " 전원 버튼을 눌렀습니다.");
                return;
            }
        }
        // The first entry in TV_KEYS order wins, so POWER, being last, is used only when no other
        // button word is present; the answer names the entry's first word.
        for (String[] key : TV_KEYS) {
            for (int w = 1; w < key.length; w++) {
                if (cmd.contains(key[w])) {
                    sendIR(rname, new String[]{prefix + key[0]}, rname + " " + key[1] + " 버튼을 눌렀습니다.");
                    return;
                }
            }
        }
        fail(rname + "에서 '" + cmd + "' 명령을 찾지 못했습니다.");
    }

    /** Every setting is sent as the whole state, as RemoconPad2Air does, and kept in its prefs. */
    private void airCommand(String rname, String cmd) {
        // The prefs are keyed by uid, sid and the unstripped remote name, one set per air
        // conditioner.
        String key = mUID.concat(mSID).concat(rname);
        String kPower = mContext.getString(R.string.pref_remocon_air_power) + key;
        String kTemp = mContext.getString(R.string.pref_remocon_air_temp) + key;
        String kPow = mContext.getString(R.string.pref_remocon_air_wind_pow) + key;
        String kDir = mContext.getString(R.string.pref_remocon_air_wind_dir) + key;
        String kMode = mContext.getString(R.string.pref_remocon_air_mode) + key;
        // Defaults for a remote with no stored state: 22 degrees and index 0 for wind power,
        // direction and mode.
        int temp = mApp.prefs().get(kTemp, 22);
        int pow = mApp.prefs().get(kPow, 0);
        int dir = mApp.prefs().get(kDir, 0);
        int mode = mApp.prefs().get(kMode, 0);
        Matcher degree = Pattern.compile("([0-9]+)도").matcher(cmd);
        String[] modes = {"난방", "제습", "냉방", "송풍"};
        String[] winds = {"자동", "약", "중", "강"};
        // Branches are tried in this order and only one applies, so "회전정지" stops rotation rather
        // than switching the unit off.
        if (degree.find()) {
            // Clamped to 18..30: "35도" sets 30, "16도" sets 18.
            temp = Math.max(18, Math.min(30, Integer.parseInt(degree.group(1))));
        } else if (cmd.contains("온도올려") || cmd.contains("온도내려")) {
            // One step from the stored value: 22 with "온도올려" becomes 23, and stays within 18..30.
            temp = Math.max(18, Math.min(30, temp + (cmd.contains("올려") ? 1 : -1)));
        } else if (cmd.contains("회전")) {
            // Any rotation word turns rotation on unless "정지" is also present.
            dir = cmd.contains("정지") ? 0 : 1;
        } else if (cmd.matches(".*(난방|제습|냉방|송풍).*")) {
            for (int i = 0; i < modes.length; i++) {
                // Index i matches the modes array and RemoconPad2Air.WIND_MODE alike; if several
                // mode words appear, the last in array order wins.
                mode = cmd.contains(modes[i]) ? i : mode;
            }
        } else if (cmd.contains("바람")) {
            if (cmd.contains("약하게") || cmd.contains("세게")) {
                // Stepping moves within 1..3, so from 0 (auto) "세게" gives 1 and from 3 it stays 3.
                pow = Math.max(1, Math.min(3, pow + (cmd.contains("세게") ? 1 : -1)));
            } else {
                for (int i = 0; i < winds.length; i++) {
                    // A named strength such as "바람강" sets its index directly: 0 auto up to 3
                    // strong.
                    pow = cmd.contains("바람" + winds[i]) ? i : pow;
                }
            }
        } else if (cmd.matches(".*(꺼|정지).*") || cmd.matches(".*(켜|틀어).*")) {
            boolean on = !cmd.matches(".*(꺼|정지).*");
            mApp.prefs().put(kPower, on);
            sendIR(rname, new String[]{on ? "AIR_POWER" : "AIR_POWER_OFF"}, rname + (on ? "을(를) 켰습니다." : "을(를) 껐습니다."));
            if (sAIRListener != null) {
                sAIRListener.onAIRPowerControl(rname, 0);
            }
            return;
        } else {
            fail(rname + "에서 '" + cmd + "' 명령을 찾지 못했습니다.");
            return;
        }
        // Any setting change also marks the unit as on and stores the whole state, so the next
        // command starts from it.
        mApp.prefs().put(kPower, true);
        mApp.prefs().put(kTemp, temp);
        mApp.prefs().put(kPow, pow);
        mApp.prefs().put(kDir, dir);
        mApp.prefs().put(kMode, mode);
        // One tag carries the full state, e.g. temperature 24 gives "AIR_24_" followed by the
        // WIND_POWER, WIND_DIRECTION and WIND_MODE entries at the chosen indexes.
        sendIR(rname, new String[]{"AIR_" + temp + "_" + RemoconPad2Air.WIND_POWER[pow] + "_"
                + RemoconPad2Air.WIND_DIRECTION[dir] + "_" + RemoconPad2Air.WIND_MODE[mode]},
                rname + "을(를) " + temp + "도, " + modes[mode] + ", 바람 " + winds[pow] + (dir == 1 ? ", 회전" : "") + "으로 맞췄습니다.");
        if (sAIRListener != null) {
            sAIRListener.onAIRPowerControl(rname, 0);
            sAIRListener.onAIRControl(rname, 0);
        }
    }

    /** All lines ("00"), or the line the server's switch name (get_sensor_info_ls.php) names. */
    private void lightCommand(int rid, final String rname, final int rdid, final String cmd) {
        // Final locals are captured by the request callbacks below.
        final String sensorId = mApp.remoconManager().getSensorRemoteTag(rid);
        // Any "켜" means on; otherwise an off word is required, so a bare switch name is refused.
        final boolean on = cmd.contains("켜");
        if (!on && !cmd.matches(".*(꺼|끄).*")) {
            fail(rname + "을(를) 켤지 끌지 말씀해 주세요.");
            return;
        }
        // "00" addresses every line of the switch at once, and no server lookup is needed.
        if (cmd.matches(".*(모두|전부|전체).*")) {
            sendLight(sensorId, rdid, "00", on, rname + " 모두");
            return;
        }
        // Names of the switch's lines come from the server, so the spoken line name can be matched
        // to a line number.
        StringRequest req = new StringRequest(Request.Method.POST, mApp.serverURL() + "get_sensor_info_ls.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        MLog.i("get_sensor_info_ls.php:" + response);
                        try {
                            JSONArray lines = new JSONObject(response).getJSONArray("data");
                            for (int i = 0; i < lines.length(); i++) {
                                String line = lines.getJSONObject(i).getString("name");
                                if (cmd.contains(line.replaceAll(STRIP, ""))) {
                                    // The line number is the entry's position plus one,
                                    // zero-padded: the third entry becomes "03". The first name
                                    // contained in the command wins.
                                    sendLight(sensorId, rdid, String.format(Locale.US, "%02d", i + 1), on,
                                            rname + " " + line);
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            // A body that does not parse, or lacks data or name, is logged and
                            // then answered like an unmatched name.
                            MLog.w("==> get_sensor_info_ls " + e);
                        }
                        fail(rname + "에서 말씀하신 스위치를 찾지 못했습니다.");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                fail(mContext.getString(R.string.error_has_occurred_desc));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The uid, sid and sensor id are sent encrypted with the app key as the single
                // field "p".
                String s = String.format(Locale.US, "uid=%s&sid=%s&sensor_id=%s", mUID, mSID, sensorId);
                Map<String, String> params = new HashMap<String, String>();
                params.put("p", Utils.encrypt(s, mApp.encryptKey()));
                return params;
            }
        };
        // Queued under the script name as its tag.
        mApp.addToRequestQueue(req, "get_sensor_info_ls.php");
    }

    private void sendIR(String rname, String[] tags, String answer) {
        // Checked once before any lookup, so nothing is sent while the station is disconnected.
        if (!mApp.isConnected()) {
            fail("네콘에 연결되어 있지 않습니다.");
            return;
        }
        for (String tag : tags) {
            String code = mApp.remoconManager().getIrCode(mUID, mSID, rname, tag);
            // A tag with no stored code stops the loop with a failure; for a channel number, the
            // digits before it have already been sent.
            if (code.isEmpty()) {
                fail(rname + "에 그 버튼이 등록되어 있지 않습니다.");
                return;
            }
            // As RemoconPad.wrapIR: commas dropped, a leading A or B becomes 410 or 420.
            code = code.replace(",", "").replaceFirst("^A", "410").replaceFirst("^B", "420");
            mApp.send(mApp.neconJNI().iR(code));
        }
        // One answer after all tags are sent, not one per button.
        answer(answer);
    }

    private void sendLight(String sensorId, int rdid, String line, boolean on, String answer) {
        if (!mApp.isConnected()) {
            fail("네콘에 연결되어 있지 않습니다.");
            return;
        }
        String status = on ? "1" : "0";
        // A two-line switch uses its own packet builder; every other light type, the three-line
        // one included, uses lightSwitch.
        mApp.send(rdid == LIGHT2 ? mApp.neconJNI().lightSwitchTwoLine(sensorId, line, status, mUID)
                : mApp.neconJNI().lightSwitch(sensorId, line, status, mUID));
        answer(answer + (on ? " 켰습니다." : " 껐습니다."));
    }

    private void fail(String text) {
        if (mScreen) {
            // The result is set before speaking, so the finish that follows the spoken answer
            // returns it.
            setResult(RESULT_OK, new Intent().putExtra("SPEECH", "#failAction").putExtra("EXECUT", text));
        }
        answer(text);
    }

    /** Shown and spoken; the screen closes when it has been spoken. */
    private void answer(String text) {
        // Logs the utterance with its answer, success or failure.
        MLog.w("==> " + mSpeech + " : " + text);
        if (mScreen) {
            mMic.setImageResource(R.drawable.vs_micbtn_off);
            mAnswerText.setText(text);
        }
        // Always the ANSWER id, which is what lets mUtterance report it and close the screen.
        speak(text, ANSWER);
    }

    private void initTTS() {
        mTTS = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // stopTTS may have cleared mTTS before init finished; then nothing is set up.
                if (status != TextToSpeech.SUCCESS || mTTS == null) {
                    return;
                }
                mTTS.setLanguage(Locale.KOREAN);
                mTTS.setOnUtteranceProgressListener(mUtterance);
                mTTSReady = true;
                // A request made during init is spoken as soon as the engine is ready.
                if (mPending != null) {
                    speak(mPending[0], mPending[1]);
                    mPending = null;
                }
            }
        });
    }

    private void speak(String text, String id) {
        if (!mTTSReady) {
            // Also covers a failed init, which never sets mTTSReady, so the text waits in the
            // slot.
            mPending = new String[]{text, id};
            return;
        }
        // Sets the music stream volume, which the engine's default audio stream uses.
        if (mVolume >= 0) {
            ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE))
                    .setStreamVolume(AudioManager.STREAM_MUSIC, mVolume, 0);
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
        // QUEUE_FLUSH drops anything still being spoken, e.g. an echo prompt when the answer
        // arrives.
        mTTS.speak(text, TextToSpeech.QUEUE_FLUSH, params);
    }

    private final UtteranceProgressListener mUtterance = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            spoken(utteranceId, true);
        }

        @Override
        public void onDone(String utteranceId) {
            spoken(utteranceId, false);
        }

        @Override
        public void onError(String utteranceId) {
            spoken(utteranceId, false);
        }

        // Progress callbacks are posted to the main looper before the listener or finish are
        // touched.
        private void spoken(final String utteranceId, final boolean start) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only answers count; ECHO prompts neither notify the listener nor close the
                    // screen.
                    if (!ANSWER.equals(utteranceId)) {
                        return;
                    }
                    if (mTTSListener != null) {
                        mTTSListener.onTTSisSpeaking(start);
                    }
                    // An error counts as the end too, so the screen still closes when the answer
                    // could not be spoken.
                    if (mScreen && !start) {
                        finish();
                    }
                }
            });
        }
    };

    // ---- the screen

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stt_activity);
        // Marks this instance as the screen, which switches on results, views and closing.
        mScreen = true;
        mApp = app();
        mKeyword = getIntent().getBooleanExtra("KEYWORD", false);
        // The screen builds its TTS here, because setInfo is never called on it.
        initTTS();
        mSpeechText = (TextView) findViewById(R.id.stt_speech);
        mAnswerText = (TextView) findViewById(R.id.stt_answer);
        mMic = (ImageButton) findViewById(R.id.stt_mic);
        ((TextView) findViewById(R.id.stt_title)).setText(mApp.prefs().get(STTService.KEY_SPEECH_NAME + mSID,
                getString(R.string.necon_speech_recognition)));
        mMic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startListening();
            }
        });
        findViewById(R.id.stt_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFragment(1);
            }
        });
        // On re-creation the fragments come back from the fragment manager, so the refresh or help
        // is not started twice.
        if (savedInstanceState == null) {
            selectFragment(getIntent().getIntExtra("FRAGMENT_NUM", 0));
        }
    }

    @Override
    protected void onDestroy() {
        if (mRecognizer != null) {
            mRecognizer.destroy();
        }
        stopTTS();
        super.onDestroy();
    }

    /** 0 refreshes the remote list, 1 opens the help; -1 and -2 are their answers when done. */
    public void selectFragment(int num) {
        View container = findViewById(R.id.stt_fragment_container);
        if (num == 0) {
            // The update fragment is added without a view and reports back through -1 when the
            // remote list is refreshed.
            getSupportFragmentManager().beginTransaction().add(new STTRemoconUpdateFragment(), "UPDATE")
                    .addToBackStack(null).commit();
        } else if (num == 1) {
            mHelpOpen = true;
            container.setVisibility(View.VISIBLE);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.stt_fragment_container, new STTRemoconSpeechHelpFragment()).addToBackStack(null).commit();
        } else if (num == -1) {
            startListening();
        } else if (num == -2 && mHelpOpen) {
            mHelpOpen = false;
            container.setVisibility(View.GONE);
            // When the screen was opened just for the help, closing the help closes the screen;
            // otherwise listening starts.
            if (getIntent().getIntExtra("FRAGMENT_NUM", 0) == 1) {
                finish();
            } else {
                startListening();
            }
        }
    }

    /** Pops the open fragment; the help hears of it through its onBack. */
    @Override
    public void onBackPressed() {
        // Cleared before the pop, so the listener is called once even if onBack triggers another
        // back press.
        onKeyBackPressedListener listener = mBackListener;
        mBackListener = null;
        super.onBackPressed();
        if (listener != null) {
            listener.onBack();
        }
    }

    private void startListening() {
        if (mRecognizer == null) {
            // Created once and reused for every later listen; onDestroy destroys it.
            mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            mRecognizer.setRecognitionListener(mRecognition);
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.KOREAN.toString());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        mMic.setImageResource(R.drawable.vs_micbtn_on);
        // The mic icon stays on until answer turns it off.
        mRecognizer.startListening(intent);
    }

    private final RecognitionListener mRecognition = new RecognitionListener() {
        @Override
        public void onResults(Bundle results) {
            ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // Empty results are handled like a recognition error.
            if (list == null || list.isEmpty()) {
                onError(SpeechRecognizer.ERROR_NO_MATCH);
                return;
            }
            // Only the first candidate is used; the others are ignored.
            mSpeech = list.get(0);
            mSpeechText.setText(mSpeech);
            // Remotes are reread for each utterance, so those refreshed by the update fragment are
            // included.
            remoconInfo();
            speechAction();
        }

        @Override
        public void onError(int error) {
            MLog.w("==> STTActivity recognizer error " + error);
            // Every recognizer error gets the same spoken failure, after which the screen closes.
            fail("말씀을 알아듣지 못했습니다.");
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    };
}
