/*
 * Runs a lock-screen activity that records speech, streams the audio to the bound
 * CloudSpeechService and, once recognized text contains a trigger, posts that text encrypted to a
 * server and speaks the returned sentence with TextToSpeech. Depending on the product string,
 * initViews shows either the voice panel or a clock with radio buttons that swap remote-control
 * pad fragments. The lifecycle steps run in a fixed order: onCreate acquires a wake lock and sets
 * isHCN, onStart stops LockService, binds the speech service and may register the minute-tick
 * receiver, onStop unbinds and stops recording, and onPause and onDestroy start LockService again.
 * Recording state is kept in mIsRecording, mVoiceRecorder and count, which are shared by the
 * record button, the recorder callback and the recognition listener.
 */
package com.teltevex.necon.lockspeech;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.R;
import com.teltevex.necon.remocon.HCNRemoconPadAir;
import com.teltevex.necon.remocon.HCNRemoconPadAudio;
import com.teltevex.necon.remocon.HCNRemoconPadSettop;
import com.teltevex.necon.remocon.HCNRemoconPadTv;
import com.teltevex.necon.remocon.RemoconPad;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.MToast;
import com.teltevex.necon.util.Utils;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrInterface;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lock-screen activity for voice commands. With PRODUCT_TELTEVEX it shows a clock and
 * remote-control pads; with any other product it shows the voice panel. LockService is stopped
 * while this screen is started and restarted on pause and destroy.
 */
