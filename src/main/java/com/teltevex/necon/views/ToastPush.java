/*
 * Shows a custom sensor-alert toast on the main thread and, depending on a per-device notification
 * setting, plays a sound, speaks text or vibrates. show() picks the layout, fills in the title,
 * message and icon, then chooses between playSound, playSoundSiren and playTTS from the icon, the
 * message text and stored preferences. The three play methods share the static MEDIA_PLAYER,
 * TTS_PLAYER and audio manager: each stops what is sounding before it starts, and a looping
 * request is dropped while anything is already sounding. show() sets mMaxVol before playing; when
 * it is not -1, the music stream is raised to it and restored afterwards from a saved volume.
 */
package com.teltevex.necon.views;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.R;
import com.teltevex.necon.sensor.SensorAlertActivity;
import com.teltevex.necon.util.MLog;

import java.util.HashMap;
import java.util.Locale;

public class ToastPush {
	/**
	 * CONTEXT and mAudioManager are assigned on every show() call and read by the play methods, so
	 * those methods rely on show() having run at least once.
	 */
	public static Context CONTEXT;
	/**
	 * Music volume captured only when no MediaPlayer exists yet; put back when a clip finishes
	 * while mMaxVol is set.
	 */
	protected static int mSaveALMVol;
	/**
	 * Music volume captured before a new speech engine starts; put back after a non-looping
	 * utterance while mMaxVol is set.
	 */
	private static int mSaveTTSVol;
	public final static int ALERT_SILENT = 0;
	public final static int ALERT_SOUNT = 1;
	public final static int ALERT_VIBRATION = 2;
	public final static int ALERT_SOUND_VIBRATION = 3;
	public static MediaPlayer MEDIA_PLAYER;
	private static TextToSpeech TTS_PLAYER;
	public static Toast T;
	private static SensorAlertActivity sen;
	/**
	 * -1 means leave the volume alone, otherwise it is the target music volume; with a stream
	 * maximum of 15, security-mode changes use 15/2 = 7 and door or motion alerts use 15.
	 */
	protected static int mMaxVol = -1;
	protected static AudioManager mAudioManager;
	
	
	/**
	 * Passes an empty makecode, so in the branch that tests makecode this overload always speaks
	 * the intrusion text instead of playing the alarm tone.
	 */
	public static void show(Context context, int DrawId, String Title, String Msg, String DeviceId, String DeviceName) {
		show(context, "", DrawId, Title, Msg, DeviceId, DeviceName);
	}
	
