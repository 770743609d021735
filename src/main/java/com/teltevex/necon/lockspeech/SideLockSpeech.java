/*
 * Runs a speech screen that shows over the lock screen. A mic button starts VoiceRecorder, whose
 * callbacks stream audio to a bound CloudSpeechService. When the recognized text contains a
 * request ending, the text is encrypted, posted to the server's set_voice_action.php, and the
 * returned sentence is spoken with TextToSpeech. A stored preference picks either this voice
 * layout or an alternate one with a refresh stamp and radio buttons that swap remote-control pad
 * fragments. The activity holds a wake lock from onCreate to onDestroy, stops LockService in
 * onStart and starts it again on pause and destroy.
 */
package com.teltevex.necon.lockspeech;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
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
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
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
import com.teltevex.necon.util.Prefs;
import com.teltevex.necon.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the checked-change listener itself, so the four remote radio buttons in the alternate
 * layout share the one onCheckedChanged handler.
 */
public class SideLockSpeech extends FragmentActivity implements CompoundButton.OnCheckedChangeListener {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Handler mHandler;

    private ImageView mStartStopImg;
    private ProgressBar mProgress;
    private TextView mUserGuideText;
    private TextView mSpeechRecogText;
    private TextView mSpeechAnswerTest;

    private String sendText;
    private SimpleGestureFilter detector;
    /**
     * Touch-down and touch-up coordinates shared between the two cases of onTouchEvent to measure
     * a swipe.
     */
    float x1, x2;
    float y1, y2;

    private RequestQueue mRequestQueue;
    private ApplicationClass app;
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 1;


    /**
     * True while a VoiceRecorder is running; the mic button's click handler reads it to decide
     * between onRecordStart and onRecordFinish.
     */
    private boolean mIsRecording = false;

    private String mSavedText;
    private int mColorHearing;
    private int mColorNotHearing;

    private VoiceRecorder mVoiceRecorder;
    private static String TAG = "SpeechConversation";

    private CloudSpeechService mCloudSpeechService;

    public static final String WAKE_LOCK_TAG = "wakelockTag:com.teltevex.necon.WakeLock";
    private PowerManager.WakeLock mWakeLock;
    private StateListener phoneStateListener;
    /**
     * Set from bindService's return value so onStop unbinds only after a bind that succeeded.
     */
    private boolean mServiceBound;

    @Override
    public void onBackPressed() {
        // finish after super is redundant with the default back handling but leaves the activity
        // ending either way.
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_lock_speech);

        app = ApplicationClass.getInstance();
        initViews();

