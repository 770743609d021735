package com.teltevex.necon.speechrecognition;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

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
 * Voice assistant. Recognised Korean speech of the form "[assistant name] [remote name] [command]"
 * becomes an IR command (TV, set-top box, air conditioner) or a light-switch command sent to the
 * station, and the result is answered by TTS. A few words open an app screen or the help.
 * <p>
 * Two uses:
 * <ul>
 * <li>the speech screen (MainHome manual mode and widgets, request 17713; speech test with extra
 * KEYWORD=true; STTService help with FRAGMENT_NUM=1). It returns SPEECH="#fragmentAction" with
 * EXECUT=menu index, SPEECH="#failAction" with EXECUT=message, or SPEECH="#remoconAction".</li>
 * <li>a plain helper object that STTService creates with new and drives with setInfo, setVolume,
 * remoconInfo, setSpeech, speechAction and setSpeechEcho/startTTS. In that mode nothing here
 * uses the Activity's own context: everything goes through the context given to setInfo.</li>
 * </ul>
 */
public class STTActivity extends AbstractActivity {

    public interface OnTTSListener {
        /**
         * True when a reply to a command starts, false when it ends. Prompts spoken through
         * startTTS do not report, so STTService's "#END#" prompt cannot loop.
         */
        void onTTSisSpeaking(boolean state);
    }

    public interface OnAIRListener {
        void onAIRPowerControl(String room, int msg);

        void onAIRControl(String room, int msg);
    }

    public interface onKeyBackPressedListener {
        void onBack();
    }

    public static final String SPEECH = "SPEECH";
    public static final String EXECUT = "EXECUT";
    public static final String FRAGMENT_ACTION = "#fragmentAction";
    public static final String FAIL_ACTION = "#failAction";
    public static final String REMOCON_ACTION = "#remoconAction";

    private static final int FRAGMENT_UPDATE = 0;
    private static final int FRAGMENT_HELP = 1;
    private static final int REQ_RECORD_AUDIO = 1;
    private static final String TAG_UPDATE = "STT_UPDATE";
    private static final String TAG_HELP = "STT_HELP";
    private static final String UTT_REPLY = "STT_REPLY";
    private static final String UTT_ECHO = "STT_ECHO";
    private static final String STRIP = "[ -/,:-@,\\^-`,\\{-~,\\[-\\]]";

    private static final int RDID_TV = 1;
    private static final int RDID_AIR = 2;
    private static final int RDID_SETTOP = 5;
    private static final int RDID_LIGHT_THREE = Integer.parseInt(Sensor.TYPE_LIGHT_SWITCH_THREE_LINE) + 100000;
    private static final int RDID_LIGHT_TWO = Integer.parseInt(Sensor.TYPE_LIGHT_SWITCH_TWO_LINE) + 100000;

    private static final String[] WORD_TV = {"텔레비젼", "텔레비전", "티비", "TV", "tv"};
    private static final String[] WORD_SETTOP = {"셋탑", "셋톱", "케이블"};
    private static final String[] WORD_AIR = {"에어컨", "냉방기"};
    private static final String[] WORD_LIGHT = {"전등", "조명", "스위치", "전구", "불"};
    private static final String[] WORD_ON = {"켜", "틀어", "on", "ON"};
    private static final String[] WORD_OFF = {"꺼", "끄", "off", "OFF"};
    private static final String[] WORD_UP = {"올려", "크게", "높여", "위로", "업", "up"};
    private static final String[] WORD_DOWN = {"내려", "작게", "낮춰", "아래로", "다운", "down"};
    private static final String[] WORD_ALL = {"모두", "전부", "전체"};

    private static OnAIRListener sAIRListener;

    private ApplicationClass mApp;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ArrayList<Object[]> mRemocons = new ArrayList<Object[]>();
    private String mSpeech = "";
    private String mEcho = "";
    private int mVolume = -1;

    private TextToSpeech mTTS;
    private boolean mTTSReady;
    private String mPendingText;
    private boolean mPendingReply;
    private OnTTSListener mTTSListener;

    private BroadcastReceiver mConnectReceiver;
    private Runnable mConnectTask;

    // Screen mode only
    private boolean mActivityMode;
    private boolean mKeywordRequired;
    private int mFragmentNum;
    private boolean mUpdating;
    private boolean mHelpOpen;
    private onKeyBackPressedListener mBackListener;
    private SpeechRecognizer mRecognizer;
    private boolean mListening;
    private boolean mFinishPending;
    private String mResultSpeech = REMOCON_ACTION;
    private String mResultExecut = "";
    private TextView mStatusText;
    private TextView mSpeechText;
    private TextView mAnswerText;
    private ImageButton mMicButton;
    private View mFragmentContainer;

    /**
     * STTService creates the helper with new.
     */
    public STTActivity() {
    }

    public static void setOnAIRListener(OnAIRListener listener) {
        sAIRListener = listener;
    }

    public void setOnTTSListener(OnTTSListener listener) {
        mTTSListener = listener;
    }

    public void setOnKeyBackPressedListener(onKeyBackPressedListener listener) {
        mBackListener = listener;
    }

