/*
 * Runs continuous Korean speech recognition in a background service. onStartCommand saves the
 * current ringer and stream volumes, switches the phone to vibrate on API 23+, and posts RESTART
 * to the handler. From there a loop runs: startListening, then the recognizer callbacks, then
 * RETRY, which stops listening and restarts 300 ms later. Incoming calls and IP camera mic events
 * pause the loop and resume it afterwards. Recognized text is normally checked for the configured
 * assistant name, or a spoken variant of "네콘", before an STTActivity instance acts on it.
 * onDestroy puts back the saved audio settings, unregisters the listeners and destroys the
 * recognizer.
 */
package com.teltevex.necon.speechrecognition;

import android.annotation.SuppressLint;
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

/*
 * Necon 음성인식 서비스
 */

@SuppressLint("NewApi")
public class STTService_bak extends Service {
	
	/**
	 * Handler message codes. RETRY stops listening and schedules RESTART. RESTART calls
	 * startListening. READY has no case body, so posting it starts nothing.
	 */
	private static final int MSG_VOICE_RECO_RETRY = 0;	
	private static final int MSG_VOICE_RECO_READY = 1;
	private static final int MSG_VOICE_RECO_RESTART = 2;
	
	private SpeechRecognizer mRecognizer;
	private STTActivity mSttAct;
	private ApplicationClass mApp;
	private AudioManager mAudioManager;
	private TelephonyManager mTelephonyManager;
	private Intent mSelfIntent;
	private Context context;
	
	public static final String CLASS_NAME = "com.teltevex.necon.speechrecognition.STTService";
	
	private int mMusicVolume = 0;
	private int mRingerMode = 0;
	private int mRingVolume = 0;
	private int mSystemVolume = 0;
	/**
	 * Set true after startListening mutes a stream. It lets setMusicVolumeControl restore the
	 * saved music volume once when music is found playing at zero.
	 */
	private boolean mZeroVolume = true;
	/**
	 * While true, setMusicVolumeControl copies the live music volume into mMusicVolume. It is
	 * cleared when TTS speaks, on an error, or when a result is rejected.
	 */
	private boolean mMusicVolumeSAVE = true;
	private boolean mTelephonEndCall = false;	//전화가 왔다가 날아갔는지 확인용
	
	private String mSID = "";
	private String mUID = "";

