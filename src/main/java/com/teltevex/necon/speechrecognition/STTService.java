/*
 * Runs a background service that starts speech recognition when the device is shaken, hands the
 * top recognition result to an STTActivity helper to act on and speak back, and then waits for the
 * next shake. A Handler with four message codes sequences the recognizer's start, stop and retry
 * steps. The shake, call-state, camera-microphone and recognition callbacks drive recognition by
 * posting to that Handler or by calling startListening and stopListening. The service saves the
 * ringer mode and stream volumes when it starts and writes them back in onDestroy, and several
 * volume fields are read and changed across all these callbacks. A preference flag marks the
 * service as running and is cleared shortly after it is destroyed.
 */
package com.teltevex.necon.speechrecognition;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.R;
import com.teltevex.necon.ipcam.IPCamActivity;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Prefs;

import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("NewApi")
public class STTService extends Service {
    /**
     * Used two ways: as a preference key it marks the service as started (set true on each start
     * command, cleared 500 ms after onDestroy), and as an intent extra it asks for the help
     * screen.
     */
    public static final String ACTION_SERVICE_START = "ACTION_SERVICE_START";
    public static final String ACTION_SERVICE = ".START_SERVICE";
    /**
     * Held while launching STTActivity screens and while handing a keyword to the helper, so those
     * steps never overlap between threads that share the lock.
     */
    public static final Object CURRENT_ACTIVIY_LOCK = new Object();
    /**
     * Only read in this file: when it is null, speechHelp adds CLEAR_TOP and CLEAR_TASK so the
     * help screen opens in a fresh task.
     */
    public static Context sAppContext;
    /**
     * Prefix of the preference key for the spoken name: keywordSearch appends the latest sid to
     * it, and both search methods append "_TOAST" for the toast switch.
     */
    public static String KEY_SPEECH_NAME = "SPEECH_KEYWORD";
    public static final String CLASS_NAME = "com.teltevex.necon.speechrecognition.STTService";
    /**
     * Fixed volume passed to the helper before every spoken reply and every command action.
     */
    private final int mTTSVolume = 10;
    /**
     * Created once in settingSTT during onCreate and reused for replies (setTTS) and actions
     * (startSpeechAction); onStartCommand relies on it already existing.
     */
    private STTActivity mSttAct;
    /**
     * Music volume to restore in onDestroy; startListening and setMusicVolumeControl replace it
     * with later live readings.
     */
    private int mMusicVolume = 0;
    /**
     * Ringer mode to restore; first captured on API 23+, then overwritten by the call listener and
     * by startListening when the ring volume changes.
     */
    private int mRingerMode = 0;
    private int mRingVolume = 0;
    private int mSystemVolume = 0;
    /**
     * Set true by each startListening and cleared by result, error and TTS callbacks; while true,
     * setMusicVolumeControl may raise a zero music volume back to mMusicVolume once.
     */
    private boolean mZeroVolume = true;
    /**
     * When false, setMusicVolumeControl stops copying the live music volume into mMusicVolume; it
     * becomes true again only after a zero-volume restore.
     */
    private boolean mMusicVolumeSAVE = true;
    /**
     * Set when a call rings or goes off-hook, so the next idle state restarts recognition only if
     * a call actually interrupted it.
     */
    private boolean mTelephonEndCall = false;
    private SpeechRecognizer mRecognizer;
    private Context context;
    /**
     * Stops startListening from starting a second session; cleared by stopListening.
     */
    private boolean mVoiceRecoStarted;
    private Intent mSelfIntent;
    private AudioManager mAudioManager;
    private TelephonyManager mTelephonyManager;
    private ApplicationClass mApp;
    private ShakeDetecter shakeDetecter;
    /**
     * Gate for the shake listener: cleared when a shake starts a session and set again on
     * MSG_VOICE_RECO_STOP, so shakes during a session are ignored.
     */
    private boolean mShakePermit = true;
    /**
     * Limits the ringer-mode and ring-volume capture to the first start command, so a later start
     * does not save the vibrate mode that the first one set.
     */
    private boolean mRingerModeSaved = false;
    /**
     * Read from preferences on each start command and passed to the helper with every reply and
     * action.
     */
    private String mSID = "", mUID = "";