    @Override
    public ApplicationClass app() {
        return mApp != null ? mApp : super.app();
    }

    // ------------------------------------------------------------------ helper API

    public void setInfo(Context context, ApplicationClass app, String uid, String sid) {
        mContext = context;
        mApp = app;
        mUID = uid;
        mSID = sid;
        if (mTTS == null) {
            initTTS(context);
        }
    }

    /**
     * Music-stream volume used for every reply; a negative value leaves the volume alone.
     */
    public void setVolume(int volume) {
        mVolume = volume;
    }

    public void setSpeechEcho(String echo) {
        mEcho = echo;
    }

    public void startTTS() {
        speak(mEcho, false);
    }

    public void stopTTS() {
        if (mTTS != null) {
            try {
                mTTS.stop();
                mTTS.shutdown();
            } catch (Exception e) {
                MLog.w("==> TTS shutdown " + e);
            }
            mTTS = null;
        }
        mTTSReady = false;
        mPendingText = null;
    }

    public void setSpeech(String speech) {
        mSpeech = speech == null ? "" : speech;
    }

    /**
     * Reads the user's remotes for this station as {_id, rname, rdid}.
     */
    public ArrayList<Object[]> remoconInfo() {
        ArrayList<Object[]> list = new ArrayList<Object[]>();
        Cursor c = mApp.remoconManager().getRemoconCursor(mUID, mSID);
        try {
            while (c.moveToNext()) {
                list.add(new Object[]{c.getInt(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("rname")),
                        c.getInt(c.getColumnIndex("rdid"))});
            }
        } finally {
            c.close();
        }
        mRemocons = list;
        return list;
    }

    /**
     * Finds the remote and the command the recognised text names and carries it out.
     */
    public void speechAction() {
        String speech = mSpeech.trim();
        MLog.w("==> speechAction : " + speech);
        if (speech.isEmpty()) {
            fail("말씀을 알아듣지 못했습니다. 다시 말씀해 주세요.");
            return;
        }
        String keyWord = strip(mApp.prefs().get(STTService.KEY_SPEECH_NAME + mSID,
                mContext.getString(R.string.necon_speech_recognition)));
        String compact = strip(speech);
        ArrayList<String> bodies = new ArrayList<String>();
        if (!keyWord.isEmpty() && compact.contains(keyWord)) {
            bodies.add(compact.replaceFirst(Pattern.quote(keyWord), ""));
        } else if (!keyWord.isEmpty()) {
            // Sound-alikes of the assistant name ("내콘", "에어컨", ...). "에어컨" is also a device
            // word, so the text as heard is tried too.
            String expanded = strip(STTService.expansionKeyWordSerch(mContext, compact, keyWord, speech, false));
            if (expanded.contains(keyWord)) {
                bodies.add(expanded.replaceFirst(Pattern.quote(keyWord), ""));
            }
        }
        if (mKeywordRequired && bodies.isEmpty()) {
            fail("음성비서 이름(" + keyWord + ")을 찾지 못했습니다.");
            return;
        }
        bodies.add(compact);

        for (String body : bodies) {
            Object[] target = findRemocon(body);
            if (target != null) {
                runCommand(target, body);
                return;
            }
        }
        if (screenCommand(bodies.get(0))) {
            return;
        }
        fail("'" + speech + "' 명령을 찾지 못했습니다.");
    }

    // ------------------------------------------------------------------ parsing

    private static String strip(String s) {
        return s == null ? "" : s.replaceAll(STRIP, "");
    }

    private static boolean hasAny(String text, String[] words) {
        return lastIndexOfAny(text, words) >= 0;
    }

    private static int lastIndexOfAny(String text, String[] words) {
        int idx = -1;
        for (String w : words) {
            idx = Math.max(idx, text.lastIndexOf(w));
        }
        return idx;
    }

    /**
     * The remote named earliest in the text (longest name on a tie); without a name, the first
     * remote of the type a device word names. Returns {_id, rname, rdid, command text}.
     */
    private Object[] findRemocon(String body) {
        Object[] best = null;
        int bestIdx = Integer.MAX_VALUE;
        int bestLen = 0;
        for (Object[] r : mRemocons) {
            String name = strip(r[1].toString());
            if (name.isEmpty()) {
                continue;
            }
            int idx = body.indexOf(name);
            if (idx >= 0 && (idx < bestIdx || (idx == bestIdx && name.length() > bestLen))) {
                best = r;
                bestIdx = idx;
                bestLen = name.length();
            }
        }
        if (best != null) {
            String cmd = body.substring(0, bestIdx) + body.substring(bestIdx + bestLen);
            return new Object[]{best[0], best[1], best[2], cmd};
        }
        if (hasAny(body, WORD_SETTOP)) {
            best = firstOfType(RDID_SETTOP, RDID_SETTOP);
        } else if (hasAny(body, WORD_AIR)) {
            best = firstOfType(RDID_AIR, RDID_AIR);
        } else if (hasAny(body, WORD_LIGHT)) {
            best = firstOfType(RDID_LIGHT_THREE, RDID_LIGHT_TWO);
        } else if (hasAny(body, WORD_TV)) {
            best = firstOfType(RDID_TV, RDID_TV);
        }
        return best == null ? null : new Object[]{best[0], best[1], best[2], body};
    }

