/*
 * Shows a full-screen sensor alert over the lock screen and plays a chosen sound when a push
 * arrives, then on confirm loads the user's station list and opens the main screen on the station
 * that sent the push. onCreate reads the launching intent's extras into fields, fills the views,
 * picks sound settings from preferences, and wakes the device. onResume plays the alert and
 * registers a receiver, so later pushes reuse the same screen and replay through the same sound
 * paths. Beep, siren and speech playback share one static media player, one static speech engine
 * and a saved stream volume to restore afterwards. The OK button posts a request with Volley,
 * rebuilds the local station list from the JSON reply, and passes a mode to the main activity.
 */
package com.teltevex.necon.sensor;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.R;
import com.teltevex.necon.necon.NECON;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.ToastPush;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one alert at a time; its push fields come from the launching intent and are overwritten by
 * each broadcast while the screen is visible.
 */
public class SensorAlertActivity extends AbstractActivity implements View.OnClickListener {

    /**
     * Registered in onResume and unregistered in onPause, so it only receives broadcasts while
     * this screen is in front; each push refreshes the text and icon and replays the alert sound.
     */
    protected BroadcastReceiver mPushReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action 	= intent.getAction();
            Bundle extras  	= intent.getExtras();

            MLog.w("==> SENSOR ACTION " + action);

            if (extras != null) {
                // SID and SEID are updated before any playback because playSound and
                // playSoundSiren use them to look up the per-sensor notification type.
                mPushSID  			= getBundleExtra(extras, "SID", "");
                mPushSEID  			= getBundleExtra(extras, "SEID", "");
                // The broadcast TYPE only reaches setViews for the icon; the sound branches below
                // still test mPushType, which is set in onCreate from the launching intent.
                String type 		= getBundleExtra(extras, "TYPE", "0");
                String title 		= getBundleExtra(extras, "TITLE", "Alert");
                String alert 		= getBundleExtra(extras, "ALERT", "Necon Station Push");
                setViews(action, type, title, alert);

                // The preference defaults to true; true plays the alert once, false makes it loop
                // until replaced or released.
                boolean alarmType		= app().prefs().get(INTRUSION_DETECTION_ALARMTYPE, true);

                // Package-name check selects one of two sound schemes; the same check chooses the
                // layout in setContentAlertView.
                if (getBaseContext().getPackageName().contains("watchcop")) {
                    MLog.i("buyer_code= " + R.string.buyer_code + " , 왓치캅 인식");
                    // Must run before the branches below, since it refreshes mMaxVol and the mode
                    // fields they read.
                    soundPlayModeWC();

                    // Types 1, 2, 16 and 17 are the intrusion types; every intrusion check in this
                    // class uses the same four strings.
                    if(mPushType.equals("2") || mPushType.equals("1") || mPushType.equals("17") || mPushType.equals("16")) {
                        // Mode values read from INTRUSION_DETECTION_SOUND: 0 is the beep clip, 1
                        // is spoken text, 2 is the siren clip; any other value plays nothing.
                        if(mSoundModeWC == 0) {
                            if(alarmType)
                                playSound(false);
                            else {
                                playSound(true);
                            }
                        }
                        else if (mSoundModeWC == 1) {
                            if(alarmType)
                                playTTS(getString(R.string.intrusion_detected), false);
                            else
                                playTTS(getString(R.string.intrusion_detected), true);
                        }
                        else if (mSoundModeWC == 2) {
                            if(alarmType)
                                playSoundSiren(false);
                            else
                                playSoundSiren(true);
                        }
                    }
                    else if (mPushType.equals("on")) {
                        // For security mode on/off, the sound flag chooses the beep clip,
                        // otherwise the on or off message is spoken; these never loop.
                        if(mSoundMode) {
                            playSound(false);
                        } else {
                            playTTS(getString(R.string.securitymode_on), false);
                        }
                    } else if (mPushType.equals("off")) {
                        if(mSoundMode) {
                            playSound(false);
                        } else {
                            playTTS(getString(R.string.securitymode_off), false);
                        }
                    }
                }
                else {

                    MLog.i("buyer_code= " + R.string.buyer_code + " , 네콘으로 인식");
                    soundPlayMode();


                    // In this scheme a true sound flag plays the beep for every type, and types
                    // that match no branch also fall back to the beep.
                    if(mSoundMode) {
                        playSound(false);
                    } else {
                        if(mPushType.equals("2") || mPushType.equals("1") || mPushType.equals("17") || mPushType.equals("16")) {
                            playTTS(getString(R.string.intrusion_detected), false);
                        } else if (mPushType.equals("on")) {
                            playTTS(getString(R.string.securitymode_on), false);
                        } else if (mPushType.equals("off")) {
                            playTTS(getString(R.string.securitymode_off), false);
                        } else {
                            playSound(false);
                        }
                    }
                }

                MLog.i("mPushType=" + mPushType);
            }