    /**
     * PHONE STATE LISTENER
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            MLog.w("==> mPhoneStateListener" + state);
            // Any state other than off-hook or ringing counts as the end of a call; for example
            // IDLE after RINGING posts RESTART once, because the ringing branch set
            // mTelephonEndCall.
            if (state != TelephonyManager.CALL_STATE_OFFHOOK && state != TelephonyManager.CALL_STATE_RINGING) {
                // Call finished: resume recognition if it was paused by a call
                if (mTelephonEndCall) {
                    mHdrVoiceRecoState.sendEmptyMessage(MSG_VOICE_RECO_RESTART);
                    mTelephonEndCall = false;
                }
            } else {
                // Recognition is stopped for the call and only READY, a no-op, is posted, so
                // nothing restarts until the call ends.
                stopListening();
                mHdrVoiceRecoState.sendEmptyMessage(MSG_VOICE_RECO_READY);
                mTelephonEndCall = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    MLog.w("==> Android 23 \uc2dc\uc2a4\ud15c mode : "
                            + mAudioManager.getRingerMode() + " \uc800\uc7a5\ub41c mode : "
                            + mRingerMode + " volume : " + mRingVolume);
                    // The service keeps the ringer in vibrate on API 23+, so if it is still
                    // vibrate when a call arrives, the saved mode and ring volume are put back so
                    // the call can sound; otherwise the live ring volume becomes the value to
                    // restore.
                    if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                        // Restore the saved ringer mode so the incoming call can ring
                        MLog.w("==> RINGER_MODE_VIBRATE " + mRingVolume);
                        mAudioManager.setRingerMode(mRingerMode);
                        if (mRingerMode != AudioManager.RINGER_MODE_VIBRATE) {
                            MLog.w("==> mRingVolume : " + mRingVolume);
                            mAudioManager.setStreamVolume(AudioManager.STREAM_RING, mRingVolume,
                                    AudioManager.FLAG_PLAY_SOUND);
                        }
                    } else {
                        mRingVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
                    }
                    // Whichever branch ran, the mode now in effect becomes the one onDestroy
                    // restores.
                    mRingerMode = mAudioManager.getRingerMode();
                }
            }
        }
    };

    /**
     * Built with the looper of the thread that constructs the service; other callbacks route their
     * start and stop requests through these messages.
     */
    private Handler mHdrVoiceRecoState = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Stops, then tries again after 300 ms; startListening posts RETRY for as long as
                // music is active, so this repeats until the music stops.
                case MSG_VOICE_RECO_RETRY:
                    stopListening();
                    this.sendEmptyMessageDelayed(MSG_VOICE_RECO_RESTART, 300);
                    break;