	/**
	 * Keeps startListening from starting a second session. It is set true at the end of
	 * startListening even when no session began, and only stopListening clears it.
	 */
	private boolean mVoiceRecoStarted = false;
	/**
	 * Makes sure the user's original audio levels are captured only on the first onStartCommand.
	 * Later start commands would otherwise record the muted levels.
	 */
	private boolean mSoundSaved = false;
	
	
	/**
	 * Runs the recognition loop on the thread that built the service. A RETRY followed by the
	 * delayed RESTART gives the recognizer 300 ms after stopListening before a new session starts.
	 */
	private Handler mHdrVoiceRecoState = new Handler(){
		private int mRestartDelay = 300;	// 음성인식 재시작 딜레이 타임
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case MSG_VOICE_RECO_RETRY:
					stopListening();
					sendEmptyMessageDelayed(MSG_VOICE_RECO_RESTART, mRestartDelay);
					break;
				case MSG_VOICE_RECO_RESTART:
					startListening();
					break;
				case MSG_VOICE_RECO_READY:
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}
		
	};
	
	public static final String ACTION_SERVICE = ".START_SERVICE";
	public static final String ACTION_SERVICE_START = "ACTION_SERVICE_START";
	
	// 음성비서 앱 실행하기 위한 설정값
	public static Context sAppContext;
	/**
	 * Monitor held by speechHelp and sendActivity while they read sAppContext.
	 */
	public static final Object CURRENT_ACTIVIY_LOCK = new Object();
	public static String KEY_SPEECH_NAME = "SPEECH_KEYWORD";
	
	/*
	 * 전화 상태를 체크해서 전화가 왔을 때 STT 서비스를 잠시 끊고,
	 * 전화가 끊겼을 때는 다시 시작함.
	 */
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			MLog.w("==> mPhoneStateListener" + state);
			// Both ringing and off-hook pause recognition. On API 23+, if the ringer is still in
			// vibrate, the saved mode and ring volume are put back so the call can ring, and then
			// the current mode is saved again.
			if (state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING) {
				// 전화가 왔을때
				stopListening();
				mHdrVoiceRecoState.sendEmptyMessage(MSG_VOICE_RECO_READY);
				mTelephonEndCall = true;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
					MLog.w("==> Android 23 시스템 mode : " + mAudioManager.getRingerMode() + " 저장된 mode : " + mRingerMode + " volume : " + mRingVolume);
					if(mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE){
						MLog.w("==> RINGER_MODE_VIBRATE " + mRingVolume);
						mAudioManager.setRingerMode(mRingerMode);
						if(mRingerMode != AudioManager.RINGER_MODE_VIBRATE) {
							MLog.w("==> mRingVolume : " + mRingVolume);
							mAudioManager.setStreamVolume(AudioManager.STREAM_RING, mRingVolume, AudioManager.FLAG_PLAY_SOUND);
						}
					}else{
						// The ringer is not in vibrate, so its current ring volume is recorded as
						// the one to restore.
						mRingVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
					}
					
					mRingerMode = mAudioManager.getRingerMode();
				}
			}else{
				// Idle state. Listening resumes only if a call paused it, so other idle callbacks
				// do not restart recognition.
				if(mTelephonEndCall){
					// 음성인식을 다시 시작해 주세요.
					mHdrVoiceRecoState.sendEmptyMessage(MSG_VOICE_RECO_RESTART);
					mTelephonEndCall = false;
				}
			}
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		MLog.w("", "==> service onBind");
		return null;
	}

	@Override
	public void onCreate(){
		MLog.w("", "==> service onCreate");
		
		/*
		 *  음성인식을 처리할때 안드로이드 시스템에서 알림음이
		 *  나오는 경우가 발생하여
		 *  레퍼런스 하도록 함
		 */
		context = this;
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Paired with the LISTEN_NONE registration in onDestroy.
		mTelephonyManager.listen(mPhoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
		
		// A static listener. Mic use with musicStart true pauses recognition, and anything else
		// restarts it. onDestroy sets the listener back to null.
		IPCamActivity.setOnMjpgMicListener(new IPCamActivity.OnMjpgMicListener() {
			
			@Override
			public void onMjpgMicControl(boolean musicStart) {
				if(musicStart){
					stopListening();
					mHdrVoiceRecoState.sendEmptyMessage(MSG_VOICE_RECO_READY);
				}else{
					mHdrVoiceRecoState.sendEmptyMessage(MSG_VOICE_RECO_RESTART);
				}
				
			}
		});
		
		settingSTT(); // 음성서비스가 시작될때 STTActivity 와 소통 설정
		
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent in, int flags, int startid) {
		MLog.i("", "==> service onStartCommand " + flags + " startId " + startid );
		
		// mApp is first assigned here, so startSpeechAction and the delayed runnable in onDestroy
		// depend on at least one onStartCommand having run.
		mApp = (ApplicationClass) context.getApplicationContext();
		mApp.prefs().put(ACTION_SERVICE_START, true);
		
		mUID = mApp.prefs().get("uid");
		mSID = mApp.prefs().get("latest_necon_sid");
		
		widgetUpdate();
		// The help screen opens only when the preference allows it and the intent carries
		// ACTION_SERVICE_START=true. The try block catches the exception thrown when the intent is
		// null, as it is on a sticky restart.
		if (mApp.prefs().get("SPEECH_HELP_OPEN", true)) {
			boolean manual = false;
			try {
				manual = in.getBooleanExtra(ACTION_SERVICE_START,false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (manual) {
				speechHelp();
			}
		}
		
		/*
		 * 현재 벨소리 모드와 볼륨을 저장하고
		 * 음성인식 중에는 진동 모드로 전환함
		 */

		if(!mSoundSaved && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			// API 23+ saves ringer mode, ring volume and music volume. API 16 and below save the
			// system volume. Every other level saves the music volume. onDestroy restores along
			// the same three tiers.
			mRingerMode = mAudioManager.getRingerMode();
			mRingVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
			MLog.w("==> mRingerMode : " + mRingerMode + "   mRingVolume : " + mRingVolume);
			
			mMusicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}else if(!mSoundSaved && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN){
			mSystemVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
		}else if(!mSoundSaved){
			mMusicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		mSoundSaved = true;
		// Vibrate is forced on every start command. The phone listener and onDestroy undo it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) mAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		
		/* 음성서비스가 재시작 되었으므로 음성인식이 가능한
		 * 시점에 맞춰서 음성인식 서비스 시작
		 */
		mHdrVoiceRecoState.sendEmptyMessage(MSG_VOICE_RECO_RESTART);
		
		return super.onStartCommand(in, flags, startid);
		
	}
	
	@Override
	public boolean bindService(Intent service, ServiceConnection conn, int flags) {
		MLog.w("", "==>bindService " + flags);
		
		return super.bindService(service, conn, flags);
	}
	
	/**
	 * 음성비서 화면(STTActivity) 실행
	 */
	private void speechHelp() {
		synchronized (CURRENT_ACTIVIY_LOCK) {
			// When sAppContext is null, CLEAR_TOP and CLEAR_TASK start STTActivity in a fresh
			// task. NEW_TASK is always added because the start comes from a service context.
			boolean act = sAppContext != null ? true : false;
			Intent speech = new Intent(getBaseContext(), STTActivity.class);
			speech.putExtra("FRAGMENT_NUM", 1);
			if (!act) {
				speech.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				speech.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			speech.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplication().startActivity(speech);
		}
	}
	
	private void widgetUpdate(){
		// Broadcasts an action built from the package name, on both start and destroy, so a widget
		// receiver can refresh.
		Intent update = new Intent(getPackageName() + ".widget.UPDATE");
		sendBroadcast(update);
	}
	
	@Override
	public void onDestroy(){
		if(mAudioManager != null){
			MLog.w("==> mRingerMode : " + mRingerMode + "   mRingVolume : " + mRingVolume + "  mMusicVolume : " + mMusicVolume);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				mAudioManager.setRingerMode(mRingerMode);
				mAudioManager.setStreamVolume(AudioManager.STREAM_RING, mRingVolume, AudioManager.FLAG_PLAY_SOUND);
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mMusicVolume, AudioManager.FLAG_PLAY_SOUND);
			}else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN){
				mAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, mSystemVolume, AudioManager.FLAG_PLAY_SOUND);
			}else{
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mMusicVolume, AudioManager.FLAG_PLAY_SOUND);
			}
			mZeroVolume = false;
		}
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		IPCamActivity.setOnMjpgMicListener(null);
		// Drops pending RETRY and RESTART messages so the loop cannot call into the recognizer
		// after it is destroyed.
		mHdrVoiceRecoState.removeCallbacksAndMessages(null);
		if(mRecognizer != null){
			mRecognizer.cancel();
			mRecognizer.stopListening();
			mRecognizer.destroy();
		}
		
		if(mSttAct != null) mSttAct.stopTTS();
		MLog.i("==>onDestroy");
		mHdrVoiceRecoState.sendEmptyMessage(MSG_VOICE_RECO_READY);
		widgetUpdate();
		
		// ACTION_SERVICE_START is reset 500 ms later, on a handler for the current thread.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				mApp.prefs().put(ACTION_SERVICE_START, false);
			}
		}, 500);

		super.onDestroy();
	}
	
	// 미디어 볼륨이 0 인 상태로 인식되는 경우
	// 저장된 볼륨 값으로 재설정함. 
	private void setMusicVolumeControl(){
		// Example: if music is playing at 0 after startListening muted it, the saved level (say 7)
		// is restored once and mZeroVolume is cleared. Otherwise, while mMusicVolumeSAVE is true,
		// the current level becomes the new saved level.
		int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if(volume == 0 && mZeroVolume){
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mMusicVolume, AudioManager.FLAG_PLAY_SOUND);
			mZeroVolume = false;
			mMusicVolumeSAVE = true;
		}else{
			if(mMusicVolumeSAVE) mMusicVolume = volume;
		}
	}
	
	public void startListening(){
		if(!mVoiceRecoStarted){
			if(mRecognizer == null){
				mRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
				mRecognizer.setRecognitionListener(mClsRecoListener);
			}
			if(SpeechRecognizer.isRecognitionAvailable(context)){
				// While music plays, no session starts. The volume is corrected and RETRY brings
				// control back here after 300 ms, so the method keeps polling until the music
				// stops.
				if(mAudioManager.isMusicActive()){
					setMusicVolumeControl();
					mHdrVoiceRecoState.sendEmptyMessage(MSG_VOICE_RECO_RETRY);
				}else{

					// A nonzero volume that differs from the saved one counts as a user change: it
					// becomes the restore value and a toast is shown. Example: saved ring volume
					// 5, user raises it to 9, so mRingVolume becomes 9. A reading of 0 is ignored
					// because this method mutes streams itself.
					int ringVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
					int musicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					int systemVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
					if(ringVolume != mRingVolume && ringVolume > 0){
						mRingerMode = mAudioManager.getRingerMode();
						mRingVolume = ringVolume;
						Toast.makeText(context, getString(R.string.app_name) + "\n" +  "음성인식 실행중에는 벨소리\n음량을 자동 제어 합니다.", Toast.LENGTH_SHORT).show();
					}
					
					if(musicVolume != mMusicVolume && musicVolume > 0){
						mMusicVolume = musicVolume;
						Toast.makeText(context, getString(R.string.app_name) + "\n" +  "음성인식 실행중에는 미디어\n음량을 자동 제어 합니다.", Toast.LENGTH_SHORT).show();
					}
					
					if(systemVolume != mSystemVolume && systemVolume > 0){
						mSystemVolume = systemVolume;
						Toast.makeText(context, getString(R.string.app_name) + "\n" +  "음성인식 실행중에는 시스템\n음량을 자동 제어 합니다.", Toast.LENGTH_SHORT).show();
					}
					
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
						if(mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) mAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
						mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_PLAY_SOUND);
						
					}else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN){
						mAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, AudioManager.FLAG_PLAY_SOUND);
					}else{
						mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_PLAY_SOUND);
					}

					mZeroVolume = true;

					// Free-form Korean recognition. Partial results are requested, but
					// onPartialResults ignores them.
					Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,getPackageName());
					recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.KOREAN.toString());
					recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
					if(mRecognizer != null) mRecognizer.startListening(recognizerIntent);
				}
			}
		}
		// Sits outside the checks, so the flag is set even when recognition was unavailable or
		// deferred because music was playing.
		mVoiceRecoStarted = true;
	}

	public void stopListening(){
		// Recognizer exceptions are logged and swallowed so the flag is always cleared.
		try {
			if(mRecognizer != null && mVoiceRecoStarted){
				mRecognizer.stopListening();
			}
		}catch (Exception e) {
			MLog.e("", "==> Stop Service:" + e);
		}
		mVoiceRecoStarted = false;
	}
	
	
	/* 음성서비스가 시작될때 STTActivity 와 소통 설정 */
	private void settingSTT(){
		// STTActivity is created with new and used as a helper object, not launched. Its TTS
		// callback clears both volume flags, so setMusicVolumeControl neither restores nor records
		// the music volume while TTS speaks.
		mSttAct = new STTActivity();
		mSttAct.setOnTTSListener(new STTActivity.OnTTSListener() {
			
			@Override
			public void onTTSisSpeaking(boolean start) {
				mZeroVolume = false;
				mMusicVolumeSAVE = false;
			}
		});
	}
	
	private void startSpeechAction(String result){
		try {
			// Passes context, app, user and device ids, and the saved music volume, and loads
			// remote-control info, before the speech text is set and acted on. Any exception is
			// logged.
			mSttAct.setInfo(context, mApp, mUID, mSID);
			mSttAct.setVolume(mMusicVolume);
			mSttAct.remoconInfo();
			mSttAct.setSpeech(result);
			mSttAct.speechAction();
		} catch (Exception e) {
			MLog.e("STT Activiey ERROR");
			e.printStackTrace();
		}
	}

	private RecognitionListener mClsRecoListener = new RecognitionListener() {

		@Override
		public void onReadyForSpeech(Bundle params) {
			MLog.d("==>onReadyForSpeech");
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
			String message = "";
			boolean reset = false;
			// NETWORK errors return without scheduling anything. Timeout, no-match and server
			// errors always trigger RETRY. Other codes retry only while a session is marked
			// started, and they also clear the volume flags.
			switch (error){
				case SpeechRecognizer.ERROR_AUDIO:
					message = " audio";
					break;
				case SpeechRecognizer.ERROR_CLIENT:
					message = " client";
					break;
				case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
					message = " insufficient permissions";
					break;
				case SpeechRecognizer.ERROR_NETWORK:
					// 네트워크 오류는 처리하지 않음
					return;
				case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
					reset = true;
					message = " network timeout";
					break;
				case SpeechRecognizer.ERROR_NO_MATCH:
					reset = true;
					message = " no match";
					break;
				case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
					message = " recogniser busy";
					break;
				case SpeechRecognizer.ERROR_SERVER:
					reset = true;
					message = " server";
					break;
				case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
					message = " speech time out";
					break;
			}
			
			if (reset) {
				MLog.e("==> onError 재 시작 : " + message);
				mHdrVoiceRecoState.sendEmptyMessage(MSG_VOICE_RECO_RETRY);
			} else if (!reset && mVoiceRecoStarted) {
				MLog.e("==> onError 예외 상황 " + message);
				mZeroVolume = false;
				mMusicVolumeSAVE = false;
				mHdrVoiceRecoState.sendEmptyMessage(MSG_VOICE_RECO_RETRY);
			}

		}

		@Override
		public void onResults(Bundle results) {
			ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			// A missing or empty result list is handled as a no-match, which retries.
			if (matches == null || matches.isEmpty()) {
				onError(SpeechRecognizer.ERROR_NO_MATCH);
				return;
			}
			// Only the top hypothesis is used.
			String resultString = matches.get(0);  
			boolean start = sendActivity(resultString);
			if (!start) {
				mZeroVolume = false;
				mMusicVolumeSAVE = false;
			} 
			
			// RETRY is posted whether or not the result was accepted, which keeps the loop
			// listening.
			mHdrVoiceRecoState.sendEmptyMessage(MSG_VOICE_RECO_RETRY);
		}

		@Override
		public void onPartialResults(Bundle partialResults) {
		}

		@Override
		public void onEvent(int eventType, Bundle params) {
		}
	};
	
	
	/**
	 * 검색 한 뒤에 바로 액티비티를 실행할 것인지에 대한 코드
	 * 
	 * @param inputText
	 * 
	 * @return boolean
	 */
	private boolean sendActivity(String inputText) {

		// _BACK 설정이 켜져 있으면 인식된 string 값 토스트로 띄우기.

		synchronized (CURRENT_ACTIVIY_LOCK) {
			// With _BACK on, the raw text is shown in a toast and passed on unchanged while
			// sAppContext is set. If sAppContext is null, the keyword filter still applies. With
			// _BACK off the filter always applies. An empty filter result returns false.
			boolean visibleOpt = Prefs.getInstance().get(KEY_SPEECH_NAME + "_BACK", false);
			if (visibleOpt) {
				Toast.makeText(context, inputText, Toast.LENGTH_LONG).show();
			} else {
				inputText = keywordSearch(inputText);
				if (inputText.equals("")) {
					return false;
				}
			}
			if (sAppContext == null && visibleOpt) {
				inputText = keywordSearch(inputText);
				if (inputText.equals("")) {
					return false;
				}
			}
			startSpeechAction(inputText);
		}
		return true;
	}
	
	/**
	 * 인식된 텍스트에 지정된 키워드가 없을 경우 빈 문자열 반환 
	 * @param inputText
	 * @return
	 */
	private String keywordSearch(String inputText) {
		// Strips spaces, commas and ASCII punctuation from both the utterance and the configured
		// name. So a stored name "네콘" matches a spoken "네 콘!".
		String keyWord = inputText.replaceAll("[ -/,:-@,^-`,{-~,\\[-\\]]", "");
		String latestSid = Prefs.getInstance().get("latest_necon_sid");
		// The assistant name is stored per latest device id and defaults to a string resource.
		String setKey = Prefs.getInstance().get(KEY_SPEECH_NAME + latestSid , getString(R.string.necon_speech_recognition));
		String specialCharRemove = setKey.replaceAll("[ -/,:-@,^-`,{-~,\\[-\\]]", "");
		
		MLog.w("==> keyWord : " + setKey + "  특수문자제거 keyWord : " + specialCharRemove);
		
		// Variant expansion runs first, and any rewritten text is accepted as it stands.
		String expaKey = expansionKeyWordSerch(context, keyWord, specialCharRemove,inputText, true);
		if(!expaKey.equals(inputText)) return expaKey;
		// A plain substring test of the cleaned name against the cleaned utterance. On a miss, a
		// failure toast appears in debug builds or when the _TOAST preference (on by default in
		// release) allows, and "" signals rejection.
		if (keyWord.indexOf(specialCharRemove) == -1) {
			MLog.w("==> 키워드 없음");
			boolean dbgView = false;
			if (!ApplicationClass.DEBUG) dbgView = true;
			boolean toastView = Prefs.getInstance().get(KEY_SPEECH_NAME + "_TOAST",dbgView);
			if (ApplicationClass.DEBUG || toastView) Toast.makeText(context, "음성비서 이름 검색 실패\n\n" + inputText, Toast.LENGTH_LONG).show();
			return "";
		} else {
			Toast.makeText(context, inputText, Toast.LENGTH_LONG).show();
			return inputText;
		}
	}
	
	/**
	 * Applies only when the cleaned name is exactly "네콘". The list is scanned in order and stops
	 * at the first variant found in setKey, the cleaned utterance. That variant is replaced by
	 * "네콘" at its first position in the raw text. Example: "내콘 불 켜" becomes "네콘 불 켜".
	 */
	public static String expansionKeyWordSerch(Context context, String setKey, String specialCharRemove,String sttInputText, boolean show){
		String key = sttInputText;
		boolean extKey = false;
		if(specialCharRemove.equals("네콘")){
			String[] keyWords = {"네콘","내콘","니콘","개콘","네코","내껀","네껀","래콘","레콘","디콘","니컨","내컨","네컨","레컨","래컨","내코","내꿈","내꺼",
					"데콘","대콘","내겐","내갠","네폰","내폰","내거","네거","네꺼","내건","네건","매콤","메콤","내콩","네콩","레코","래코","비콘","백호","레미콘","에어컨"} ;
			int keySize = keyWords.length;
			for(int i = 0; i < keySize; i++){
				String word = keyWords[i];
				if(setKey.indexOf(word) != -1){
					MLog.w("==> 확장 Key 검출 : " + word);
					extKey = true;
					// 검출된 키워드를 네콘으로 replace
					int idx = sttInputText.indexOf(word);
					if(idx != -1){
						key = sttInputText.substring(0, idx) + "네콘" + sttInputText.substring(idx + word.length(), sttInputText.length());
						MLog.w("==> key 에 맞춰 speech 재 조립 : " + key );
					}else{
						// The variant matched only after spaces were removed. Each listed spaced
						// form found is replaced once: for example, "내 폰 켜" becomes "네콘 켜".
						String[] spaceKeyWord = {"내 폰", "네 폰","내 꿈","네 꿈","내 거","네 거","네 꺼","내 꺼","내 건","네 건","내 콘","네 콘","내 껀","네 껀","내 콩","네 콩"} ;
						int spaceKeySize = spaceKeyWord.length;
						MLog.w("==> 띄어쓰기 검색");
						for(int j = 0; j < spaceKeySize; j++){
							String spaceWord = spaceKeyWord[j];
							if(key.indexOf(spaceWord) != -1){
								int spaceIdx = key.indexOf(spaceWord);
								if(spaceIdx != -1){
									key = key.substring(0, spaceIdx) + "네콘" + key.substring(spaceIdx + spaceWord.length(), key.length());
									MLog.w("==> key 에 맞춰 speech 재 조립2 : " + key );
								}
							}
						}
					}
					
					if(show){
						boolean dbgView = false;
						if (!ApplicationClass.DEBUG) dbgView = true;
						boolean toastView = Prefs.getInstance().get(KEY_SPEECH_NAME + "_TOAST",dbgView);
						if (ApplicationClass.DEBUG || toastView) {
							// 검출된 키워드와 네콘으로 변경된 키워드 출력
							Toast.makeText(context, "인식 : " + sttInputText + "\n\n" + "변경 : " + key, Toast.LENGTH_LONG).show();
						}else{
							// 기본값이 변경된 텍스트 출력
							Toast.makeText(context, key, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
			}
			
		}
		// When no variant is found, the original string is returned, and keywordSearch detects
		// this with equals.
		return extKey ? key : sttInputText;
	}

}