	public static void show(Context context, String makecode, int DrawId, String Title, String Msg, String DeviceId, String DeviceName) {
		CONTEXT = context;
		mAudioManager = (AudioManager) CONTEXT.getSystemService(Context.AUDIO_SERVICE);
		
		// Posting to the main looper lets callers use any thread; the toast and all sound choices
		// run later on the UI thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// One Toast is reused across calls; its view is replaced further down on every
				// alert.
				if(T == null){
					T = new Toast(CONTEXT);
				}
				
				LayoutInflater vi = (LayoutInflater) CONTEXT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v = vi.inflate(R.layout.sensor_alert_toast, null);
				
				// Packages whose name contains "watchcop" use the alternate layout and the first
				// inflation is thrown away; both layouts must provide the three ids looked up
				// below.
				if(context.getPackageName().contains("watchcop")){
					v = vi.inflate(R.layout.nsok_sensor_alert_toast, null);
				}
				
				
				TextView title = (TextView) v.findViewById(R.id.dialog_sensor_alert_title);
				String titleText;
				if(Title != null && !Title.isEmpty()) {
					// Spaces become non-breaking spaces, so the TextView does not wrap between
					// words; later text checks see this replaced string.
					titleText = Title.replace(" ", "\u00A0");
				}else {
					titleText = "";
				}
				title.setText(titleText);
				
				TextView txt = (TextView) v.findViewById(R.id.dialog_sensor_alert_txt);
				String msgText;
				if(Msg != null && !Msg.isEmpty()) {
					msgText = Msg.replace(" ", "\u00A0");
				}else {
					msgText = "";
				}
				txt.setText(msgText);
				
				ImageView img = (ImageView) v.findViewById(R.id.dialog_sensor_alert_img);
				img.setImageResource(DrawId);
				
				
				final String uid = ApplicationClass.getInstance().prefs().get("uid");
				// alertType follows the ALERT_ constants: 1 or 3 plays a sound, 2 or 3 vibrates, and 0
				// does neither.
				int alertType = ApplicationClass.getInstance().prefs().getNotificationInfo(uid, DeviceId, DeviceName, 1);
				
				MLog.d("UID:" + uid, "SID:" + DeviceId, "SEID:" + DeviceName, alertType);
				MLog.d("ToastPush Action = " + makecode);
				
				String rc = String.valueOf(R.string.buyer_code);
				MLog.i("요거 buyercode " + rc);
				if(alertType == ALERT_SOUNT || alertType == ALERT_SOUND_VIBRATION){
					// Reset on each alert so a raised volume from an earlier alert does not carry
					// over; only the security-mode and door/motion branches set it again.
					mMaxVol = -1;
					// Security-mode icons: the max-volume preference defaults to true (half of
					// max), and the sound preference defaults to false, which gives the spoken
					// on/off message.
					if(DrawId == R.drawable.c_notice_security_on || DrawId == R.drawable.c_notice_security_off) {
                        // 보안모드 변경시
                        if(ApplicationClass.getInstance().prefs().get("PRE_SECURITY_MODE_ONOFF_MAX_VOL", true)){	// 볼륨 최대로 설정했으면
                            mMaxVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/2;
                        }

                        // 보안모드 변경 사운드 설정했냐
                        if(ApplicationClass.getInstance().prefs().get("PRE_SECURITY_MODE_ONOFF_SOUND", false)){
                            playSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), false);
                        }else{
                            if(DrawId == R.drawable.c_notice_security_on) { // 보안모드 켜졌을때
                                playTTS(CONTEXT.getString(R.string.securitymode_on), false);
						    }else { // 보안모드 꺼졌을때
                                playTTS(CONTEXT.getString(R.string.securitymode_off), false);
						    }
                        }
                    }else {
                         // Checked before the icon, so a message containing this word plays the
                         // notification tone even for door or motion icons, with mMaxVol left at
                         // -1.
                         if(msgText.contains("닫고")
                                 ) {
                             playSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), false);
						 }else if(DrawId == R.drawable.c_notice_door
								 || DrawId == R.drawable.c_notice_motion){
					 	    // 도어or모션일때 최대볼륨 설정했냐
					 	    if(ApplicationClass.getInstance().prefs().get("PRE_SECURITY_DETECTION_MAX_VOL", true)){
                                mMaxVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            }

                            // INTRUSION_DETECTION_SOUND 0 plays the beep clip, 1 speaks the
                            // intrusion text, 2 plays the other raw clip, and any other value
                            // plays nothing; an alarm type of false makes the chosen sound loop.
                            if(context.getPackageName().contains("watchcop")) {		// watchcop 패키지면 싸이렌 사운드 추가
					 			new ApplicationClass();
								int isound = ApplicationClass.getInstance().prefs().get("INTRUSION_DETECTION_SOUND", 0);		// 침입감지시 설정된 사운드 불러옴
								boolean ialarm = ApplicationClass.getInstance().prefs().get("INTRUSION_DETECTION_ALARMTYPE", true);			// 침입감지시 알람유형 설정된거 불러옴 (false면 반복 재생)
								if(isound == 0) {
									if(ialarm) {
										playSoundSiren(R.raw.alert_beep1, false);
									}else {
										playSoundSiren(R.raw.alert_beep1, true);
									}
								}else if(isound == 1) {
									if(ialarm) {
										playTTS(CONTEXT.getString(R.string.intrusion_detected), false);
									}else {
										playTTS(CONTEXT.getString(R.string.intrusion_detected), true);
									}
								}else if(isound == 2) {
									if(ialarm) {
										playSoundSiren(R.raw.cop_sound, false);
									}else {
										playSoundSiren(R.raw.cop_sound, true);
									}
								}
							}else if(ApplicationClass.getInstance().prefs().get("PRE_SECURITY_DETECTION_SOUND", false)){
					 	        // 사운드 울릴 조건 있으면
                                playSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), false);
                            }else {
					 			// makecode "1" plays the alarm ringtone; any other value speaks
					 			// the intrusion text.
					 			if(makecode.equals("1")) {
					 				playSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), false);
					 			}else {
					 				playTTS(CONTEXT.getString(R.string.intrusion_detected), false);
					 			}
								
							}
						 }else {
                             // Any other icon plays the default notification tone at the current
                             // volume.
                             playSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), false);
						 }
                    }
				}
				// Vibration runs apart from the sound branch, for 1000 ms.
				if(alertType == ALERT_VIBRATION || alertType == ALERT_SOUND_VIBRATION){
					ApplicationClass.getInstance().vibrator().vibrate(1000);
				}
				T.setView(v);
				T.setGravity(Gravity.CENTER_VERTICAL, 0, 0);// 위치
	            T.setDuration(Toast.LENGTH_SHORT);
	            T.show();
			}
			
		});
	}
	
	// 싸이렌 사운드 재생
	public static void playSoundSiren(int id, final boolean loop) {
		// A looping request is ignored while media or speech is already sounding, so an active
		// looped alarm is not restarted; a non-looping request always interrupts.
		if((MEDIA_PLAYER != null && MEDIA_PLAYER.isPlaying() && loop) || (TTS_PLAYER != null && TTS_PLAYER.isSpeaking() && loop))
			return;
		
		try {
			if (TTS_PLAYER != null && TTS_PLAYER.isSpeaking()) {
				TTS_PLAYER.stop();
			}
			if (MEDIA_PLAYER != null) {
				if (MEDIA_PLAYER.isPlaying()) {
					MEDIA_PLAYER.stop();
				}
				MEDIA_PLAYER.reset();
				MEDIA_PLAYER.release();
			}else{
				// The volume is saved only when no player exists, so replacing a player that
				// raised the volume keeps the first, unraised value for restoring.
				mSaveALMVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			}
			if(mMaxVol != -1)
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mMaxVol, AudioManager.FLAG_PLAY_SOUND);
			
			// Builds a fresh player from the raw resource id, since the previous one was released
			// above.
			MEDIA_PLAYER = MediaPlayer.create(CONTEXT, id);
				
			if (loop) {
				MEDIA_PLAYER.setLooping(true);
			} else {
				MEDIA_PLAYER.setLooping(false);
			}
			MEDIA_PLAYER.start();
			
			// A looping player never completes, so its raised volume is restored only when playTTS
			// later stops it.
			MEDIA_PLAYER.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mp){
					if(mMaxVol != -1){
						mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSaveALMVol, AudioManager.FLAG_PLAY_SOUND);
					}
				}
			});
        }catch(Exception e) {
            e.printStackTrace();
        }
	}
	
	public static void playSound(Uri uri, final boolean loop) {
		// Same flow as playSoundSiren, but the player is built from a Uri.
		if((MEDIA_PLAYER != null && MEDIA_PLAYER.isPlaying() && loop) || (TTS_PLAYER != null && TTS_PLAYER.isSpeaking() && loop))
			return;
		 
		try {
			if(TTS_PLAYER != null && TTS_PLAYER.isSpeaking()) {
				TTS_PLAYER.stop();
			}
			if (MEDIA_PLAYER != null) {
				if (MEDIA_PLAYER.isPlaying()) {
					MEDIA_PLAYER.stop();
				}
				MEDIA_PLAYER.reset();
				MEDIA_PLAYER.release();
			}else{
				mSaveALMVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			}
			if(mMaxVol != -1)
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mMaxVol, AudioManager.FLAG_PLAY_SOUND);
			
			// Failures here or in start() end in the catch below, so no sound plays and the volume
			// may stay raised.
			MEDIA_PLAYER = MediaPlayer.create(CONTEXT, uri);
				
			if (loop) {
				MEDIA_PLAYER.setLooping(true);
			} else {
				MEDIA_PLAYER.setLooping(false);
			}
			MEDIA_PLAYER.start();
			
			MEDIA_PLAYER.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mp){
					if(mMaxVol != -1){
						mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSaveALMVol, AudioManager.FLAG_PLAY_SOUND);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void playTTS(final String strMSG, final boolean loop) {
        if ((MEDIA_PLAYER != null && MEDIA_PLAYER.isPlaying() && loop) ||
            (TTS_PLAYER != null && TTS_PLAYER.isSpeaking() && loop))
            return;

		try{
            // The player is released and nulled so the next playSound or playSoundSiren takes a
            // fresh volume snapshot; volume is restored here only if it was playing.
            if (MEDIA_PLAYER != null) {
                if (MEDIA_PLAYER.isPlaying()) {
                    MEDIA_PLAYER.stop();
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSaveALMVol, AudioManager.FLAG_PLAY_SOUND);
                }
                MEDIA_PLAYER.release();
                MEDIA_PLAYER = null;
            }
            if (TTS_PLAYER != null) {
                if (TTS_PLAYER.isSpeaking()) {
                    TTS_PLAYER.stop();
                } else {
                    // The volume is saved only when the engine is idle, so interrupting a raised
                    // utterance keeps the earlier value.
                    mSaveTTSVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                }
                TTS_PLAYER.shutdown();
            } else {
                mSaveTTSVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }

            // A new engine is created each call; the volume raise, language and speech wait for
            // its asynchronous init callback.
            TTS_PLAYER = new TextToSpeech(CONTEXT, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (mMaxVol != -1) {
						mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mMaxVol, AudioManager.FLAG_PLAY_SOUND);
					}
                    TTS_PLAYER.setLanguage(Locale.KOREA);
                    HashMap<String, String> myHashAlarm = new HashMap();
                    myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
                    // QUEUE_FLUSH drops anything queued, and the utterance id is what makes the
                    // progress callbacks below fire.
                    TTS_PLAYER.speak(strMSG, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
                }
            });

            TTS_PLAYER.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String s) {
                }

                @Override
                public void onDone(String s) {
                    // Looping repeats the text each time it finishes; otherwise the engine is
                    // stopped and shut down and the saved volume is put back.
                    if (loop) {
                        HashMap<String, String> myHashAlarm = new HashMap();
                        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
                        TTS_PLAYER.speak(strMSG, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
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
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