    private Object[] firstOfType(int rdid1, int rdid2) {
        for (Object[] r : mRemocons) {
            int rdid = (Integer) r[2];
            if (rdid == rdid1 || rdid == rdid2) {
                return r;
            }
        }
        return null;
    }

    private void runCommand(Object[] target, String cmd) {
        int rid = (Integer) target[0];
        String rname = target[1].toString();
        int rdid = (Integer) target[2];
        String command = target[3].toString();
        MLog.w("==> remote : " + rname + " rdid : " + rdid + " command : " + command);
        if (rdid == RDID_TV || rdid == RDID_SETTOP) {
            tvCommand(rname, rdid, command);
        } else if (rdid == RDID_AIR) {
            airCommand(rname, command);
        } else if (rdid == RDID_LIGHT_THREE || rdid == RDID_LIGHT_TWO) {
            lightCommand(rid, rname, rdid, command);
        } else {
            fail(rname + " 리모컨은 음성으로 제어할 수 없습니다.");
        }
    }

    private void tvCommand(String rname, int rdid, String cmd) {
        String p = rdid == RDID_TV ? "TV_" : "SAT_";
        if (rdid == RDID_SETTOP && hasAny(cmd, WORD_TV) && (cmd.contains("전원") || hasAny(cmd, WORD_ON)
                || hasAny(cmd, WORD_OFF))) {
            // The TV power key of the set-top remote, or else the TV remote's own power key.
            if (!mApp.remoconManager().getIrCode(mUID, mSID, rname, "SAT_TV_POWER").isEmpty()) {
                sendIR(rname, new String[]{"SAT_TV_POWER"}, rname + " 텔레비젼 전원 버튼을 눌렀습니다.");
                return;
            }
            Object[] tv = firstOfType(RDID_TV, RDID_TV);
            if (tv != null) {
                sendIR(tv[1].toString(), new String[]{"TV_POWER"}, tv[1] + " 전원 버튼을 눌렀습니다.");
            } else {
                fail(rname + "에 텔레비젼 전원 버튼이 없습니다.");
            }
            return;
        }
        if (cmd.contains("음소거") || cmd.contains("조용히") || cmd.contains("소리꺼") || cmd.contains("소리끄")) {
            sendIR(rname, new String[]{p + "MUTE"}, rname + " 음소거 버튼을 눌렀습니다.");
        } else if (cmd.contains("채널")) {
            String after = cmd.substring(cmd.indexOf("채널") + 2);
            int ch = parseNumber(after);
            if (ch >= 0) {
                String digits = String.valueOf(ch);
                String[] tags = new String[digits.length()];
                for (int i = 0; i < tags.length; i++) {
                    tags[i] = p + digits.charAt(i);
                }
                sendIR(rname, tags, rname + " 채널을 " + ch + "번으로 바꿨습니다.");
            } else if (hasAny(after, WORD_UP)) {
                sendIR(rname, new String[]{p + "CH_UP"}, rname + " 채널을 올렸습니다.");
            } else if (hasAny(after, WORD_DOWN)) {
                sendIR(rname, new String[]{p + "CH_DOWN"}, rname + " 채널을 내렸습니다.");
            } else {
                fail(rname + " 채널 번호를 말씀해 주세요.");
            }
        } else if (cmd.contains("음량") || cmd.contains("볼륨") || cmd.contains("소리")) {
            if (lastIndexOfAny(cmd, WORD_UP) > lastIndexOfAny(cmd, WORD_DOWN)) {
                sendIR(rname, new String[]{p + "VOL_UP"}, rname + " 음량을 올렸습니다.");
            } else if (hasAny(cmd, WORD_DOWN)) {
                sendIR(rname, new String[]{p + "VOL_DOWN"}, rname + " 음량을 내렸습니다.");
            } else {
                fail(rname + " 음량을 올릴지 내릴지 말씀해 주세요.");
            }
        } else if (cmd.contains("입력")) {
            sendIR(rname, new String[]{p + "INPUT"}, rname + " 외부입력 버튼을 눌렀습니다.");
        } else if (cmd.contains("메뉴")) {
            sendIR(rname, new String[]{p + "MENU"}, rname + " 메뉴 버튼을 눌렀습니다.");
        } else if (cmd.contains("뒤로") || cmd.contains("이전")) {
            sendIR(rname, new String[]{p + "BACK"}, rname + " 뒤로 버튼을 눌렀습니다.");
        } else if (cmd.contains("나가") || cmd.contains("종료")) {
            sendIR(rname, new String[]{p + "EXIT"}, rname + " 나가기 버튼을 눌렀습니다.");
        } else if (cmd.contains("전원") || hasAny(cmd, WORD_ON) || hasAny(cmd, WORD_OFF)) {
            sendIR(rname, new String[]{p + "POWER"}, rname + " 전원 버튼을 눌렀습니다.");
        } else {
            fail(rname + "에 대한 명령을 찾지 못했습니다.");
        }
    }