        // setFlags takes the flags to set first and the mask second: show-when-locked,
        // dismiss-keyguard and keep-screen-on are set, fullscreen is cleared.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The wake lock is created and acquired without a timeout, so it stays held until
        // onDestroy releases it.
        PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);

        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, WAKE_LOCK_TAG);
        mWakeLock.acquire();

        // On O_MR1 and later, setShowWhenLocked is the activity-level counterpart of the window
        // flag set above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1){
            setShowWhenLocked(true);

        }

        // A kill extra of 1 finishes the activity at once, but the rest of onCreate still runs, so
        // the call-state listener below is still registered and later removed by onDestroy.
        if(getIntent() != null){
            if(getIntent().hasExtra("kill")){
                if(getIntent().getExtras().getInt("kill") == 1){
                    finish();
                }
            }
        }

        // Call-state events reach StateListener, which closes the screen when a call goes off
        // hook; any exception from the telephony service is only printed.
        try{
            phoneStateListener = new StateListener();
            TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy(){
        // The TTS engine is stopped and shut down so it does not keep speaking or hold resources
        // after the activity is gone.
        if(tts != null){
            tts.stop();
            tts.shutdown();
        }
        if(phoneStateListener != null){
            TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            if(telephonyManager != null){
                // LISTEN_NONE unregisters the same listener instance that onCreate registered.
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        }
        if(mWakeLock != null && mWakeLock.isHeld()){
            mWakeLock.release();
        }
        // LockService is started again as the activity goes away, since onStart stopped it while
        // this screen was showing.
        Intent intent = new Intent(SideLockSpeech.this, LockService.class);
        startService(intent);

        super.onDestroy();
    }

    // 홈버튼 눌렀을 때 잠금 서비스 재시작
    @Override
    protected void onPause() {
        super.onPause();
        // onPause fires for any move away from the activity, not only the home button, so the lock
        // service is restarted in each of those cases.
        startService(new Intent(SideLockSpeech.this,LockService.class));
    }

    @Override
    public boolean onTouchEvent(MotionEvent touchEvent){
        switch(touchEvent.getAction()){
            case MotionEvent.ACTION_DOWN:
                x1 = touchEvent.getX();
                y1 = touchEvent.getY();
                break;
            case MotionEvent.ACTION_UP:
                x2 = touchEvent.getX();
                y2 = touchEvent.getY();

                // A gesture counts as a swipe only if it moves more than 200 pixels on at least
                // one axis; smaller moves break out without action.
                float deltaXAbs = Math.abs(x1-x2);
                float deltaYAbs = Math.abs(y1-y2);

                if((!(deltaXAbs > 200)) && (!(deltaYAbs > 200))){
                    break;
                }
                // Both directions finish the activity. Example: down at (100,500), up at (400,520)
                // gives dx 300, x2>x1, finish. A purely vertical move from (100,100) to (100,400)
                // passes the 200 check, but x1 equals x2, so neither branch runs.
                if(x1>x2)
                {
                    finish();

                }
                if(x2>x1)
                {
                    finish();
                }
                break;
        }
        // Returning false leaves the event unconsumed in every case.
        return false;
    }

    @Override
    @TargetApi ( Build.VERSION_CODES.M )
    protected void onActivityResult ( int requestCode, int resultCode, Intent intent ){
        super.onActivityResult ( requestCode, resultCode, intent );
        // Request code 1 is the overlay-permission screen; LockService is started only once
        // drawing over other apps has been granted.
        if( requestCode == 1 ) {
            if ( Settings.canDrawOverlays( this ) ) {
                startService ( new Intent ( getApplicationContext(), LockService.class ) );
            }
        }

    }

    @Override
    public void onStart(){
        super.onStart();
        // LockService is stopped while this screen is visible and CloudSpeechService is bound with
        // BIND_AUTO_CREATE; the connection callback supplies the service reference later, not
        // here.
        Intent intent = new Intent(getApplicationContext(), LockService.class);
        this.stopService(intent);
        //Bind to the service
        mServiceBound = bindService(new Intent(this, CloudSpeechService.class), mServiceConnection, BIND_AUTO_CREATE);

        // Without RECORD_AUDIO the user either sees the rationale dialog or the system request; a
        // grant arrives in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.RECORD_AUDIO)) {
                showPermissionMessageDialog();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStop(){
        // Teardown order matters: the recorder stops first so no more audio reaches the service,
        // then the listener is removed before unbinding, so no recognition callback targets a
        // stopped activity.
        stopVoiceRecorder();

        // Stop Cloud Speech API
        if (mCloudSpeechService != null){
            mCloudSpeechService.removeListener(mCloudSpeechServiceListener);
            mCloudSpeechService = null;
        }
        if (mServiceBound){
            unbindService(mServiceConnection);
            mServiceBound = false;
        }

        // The time-tick receiver is unregistered only when the field is set, and nulled so a
        // second onStop does nothing.
        if(brTimeTick != null) {
            unregisterReceiver(brTimeTick);
            brTimeTick = null;
        }

        super.onStop();
    }

    private void initViews(){
        // Initial guide text shown until the user presses the mic button.
        mSavedText = "음성인식을 시작하려면 버튼을 눌러주세요";

        mStartStopImg = (ImageView) findViewById(R.id.recordButton);
        mProgress = (ProgressBar) findViewById(R.id.speechProgress);
        mUserGuideText = (TextView) findViewById(R.id.userGuideText);
        mSpeechRecogText = (TextView) findViewById(R.id.speechRecogText);
        mSpeechAnswerTest = (TextView) findViewById(R.id.speechAnswerTest);

        final Resources resources = getResources();
        final Resources.Theme theme = getTheme();
        // Colors for the hearing and not-hearing states are resolved once against the current
        // theme.
        mColorHearing = ResourcesCompat.getColor(resources, R.color.status_hearing, theme);
        mColorNotHearing = ResourcesCompat.getColor(resources, R.color.status_not_hearing, theme);

        mUserGuideText.setText(mSavedText);

        // Handler on the main looper, used by the voice callback to post work from the recorder's
        // callbacks onto the UI thread.
        mHandler = new Handler(Looper.getMainLooper());

        mStartStopImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles on mIsRecording. On start, the previous question and answer
                // are cleared. The progress bar is made visible after onRecordStart because
                // onRecordStart itself hides it, so it ends up shown while listening.
                if(!mIsRecording){
                    if(mSpeechRecogText.getText() != null && mSpeechAnswerTest.getText() != null){
                        mSpeechRecogText.setText("");
                        mSpeechAnswerTest.setText("");
                    }
                    onRecordStart();
                    mProgress.setVisibility(View.VISIBLE);
                }
                else{
                    onRecordFinish();
                }
            }
        });

        layoutNecon = (RelativeLayout) findViewById(R.id.layout_necon);
        layoutHCN = (RelativeLayout) findViewById(R.id.layout_hcn);
        // The Prefs value under key "2" selects the layout; only the exact string "1" selects the
        // alternate layout, and any other value, including null, keeps the voice layout.
        isHCN = Prefs.getInstance(this).get("2");

        if("1".equals(isHCN) ){
            layoutHCN.setVisibility(View.VISIBLE);  //hcn
            layoutNecon.setVisibility(View.GONE);

            tvAmPm = (TextView) findViewById(R.id.tv_lock_am_pm);
            tvTime = (TextView) findViewById(R.id.tv_lock_time);
            tvDate = (TextView) findViewById(R.id.tv_lock_date);
            tvRefreshTime = (TextView) findViewById(R.id.tv_refresh_time);

            btnLockRefresh = (Button) findViewById(R.id.btn_lock_refresh);
            btnLockRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stamps the current time in the pattern year.month.day, AM/PM marker and
                    // 24-hour time, followed by a Korean suffix, formatted with the default
                    // locale.
                    long mNow = System.currentTimeMillis();
                    Date mReDate = new Date(mNow);
                    SimpleDateFormat mFormat = new SimpleDateFormat("yyyy.MM.dd a HH:mm 기준");
                    tvRefreshTime.setText(mFormat.format(mReDate));
                }
            });

            rbTv = (RadioButton) findViewById(R.id.rb_remocon_tv);
            rbSettop = (RadioButton) findViewById(R.id.rb_remocon_settop);
            rbAir = (RadioButton) findViewById(R.id.rb_remocon_air);
            rbAudio = (RadioButton) findViewById(R.id.rb_remocon_audio);

            rbTv.setOnCheckedChangeListener(this);
            rbSettop.setOnCheckedChangeListener(this);
            rbAir.setOnCheckedChangeListener(this);
            rbAudio.setOnCheckedChangeListener(this);

            // The alternate layout always opens on the TV pad, matching mode 1 in setFragment.
            setFragment(1);   // TV

        }
        else{
            layoutHCN.setVisibility(View.GONE); //necon
            layoutNecon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked ){
        // Unchecking a radio button also fires this callback, so only the newly checked one is
        // handled; each button maps to a setFragment mode: TV 1, set-top 5, air 2, audio 4.
        if ( true == isChecked ){  //버튼이 체크되어 있을때

            if (rbTv == buttonView ){
                MLog.d("HONGrbTv");
                setFragment(1);
            }

            else if (rbSettop == buttonView ){
                MLog.d("HONGrbSettop");
                setFragment(5);

            }

            else if (rbAir == buttonView ){
                MLog.d("HONGrbAir");
                setFragment(2);

            }

            else if (rbAudio == buttonView ){
                MLog.d("HONGrbAudio");
                setFragment(4);
            }
        }
    }

    /**
     * Resetting count to 0 re-enables one server request for this recording session, because
     * connectSpeech only sends when count is 1 or less.
     */
    public void onRecordStart() {
        // reset
        count = 0;

        startVoiceRecorder();
        mStartStopImg.setImageResource(R.drawable.vs_micbtn_on);
        mIsRecording = true;
        mProgress.setVisibility(View.GONE);
    }

    /**
     * Resets the mic icon, stops the recorder and clears mIsRecording, so the next button press
     * starts a new session.
     */
    public void onRecordFinish() {
        mStartStopImg.setImageResource(R.drawable.vs_micbtn_off);
        stopVoiceRecorder();
        mIsRecording = false;
    }

    /**
     * An argument of 1 forces mIsRecording true first, so the posted runnable then stops the
     * recorder; any other value keeps the current flag, which decides between stopping and
     * starting.
     */
    private void startStopRecording(int isStart) {
        if (isStart == 1) {
            mIsRecording = true;
        }

        Log.d(TAG, "# startStopRecording # : " + mIsRecording);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mIsRecording) {
                    stopVoiceRecorder();
                } else {
                    startVoiceRecorder();
                }
            }
        });
    }

    private void connectSpeech(final int count) {

        // count is incremented before each call. The first match in a session gives count 1 and
        // sends; any later match before onRecordStart resets it gives 2 or more and sends nothing.
        if (count <= 1) {
            mProgress.setVisibility(View.VISIBLE);

            final String TEST_URL = app.serverURL() + "set_voice_action.php";

            StringRequest stringRequest = new StringRequest(Request.Method.POST, TEST_URL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            try {

                                MLog.d("response" + response);

                                // The response may have text before the JSON. Example: "<br>{...}"
                                // has '{' at index 4, so parsing starts there. If there is no
                                // brace, indexOf returns -1, Math.max makes it 0, and the whole
                                // string goes to JSONObject, which throws into the catch below.
                                String htmlData = response.substring(Math.max(response.indexOf("{"), 0));

                                MLog.d("response2 :" + htmlData);

                                String answer ="";
                                JSONObject object = new JSONObject(htmlData);

                                MLog.d("rcode : " + object.getString("rcode"));

                                // The reply must hold a data object with a sentence string; a
                                // missing key throws JSONException and shows the generic error
                                // toast.
                                JSONObject data = object.getJSONObject("data");
                                answer = data.getString("sentence");
                                MLog.d("server answer :" + answer);

                                MToast.show(getApplicationContext(), answer);

                                final String finalAnswer = answer;
                                // Any previous engine is shut down before a new one is made, so
                                // only one TextToSpeech instance exists per answer.
                                if(tts != null){
                                    tts.shutdown();
                                }
                                tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
                                    @Override
                                    public void onInit(int status) {
                                        // Speaking and the answer's UI update happen only after
                                        // the engine reports SUCCESS; QUEUE_FLUSH drops anything
                                        // still being spoken.
                                        if(status == TextToSpeech.SUCCESS){
                                            int result = tts.setLanguage(Locale.KOREA);
                                            tts.speak(finalAnswer, TextToSpeech.QUEUE_FLUSH, null);

                                            // UI 초기화
                                            mSpeechAnswerTest.setVisibility(View.VISIBLE);
                                            mSpeechAnswerTest.setText(finalAnswer);
                                            mProgress.setVisibility(View.GONE);
                                        }
                                    }
                                });

                            } catch (JSONException e) {
                                e.printStackTrace();
                                mProgress.setVisibility(View.GONE);
                                MToast.show(getApplicationContext(), getString(R.string.error_has_occurred_desc));
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            MLog.d("error" + error.toString());
                            // A network error logs the error and closes the application's dialog.
                            app.dismissDialog();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {

                    // Parameters are built when Volley sends the request, so sendText is read at
                    // that time, not when connectSpeech was called.
                    AbstractFragment fragment = new AbstractFragment();
                    String sid = app.prefs().get("latest_necon_sid");
                    String uid = app.prefs().get("uid");
                    String hBuyerCode = getString(R.string.buyer_code);
                    String hVoiceTxt = sendText;

                    // All four values go into one query-style string, which is encrypted with the
                    // application's key and sent as the single POST field "p".
                    String sURL = String.format(Locale.US,  "sid=%s&uid=%s&bcid=%s&voice_text=%s", sid, uid, hBuyerCode, hVoiceTxt);
                    Map<String, String> parmaMap = new HashMap<String, String>();
                    MLog.i(sURL);
                    parmaMap.put("p", Utils.encrypt(sURL, app.encryptKey()));

                    return parmaMap;
                }
            };
            // The request is tagged with the script name in the application's shared queue.
            app.addToRequestQueue(stringRequest, "set_voice_action.php");
        }
    }

    private void startVoiceRecorder() {
        Log.d(TAG, "# startVoiceRecorder #");
        // Any running recorder is stopped first, so at most one VoiceRecorder feeds the callback
        // at a time.
        if (mVoiceRecorder != null) {
            mVoiceRecorder.stop();
        }
        mVoiceRecorder = new VoiceRecorder(mVoiceCallback);
        mVoiceRecorder.start();
    }

    private void stopVoiceRecorder() {
        Log.d(TAG, "# stopVoiceRecorder #");
        if (mVoiceRecorder != null) {
            // Nulling the field makes repeated calls, from onRecordFinish and onStop, do nothing
            // after the first.
            mVoiceRecorder.stop();
            mVoiceRecorder = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            // A grant starts the recorder directly; a denial or empty result shows the rationale
            // dialog again, whose OK button re-requests the permission.
            if (permissions.length == 1 && grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startVoiceRecorder();
            } else {
                showPermissionMessageDialog();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showPermissionMessageDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage("This app needs to record audio and recognize your speech")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(SideLockSpeech.this,
                                new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Runs its empty runnable on the UI thread; the hearingVoice argument is not read.
     */
    private void showStatus(final boolean hearingVoice) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public static int dp2px(Context context, int dp) {
        // Converts density-independent pixels using the current display metrics. Example: 20 dp at
        // density 2.0 gives 40 px, truncated to int.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Wraps the binder and registers the recognition listener; until this runs,
            // mCloudSpeechService is null and the voice callbacks skip the service.
            mCloudSpeechService = CloudSpeechService.from(binder);
            mCloudSpeechService.addListener(mCloudSpeechServiceListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference on an unexpected disconnect makes later voice callbacks skip
            // recognition instead of calling a dead service.
            mCloudSpeechService = null;
        }
    };

    private final VoiceRecorder.Callback mVoiceCallback = new VoiceRecorder.Callback() {

        @Override
        public void onVoiceStart() {
            showStatus(true);
            if (mCloudSpeechService != null) {
                // Recognition starts with the recorder's own sample rate, so the service decodes
                // the audio at the rate it was captured.
                mCloudSpeechService.startRecognizing(mVoiceRecorder.getSampleRate());
            }
        }

        @Override
        public void onVoice(byte[] data, int size) {
            final byte[] buffer = data;
            if (mCloudSpeechService != null) {
                // Each audio chunk is passed on with its valid byte count.
                mCloudSpeechService.recognize(data, size);
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Treats the first two bytes as a 16-bit amplitude and converts it to a level
                    // in decibels relative to 32768. Example: 16384 gives log10(0.5)*20 ≈ -6.02,
                    // clamped up to 1.0, and log10(1.0) = 0, so radius2 is 0. The result is only
                    // logged.
                    int iTemp = 0;
                    iTemp = (((buffer[0] & 0xff) << 8) | buffer[1]);
                    double dTemp = Math.abs(iTemp);
                    double temp2 = Math.log10(dTemp / 32768);

                    temp2 = temp2 * 20;
                    temp2 = Math.max(1.0, temp2);
                    float dTemp2 = (float)Math.log10(temp2);

                    float radius2 = dTemp2  * dp2px(SideLockSpeech.this, 20);

                    Log.d("SUJIT", "radius2 : " + radius2);
                }
            });
        }

        @Override
        public void onVoiceEnd() {
            showStatus(false);
            if (mCloudSpeechService != null) {
                // Tells the service the utterance has ended so it can produce its final result.
                mCloudSpeechService.finishRecognizing();
            }
        }
    };

    /**
     * Counts texts sent to the server in the current recording session; onRecordStart resets it
     * and connectSpeech reads it.
     */
    private int count = 0;
    private final CloudSpeechService.Listener mCloudSpeechServiceListener = new CloudSpeechService.Listener() {
        @Override
        public void onSpeechRecognized(final String text, final boolean isFinal) {
            // On a final result, dismiss is called on the recorder, if one is still set, before
            // the UI update.
            if (isFinal) {
                if (mVoiceRecorder != null) {
                    mVoiceRecorder.dismiss();
                }
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Non Final Response : " + text);
                    // Partial and final results alike are shown in red, each replacing the
                    // previous text.
                    mSpeechRecogText.setTextColor(Color.RED);
                    mSpeechRecogText.setText(text);

                    // 인식된 텍스트에 '줘' 또는 '져'가 포함되면 서버로 전송
                    if (!text.contains(("줘")) && !text.contains("져") && !(text.isEmpty() && (count == 3))){

                    } else {
                        // A matching text is stored for getParams, counted, and recording is
                        // stopped before the request, so no new audio is captured while waiting
                        // for the reply. Empty text triggers a send only when count is exactly 3.
                        sendText = text;
                        count++;
                        onRecordFinish();
                        connectSpeech(count);
                    }
                }
            });
        }
    };

    private AudioManager audioManager;
    private TextToSpeech TTS;
    private TextToSpeech tts;
    private String VOLLEY_TAG = "ApplicationClass";

    private int AudioVolume;

    private BroadcastReceiver brTimeTick;
    private TextView tvAmPm;
    private TextView tvTime;
    private TextView tvDate;
    private TextView tvRefreshTime;
    private Button btnLockRefresh;
    private RelativeLayout layoutHCN;
    private RelativeLayout layoutNecon;
    private String isHCN;

    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;

    private RelativeLayout layoutTvRemocon;
    private RelativeLayout layoutSettopRemocon;
    private RelativeLayout layoutAirRemocon;
    private RelativeLayout layoutAudioRemocon;

    private RadioButton rbTv;
    private RadioButton rbSettop;
    private RadioButton rbAudio;
    private RadioButton rbAir;

    public void getNowDateTime(){
        long mNow = System.currentTimeMillis();
        Date mTemp = new Date(mNow);
        // The AM/PM marker is forced to US English, and the date becomes the weekday abbreviation,
        // two-digit day and full month name, separated by commas. The hh:mm time uses the 12-hour
        // clock in the default locale.
        SimpleDateFormat mFormatAmPm = new SimpleDateFormat("a", new Locale("en", "US"));
        tvAmPm.setText(mFormatAmPm.format(mTemp));
        SimpleDateFormat mFormatTime = new SimpleDateFormat("hh:mm");
        tvTime.setText(mFormatTime.format(mTemp));
        SimpleDateFormat mFormatDate = new SimpleDateFormat("EEE,dd,MMMM", new Locale("en", "US"));
        tvDate.setText(mFormatDate.format(mTemp));
    }

    public void setFragment(int remoconMode){
        // A new transaction is begun on every call, so each radio change commits its own replace.
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction =  fragmentManager.beginTransaction();
        final String uid =  app.prefs().get("uid");
        final String sid =  app.prefs().get("latest_necon_sid");
        RemoconPad remcon;

        // Each mode stores a fixed value under REMCON_sat_RID before building its pad, so code
        // that reads that key sees the value for the pad just shown. Each pad gets its own
        // arguments plus the session id from prefs.
        switch(remoconMode ){
            case 2: // AIR
                final String _rname = "에어컨" ;

                app.prefs().put("REMCON_sat_RID", 1235);
                remcon = HCNRemoconPadAir.newInstance(3, _rname, 2, sid   );

                break;

            case 4: // AUDIO
                final String _rname2 = "오디오";
                app.prefs().put("REMCON_sat_RID", 1262);
                remcon = HCNRemoconPadAudio.newInstance(4, _rname2, 4, sid    );

                break;

            case 1: // TV
                final String _rname3 = "텔레비젼";
                app.prefs().put("REMCON_sat_RID", 1208);
                remcon = HCNRemoconPadTv.newInstance(5, _rname3, 1, sid);

                break;

            case 5: // SETTOP
                final String _rname4 = "셋탑박스";
                app.prefs().put("REMCON_sat_RID", 5910);
                remcon = HCNRemoconPadSettop.newInstance(2, _rname4, 5, sid);
                break;

            default:
                remcon = null;
                break;
        }

        // The chosen pad replaces whatever fragment is in the remocon_fragment container.
        fragmentTransaction.replace(R.id.remocon_fragment, remcon);
        fragmentTransaction.commit();
    }

    class StateListener extends PhoneStateListener{
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // Only the off-hook state is handled: answering or placing a call closes this screen,
            // and ringing and idle are ignored.
            switch(state){
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    System.out.println("call Activity off hook");
                    finish();
                    break;
            }
        }
    }
}