            // The action checks only log; all handling happens above for any action that carries
            // extras.
            if (action.equals("com.teltevex.necon.ACTION_SENSOR_PUSH")) {
                MLog.w("==> SENSOR ACTION");
            }
            else if (action.equals("com.teltevex.necon.ACTION_CHANGE_SENSOR_ALERT")) {
                MLog.w("==> SENSOR CHANG ACTION");
            }
            else if (action.equals("com.teltevex.necon.ACTION_SECURITY_ALARM")) {

            }
        }
    };

    /**
     * Tag passed to the partial wake lock taken in onCreate.
     */
    public static final String WAKE_LOCK_TAG		= "mywakeLockTag:com.teltevex.necon.WakeLock";
    /**
     * Acquired in onCreate and released either by Cancel or after the station list opens the main
     * screen.
     */
    private PowerManager.WakeLock mWakeLock;
    private ImageView 	mImage;
    private TextView mTitleView, mTextView;
    private Button mOK, mCancel;
    /**
     * Kept so the anonymous Volley listeners can pass this activity as a Context or ComponentName
     * source.
     */
    private SensorAlertActivity self;
    /**
     * ACTION extra of the launching intent, default "1"; "1" lets setViews use TYPE as an icon
     * index and "10" switches the main-screen mode chosen after OK.
     */
    private String mPushAction;
    protected String mPushSID;
    protected String mPushSEID;
    /**
     * TYPE extra, default "0"; intrusion types are "1", "2", "16", "17", and "on"/"off" are
     * security mode changes.
     */
    private String mPushType;
    private ImageView mEffectImage;

    /**
     * Preference key set true while the screen is resumed or created, and false in onPause and
     * onDestroy.
     */
    public static final String	SensorAlertActivityISRUN		= "SENSORALER_ACTIVITY_ISRUN";

    /**
     * Static, so it is shared with the media and speech callbacks and kept across instances;
     * assigned in onCreate before any volume reads.
     */
    protected static AudioManager mAudioManager;
    /**
     * Music stream volume captured before the first clip starts, restored when a non-looping clip
     * completes.
     */
    protected static int mSaveALMVol;
    /**
     * Volume to restore after non-looping speech, captured only when an existing engine is idle.
     */
    private static int mSaveTTSVol;
    /**
     * -1 means do not change the volume; once set by soundPlayMode or soundPlayModeWC the static
     * value also holds for later instances.
     */
    private static int mMaxVol = -1;
    /**
     * Replaced on each playSound, playSoundSiren or playTTS call: the old player is stopped and
     * released first, so at most one clip from this field plays.
     */
    public MediaPlayer MEDIA_PLAYER;
    /**
     * Static engine recreated on each playTTS call and shut down in onDestroy.
     */
    public static TextToSpeech TTS_PLAYER;

    /**
     * true chooses the beep clip over spoken text; read from a different preference key for
     * intrusion and for on/off types.
     */
    private static boolean mSoundMode;
    /**
     * Sound scheme value 0, 1 or 2 used only on the package-name branch; see the receiver for what
     * each value plays.
     */
    private static int mSoundModeWC;

    public static final String	INTRUSION_DETECTION_SOUND		= "INTRUSION_DETECTION_SOUND";
    public static final String	INTRUSION_DETECTION_ALARMTYPE	= "INTRUSION_DETECTION_ALARMTYPE";

    /**
     * Looping fade animation for the effect image, started once in onCreate.
     */
    private Animation mBlinkAnimation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

            // Must come before setContentAlertView, since a window feature can only be requested
            // before content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentAlertView();
            // Keep the screen on, dismiss the keyguard and show over the lock screen so the alert
            // is visible on a locked device.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            KeyguardManager keyguardManager = (KeyguardManager)   getSystemService(Context.KEYGUARD_SERVICE);
            KeyguardManager.KeyguardLock lock = keyguardManager.newKeyguardLock("WAKE_LOCK_TAG");
            lock.disableKeyguard();

            // Set before soundPlayMode below, which reads the stream maximum through it.
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time and ON_AFTER_RELEASE keeps
            // it lit briefly after release; the lock stays held until Cancel or a successful
            // station lookup.
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, WAKE_LOCK_TAG);
            mWakeLock.acquire();

            self = this;
            mTitleView 		= (TextView)findViewById(R.id.dialog_sensor_alert_title);
            mTextView 		= (TextView)findViewById(R.id.dialog_sensor_alert_txt);
            mImage 			= (ImageView)findViewById(R.id.dialog_sensor_alert_img);

            mEffectImage   = (ImageView)findViewById(R.id.dialog_sensor_alert_img_effect);

            mOK 					= (Button)findViewById(R.id.dialog_sensor_alert_ok);
            mOK.setOnClickListener(this);
            mCancel 				= (Button)findViewById(R.id.dialog_sensor_alert_cancel);
            mCancel.setOnClickListener(this);

            // Runs after the layout is set so the window stretches to the full display behind the
            // dialog content.
            setDialogSize();

            mBlinkAnimation = AnimationUtils.loadAnimation(this,R.anim.fade_in_out_reverse);
            mEffectImage.startAnimation(mBlinkAnimation);

            Bundle extras  	= getIntent().getExtras();
            // Without extras the push fields stay null, and onResume's string comparisons on
            // mPushType need it to be set.
            if (extras != null) {
                mPushAction	   		= getBundleExtra(extras, "ACTION", "1");
                mPushSID  			= getBundleExtra(extras, "SID", "");
                mPushSEID  			= getBundleExtra(extras, "SEID", "");
                mPushType 			= getBundleExtra(extras, "TYPE", "0");
                String title 		= getBundleExtra(extras, "TITLE", "Alert");
                String alert 		= getBundleExtra(extras, "ALERT", "Necon Station Push");
                MLog.i("buyercode correct??: " + getBaseContext().getPackageName());
                // Playback is left to onResume, which always follows onCreate; here only the sound
                // settings are loaded.
                setViews(mPushAction, mPushType, title, alert);

                if (getBaseContext().getPackageName().contains("watchcop")) {
                    soundPlayModeWC();
                } else {
                    soundPlayMode();
                }
            }

            app().prefs().put(SensorAlertActivityISRUN, true);
    }

    /**
     * Loads sound settings for the non-package-marker scheme from preferences. Example: with an
     * intrusion type and the max-volume preference at its default true, a stream maximum of 15
     * gives mMaxVol 15; for "on" or "off" the same maximum gives 15/2 = 7. Other types leave
     * mMaxVol and mSoundMode unchanged from earlier calls.
     */
    protected void soundPlayMode() {
        if(mPushType.equals("2") || mPushType.equals("1") || mPushType.equals("17") || mPushType.equals("16")) {
            // When the max-volume preference is false, mMaxVol keeps its previous static value,
            // which is -1 only if never set.
            if(ApplicationClass.getInstance().prefs().get("PRE_SECURITY_DETECTION_MAX_VOL", true)) {
                mMaxVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            }

            mSoundMode 			= ApplicationClass.getInstance().prefs().get("PRE_SECURITY_DETECTION_SOUND", false);
        }
        else if (mPushType.equals("on") || mPushType.equals("off")) {
            if(ApplicationClass.getInstance().prefs().get("PRE_SECURITY_MODE_ONOFF_MAX_VOL", true)) {
                mMaxVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/2;
            }

            mSoundMode 			= ApplicationClass.getInstance().prefs().get("PRE_SECURITY_MODE_ONOFF_SOUND", false);
        }
    }

    /**
     * Same volume rules as soundPlayMode, but intrusion types set the numeric sound scheme in
     * mSoundModeWC instead of the true/false beep flag.
     */
    protected void soundPlayModeWC() {
        if(mPushType.equals("2") || mPushType.equals("1") || mPushType.equals("17") || mPushType.equals("16")) {
            if (ApplicationClass.getInstance().prefs().get("PRE_SECURITY_DETECTION_MAX_VOL", true)) {
                mMaxVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            }

            mSoundModeWC = app().prefs().get(INTRUSION_DETECTION_SOUND, 0);
        } else if (mPushType.equals("on") || mPushType.equals("off")) {
            if(ApplicationClass.getInstance().prefs().get("PRE_SECURITY_MODE_ONOFF_MAX_VOL", true)) {
                mMaxVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/2;
            }

            mSoundMode = ApplicationClass.getInstance().prefs().get("PRE_SECURITY_MODE_ONOFF_SOUND", false);
        }
    }

    /**
     * Must run before any findViewById; both layouts are expected to contain the same view ids.
     */
    protected void setContentAlertView() {
        if (getBaseContext().getPackageName().contains("watchcop")) {
            setContentView(R.layout.nsok_sensor_alert_dialog);
        }
        else {
            setContentView(R.layout.sensor_alert_dialog);
        }
    }

    /**
     * Fills the title, message and icon. Spaces become non-breaking spaces so the text views do
     * not break lines at them. The icon index comes from TYPE only when action is "1": type "17"
     * picks entry 17 of the icon array, while a non-numeric type such as "on" throws in parseInt
     * and falls back to entry 0.
     */
    protected void setViews(String action, String type, String title, String alert) {
        mTitleView.setText(title.replace(" ", "\u00A0"));
        mTextView.setText(alert.replace(" ", "\u00A0"));

        int index = 0;
        int RID = 0;

        try {
            if(action.equals("1")) {
                index = Integer.parseInt(type);
            } else {
                index = 0;
            }
        } catch (Exception exc) {
            index = 0;
        }

        // The typed array is recycled right after reading because TypedArray objects are pooled
        // and must not be used after recycle.
        TypedArray imgs = getResources().obtainTypedArray(R.array.sensor_type_alert_popup_icons);
        // If the entry at index is not a resource, the temperature icon is used as the default.
        RID = imgs.getResourceId(index, R.drawable.c_notice_p_temperature);
        imgs.recycle();

        try {
            mImage.setImageResource(RID);
        } catch (Exception exc) {
            mImage.setImageResource(R.drawable.c_notice_p_temperature);
        }
    }

    /**
     * Plays the alert each time the screen comes to the front, using settings loaded by onCreate
     * or a receiver call, and then starts listening for further pushes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Sets the running flag back to true, since onPause clears it.
        app().prefs().put(SensorAlertActivityISRUN, true);

        // Same rule as the receiver: true plays once, false loops.
        boolean alarmType		= app().prefs().get(INTRUSION_DETECTION_ALARMTYPE, true);

        if (getBaseContext().getPackageName().contains("watchcop")) {
            // Mirrors the receiver's package-marker branch: scheme 0 beep, 1 speech, 2 siren, with
            // the alarm type choosing single or looping playback.
            if(mPushType.equals("2") || mPushType.equals("1") || mPushType.equals("17") || mPushType.equals("16")) {
                MLog.i("SensorAlertActivity.java, onResume : " + R.string.buyer_code);
                if(mSoundModeWC == 0) {
                    if(alarmType)
                        playSound(false);
                    else {
                        playSound(true);
                    }
                }
                else if (mSoundModeWC == 1) {
                    if(alarmType)
                        playTTS(getString(R.string.intrusion_detected), false);
                    else
                        playTTS(getString(R.string.intrusion_detected), true);
                }
                else if (mSoundModeWC == 2) {
                    if(alarmType)
                        playSoundSiren(false);
                    else
                        playSoundSiren(true);
                }
            }
            else if (mPushType.equals("on")) {
                if(mSoundMode) {
                    playSound(false);
                } else {
                    playTTS(getString(R.string.securitymode_on), false);
                }
            } else if (mPushType.equals("off")) {
                if(mSoundMode) {
                    playSound(false);
                } else {
                    playTTS(getString(R.string.securitymode_off), false);
                }
            }
        } else {
            // Mirrors the receiver's other branch: the beep when the sound flag is set or the type
            // is unknown, otherwise the matching spoken message.
            if(mSoundMode) {
                playSound(false);
            } else {
                if (mPushType.equals("2") || mPushType.equals("1") || mPushType.equals("17") || mPushType.equals("16")) {
                    playTTS(getString(R.string.intrusion_detected), false);
                } else if (mPushType.equals("on")) {
                    playTTS(getString(R.string.securitymode_on), false);
                } else if (mPushType.equals("off")) {
                    playTTS(getString(R.string.securitymode_off), false);
                } else {
                    playSound(false);
                }
            }
        }

        // The same three actions the receiver inspects.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.teltevex.necon.ACTION_SENSOR_PUSH");
        filter.addAction("com.teltevex.necon.ACTION_CHANGE_SENSOR_ALERT");
        filter.addAction("com.teltevex.necon.ACTION_SECURITY_ALARM");
        // From API 33 a runtime receiver must state its export mode; RECEIVER_NOT_EXPORTED limits
        // it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mPushReceive, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mPushReceive, filter);
        }
    }

    /**
     * Stops the clip and the receiver while the screen is hidden; onResume restarts both.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (MEDIA_PLAYER != null) {
            MEDIA_PLAYER.release();
        }

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // which is caught so onPause still clears the running flag.
        try {
            unregisterReceiver(mPushReceive);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        app().prefs().put(SensorAlertActivityISRUN, false);
    }

    /**
     * Plays the siren clip, and or vibrates, depending on the notification type saved for the
     * user, station SID and sensor SEID, which defaults to sound only. Before starting, it stops
     * any speech, releases any earlier clip, saves the current volume if no clip was held, and
     * raises the volume when mMaxVol is set.
     */
    protected void playSoundSiren(boolean loopState) {
        MLog.w("==> playSoundSiren");

        String  uid 			= app().prefs().get("uid");
        int notificationType	= app().prefs().getNotificationInfo(uid, mPushSID, mPushSEID, ToastPush.ALERT_SOUNT);

        if (notificationType == ToastPush.ALERT_SOUNT || notificationType == ToastPush.ALERT_SOUND_VIBRATION) {
            try {
                // && binds tighter than ||, so this returns only when looping is requested and
                // either the clip or the speech is already running, leaving that loop going.
                if (MEDIA_PLAYER != null && MEDIA_PLAYER.isPlaying() && loopState || TTS_PLAYER != null && TTS_PLAYER.isSpeaking() && loopState) {
                    return;
                } else {
                    if(TTS_PLAYER != null && TTS_PLAYER.isSpeaking()) {
                        TTS_PLAYER.stop();
                    }

                    if (MEDIA_PLAYER != null) {
                        if(MEDIA_PLAYER.isPlaying()) {
                            MEDIA_PLAYER.stop();
                        }
                        MEDIA_PLAYER.release();
                        MEDIA_PLAYER  = null;
                    }
                    else {
                        // Volume is saved only when no player is held, so a replacement clip does
                        // not save the already raised level as the one to restore.
                        mSaveALMVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    }

                    if (mMaxVol != -1) {
                        mAudioManager.setStreamVolume (
                                AudioManager.STREAM_MUSIC,
                                mMaxVol, AudioManager.FLAG_PLAY_SOUND);
                    }

                    MEDIA_PLAYER = MediaPlayer.create(this, R.raw.cop_sound);
                    MEDIA_PLAYER.start();

                    // Looping set after start still applies; a looping player does not reach
                    // completion, so the volume stays raised until the player is released.
                    if (loopState) {
                        MEDIA_PLAYER.setLooping (true);
                    } else {
                        MEDIA_PLAYER.setLooping (false);
                    }

                    // Restores the saved volume when a single play ends; skipped when mMaxVol is
                    // -1 because the volume was never changed.
                    MEDIA_PLAYER.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            if (mMaxVol != -1) {
                                mAudioManager.setStreamVolume(
                                        AudioManager.STREAM_MUSIC,
                                        mSaveALMVol, AudioManager.FLAG_PLAY_SOUND);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                MEDIA_PLAYER.release();
                MEDIA_PLAYER  = null;
                MLog.w("==> playsoundsiren exc");
                playSoundSiren(loopState);
                e.printStackTrace();
            }
        }

        // Vibration is independent of the sound branch: one second for the vibration-only and
        // sound-plus-vibration types.
        if (notificationType == ToastPush.ALERT_VIBRATION || notificationType == ToastPush.ALERT_SOUND_VIBRATION) {
            app().vibrator().vibrate(1000L);
        }
    }

    /**
     * Same steps and rules as playSoundSiren, but plays the beep clip. Example: for
     * sound-plus-vibration with loopState false, the beep plays once at mMaxVol, the volume
     * returns to mSaveALMVol when it completes, and the device vibrates for one second.
     */
    protected void playSound(boolean loopState) {
        MLog.w("==> playSound");

        String  uid 			= app().prefs().get("uid");
        int notificationType	= app().prefs().getNotificationInfo(uid, mPushSID, mPushSEID, ToastPush.ALERT_SOUNT);

        if (notificationType == ToastPush.ALERT_SOUNT || notificationType == ToastPush.ALERT_SOUND_VIBRATION) {
            try {
                // Returns only when looping is asked for and a clip or speech is already running,
                // so a second looping request does not restart the sound.
                if (MEDIA_PLAYER != null && MEDIA_PLAYER.isPlaying() && loopState || TTS_PLAYER != null && TTS_PLAYER.isSpeaking() && loopState) {
                    return;
                } else {
                    if (TTS_PLAYER != null && TTS_PLAYER.isSpeaking()) {
                        TTS_PLAYER.stop();
                    }

                    if (MEDIA_PLAYER != null) {
                        if (MEDIA_PLAYER.isPlaying()) {
                            MEDIA_PLAYER.stop();
                        }
                        MEDIA_PLAYER.release();
                        MEDIA_PLAYER = null;
                    } else {
                        mSaveALMVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    }

                    if (mMaxVol != -1) {
                        mAudioManager.setStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                mMaxVol, AudioManager.FLAG_PLAY_SOUND);
                    }

                    MEDIA_PLAYER = MediaPlayer.create(this, R.raw.alert_beep1);
                    MEDIA_PLAYER.start();

                    if (loopState) {
                        MEDIA_PLAYER.setLooping(true);
                    } else {
                        MEDIA_PLAYER.setLooping(false);
                    }

                    MEDIA_PLAYER.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            if (mMaxVol != -1) {
                                mAudioManager.setStreamVolume(
                                        AudioManager.STREAM_MUSIC,
                                        mSaveALMVol, AudioManager.FLAG_PLAY_SOUND);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                MEDIA_PLAYER.release();
                MEDIA_PLAYER = null;
                MLog.w("==> playsound exc");
                playSound(loopState);
                e.printStackTrace();
            }
        }

        if (notificationType == ToastPush.ALERT_VIBRATION || notificationType == ToastPush.ALERT_SOUND_VIBRATION) {
            app().vibrator().vibrate(1000L);
        }
    }

    /**
     * The speech engine holds a connection to the speech service, so it is stopped and shut down
     * here; the running flag is cleared before the superclass call.
     */
    @Override
    protected void onDestroy() {
        if (TTS_PLAYER != null) {
            TTS_PLAYER.stop();
            TTS_PLAYER.shutdown();
        }

        app().prefs().put(SensorAlertActivityISRUN, false);

        super.onDestroy();
    }

    /**
     * Speaks a message through a new speech engine, replacing any clip or earlier engine. Speech
     * starts only in onInit, once the engine is ready, after the volume is raised to mMaxVol. With
     * loopState true, onDone speaks the same text again; otherwise the engine is shut down and the
     * volume set back to mSaveTTSVol.
     */
    protected void playTTS(final String speechMessage, final boolean loopState) {
        try {
            if (MEDIA_PLAYER != null) {
                if (MEDIA_PLAYER.isPlaying()) {
                    MEDIA_PLAYER.stop();
                    // A clip cut short never reaches its completion listener, so its saved volume
                    // is restored here instead.
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSaveALMVol, AudioManager.FLAG_PLAY_SOUND);
                }
                MEDIA_PLAYER.release();
                MEDIA_PLAYER = null;
            }

            if (TTS_PLAYER != null) {
                if(TTS_PLAYER.isSpeaking()) {
                    TTS_PLAYER.stop();
                } else {
                    mSaveTTSVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                }
                TTS_PLAYER.shutdown();
            }

            // The engine binds asynchronously; calling speak before onInit would not play
            // anything.
            TTS_PLAYER = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (mMaxVol != -1) {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mMaxVol, AudioManager.FLAG_PLAY_SOUND);
                    }

                    TTS_PLAYER.setLanguage(Locale.KOREA);
                    HashMap<String, String> myHashAlarm = new HashMap<String, String>();
                    // An utterance id is set so the engine reports progress to the listener below;
                    // without it onDone is not called.
                    myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
                    // QUEUE_FLUSH drops anything still queued so only this message plays.
                    TTS_PLAYER.speak(speechMessage, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
                }
            });

            TTS_PLAYER.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String s) {

                }

                @Override
                public void onDone(String s) {
                    // Looping speech re-queues the same text each time it finishes; it stops only
                    // when a later call or onDestroy shuts the engine down.
                    if (loopState) {
                        HashMap<String, String> myHashAlarm = new HashMap<String, String>();
                        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
                        TTS_PLAYER.speak(speechMessage, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
                    } else {
                        TTS_PLAYER.stop();
                        TTS_PLAYER.shutdown();
                        if (mMaxVol != -1) {
                            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSaveTTSVol, AudioManager.FLAG_PLAY_SOUND);
                        }
                    }
                }

                @Override
                public void onError(String s) {

                }
            });
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Stretches the window to the display's pixel size with a dim color as its background instead
     * of the system dim-behind effect, and keeps the turn-on and lock-screen flags.
     */
    private void setDialogSize() {
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        final int width = dm.widthPixels;
        final int height = dm.heightPixels;

        getWindow().setLayout(width, height);
        getWindow().setBackgroundDrawableResource(R.color.dialog_dim);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    /**
     * OK loads stations and navigates; Cancel releases the wake lock and closes the alert.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch(id) {
            case R.id.dialog_sensor_alert_ok :
                getNeconStationList();
                break;
            case R.id.dialog_sensor_alert_cancel :
                // Cancel is one of the two places that release the wake lock taken in onCreate.
                mWakeLock.release();
                finish();
                break;
            default :
                break;
        }
    }

    /**
     * Posts the user id to the station-list endpoint and rebuilds the local station store from the
     * reply. On success it looks up the station from the push, saves it as the latest selection,
     * connects to it and opens the main activity with a mode; on failure it shows an alert and
     * leaves this screen open.
     */
    private void getNeconStationList() {
        // The progress dialog is dismissed in both the success and error listeners.
        app().showProgressDialog(this, null, false);

        String url = app().serverURL() + "get_station_list.php";

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        MLog.i("get_station_list.php:" + response);

                        try {
                            /**
                             * NECON 조회 하는 API
                             */
                            JSONObject jsonObj 	= new JSONObject(response.toString());
                            String     rcode   	= jsonObj.getString("rcode");

                            // rcode "0" means success; any other code shows the failure alert.
                            if (rcode.equals("0")) {
                                JSONArray rs_data = jsonObj.getJSONArray("data");
                                int count         = rs_data.length();

                                // Stored stations are cleared first, so the list is fully replaced
                                // by the reply rather than merged.
                                app().neconManager().delNecons();

                                // With an empty list nothing is added and no navigation happens;
                                // the dialog is dismissed and the alert stays on screen.
                                if (count > 0)
                                {
                                    for (int i = 0; i < count; i++) {
                                        JSONObject c = rs_data.getJSONObject(i);

                                        //string 부분은 빈값이 들어가도 에러가 나지 않는다(nullpoint아님).
                                        String SID   	                = c.getString("sid");
                                        String NAME  	                = c.getString("name");
                                        String EXTERNAL_IP   	        = c.getString("ip");
                                        // An empty port string is stored as 0 instead of letting
                                        // getInt fail on it.
                                        int    EXTERNAL_PORT 	        = (c.getString("port")).isEmpty() ? 0 : c.getInt("port");
                                        String GRADE					= c.getString("grade");
                                        String MEM_DATE					= c.getString("mem_date");
                                        String NEW_ALERT				= c.getString("new_alert");
                                        String IPMATCHED				= c.getString("ip_matched");
                                        String ISUPGRADE				= c.getString("isupgrade");
                                        String SECU_MODE				= c.getString("secu_mode");
                                        String STATUS					= c.getString("status");
                                        String INTERNAL_IP			    = c.getString("internal_ip");
                                        String ROUTER_MAC			    = c.getString("router_mac");
                                        String MASTER_NAME              = c.getString("master_name");
                                        String ALIVE_TIME               = c.getString("alive_time");
                                        String CUST_ID                  = c.getString("cust_id");
                                        String IS_CUST                  = c.getString("is_cust");

                                        JSONObject extra_device = c.getJSONObject("extra_device");
                                        String GENIE_COUNT = extra_device.getString("genie");

                                        StringBuffer EXTRA_DEVICE = new StringBuffer();

                                        // Builds the extra-device summary. Example: genie count
                                        // "3" gives "genie_3," and the trim below leaves
                                        // "genie_3"; a count of "0" leaves an empty string.
                                        if(!GENIE_COUNT.equals("0")) {
                                            EXTRA_DEVICE.append("genie_" + GENIE_COUNT + ",");
                                        }

                                        String EXTRA_DEVICE_STR = EXTRA_DEVICE.toString();

                                        // drop the trailing comma
                                        if(EXTRA_DEVICE_STR.length() > 0)
                                            EXTRA_DEVICE_STR = EXTRA_DEVICE_STR.substring(0,EXTRA_DEVICE_STR.length()-1);

                                        MLog.d(SID, NAME, EXTERNAL_IP, EXTERNAL_PORT, GRADE, MEM_DATE, NEW_ALERT, IPMATCHED, STATUS, INTERNAL_IP, ROUTER_MAC, MASTER_NAME, ALIVE_TIME, CUST_ID, IS_CUST, EXTRA_DEVICE_STR);

                                        app().neconManager().set(mUID, SID, NAME, EXTERNAL_IP, EXTERNAL_PORT, GRADE, MEM_DATE, NEW_ALERT, IPMATCHED,  ISUPGRADE, SECU_MODE, STATUS, INTERNAL_IP, ROUTER_MAC, MASTER_NAME, ALIVE_TIME, EXTRA_DEVICE_STR);
                                    }

                                    // Lookup uses the SID from the push, so the main screen opens
                                    // on the station that raised the alert.
                                    NECON currentNECON = app().neconManager().get(mUID, mPushSID);
                                    Intent main = new Intent().setComponent(new ComponentName(self, getString(R.string.activity_main)));
                                    // CLEAR_TOP brings an existing main activity to the front and
                                    // removes activities above it instead of stacking another
                                    // copy.
                                    main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                    if (currentNECON != null) {
                                        saveSelectedNeconInfo(currentNECON);

                                        app().connectNecon(self);

                                        // Mode choice: action "10" with type "0" gives 4, any
                                        // other known station gives 1, and a station missing from
                                        // the list gives 0. The raw type is also passed as an
                                        // option for action "10".
                                        if (mPushAction.equals("10")) {
                                            main.putExtra("main_action_mode_option", mPushType);
                                            if (mPushType.equals("0")) {
                                                main.putExtra("main_action_mode", 4);
                                            } else {
                                                main.putExtra("main_action_mode", 1);
                                            }
                                        } else {
                                            main.putExtra("main_action_mode", 1);
                                        }
                                    } else {
                                        main.putExtra("main_action_mode", 0);
                                    }

                                    startActivity(main);
                                    // The wake lock is released after finishing, guarded by isHeld
                                    // because Cancel may already have released it.
                                    finish();

                                    if (mWakeLock.isHeld()) {
                                        mWakeLock.release();
                                    }
                                }
                            } else {
                                app().showAlert(self, R.string.alert, R.string.the_task_failed_desc);
                            }
                        } catch (JSONException e) {
                            // A malformed reply is only logged; the dialog is still dismissed
                            // below and this screen stays open.
                            MLog.e(Log.getStackTraceString(e));
                        }

                        app().dismissDialog();
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        app().dismissDialog();
                        app().showAlert(self, R.string.alert, R.string.failed_to_connect_to_server);
                        MLog.e("Error: " + error.getMessage());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                String format = "uid=%s";
                String param = String.format(Locale.US, format, mUID);

                Map<String, String> params = new HashMap<String, String>();
                params.put("p", Utils.encrypt(param, app().encryptKey()));
                return params;
            }
        };

        // Adding request to request queue
        app().addToRequestQueue(postRequest, "get_station_list.php");
    }

    /**
     * Writes the chosen station's name, address, port, grade, match flag, router address and extra
     * devices to preferences as the latest selection; a null station resets those keys.
     */
    private void saveSelectedNeconInfo(NECON currentNECON) {
        if (currentNECON == null) {
            app().prefs().put("latest_necon_name", "");
            app().prefs().put("latest_necon_sid", "");
            app().prefs().put("latest_necon_external_ip", 0);
            app().prefs().put("latest_necon_external_port", "");
            app().prefs().put("latest_necon_grade", "");
            app().prefs().put("latest_necon_ipmatched", "");
            app().prefs().put("latest_necon_internal_ip", "");
            app().prefs().put("latest_necon_router_mac", "");
            app().prefs().put("latest_necon_extra_device", "");
        } else {
            app().prefs().put("latest_necon_name", currentNECON.getName());
            app().prefs().put("latest_necon_sid", currentNECON.getSID());
            app().prefs().put("latest_necon_external_ip", currentNECON.getExternalIP());
            app().prefs().put("latest_necon_external_port", currentNECON.getExternalPort());
            app().prefs().put("latest_necon_grade", currentNECON.getGrade());
            app().prefs().put("latest_necon_ipmatched", currentNECON.getIPMatched());
            app().prefs().put("latest_necon_internal_ip", currentNECON.getInternalIP());
            app().prefs().put("latest_necon_router_mac", currentNECON.getRouterMAC());
            app().prefs().put("latest_necon_extra_device", currentNECON.getExtraDevice());
        }
    }

    /**
     * Reads a string extra with a fallback; Bundle.getString returns the default for a missing key
     * or a null value, and any exception also returns the default, so callers always get a
     * non-null string when the default is non-null.
     */
    protected String getBundleExtra(Bundle extras, String key, String default_value) {
        String s = default_value;

        try {
            s = extras.getString(key, default_value);
        } catch (Exception exc) {
            s = default_value;
        }

        return s;
    }
}