                // Deliberately does nothing; senders post it after stopping the recognizer to
                // leave it idle.
                case MSG_VOICE_RECO_READY:
                    break;
                case MSG_VOICE_RECO_RESTART:
                    startListening();
                    break;
                // Ends a session and re-arms the shake detector, so only the next shake can start
                // a new session.
                case MSG_VOICE_RECO_STOP:
                    stopListening();
                    mShakePermit = true;
                    shakeDetecter.setDetecter(mShakePermit);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Binding is not offered: returning null means clients can only start the service, not bind to
     * it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        MLog.w("", "==> service onBind");
        return null;
    }

    @Override
    public void onCreate() {
        MLog.w("", "==> service onCreate");
        context = this;
        // The widgets start this service with startForegroundService on API 26+, which needs
        // startForeground within 5 seconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(STTService.class.getName(), getString(R.string.speech_recognition),
                            NotificationManager.IMPORTANCE_MIN));
            // Posts an ongoing notification on the minimum-importance channel created just above.
            startForeground(7302, new Notification.Builder(this, STTService.class.getName()).setSmallIcon(R.drawable.ic_launcher)
                    .setContentText(getString(R.string.speech_recognition)).build());
        }

        mAudioManager = (AudioManager) this
                .getSystemService(Context.AUDIO_SERVICE);
        mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Call-state updates start here and are removed in onDestroy with LISTEN_NONE.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // Pause recognition while the camera microphone is in use
        IPCamActivity.setOnMjpgMicListener(new IPCamActivity.OnMjpgMicListener() {
            @Override
            public void onMjpgMicControl(boolean control) {
                // true stops the recognizer and leaves it idle; false posts RESTART, which starts
                // listening even if no session was running before.
                if (control) {
                    stopListening();
                    mHdrVoiceRecoState.sendEmptyMessage(MSG_VOICE_RECO_READY);
                } else {

                    mHdrVoiceRecoState.sendEmptyMessage(MSG_VOICE_RECO_RESTART);
                }
            }
        });
        // Must run before any start command, because setTTS uses the helper it creates.
        settingSTT();
        // Shaking the device starts recognition
        shakeDetecter = new ShakeDetecter(context);
        shakeDetecter.setOnShakeListener(new ShakeDetecter.OnShakeListener() {

            @Override
            public void onShake(int count) {
                MLog.w("==> \ud754\ub4e4\ub9bc \uac10\uc9c0 count : " + count);
                // The permit is dropped and the detector disabled before RESTART is posted, so a
                // burst of shake events starts at most one session.
                if (mShakePermit) {
                    mShakePermit = false;
                    shakeDetecter.setDetecter(mShakePermit);
                    mHdrVoiceRecoState.sendEmptyMessage(MSG_VOICE_RECO_RESTART);
                }
            }
        });
        super.onCreate();
    }

    /**
     * Two marker strings are special: "#SOUND_EFFECT#" only plays a key click and returns, and
     * "#END#" is swapped for a fixed prompt. Any other text is spoken through the helper after its
     * uid, sid and volume are refreshed.
     */
    private void setTTS(String str) {
        if (str.equals("#SOUND_EFFECT#")) {
            mAudioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD);
            return;
        }
        if (str.equals("#END#")) {
            str = "\ub2e4\uc2dc \ud754\ub4e4\uc5b4 \uc8fc\uc138\uc694.";
        }
        mSttAct.setInfo(context, mApp, mUID, mSID);
        mSttAct.setVolume(mTTSVolume);
        mSttAct.setSpeechEcho(str);
        mSttAct.startTTS();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 서비스 시작시 호출 최초 서비스 실행시 volume 값을 저장
        MLog.i("", "==> service onStartCommand " + flags + " startId " + startId);
        // mApp, mUID and mSID are refreshed on every start command, and setTTS and
        // startSpeechAction read them afterwards.
        mApp = (ApplicationClass) context.getApplicationContext();
        mUID = mApp.prefs().get("uid");
        mSID = mApp.prefs().get("latest_necon_sid");
        // Saves the streams for this API range. On 23+ it also saves the ringer mode on the first
        // start and switches to vibrate. onDestroy restores the same streams with the same version
        // branches, so the two must stay in step.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!mRingerModeSaved) {
                mRingerMode = mAudioManager.getRingerMode();
                mRingVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
                mRingerModeSaved = true;
            }
            MLog.w("==> mRingerMode : " + mRingerMode + "   mRingVolume : " + mRingVolume);
            // On each start the ringer is forced to vibrate; the mode saved before the first start
            // is what onDestroy restores.
            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            mMusicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        } else if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            mSystemVolume = mAudioManager
                    .getStreamVolume(AudioManager.STREAM_SYSTEM);
        } else {
            mMusicVolume = mAudioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        boolean startService = mApp.prefs().get(ACTION_SERVICE_START, false);
        MLog.w("==> \uc2dc\uc791  : " + startService);
        // The detector is started on every start command, so repeated starts each call
        // ShakeDetecterStart.
        shakeDetecter.ShakeDetecterStart();
        if (!startService) {
            MLog.w("==> \ud754\ub4e4\uc5b4 \uc2dc\uc791\ud558\uc138\uc694.");
            setTTS("\ud754\ub4e4\uc5b4 \uc2dc\uc791\ud558\uc138\uc694.");
        } else {
            MLog.w("==> \uc5ec\uae30 ");
        }
        // The help screen needs both the SPEECH_HELP_OPEN preference (default true) and a true
        // ACTION_SERVICE_START extra on the intent.
        if (mApp.prefs().get("SPEECH_HELP_OPEN", true)) {
            boolean help;
            // The intent can be null when the system recreates the service; getBooleanExtra then
            // throws, and the catch treats that as no help request.
            try {
                help = intent.getBooleanExtra(ACTION_SERVICE_START, false);
            } catch (Exception e) {
                help = false;
                e.printStackTrace();
            }
            if (help) {
                speechHelp();
            }
        }
        mApp.prefs().put(STTService.ACTION_SERVICE_START, true);
        widgetUpdate();
        // For current target SDKs the base method returns START_STICKY, which is why the intent
        // above can arrive as null.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Only logs and then delegates to the normal bindService.
     */
    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        MLog.w("", "==>bindService " + flags);
        return super.bindService(service, conn, flags);
    }

    /**
     * Launches STTActivity with FRAGMENT_NUM set to 1; NEW_TASK is added in all cases because the
     * launch comes from the application context, not from an activity.
     */
    private void speechHelp() {
        synchronized (CURRENT_ACTIVIY_LOCK) {
            boolean contextExists = sAppContext != null;
            Intent helpIntent = new Intent(getBaseContext(), STTActivity.class);
            helpIntent.putExtra("FRAGMENT_NUM", 1);
            if (!contextExists) {
                helpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                helpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            helpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplication().startActivity(helpIntent);
        }
    }

    private void widgetUpdate() {
        // setPackage limits delivery to receivers in this app that handle the
        // "<package>.widget.UPDATE" action; it is sent after every start command and on destroy.
        Intent intent = new Intent(getPackageName() + ".widget.UPDATE").setPackage(getPackageName());
        sendBroadcast(intent);
    }


    @Override
    public void onDestroy() {
        // Restore the saved ringer mode and volumes
        if (mAudioManager != null) {
            MLog.w("==> mRingerMode : " + mRingerMode + "   mRingVolume : " + mRingVolume + "  mMusicVolume : " + mMusicVolume);
            // Same version branches as onStartCommand, so each API range restores exactly the
            // streams it saved.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                mAudioManager.setRingerMode(mRingerMode);
                mAudioManager.setStreamVolume(AudioManager.STREAM_RING,
                        mRingVolume,
                        AudioManager.FLAG_PLAY_SOUND
                );
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        mMusicVolume,
                        AudioManager.FLAG_PLAY_SOUND
                );
            } else if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM,
                        mSystemVolume, AudioManager.FLAG_PLAY_SOUND);
            } else {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        mMusicVolume, AudioManager.FLAG_PLAY_SOUND);
            }
            // Turns off the one-shot zero-volume restore once the saved volumes are written back.
            mZeroVolume = false;
        }
        // The recognizer is cancelled, stopped and destroyed, then nulled so a later
        // startListening would create a fresh one.
        if (mRecognizer != null) {
            mRecognizer.cancel();
            mRecognizer.stopListening();
            mRecognizer.destroy();
            mRecognizer = null;
        }
        if (mTelephonyManager != null) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        IPCamActivity.setOnMjpgMicListener(null);
        // Drops queued messages, including a delayed RESTART from RETRY, so recognition cannot
        // start again after teardown.
        mHdrVoiceRecoState.removeCallbacksAndMessages(null);
        if (shakeDetecter != null) {
            shakeDetecter.ShakeDetecterStop();
        }
        if (mSttAct != null) {
            mSttAct.stopTTS();
        }
        MLog.i("==>onDestroy");
        mHdrVoiceRecoState.sendEmptyMessage(MSG_VOICE_RECO_READY);
        widgetUpdate();
        // The running flag is cleared 500 ms later on a Handler bound to the current thread's
        // looper, after the widget broadcast above has gone out.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mApp.prefs().put(ACTION_SERVICE_START, false);
            }
        }, 500);
        super.onDestroy();
    }

    private void setMusicVolumeControl() {
        // Restores the music volume if it dropped to zero, otherwise remembers the current one
        int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Example: saved music 7, live 0 and mZeroVolume true, so the stream goes back to 7 and
        // the restore is used up; with live 5 and mMusicVolumeSAVE true, 5 becomes the saved
        // value.
        if (volume == 0 && mZeroVolume) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    mMusicVolume, AudioManager.FLAG_PLAY_SOUND);
            mZeroVolume = false;
            mMusicVolumeSAVE = true;
        } else if (mMusicVolumeSAVE) {
            mMusicVolume = volume;
        }
    }


    public void startListening() {
        // A session already marked started is left alone, although the flag is set again at the
        // end.
        if (!mVoiceRecoStarted) {
            // Created lazily once, with this service's listener, and reused for every session
            // until onDestroy destroys it.
            if (this.mRecognizer == null) {
                this.mRecognizer = SpeechRecognizer.createSpeechRecognizer(this.context);
                this.mRecognizer.setRecognitionListener(this.mClsRecoListener);
            }
            // Recognizer available check
            if (SpeechRecognizer.isRecognitionAvailable(this.context)) {
                // While music is playing, adjust the volume and retry later
                if (mAudioManager.isMusicActive()) {
                    setMusicVolumeControl();
                    mHdrVoiceRecoState.sendEmptyMessage(MSG_VOICE_RECO_RETRY);
                } else {
                    // Live volumes above zero replace the saved ones, so onDestroy restores the
                    // user's latest choice; zero readings are skipped, so a ring volume of 0
                    // leaves a saved 5 in place.
                    int ringVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
                    int musicVolume = mAudioManager
                            .getStreamVolume(AudioManager.STREAM_MUSIC);
                    int systemVolume = mAudioManager
                            .getStreamVolume(AudioManager.STREAM_SYSTEM);
                    if (ringVolume != mRingVolume && ringVolume > 0) {
                        mRingerMode = mAudioManager.getRingerMode();
                        mRingVolume = ringVolume;
                    }
                    if (musicVolume != mMusicVolume && musicVolume > 0) {
                        mMusicVolume = musicVolume;
                    }
                    if (systemVolume != mSystemVolume && systemVolume > 0) {
                        mSystemVolume = systemVolume;
                    }
                    // Arms one zero-volume restore for this session.
                    mZeroVolume = true;
                    Intent speechIntent = new Intent(
                            RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    // This key is the value of RecognizerIntent.EXTRA_CALLING_PACKAGE.
                    speechIntent.putExtra("calling_package", this.getPackageName());
                    speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.KOREAN.toString());
                    speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    speechIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                    // Recognizr intent to start
                    if (this.mRecognizer != null) {
                        this.mRecognizer.startListening(speechIntent);
                    }
                }
            }
        }
        // Set even when nothing was started, for example when recognition is unavailable or music
        // is active; RETRY's stopListening clears it again.
        mVoiceRecoStarted = true;
    }

    public void stopListening() {
        // Errors from the recognizer are logged and dropped, so the flag below is still cleared.
        try {
            if (mRecognizer != null && mVoiceRecoStarted == true)
                mRecognizer.stopListening();
        } catch (Exception e) {
            MLog.e("", "==> Stop Service:" + e);
        }
        mVoiceRecoStarted = false;
    }

    /**
     * RECOGNITION LISTENER
     */
    private RecognitionListener mClsRecoListener = new RecognitionListener() {


        @Override
        public void onBufferReceived(byte[] buffer) {

        }


        @Override
        public void onPartialResults(Bundle results) {

        }


        @Override
        public void onEvent(int eventType, Bundle params) {

        }


        @Override
        public void onEndOfSpeech() {

        }

        @Override
        public void onReadyForSpeech(Bundle params) {
            MLog.d("==>onReadyForSpeech");
        }

        @Override
        public void onBeginningOfSpeech() {
            MLog.w("", "==>onBeginningOfSpeech");
        }

        @Override
        public void onRmsChanged(float rmsdB) {

        }

        @Override
        public void onResults(Bundle results) {
            // Get result from a result bundle
            ArrayList<String> strlist = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // A missing or empty result list goes through the NO_MATCH path of onError, which ends
            // the session and speaks the end prompt.
            if (strlist == null || strlist.isEmpty()) {
                onError(SpeechRecognizer.ERROR_NO_MATCH);
                return;
            }
            // Only the top candidate is used; the rest of the list is ignored.
            final String keyword = strlist.get(0);

            if (!sendActivity(keyword)) {
                mZeroVolume = false;
                mMusicVolumeSAVE = false;
            }
            // Ends the session and re-arms shaking, whatever the action did.
            mHdrVoiceRecoState.sendEmptyMessage(MSG_VOICE_RECO_STOP);
        }

        @Override
        public void onError(int error) {
            String errorMessage = "";
            boolean restart = false;
            // A network error is handled like the other restart errors.
            switch (error) {
                case SpeechRecognizer.ERROR_AUDIO:
                    errorMessage = " audio";
                    break;
                case SpeechRecognizer.ERROR_CLIENT:
                    errorMessage = " client";
                    break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    errorMessage = " insufficient permissions";
                    break;
                case SpeechRecognizer.ERROR_NETWORK:
                    errorMessage = " network";
                    restart = true;
                    break;
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    errorMessage = " network timeout";
                    restart = true;
                    break;
                case SpeechRecognizer.ERROR_NO_MATCH:
                    errorMessage = " no match";
                    restart = true;
                    break;
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                    errorMessage = " recogniser busy";
                    break;
                case SpeechRecognizer.ERROR_SERVER:
                    errorMessage = " server";
                    restart = true;
                    break;
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    errorMessage = " speech time out";
                    break;
            }
            // Neither branch listens again, since both post STOP and speak the end prompt, so the
            // user must shake to retry. Network, network timeout, no match and server errors
            // always take the first branch. The others act only while a session is marked started,
            // and also clear both volume flags; for example, a speech timeout after stopListening
            // changes nothing.
            if (restart) {
                MLog.e("==> onError \uc7ac \uc2dc\uc791 : " + errorMessage);
                mHdrVoiceRecoState.sendEmptyMessage(MSG_VOICE_RECO_STOP);
                setTTS("#END#");
            } else if (!restart && mVoiceRecoStarted) {
                MLog.e("==> onError \uc608\uc678 \uc0c1\ud669 " + errorMessage);
                mZeroVolume = false;
                mMusicVolumeSAVE = false;
                mHdrVoiceRecoState.sendEmptyMessage(MSG_VOICE_RECO_STOP);
                setTTS("#END#");
            }
        }
    };

    /**
     * Codes handled by mHdrVoiceRecoState; each one is only ever sent with sendEmptyMessage.
     */
    private static final int MSG_VOICE_RECO_RETRY = 0;
    private static final int MSG_VOICE_RECO_READY = 1;
    private static final int MSG_VOICE_RECO_RESTART = 2;
    private static final int MSG_VOICE_RECO_STOP = 3;

    /**
     * Creates the helper and its TTS listener: when speaking starts, a key click plays; when it
     * ends, the end prompt is spoken. Both events clear the volume flags.
     */
    private void settingSTT() {
        mSttAct = new STTActivity();
        mSttAct.setOnTTSListener(new STTActivity.OnTTSListener() {
            @Override
            public void onTTSisSpeaking(boolean state) {
                mZeroVolume = false;
                mMusicVolumeSAVE = false;
                if (state) {
                    setTTS("#SOUND_EFFECT#");
                } else {
                    setTTS("#END#");
                }
            }
        });
    }

    /**
     * Refreshes the helper's ids and volume, loads the remote-control info, then runs the action
     * for the text; any exception is logged so the result callback still goes on to post STOP.
     */
    private void startSpeechAction(String str) {
        try {
            mSttAct.setInfo(context, mApp, mUID, mSID);
            mSttAct.setVolume(mTTSVolume);
            mSttAct.remoconInfo();
            mSttAct.setSpeech(str);
            mSttAct.speechAction();
        } catch (Exception e) {
            MLog.e("STT Activiey ERROR");
            e.printStackTrace();
        }
    }

    /**
     * Holds the shared lock while the action runs and always returns true.
     */
    private boolean sendActivity(String keyword) {
        synchronized (CURRENT_ACTIVIY_LOCK) {
            startSpeechAction(keyword);
            return true;
        }
    }

    private String keywordSearch(String speech) {
        // Strip punctuation and spaces before matching
        String speechable = speech.replaceAll("[ -/,:-@,\\^-`,\\{-~,\\[-\\]]", "");
        String sid = Prefs.getInstance().get("latest_necon_sid");
        // The name is stored per sid, and the string resource is used when none is saved.
        String speechName = Prefs.getInstance().get(STTService.KEY_SPEECH_NAME + sid, getString(R.string.necon_speech_recognition));
        String keyWord = speechName.replaceAll("[ -/,:-@,\\^-`,\\{-~,\\[-\\]]", "");
        MLog.w("==> keyWord : " + speechName + "  \ud2b9\uc218\ubb38\uc790\uc81c\uac70 keyWord : " + keyWord);

        // A corrected text is returned at once; otherwise the plain keyword check below decides.
        String expanded = expansionKeyWordSerch(context, speechable, keyWord, speech, true);

        if (!expanded.equals(speech)) {
            return expanded;
        }

        // On a hit the original speech is shown and returned; on a miss an empty string is
        // returned.
        if (speechable.indexOf(keyWord) != -1) {
            Toast.makeText(context, speech, Toast.LENGTH_LONG).show();
        } else {
            MLog.w("==> \ud0a4\uc6cc\ub4dc \uc5c6\uc74c");
            String sttToastKeywordShow = KEY_SPEECH_NAME + "_TOAST";

            // Debug builds always show the failure toast; other builds show it unless the "_TOAST"
            // preference, which defaults to true, is set to false.
            boolean sttToastKeywordShowDefVal = !ApplicationClass.DEBUG;
            boolean sttToastKeywordShowPrefs = Prefs.getInstance().get(sttToastKeywordShow, sttToastKeywordShowDefVal);
            if (ApplicationClass.DEBUG || sttToastKeywordShowPrefs) {
                Toast.makeText(context, "\uc74c\uc131\ube44\uc11c \uc774\ub984 \uac80\uc0c9 \uc2e4\ud328\n\n" + speech, Toast.LENGTH_LONG)
                        .show();
            }
            return "";
        }
        return speech;
    }

    // Replaces common misrecognitions of the keyword with the keyword itself
    public static String expansionKeyWordSerch(Context context, String speech, String keyWord, String Oldspeech, boolean show) {
        // Keeps the unedited text for the before and after toast.
        String recognized = Oldspeech;
        // Correction only applies when the keyword equals this fixed literal; for any other
        // keyword the speech is returned unchanged, so the caller's equals test sees no change.
        if (keyWord.equals("네콘")) {
            String[] necon = {"\ub124\ucf58", "\ub0b4\ucf58", "\ub2c8\ucf58", "\uac1c\ucf58",
                    "\ub124\ucf54", "\ub0b4\uaec0", "\ub124\uaec0", "\ub798\ucf58", "\ub808\ucf58", "\ub514\ucf58",
                    "\ub2c8\ucee8", "\ub0b4\ucee8", "\ub124\ucee8", "\ub808\ucee8", "\ub798\ucee8", "\ub0b4\ucf54",
                    "\ub0b4\uafc8", "\ub0b4\uaebc", "\ub370\ucf58", "\ub300\ucf58", "\ub0b4\uac90", "\ub0b4\uac20",
                    "\ub124\ud3f0", "\ub0b4\ud3f0", "\ub0b4\uac70", "\ub124\uac70", "\ub124\uaebc", "\ub0b4\uac74",
                    "\ub124\uac74", "\ub9e4\ucf64", "\uba54\ucf64", "\ub0b4\ucf69", "\ub124\ucf69", "\ub808\ucf54",
                    "\ub798\ucf54", "\ube44\ucf58", "\ubc31\ud638", "\ub808\ubbf8\ucf58", "\uc5d0\uc5b4\ucee8"};
            // Variants are tried in list order against the punctuation-free text, and the method
            // returns after the first one found, so at most one variant from this list is
            // replaced, once.
            for (int j = 0; j < necon.length; j++) {
                if (speech.indexOf(necon[j]) != -1) {
                    MLog.w("==> \ud655\uc7a5 Key \uac80\ucd9c : " + necon[j]);
                    // The variant can appear in the stripped text but not in the original when the
                    // original has a space inside it; then this search gives -1 and the spaced
                    // forms are tried.
                    int idx = Oldspeech.indexOf(necon[j]);
                    if (idx != -1) {
                        Oldspeech = Oldspeech.substring(0, idx) + "네콘" + Oldspeech.substring(idx + necon[j].length(), Oldspeech.length());
                        MLog.w("==> key \uc5d0 \ub9de\ucdb0 speech \uc7ac \uc870\ub9bd : " + Oldspeech);
                    } else {
                        // The keyword may have been recognised with a space in between
                        String[] spaceKeyWords = {"\ub0b4 \ud3f0", "\ub124 \ud3f0", "\ub0b4 \uafc8", "\ub124 \uafc8",
                                "\ub0b4 \uac70", "\ub124 \uac70", "\ub124 \uaebc", "\ub0b4 \uaebc", "\ub0b4 \uac74",
                                "\ub124 \uac74", "\ub0b4 \ucf58", "\ub124 \ucf58", "\ub0b4 \uaec0", "\ub124 \uaec0",
                                "\ub0b4 \ucf69", "\ub124 \ucf69"};
                        int spaceKeySize = spaceKeyWords.length;
                        MLog.w("==> \ub744\uc5b4\uc4f0\uae30 \uac80\uc0c9");
                        // This loop does not stop at a match: the first occurrence of every listed
                        // spaced form is replaced.
                        for (int i = 0; i < spaceKeySize; i++) {
                            String spaceWord = spaceKeyWords[i];
                            if (Oldspeech.indexOf(spaceWord) != -1) {
                                int spaceIdx = Oldspeech.indexOf(spaceWord);
                                if (spaceIdx != -1) {
                                    Oldspeech = Oldspeech.substring(0, spaceIdx) + "네콘" + Oldspeech.substring(spaceIdx + spaceWord.length(), Oldspeech.length());
                                    MLog.w("==> key \uc5d0 \ub9de\ucdb0 speech \uc7ac \uc870\ub9bd2 : " + Oldspeech);
                                }
                            }
                        }
                    }

                    // Debug builds, or the "_TOAST" preference, show the text before and after the
                    // change; otherwise only the corrected text is shown.
                    if (show) { // 입·출력 토스트 메시지에 들어가는 구분
                        String sttToastKeywordShow = KEY_SPEECH_NAME + "_TOAST";
                        boolean sttToastKeywordShowDefVal = !ApplicationClass.DEBUG;
                        boolean sttToastKeywordShowPrefs = Prefs.getInstance().get(sttToastKeywordShow, sttToastKeywordShowDefVal);
                        if (ApplicationClass.DEBUG || sttToastKeywordShowPrefs) {
                            Toast.makeText(context, "\uc778\uc2dd : " + recognized + "\n\n\ubcc0\uacbd : " + Oldspeech, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, Oldspeech, Toast.LENGTH_LONG).show();
                        }
                    }
                    return Oldspeech;
                }
            }
        }
        // Reached when no variant matches, so the original text comes back unchanged.
        return Oldspeech;
    }
}