    private void airCommand(final String rname, String cmd) {
        final String key = mUID.concat(mSID).concat(rname);
        final String kPower = mContext.getString(R.string.pref_remocon_air_power).concat(key);
        final String kTemp = mContext.getString(R.string.pref_remocon_air_temp).concat(key);
        final String kPow = mContext.getString(R.string.pref_remocon_air_wind_pow).concat(key);
        final String kDir = mContext.getString(R.string.pref_remocon_air_wind_dir).concat(key);
        final String kMode = mContext.getString(R.string.pref_remocon_air_mode).concat(key);
        int temp = mApp.prefs().get(kTemp, 22);
        int pow = mApp.prefs().get(kPow, 0);
        int dir = mApp.prefs().get(kDir, 0);
        int mode = mApp.prefs().get(kMode, 0);
        String label;

        Matcher deg = Pattern.compile("([0-9]+)도").matcher(cmd);
        int koreanDeg = -1;
        for (int i = cmd.indexOf("도"); i >= 0 && koreanDeg < 0; i = cmd.indexOf("도", i + 1)) {
            koreanDeg = parseNumberBefore(cmd, i);
        }
        if (cmd.contains("회전")) {
            boolean stop = cmd.contains("정지") || cmd.contains("멈춰") || cmd.contains("그만") || hasAny(cmd, WORD_OFF);
            dir = stop ? 0 : 1;
            label = rname + (stop ? " 회전을 멈췄습니다." : " 회전을 시작했습니다.");
        } else if (cmd.contains("난방") || cmd.contains("제습") || cmd.contains("냉방") || cmd.contains("송풍")) {
            mode = cmd.contains("난방") ? 0 : cmd.contains("제습") ? 1 : cmd.contains("냉방") ? 2 : 3;
            String[] modeName = {"난방", "제습", "냉방", "송풍"};
            label = rname + " " + modeName[mode] + " 모드로 바꿨습니다.";
        } else if (cmd.contains("바람") || cmd.contains("풍량") || cmd.contains("풍속")) {
            if (cmd.contains("약하게") || cmd.contains("줄여")) {
                pow = Math.max(1, pow - 1);
            } else if (cmd.contains("세게") || cmd.contains("강하게") || cmd.contains("높여")) {
                pow = Math.min(3, pow + 1);
            } else if (cmd.contains("자동")) {
                pow = 0;
            } else if (cmd.contains("약")) {
                pow = 1;
            } else if (cmd.contains("중")) {
                pow = 2;
            } else if (cmd.contains("강")) {
                pow = 3;
            } else {
                fail(rname + " 바람 세기를 말씀해 주세요.");
                return;
            }
            String[] powName = {"자동", "약", "중", "강"};
            label = rname + " 바람 세기를 " + powName[pow] + "으로 바꿨습니다.";
        } else if (deg.find() || koreanDeg >= 0) {
            temp = deg.find(0) ? Integer.parseInt(deg.group(1)) : koreanDeg;
            temp = Math.max(18, Math.min(30, temp));
            label = rname + " 온도를 " + temp + "도로 맞췄습니다.";
        } else if (cmd.contains("온도")) {
            if (lastIndexOfAny(cmd, WORD_UP) > lastIndexOfAny(cmd, WORD_DOWN)) {
                temp = Math.min(30, temp + 1);
            } else if (hasAny(cmd, WORD_DOWN)) {
                temp = Math.max(18, temp - 1);
            } else {
                fail(rname + " 온도를 올릴지 내릴지 말씀해 주세요.");
                return;
            }
            label = rname + " 온도를 " + temp + "도로 맞췄습니다.";
        } else if (hasAny(cmd, WORD_OFF) || cmd.contains("정지") || cmd.contains("멈춰")) {
            mApp.prefs().put(kPower, false);
            sendIR(rname, new String[]{"AIR_POWER_OFF"}, rname + " 전원을 껐습니다.");
            airNotify(rname, false);
            return;
        } else if (hasAny(cmd, WORD_ON) || cmd.contains("전원") || cmd.contains("작동")) {
            mApp.prefs().put(kPower, true);
            sendIR(rname, new String[]{"AIR_POWER"}, rname + " 전원을 켰습니다.");
            airNotify(rname, false);
            return;
        } else {
            fail(rname + "에 대한 명령을 찾지 못했습니다.");
            return;
        }
        // Every setting is sent as the whole state, as RemoconPad2Air does.
        mApp.prefs().put(kPower, true);
        mApp.prefs().put(kTemp, temp);
        mApp.prefs().put(kPow, pow);
        mApp.prefs().put(kDir, dir);
        mApp.prefs().put(kMode, mode);
        String code = "AIR_" + temp + "_" + RemoconPad2Air.WIND_POWER[pow] + "_"
                + RemoconPad2Air.WIND_DIRECTION[dir] + "_" + RemoconPad2Air.WIND_MODE[mode];
        sendIR(rname, new String[]{code}, label);
        airNotify(rname, true);
    }