public class LockSpeech extends FragmentActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * Tag for the Log calls in this class.
     */
    private static String TAG = "SpeechConversation";
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 1;

    /**
     * Tag handed to newWakeLock in onCreate for the wake lock held while this screen exists.
     */
    public static final String WAKE_LOCK_TAG = "wakelockTag:com.teltevex.necon.WakeLock";

    private ApplicationClass app;

    private TextView mSpeechRecogText; // 인식된 텍스트
    private TextView mSpeechAnswerTest; // 음성인식으로부터 답받은 텍스트
    private TextView mUserGuideText; // "시작버튼을 눌러주세요!!!!" 텍스를 담당
    private ProgressBar mProgress;
    private ImageView mStartStopImg;
    private String mSavedText;

    /**
     * The recorder that is currently running, or null when stopped. startVoiceRecorder stops and
     * replaces any existing one, so at most one recorder is active through this field.
     */
    private VoiceRecorder mVoiceRecorder;

    /**
     * Main-looper handler created in initViews. onVoice posts the level calculation through it, so
     * that work runs on the UI thread.
     */
    private Handler mHandler;

    private RelativeLayout layoutNecon;
    private RelativeLayout layoutHCN;

    private TextView tvTime;
    private TextView tvAmPm;
    private TextView tvDate;
    private TextView tvRefreshTime;
    private Button btnLockRefresh;

    private RadioButton rbTv;
    private RadioButton rbSettop;
    private RadioButton rbAir;
    private RadioButton rbAudio;

    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;

    private RelativeLayout layoutTvRemocon;
    private RelativeLayout layoutSettopRemocon;
    private RelativeLayout layoutAirRemocon;
    private RelativeLayout layoutAudioRemocon;

    /**
     * "1" when the product check in initViews matches and "2" otherwise. onStart and onResume read
     * it, because the clock views are looked up only in the "1" branch and are null otherwise.
     */
    private String isHCN;

    /**
     * Rebuilt for every server answer in connectSpeech and shut down in onDestroy.
     */
    private TextToSpeech tts;
    /**
     * Non-null only while registered, from onStart to onStop, so onStop knows whether to
     * unregister.
     */
    private BroadcastReceiver brTimeTick;

    /**
     * True from onRecordStart until onRecordFinish. The record button reads it to choose between
     * starting and stopping.
     */
    private boolean mIsRecording = false;

    /**
     * Null until the binding connects, and again after a disconnect or onStop. Every caller checks
     * for null, so audio that arrives before binding is not forwarded.
     */
    private CloudSpeechService mCloudSpeechService;

    private PowerManager.WakeLock mWakeLock;

    /**
     * Assigned only after listen succeeds, so onDestroy unregisters only a listener that was
     * actually registered.
     */
    private StateListener mPhoneStateListener;

    private SlidrInterface slider;

    /**
     * Text of the last trigger phrase. getParams reads it when the request body is built.
     */
    private String sendText;

    /**
     * Number of trigger hits since onRecordStart reset it to 0. connectSpeech sends only while it
     * is 1 or less. For example, the first trigger raises it to 1 and is sent, and a second
     * trigger in the same session raises it to 2 and is not sent.
     */
    private int count = 0;

    private final CloudSpeechService.Listener mCloudSpeechServiceListener =
            new CloudSpeechService.Listener() {
                @Override
                public void onSpeechRecognized(final String text, final boolean isFinal) {
                    // A final result closes the recorder, but the text below is still shown and
                    // checked.
                    if (isFinal) {

                        if (mVoiceRecorder != null) {
                            mVoiceRecorder.dismiss();
                        }
                    }
                    // The listener may be called off the UI thread, so view updates and the
                    // trigger check are posted to it.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Log.d(TAG, "Non Final Response : " + text);

                            mSpeechRecogText.setTextColor(Color.RED);
                            mSpeechRecogText.setText(text);

                            // A reply is requested when the text contains either of the two Korean
                            // syllables, or when the text is empty and count is already 3.
                            if (text.contains("줘") || text.contains("져") || (text.isEmpty() && count == 3)) { // 답변을 줄때
                                sendText = text;
                                count++;
                                // Recording stops before the request is sent, so no further audio
                                // reaches the service while the server answers.
                                onRecordFinish();
                                connectSpeech(count);
                            }
                        }
                    });
                }
            };

    private RequestQueue mRequestQueue;
    private String VOLLEY_TAG = "ApplicationClass";

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The listener is added once the binder arrives and is removed again in onStop.
            mCloudSpeechService = CloudSpeechService.from(binder);
            mCloudSpeechService.addListener(mCloudSpeechServiceListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mCloudSpeechService = null;
        }
    };

    /**
     * Relays recorder events to the speech service: start a session, stream chunks, then finish
     * the session.
     */
    private final VoiceRecorder.Callback mVoiceCallback = new VoiceRecorder.Callback() {
        @Override
        public void onVoiceStart() {
            showStatus(true);

            if (mCloudSpeechService != null) {
                // Opens a recognition session using the recorder's sample rate before any chunks
                // are sent.
                mCloudSpeechService.startRecognizing(mVoiceRecorder.getSampleRate());
            }
        }

        @Override
        public void onVoice(final byte[] data, int size) {
            if (mCloudSpeechService != null) {
                // Each audio chunk is forwarded as it arrives. Chunks are dropped while the
                // service is unbound.
                mCloudSpeechService.recognize(data, size);
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Builds a 16-bit value from the first two bytes and converts it to decibels
                    // against 32768. For example, a value of 65535 gives about 6.02 dB and a
                    // radius of log10(6.02) ≈ 0.78 times 20dp in pixels. Any value at or below
                    // 32768 gives 0 dB or less, which Math.max clamps to 1, so the radius is 0.
                    double soundDb = 20 * Math.log10(Math.abs(((data[0] & 0xff) << 8) | data[1]) / 32768.0);
                    float radius2 = (float) Math.log10(Math.max(1, soundDb)) * dp2px(LockSpeech.this, 20);
                    Log.d("VOICE_DEBUG", "radius2 : " + radius2);
                }
            });
        }

        @Override
        public void onVoiceEnd() {
            // Only the session is finished here. The recorder itself is stopped by onRecordFinish
            // or stopVoiceRecorder.
            showStatus(false);
            if (mCloudSpeechService != null) {
                mCloudSpeechService.finishRecognizing();
            }
        }

    };

    @Override
    public void onBackPressed() {
        // finish() runs after the default back handling, so the activity closes either way.
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_speech);

        slider = Slidr.attach(this);

        app = ApplicationClass.getInstance();
        // Lets the window appear over the keyguard, dismiss it and keep the screen on while it is
        // shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Partial wake lock that also wakes the device on acquire. It is acquired without a
        // timeout and is released only in onDestroy.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, WAKE_LOCK_TAG);
        mWakeLock.acquire();

        // From API 27 on, show-when-locked is also set through the activity method, alongside the
        // window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            this.setShowWhenLocked(true);
        }

        // An extra "kill" equal to 1 closes the screen. finish() only schedules the close, so the
        // rest of onCreate, including initViews, still runs.
        if (getIntent() != null && getIntent().hasExtra("kill")) {
            if (getIntent().getExtras().getInt("kill") == 1) {
                finish();
            }
        }

        // Call-state listening is wrapped so that a failure, such as a missing telephony service,
        // is only printed and the screen still opens.
        try {
            StateListener phoneStateListener = new StateListener();
            TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            mTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            mPhoneStateListener = phoneStateListener;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // initViews must run here, before onStart and onResume, because it sets isHCN and the view
        // fields they use.
        initViews();

    }

    @Override
    protected void onDestroy() {

        // The speech engine is stopped and released so it does not outlive the activity.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        // The call listener is detached with LISTEN_NONE, then cleared so it is not detached
        // twice.
        if (mPhoneStateListener != null) {
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            mPhoneStateListener = null;
        }
        // LockService is started again when this screen goes away.
        startService(new Intent(this, LockService.class));

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // LockService is also restarted on every pause, not only on destroy, so it runs whenever
        // this screen is not in front.
        startService(new Intent(this, LockService.class));

    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results carrying request code 1 are handled. LockService starts if overlay drawing
        // is allowed at that point.
        switch (requestCode) {
            case REQUEST_RECORD_AUDIO_PERMISSION:
                if (Settings.canDrawOverlays(this)) {
                    startService(new Intent(getApplicationContext(), LockService.class));
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // LockService is stopped while this screen is visible, and the pause and destroy steps
        // start it again.
        stopService(new Intent(getApplicationContext(), LockService.class));
        // BIND_AUTO_CREATE creates the speech service if needed. mCloudSpeechService is filled in
        // later by mServiceConnection.
        bindService(new Intent(this, CloudSpeechService.class), mServiceConnection, BIND_AUTO_CREATE);

        // Without the record-audio permission, either the rationale dialog is shown or the system
        // request is made. onRequestPermissionsResult handles the answer.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            // Show rationale dialog to explain the use cases.
            // Must wait for user confirmation before requesting the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.RECORD_AUDIO)) {
                showPermissionMessageDialog();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        REQUEST_RECORD_AUDIO_PERMISSION);
            }
        }

        // The minute-tick receiver is registered only for the clock layout. isHCN is already set
        // here because onCreate runs first.
        if ("1".equals(isHCN)) {
            /**
             * 잠금화면에 시간 보여줌의 핵심
             */
            brTimeTick = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The action is checked again before the clock text is refreshed.
                    if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0)
                        getNowDateTime();
                }
            };
            // ACTION_TIME_TICK is delivered once a minute and has to be registered in code like
            // this. It is unregistered in onStop.
            registerReceiver(brTimeTick, new IntentFilter(Intent.ACTION_TIME_TICK));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // 시간 뷰는 HCN 화면에서만 초기화됨
        if ("1".equals(isHCN)) {
            getNowDateTime();
        }
        // app is set again from the application context, replacing the value taken in onCreate.
        app = (ApplicationClass) getApplicationContext();

        try {

            // The stored background name is resolved to a drawable id at runtime. Any exception in
            // this block is swallowed, so the screen keeps its current background.
            String bgModifyName = app.prefs().get("LockScreenBackground");

            // A non-empty name goes through getIdentifier. If no drawable matches, the id is 0,
            // and setBackgroundResource(0) removes the background.
            if (bgModifyName != null && !bgModifyName.equals("")) {
                int resID = getResources().getIdentifier(bgModifyName, "drawable", this.getPackageName());
                View lockBg = findViewById(R.id.lockRelative);
                lockBg.setBackgroundResource(resID);
            } else {
                // With no saved name, a default is stored and bg_01 is applied directly.
                app.prefs().put("LockScreenBackground", "@drawable/bg_01");
                View lockBg = findViewById(R.id.lockRelative);
                lockBg.setBackgroundResource(R.drawable.bg_01);
            }
        } catch (Exception e) {

        }

    }

    @Override
    public void onStop() {
        // Recording stops before the speech service is released, so no chunks are sent to a
        // service that is going away.
        stopVoiceRecorder();

        // Stop Cloud Speech API
        if (mCloudSpeechService != null) {
            mCloudSpeechService.removeListener(mCloudSpeechServiceListener);
            mCloudSpeechService = null;
        }
        // Matches the bindService call in onStart. The listener is removed first so no callbacks
        // arrive after this point.
        unbindService(mServiceConnection);

        // Unregisters only when onStart registered a receiver, then clears the field for the next
        // start.
        if (brTimeTick != null) {
            unregisterReceiver(brTimeTick);
            brTimeTick = null;
        }

        super.onStop();
    }

    private void initViews() { // 뷰로 초기화

        mSavedText = "음성인식을 시작하려면 버튼을 눌러주세요";

        mStartStopImg = (ImageView) findViewById(R.id.recordButton);
        mProgress = (ProgressBar)findViewById(R.id.speechProgress);
        mUserGuideText = (TextView) findViewById(R.id.userGuideText);
        mSpeechRecogText = (TextView) findViewById(R.id.speechRecogText);
        mSpeechAnswerTest = (TextView) findViewById(R.id.speechAnswerTest);

        Button settingBtn = (Button) findViewById(R.id.leftbutton);

        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingIntent = new Intent(LockSpeech.this, LockSpeechSetting.class);
                startActivity(settingIntent);
            }
        });

        getResources();
        getTheme();

        mUserGuideText.setText(mSavedText);

        // Bound to the main looper, so posted work runs on the UI thread whichever thread posts
        // it.
        mHandler = new Handler(Looper.getMainLooper());

        mStartStopImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While idle, a tap clears the previous question and answer, starts recording and
                // then shows the progress bar. While recording, a tap stops it.
                if (!mIsRecording) {
                    if (mSpeechRecogText.getText() != null && mSpeechAnswerTest.getText() != null) {
                        mSpeechRecogText.setText("");
                        mSpeechAnswerTest.setText("");
                    }
                    onRecordStart();
                    // This runs after onRecordStart, which hides the progress bar, so the bar ends
                    // up visible.
                    mProgress.setVisibility(View.VISIBLE);
                } else {
                    onRecordFinish();
                }
            }
        });

        layoutNecon = (RelativeLayout) findViewById(R.id.layout_necon);
        layoutHCN = (RelativeLayout) findViewById(R.id.layout_hcn);

        /**
         * PRODUCT_TELTEVEX : "1"
         * 그 외 : "2"
         */
        if (app.getProduct().equals("PRODUCT_TELTEVEX")) {
            isHCN = "1";

        } else {
            isHCN = "2";
        }

        // The clock and remote-control views are looked up only in this branch. Other products get
        // the voice panel, and those view fields stay null.
        if ("1".equals(isHCN)) {
            layoutHCN.setVisibility(View.VISIBLE);
            layoutNecon.setVisibility(View.GONE);

            tvAmPm = (TextView) findViewById(R.id.tv_lock_am_pm);
            tvTime = (TextView) findViewById(R.id.tv_lock_time);
            tvDate = (TextView) findViewById(R.id.tv_lock_date);

            tvRefreshTime = (TextView) findViewById(R.id.tv_refresh_time);
            btnLockRefresh = (Button) findViewById(R.id.btn_lock_refresh);
            btnLockRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long now = System.currentTimeMillis();
                    Date date = new Date(now);
                    // The refresh label shows the current date and time in a 24-hour pattern with
                    // a Korean suffix. It is formatted with the device's default locale.
                    SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy.MM.dd a HH:mm 기준");
                    tvRefreshTime.setText(sdfNow.format(date));
                }
            });

            rbTv = (RadioButton) findViewById(R.id.rb_remocon_tv);
            rbSettop = (RadioButton) findViewById(R.id.rb_remocon_settop);
            rbAir = (RadioButton) findViewById(R.id.rb_remocon_air);
            rbAudio = (RadioButton) findViewById(R.id.rb_remocon_audio);

            // This activity handles all four radio buttons through onCheckedChanged.
            rbTv.setOnCheckedChangeListener(this);
            rbSettop.setOnCheckedChangeListener(this);
            rbAir.setOnCheckedChangeListener(this);
            rbAudio.setOnCheckedChangeListener(this);

            // Opens on the TV pad, mode 1.
            setFragment(1);

        } else {
            layoutHCN.setVisibility(View.GONE);
            layoutNecon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Only the newly checked button is acted on. The event for the button being unchecked is
        // ignored, so each switch replaces the pad once.
        if (true == isChecked) {
            if (rbTv == buttonView) {
                // Maps each button to its pad mode: TV 1, set-top 5, air 2 and audio 4.
                setFragment(1);
            } else if (rbSettop == buttonView) {
                setFragment(5);
            } else if (rbAir == buttonView) {
                setFragment(2);
            } else if (rbAudio == buttonView) {
                setFragment(4);
            }
        }
    }

    public void onRecordStart() { // 녹음이 시만
        // Resets the trigger count, so the first trigger of this recording can be sent to the
        // server.
        count = 0; // 답변 횟수 초기화
        startVoiceRecorder();
        mStartStopImg.setImageResource(R.drawable.vs_micbtn_on);
        mIsRecording = true;
        // Hides the progress bar when recording begins. The record button handler shows it again
        // right after this call.
        mProgress.setVisibility(View.GONE);
    }

    /**
     * Stops recording and shows the idle microphone image. Both the button and the recognition
     * listener call it.
     */
    public void onRecordFinish() {
        mStartStopImg.setImageResource(R.drawable.vs_micbtn_off);
        stopVoiceRecorder();
        mIsRecording = false;
    }

    private void startStopRecording(int what) {
        // With what equal to 1 the flag is forced true, so the posted block stops recording.
        // Otherwise it starts or stops depending on the current flag. The flag itself is not
        // changed after the action.
        if (what == 1) {
            mIsRecording = true;
        }
        Log.d(TAG, "# startStopRecording # : " + mIsRecording);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mIsRecording) {
                    // 녹음 중지
                    stopVoiceRecorder();
                } else {
                    // 녹음 시작
                    startVoiceRecorder();
                }

            }
        });
    }

    private void connectSpeech(int count) {
        // Sends only while count is 0 or 1. The listener raises count before calling, so only the
        // first trigger after onRecordStart goes out.
        if (count <= 1) {

            mProgress.setVisibility(View.VISIBLE);
            // The endpoint is appended to the base URL from the application class. The request is
            // a POST whose form body comes from getParams.
            final String serverUrl = app.serverURL() + "set_voice_action.php";

            StringRequest stringRequest = new StringRequest(Request.Method.POST, serverUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            try {
                                MLog.d("response" + response);
                                /**
                                 * 에러처리를 위해 Json { } 만 남기고 없애줌
                                 */
                                String responseChange = response.substring(Math.max(0, response.indexOf("{")));
                                MLog.d("response2 :" + responseChange);
                                JSONObject jsonObj = new JSONObject(responseChange);

                                MLog.d("rcode : " + jsonObj.getString("rcode"));

                                // The spoken reply is read from data.sentence. A missing key
                                // throws JSONException, which leads to the error toast below.
                                JSONObject jsonResult = jsonObj.getJSONObject("data");

                                final String answer = jsonResult.getString("sentence");

                                MLog.d("server answer :" + answer);

                                MToast.show(getApplicationContext(), answer);

                                // Any earlier engine is shut down before a new one is built for
                                // this answer.
                                if (tts != null) {
                                    tts.shutdown();
                                }
                                // Speaking is deferred until the engine reports ready. onInit
                                // therefore sets the language, speaks and shows the answer.
                                tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
                                    @Override
                                    public void onInit(int status) {
                                        if (status == TextToSpeech.SUCCESS) {
                                            tts.setLanguage(Locale.KOREA);
                                            // QUEUE_FLUSH drops anything still queued, so only
                                            // this answer is spoken.
                                            tts.speak(answer, TextToSpeech.QUEUE_FLUSH, null);
                                            mSpeechAnswerTest.setVisibility(View.VISIBLE);
                                            mSpeechAnswerTest.setText(answer);
                                            mProgress.setVisibility(View.GONE);
                                        }
                                    }
                                });

                            } catch (JSONException e) {
                                // On bad JSON, the progress bar is hidden and a generic error
                                // toast is shown.
                                e.printStackTrace();
                                mProgress.setVisibility(View.GONE);
                                MToast.show(getApplicationContext(), getString(R.string.error_has_occurred_desc));
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network errors are only logged, and the application dialog is dismissed. The
                    // progress bar is not changed here.
                    MLog.d("error" + error.toString());
                    app.dismissDialog();
                }
            }) { // **Map<String,String>타입의 맵을 반환하는 getParams를 오버라이딩 해서 파라미터를 추가하면 됨
                @Override
                protected Map<String, String> getParams() {
                    AbstractFragment fragment = new AbstractFragment();
                    String sid = app.prefs().get("latest_necon_sid");
                    String uid = app.prefs().get("uid");
                    String product_code = getString(R.string.buyer_code);
                    // Builds a query-style string from the session id, user id, buyer code and the
                    // trigger text. For example, it takes the form sid=…&uid=…&bcid=…&voice_text=…
                    // before encryption.
                    String params = String.format(Locale.US, "sid=%s&uid=%s&bcid=%s&voice_text=%s", sid, uid, product_code, sendText);
                    Map<String, String> paramsHash = new HashMap<>();

                    MLog.i(params);
                    // The whole string is encrypted with the app key and sent as the single form
                    // field "p".
                    paramsHash.put("p", Utils.encrypt(params, app.encryptKey()));

                    return paramsHash;
                }
            };

            // The request is queued through the application class under the endpoint name as its
            // tag.
            app.addToRequestQueue(stringRequest, "set_voice_action.php");
        }
    }

    private void startVoiceRecorder() {
        Log.d(TAG, "# startVoiceRecorder #");
        // Any running recorder is stopped before a new one is built, so two recorders never feed
        // the callback at once.
        if (mVoiceRecorder != null) {
            mVoiceRecorder.stop();
        }
        mVoiceRecorder = new VoiceRecorder(mVoiceCallback);
        mVoiceRecorder.start();
    }

    private void stopVoiceRecorder() {
        Log.d(TAG, "# stopVoiceRecorder #");
        // Stops the recorder and clears the field, so a later start builds a fresh recorder.
        if (mVoiceRecorder != null) {
            mVoiceRecorder.stop();
            mVoiceRecorder = null;
        }

        // Also hides the progress bar. This relies on mProgress having been set by initViews.
        if (mProgress.getVisibility() == View.VISIBLE) {
            mProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            // A single granted result starts the recorder right away. This does not change
            // mIsRecording or the button image.
            if (permissions.length == 1 && grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startVoiceRecorder();
            } else {
                // A denial shows the rationale dialog again.
                showPermissionMessageDialog();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The OK button requests the record-audio permission; the dismiss handler does nothing.
     */
    private void showPermissionMessageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("This app needs to record audio and recognize your speech")
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(LockSpeech.this,
                                        new String[]{Manifest.permission.RECORD_AUDIO},
                                        REQUEST_RECORD_AUDIO_PERMISSION);
                            }
                        })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                })
                .create();
        builder.create().show();
    }

    private void showStatus(final boolean hearingVoice) {
        // Posts an empty block to the UI thread. hearingVoice is not read.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public static int dp2px(Context context, int dp) {
        // Converts dp to pixels with the screen density. For example, at density 3.0, 20dp becomes
        // 60 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Fills the three clock views, which exist only in the clock layout. It is called from
     * onResume and from the minute-tick receiver.
     */
    public void getNowDateTime() {
        long now = System.currentTimeMillis();
        Date date = new Date(now);

        // The AM/PM marker uses the US English locale, so it reads AM or PM whatever the device
        // language is.
        SimpleDateFormat sdfAmPm = new SimpleDateFormat("a", new Locale("en", "US"));
        tvAmPm.setText(sdfAmPm.format(date));

        // "hh" is the 12-hour field, so 14:05 is shown as 02:05, with the PM marker in its own
        // view.
        SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm");
        tvTime.setText(sdfTime.format(date));

        // The date shows the abbreviated weekday, the two-digit day and the full month name, in
        // English.
        SimpleDateFormat sdfDate = new SimpleDateFormat("EEE,dd,MMMM", new Locale("en", "US"));
        tvDate.setText(sdfDate.format(date));

    }

    /**
     * Each remote-control mode stores its REMCON_sat_RID before the pad is created. Only modes 1,
     * 2, 4 and 5 are handled, and any other mode leaves fragment null.
     */
    public void setFragment(int remoconMode) {
        // Each call starts a new transaction that replaces whatever pad is currently in the
        // container.
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        RemoconPad fragment = null;

        // uid is read here but not passed on. Only sid goes to the pad factories.
        String uid = app.prefs().get("uid");
        String sid = app.prefs().get("latest_necon_sid");

        // Each case stores an RID under the same preference key before creating its pad, so the
        // last selected mode's RID is what the key holds.
        switch (remoconMode) {
            case 1:
                app.prefs().put("REMCON_sat_RID", 1208);
                fragment = HCNRemoconPadTv.newInstance(5, "텔레비젼", 1, sid);
                break;
            case 2:
                app.prefs().put("REMCON_sat_RID", 1235);
                fragment = HCNRemoconPadAir.newInstance(3, "에어컨", 2, sid);
                break;
            case 4:
                app.prefs().put("REMCON_sat_RID", 1262);
                fragment = HCNRemoconPadAudio.newInstance(4, "오디오", 4, sid);
                break;
            case 5:
                app.prefs().put("REMCON_sat_RID", 5910);
                fragment = HCNRemoconPadSettop.newInstance(2, "셋탑박스", 5, sid);
        }
        // replace is called with whatever fragment the switch produced, and commit applies the
        // change.
        fragmentTransaction.replace(R.id.remocon_fragment, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Closes the lock screen when a call becomes active.
     */
    class StateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // Only CALL_STATE_OFFHOOK is handled. Ringing and idle states leave the screen open.
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK: {
                    System.out
                            .println("call Activity off hook");
                    finish();
                    break;
                }
            }
        }
    }
}