    /**
     * Lets an open remote screen redraw the aircon pad from the stored state.
     */
    private void airNotify(String rname, boolean control) {
        if (sAIRListener == null) {
            return;
        }
        try {
            sAIRListener.onAIRPowerControl(rname, 0);
            if (control) {
                sAIRListener.onAIRControl(rname, 0);
            }
        } catch (Exception e) {
            MLog.w("==> onAIR listener " + e);
        }
    }

    private void lightCommand(int rid, final String rname, final int rdid, final String cmd) {
        final String sensorId = mApp.remoconManager().getSensorRemoteTag(rid);
        int onIdx = lastIndexOfAny(cmd, WORD_ON);
        int offIdx = lastIndexOfAny(cmd, WORD_OFF);
        if (onIdx < 0 && offIdx < 0) {
            fail(rname + "을 켤지 끌지 말씀해 주세요.");
            return;
        }
        final String status = onIdx > offIdx ? "1" : "0";
        final String act = onIdx > offIdx ? " 켰습니다." : " 껐습니다.";
        String rest = cmd;
        for (String w : WORD_ON) {
            rest = rest.replace(w, "");
        }
        for (String w : WORD_OFF) {
            rest = rest.replace(w, "");
        }
        rest = rest.replaceAll("[주줘져요라을를다]", "");
        String bare = rest;
        for (String w : WORD_LIGHT) {
            bare = bare.replace(w, "");
        }
        if (hasAny(cmd, WORD_ALL) || bare.isEmpty()) {
            sendLight(sensorId, rdid, "00", status, rname + " 모두" + act);
            return;
        }
        // A line is named by the switch name the server keeps, or by its number.
        final String restFinal = rest;
        String url = mApp.serverURL() + "get_sensor_info_ls.php";
        StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                MLog.i("get_sensor_info_ls.php:" + response);
                int line = -1;
                String lineName = "";
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getString("rcode").equals("0")) {
                        JSONArray data = json.getJSONArray("data");
                        int bestLen = 0;
                        for (int i = 0; i < data.length(); i++) {
                            String name = strip(data.getJSONObject(i).getString("name"));
                            if (!name.isEmpty() && restFinal.contains(name) && name.length() > bestLen) {
                                line = i + 1;
                                lineName = name;
                                bestLen = name.length();
                            }
                        }
                    }
                } catch (Exception e) {
                    MLog.w("==> get_sensor_info_ls " + e);
                }
                if (line < 0) {
                    line = parseNumber(restFinal.replaceAll("[^0-9일이삼사오육륙칠팔구십]", ""));
                    lineName = "스위치" + line;
                }
                if (line <= 0 || line > 6) {
                    fail(rname + "에서 스위치를 찾지 못했습니다.");
                    return;
                }
                sendLight(sensorId, rdid, String.format(Locale.US, "%02d", line), status, rname + " " + lineName + act);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                fail("스위치 정보를 받아오지 못했습니다.");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                String s = String.format(Locale.US, "uid=%s&sid=%s&sensor_id=%s", mUID, mSID, sensorId);
                Map<String, String> params = new HashMap<String, String>();
                params.put("p", Utils.encrypt(s, mApp.encryptKey()));
                return params;
            }
        };
        mApp.addToRequestQueue(req, "get_sensor_info_ls.php");
    }

    /**
     * Digits ("11") or Sino-Korean numerals ("십일", "일일") at the start of the text; -1 if none.
     */
    private static int parseNumber(String text) {
        Matcher m = Pattern.compile("^[^0-9]{0,2}?([0-9]+)").matcher(text);
        if (m.find()) {
            return Integer.parseInt(m.group(1));
        }
        String digits = "영일이삼사오육칠팔구";
        int total = 0;
        int cur = -1;
        int i = 0;
        for (; i < text.length(); i++) {
            char ch = text.charAt(i);
            int d = ch == '공' ? 0 : ch == '륙' ? 6 : digits.indexOf(ch);
            if (d >= 0) {
                cur = cur < 0 ? d : cur * 10 + d;
            } else if (ch == '십' || ch == '백') {
                int unit = ch == '십' ? 10 : 100;
                total += (cur <= 0 ? 1 : cur) * unit;
                cur = 0;
            } else {
                break;
            }
        }
        if (i == 0) {
            return -1;
        }
        return total + Math.max(cur, 0);
    }

    /**
     * The Sino-Korean number that ends right before position end ("이십오" in "이십오도"); -1 if none.
     */
    private static int parseNumberBefore(String text, int end) {
        int start = end;
        while (start > 0 && "영공일이삼사오육륙칠팔구십백".indexOf(text.charAt(start - 1)) >= 0) {
            start--;
        }
        return start == end ? -1 : parseNumber(text.substring(start, end));
    }

    /**
     * Words that open an app screen (only from the screen started for a result) or the help.
     */
    private boolean screenCommand(String body) {
        if (body.contains("도움말") || body.contains("사용법") || body.contains("도와줘")) {
            if (mActivityMode) {
                selectFragment(FRAGMENT_HELP);
            } else {
                Intent help = new Intent(mContext, STTActivity.class);
                help.putExtra("FRAGMENT_NUM", 1);
                help.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(help);
            }
            return true;
        }
        Object[][] menus = {
                {new String[]{"카메라", "캠"}, MainActivity.MENU_NECONCAM},
                {new String[]{"녹화기", "DVR"}, MainActivity.MENU_DVR},
                {new String[]{"리모컨", "리모콘"}, MainActivity.MENU_REMOTE},
                {new String[]{"센서"}, MainActivity.MENU_SENSOR},
                {new String[]{"램프", "LED"}, MainActivity.MENU_LAMP},
                {new String[]{"히스토리", "기록", "이력"}, MainActivity.MENU_HISTORY},
                {new String[]{"설정"}, MainActivity.MENU_SETTING},
                {new String[]{"스케줄", "예약"}, MainActivity.MENU_SCHEDULE},
                {new String[]{"홈", "메인"}, MainActivity.MENU_HOME}};
        for (Object[] menu : menus) {
            if (hasAny(body, (String[]) menu[0])) {
                if (!mActivityMode || getCallingActivity() == null) {
                    fail("화면 이동은 앱 안에서 말씀해 주세요.");
                } else {
                    mResultSpeech = FRAGMENT_ACTION;
                    mResultExecut = String.valueOf(menu[1]);
                    finishWithResult();
                }
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ station commands

    private void sendIR(final String rname, final String[] tags, final String label) {
        final String[] codes = new String[tags.length];
        for (int i = 0; i < tags.length; i++) {
            codes[i] = mApp.remoconManager().getIrCode(mUID, mSID, rname, tags[i]);
            if (codes[i].isEmpty()) {
                fail(rname + " 리모컨에 해당 버튼이 등록되어 있지 않습니다.");
                return;
            }
        }
        runConnected(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < codes.length; i++) {
                    final String code = codes[i];
                    // Channel digits go out one by one, like key presses.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MLog.i("==> IR Send : " + rname + " code : " + code);
                            mApp.send(mApp.neconJNI().iR(wrapIR(code)));
                        }
                    }, i * 400L);
                }
                done(label);
            }
        });
    }

    private void sendLight(final String sensorId, final int rdid, final String line, final String status,
                           final String label) {
        runConnected(new Runnable() {
            @Override
            public void run() {
                MLog.i("==> light switch : " + sensorId + " line : " + line + " status : " + status);
                if (rdid == RDID_LIGHT_TWO) {
                    mApp.send(mApp.neconJNI().lightSwitchTwoLine(sensorId, line, status, mUID));
                } else {
                    mApp.send(mApp.neconJNI().lightSwitch(sensorId, line, status, mUID));
                }
                done(label);
            }
        });
    }

    /**
     * Same conversion as RemoconPad.wrapIR: commas dropped, leading "A" → "410", "B" → "420".
     */
    private static String wrapIR(String ircode) {
        String out = ircode.replace(",", "");
        if (out.startsWith("A")) {
            out = "410" + out.substring(1);
        } else if (out.startsWith("B")) {
            out = "420" + out.substring(1);
        }
        return out;
    }

    /**
     * Runs the task at once when the station is connected; otherwise connects first and runs it
     * on ACTION_CONNECTED (fails after 15 s or on a failed connect).
     */
    private void runConnected(Runnable task) {
        if (mApp.isConnected()) {
            task.run();
            return;
        }
        clearConnectWait();
        mConnectTask = task;
        mConnectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean ok = intent.getBooleanExtra(ApplicationClass.CONNECT_RESULT, false);
                Runnable t = mConnectTask;
                clearConnectWait();
                if (ok && t != null) {
                    t.run();
                } else {
                    fail("네콘에 연결하지 못했습니다.");
                }
            }
        };
        IntentFilter filter = new IntentFilter(ApplicationClass.ACTION_CONNECTED);
        if (Build.VERSION.SDK_INT >= 33) {
            mApp.registerReceiver(mConnectReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mApp.registerReceiver(mConnectReceiver, filter);
        }
        mHandler.postDelayed(mConnectTimeout, 15000);
        mApp.connectNecon(mContext);
    }

    private final Runnable mConnectTimeout = new Runnable() {
        @Override
        public void run() {
            if (mConnectReceiver != null) {
                clearConnectWait();
                fail("네콘에 연결하지 못했습니다.");
            }
        }
    };

    private void clearConnectWait() {
        mHandler.removeCallbacks(mConnectTimeout);
        if (mConnectReceiver != null) {
            try {
                mApp.unregisterReceiver(mConnectReceiver);
            } catch (Exception e) {
                MLog.w("==> unregister " + e);
            }
            mConnectReceiver = null;
        }
        mConnectTask = null;
    }

    // ------------------------------------------------------------------ replies and TTS

    private void done(String text) {
        mResultSpeech = REMOCON_ACTION;
        mResultExecut = text;
        reply(text);
    }

    private void fail(String text) {
        mResultSpeech = FAIL_ACTION;
        mResultExecut = text;
        reply(text);
    }

    private void reply(String text) {
        MLog.w("==> reply : " + text);
        if (mActivityMode) {
            mAnswerText.setText(text);
            mStatusText.setText("");
            mFinishPending = true;
            mHandler.removeCallbacks(mFinishRunnable);
            mHandler.postDelayed(mFinishRunnable, mTTS == null ? 1500 : 8000);
        } else {
            Toast.makeText(mContext, mSpeech + "\n\n" + text, Toast.LENGTH_LONG).show();
        }
        speak(text, true);
    }

    private void initTTS(Context context) {
        mTTSReady = false;
        mTTS = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.SUCCESS || mTTS == null) {
                    MLog.w("==> TTS init failed " + status);
                    return;
                }
                mTTS.setLanguage(Locale.KOREAN);
                mTTS.setOnUtteranceProgressListener(mUtteranceListener);
                mTTSReady = true;
                if (mPendingText != null) {
                    String text = mPendingText;
                    mPendingText = null;
                    speak(text, mPendingReply);
                }
            }
        });
    }

    private void speak(String text, boolean reply) {
        if (text == null || text.isEmpty()) {
            return;
        }
        if (mTTS == null && mContext != null) {
            initTTS(mContext);
        }
        if (!mTTSReady) {
            mPendingText = text;
            mPendingReply = reply;
            return;
        }
        if (mVolume >= 0) {
            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            am.setStreamVolume(AudioManager.STREAM_MUSIC,
                    Math.min(mVolume, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
        }
        String id = reply ? UTT_REPLY : UTT_ECHO;
        if (Build.VERSION.SDK_INT >= 21) {
            mTTS.speak(text, TextToSpeech.QUEUE_FLUSH, null, id);
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
            mTTS.speak(text, TextToSpeech.QUEUE_FLUSH, params);
        }
    }

    private final UtteranceProgressListener mUtteranceListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            report(utteranceId, true);
        }

        @Override
        public void onDone(String utteranceId) {
            report(utteranceId, false);
        }

        @Override
        public void onError(String utteranceId) {
            report(utteranceId, false);
        }

        private void report(final String utteranceId, final boolean start) {
            if (!UTT_REPLY.equals(utteranceId)) {
                return;
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mTTSListener != null) {
                        mTTSListener.onTTSisSpeaking(start);
                    }
                    if (!start && mActivityMode && mFinishPending) {
                        finishWithResult();
                    }
                }
            });
        }
    };

    // ------------------------------------------------------------------ speech screen

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stt_activity);
        mActivityMode = true;
        mApp = (ApplicationClass) getApplication();
        mFragmentNum = getIntent().getIntExtra("FRAGMENT_NUM", 0);
        mKeywordRequired = getIntent().getBooleanExtra("KEYWORD", false);
        synchronized (STTService.CURRENT_ACTIVIY_LOCK) {
            STTService.sAppContext = this;
        }
        initTTS(this);

        mStatusText = (TextView) findViewById(R.id.stt_status);
        mSpeechText = (TextView) findViewById(R.id.stt_speech);
        mAnswerText = (TextView) findViewById(R.id.stt_answer);
        mMicButton = (ImageButton) findViewById(R.id.stt_mic);
        mFragmentContainer = findViewById(R.id.stt_fragment_container);
        ((TextView) findViewById(R.id.stt_title)).setText(mApp.prefs().get(STTService.KEY_SPEECH_NAME + mSID,
                getString(R.string.necon_speech_recognition)));
        mMicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListening) {
                    stopListening();
                } else {
                    startListening();
                }
            }
        });
        findViewById(R.id.stt_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFragment(FRAGMENT_HELP);
            }
        });
        findViewById(R.id.stt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUpdating = false;
                mHelpOpen = false;
                finish();
            }
        });

        if (savedInstanceState == null) {
            selectFragment(mFragmentNum == FRAGMENT_HELP ? FRAGMENT_HELP : FRAGMENT_UPDATE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopListening();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        clearConnectWait();
        if (mRecognizer != null) {
            mRecognizer.destroy();
            mRecognizer = null;
        }
        stopTTS();
        synchronized (STTService.CURRENT_ACTIVIY_LOCK) {
            if (STTService.sAppContext == this) {
                STTService.sAppContext = null;
            }
        }
        super.onDestroy();
    }

    /**
     * 0 syncs the remote list (STTRemoconUpdateFragment), 1 opens the help; -1 and -2 are their
     * answers when they close.
     */
    public void selectFragment(int num) {
        FragmentManager fm = getSupportFragmentManager();
        switch (num) {
            case FRAGMENT_UPDATE:
                mUpdating = true;
                fm.beginTransaction().add(new STTRemoconUpdateFragment(), TAG_UPDATE).addToBackStack(TAG_UPDATE)
                        .commitAllowingStateLoss();
                // Without an answer from the sensor list the stored remotes are used as they are.
                mHandler.postDelayed(mUpdateTimeout, 5000);
                break;
            case FRAGMENT_HELP:
                if (mHelpOpen) {
                    return;
                }
                stopListening();
                mHelpOpen = true;
                mFragmentContainer.setVisibility(View.VISIBLE);
                fm.beginTransaction().replace(R.id.stt_fragment_container, new STTRemoconSpeechHelpFragment(), TAG_HELP)
                        .addToBackStack(TAG_HELP).commitAllowingStateLoss();
                break;
            case -1:
                if (!mUpdating) {
                    return;
                }
                mUpdating = false;
                mHandler.removeCallbacks(mUpdateTimeout);
                remoconInfo();
                if (!mHelpOpen) {
                    startListening();
                }
                break;
            case -2:
                if (!mHelpOpen) {
                    return;
                }
                mHelpOpen = false;
                mBackListener = null;
                mFragmentContainer.setVisibility(View.GONE);
                if (mFragmentNum == FRAGMENT_HELP) {
                    finish();
                } else {
                    remoconInfo();
                    startListening();
                }
                break;
            default:
                break;
        }
    }

    private final Runnable mUserBack = new Runnable() {
        @Override
        public void run() {
            if (mUpdating) {
                mUpdating = false;
                mHandler.removeCallbacks(mUpdateTimeout);
                finish();
            }
        }
    };

    private final Runnable mUpdateTimeout = new Runnable() {
        @Override
        public void run() {
            Object f = getSupportFragmentManager().findFragmentByTag(TAG_UPDATE);
            if (f != null && mUpdating) {
                getSupportFragmentManager().popBackStack(TAG_UPDATE, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            selectFragment(-1);
        }
    };

    /**
     * The fragments call this and then selectFragment; the back key also reaches the help's
     * onBack, which ends in the same selectFragment(-2).
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 0 || fm.isStateSaved()) {
            mUpdating = false;
            mHelpOpen = false;
            super.onBackPressed();
            return;
        }
        fm.popBackStack();
        if (mUpdating && !mHelpOpen) {
            // STTRemoconUpdateFragment calls selectFragment(-1) right after this; if that does not
            // come, the back key was the user's.
            mHandler.post(mUserBack);
            return;
        }
        onKeyBackPressedListener listener = mBackListener;
        if (listener != null) {
            mBackListener = null;
            listener.onBack();
        }
    }

    /**
     * RemoconSensor finishes its host after it changed the remote list, which is meant for other
     * screens; here selectFragment reloads the list instead.
     */
    @Override
    public void finish() {
        if (mUpdating || mHelpOpen) {
            MLog.w("==> finish() ignored while a remote fragment is open");
            return;
        }
        super.finish();
    }

    private void finishWithResult() {
        mFinishPending = false;
        mHandler.removeCallbacks(mFinishRunnable);
        Intent data = new Intent();
        data.putExtra(SPEECH, mResultSpeech);
        data.putExtra(EXECUT, mResultExecut);
        setResult(Activity.RESULT_OK, data);
        if (getCallingActivity() == null && FAIL_ACTION.equals(mResultSpeech)) {
            Toast.makeText(this, mResultExecut, Toast.LENGTH_SHORT).show();
        }
        mUpdating = false;
        mHelpOpen = false;
        finish();
    }

    private final Runnable mFinishRunnable = new Runnable() {
        @Override
        public void run() {
            if (mFinishPending) {
                finishWithResult();
            }
        }
    };

    private void startListening() {
        if (isFinishing() || mListening) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQ_RECORD_AUDIO);
            return;
        }
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            fail("이 기기에서는 음성인식을 사용할 수 없습니다.");
            return;
        }
        if (mRecognizer == null) {
            mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            mRecognizer.setRecognitionListener(mRecognitionListener);
        }
        if (mTTS != null) {
            mTTS.stop();
        }
        mFinishPending = false;
        mHandler.removeCallbacks(mFinishRunnable);
        mSpeechText.setText("");
        mAnswerText.setText("");
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.KOREAN.toString());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        mListening = true;
        mMicButton.setImageResource(R.drawable.vs_micbtn_on);
        mStatusText.setText(R.string.stt_status_listening);
        mRecognizer.startListening(intent);
    }

    private void stopListening() {
        if (mRecognizer != null && mListening) {
            mRecognizer.cancel();
        }
        listeningOff();
    }

    private void listeningOff() {
        mListening = false;
        if (mMicButton != null) {
            mMicButton.setImageResource(R.drawable.vs_micbtn_off);
            mStatusText.setText(R.string.stt_status_ready);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_RECORD_AUDIO) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startListening();
            } else {
                fail("마이크 권한이 없어 음성인식을 할 수 없습니다.");
            }
        }
    }

    private final RecognitionListener mRecognitionListener = new RecognitionListener() {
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
        public void onError(int error) {
            MLog.w("==> STTActivity recognizer error " + error);
            if (!mListening) {
                return;
            }
            listeningOff();
            if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                fail("말씀을 알아듣지 못했습니다. 다시 말씀해 주세요.");
            } else {
                fail("음성인식 중 오류가 발생했습니다.");
            }
        }

        @Override
        public void onResults(Bundle results) {
            listeningOff();
            ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            String text = list == null || list.isEmpty() ? "" : list.get(0);
            mSpeechText.setText(text);
            mStatusText.setText(R.string.stt_status_working);
            setSpeech(text);
            try {
                speechAction();
            } catch (Exception e) {
                MLog.e("==> speechAction " + e);
                fail("명령을 실행하지 못했습니다.");
            }
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            ArrayList<String> list = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (list != null && !list.isEmpty()) {
                mSpeechText.setText(list.get(0));
            }
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    };
}
