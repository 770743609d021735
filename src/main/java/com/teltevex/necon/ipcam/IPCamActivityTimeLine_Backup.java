/*
 * Drives one IP camera screen. It builds an IPCam from the launching intent's extras, shows a live
 * MJPEG or RTSP stream fragment, and routes button clicks to pan-tilt moves, capture, SD-card
 * recording, presets, intercom, mirror/flip, Wi-Fi setup and reboot. Most actions are Volley
 * requests, either to the camera (sent with its login and password) or to the app server (one
 * encrypted "p" parameter). Results arrive on the main thread, and most callbacks dismiss the
 * shared progress dialog. For model "2" it adds a timeline playback mode: a chain of paged
 * SearchData requests lists recording directories and files and collects their time spans into
 * recordTimeList, then finds the file covering a chosen time and plays it over RTSP from an
 * offset. mIsRecordState, mIPCamPlaybackMode and mIPCamStreamMode are state shared by the click
 * handler, the request callbacks and the mode switches.
 */
package com.teltevex.necon.ipcam;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.R;
import com.teltevex.necon.remocon.Remocon;
import com.teltevex.necon.util.Foreground;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.util.timeline.HorizontalListView;
import com.teltevex.necon.util.timeline.TimeLineListView;
import com.teltevex.necon.util.timeline.TimeLineRecordTime;
import com.teltevex.necon.views.MDialogAddNetwork;
import com.teltevex.necon.views.MDialogAlertYESNO;
import com.teltevex.necon.views.MDialogCheckboxList;
import com.teltevex.necon.views.MDialogCheckboxListAdapter;
import com.teltevex.necon.views.MDialogCheckboxListItem;
import com.teltevex.necon.views.MDialogDVRWDateTimePicker;
import com.teltevex.necon.views.MDialogEditText;
import com.teltevex.necon.views.MDialogList;
import com.teltevex.necon.views.MDialogListAdapter;
import com.teltevex.necon.views.MDialogPresetKeyPad;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class IPCamActivityTimeLine_Backup extends IPCamDigitalZoom implements View.OnClickListener,
	MediaScannerConnection.MediaScannerConnectionClient, IPCamFinder.INeconCamFinder, MDialogCheckboxList.IMDialogCheckboxListListener {
	/**
	 * Milliseconds after onCreate during which Back and the action-bar Home button are ignored;
	 * the Timer scheduled in onCreate sets mTimerCanGoBack to true when this delay elapses.
	 */
	public static final int GOBACK_TIMER=3000;
	
	
	/**IPCAM VOICE SETTING*/
	
	private final int mVoiceMRec=0;  // 수동
	/**
	 * These three indexes match the positions at which onCreate adds the checkbox items to
	 * mVoiceSettingList; the third item exists only for the product that adds a third option, so
	 * index 2 is read only under that same product check.
	 */
	private final int mVoiceARec=1;  // 자동
	private final int mVoiceSRec=2;  // 기기연결 선택(와치캅)
	private final String mVoiceSetON ="1";	//음성녹화설정 ON
	private final String mVoiceSetOFF="0";	//음성녹화설정 OFF
	
	/**
	 * Items shown in the voice-recording checkbox dialog; getVoiceSetting overwrites their checked
	 * flags from the server, and setVoiceSetting replaces the list with the one the dialog
	 * returns.
	 */
	private ArrayList<MDialogCheckboxListItem> mVoiceSettingList;  //checked 설정 불러오기
	/**
	 * Snapshot of the server's values, taken in getVoiceSetting. setVoiceSetting compares the
	 * dialog result against it and skips the request when nothing changed, so it must be filled
	 * before the dialog's OK is handled.
	 */
	private ArrayList<MDialogCheckboxListItem> mVoiceSettingCheckList; //checked 확인하기
	
	/**IPCAM record*/
	private  int CAM_RECORD_UNKNOWN = 0;
	/**
	 * Record-button states held in mIsRecordState. setRecordButton is the only method that assigns
	 * them, and CAM_RECORD_UNKNOWN (0) stays when it gets an unrecognised message resource.
	 */
	private  int CAM_RECORD = 1;
	private  int CAM_RECORD_READY = 2;
	private  int CAM_RECORDING = 3;
	/**
	 * Type codes posted to get_ipcam_cgi.php. camRecoding branches on the same three values as
	 * echoed back by the server: "0" shows a status toast, "1" marks recording, and "2" resets the
	 * button.
	 */
	private final String CAM_RECORD_15="0";	//녹화버튼
	private final String CAM_RECORD_ON="1";	//녹화버튼
	private final String CAM_RECORD_OFF="2";	//stop버튼
	
	/**IPCAM Stream mode (MJPEG:high / RTSP:low)*/
	private Button mStreamModeButton;


	/**
	 * True when getRecodigMinVersionCheck flags this camera's software and hardware versions. For
	 * models other than "2", the record button then offers the version-info screen instead of
	 * recording.
	 */
	private boolean mIPCamUpgrade=false;
	/**
	 * False for the first GOBACK_TIMER milliseconds after creation; onBackPressed and the Home
	 * menu item check it before leaving.
	 */
	private boolean mTimerCanGoBack=true;

		
	/**IPCam View*/

	private Button mCaptureBtn;
	private Button mRecordBtn;
	private Button mStorageBtn;
	private Button mEveryXcamPlaybackBtn;
	private Button mEveryXcamStorageBtn;



	private MDialogPresetKeyPad.IMDialogKeyPadListener mPresetLoad;
	private MDialogPresetKeyPad.IMDialogKeyPadListener mPresetSave;

	/**
	 * Scanner connection for the last captured image. A new one is created after each save, scans
	 * mMediaPathFile once connected, and is disconnected and cleared when the scan completes.
	 */
	private MediaScannerConnection mMediaConn;
	private String mMediaPath;
	
	private String mMediaPathFile;
	/**
	 * This activity, kept for use inside anonymous listeners and as the Context and scanner client
	 * passed to dialogs and requests.
	 */
	private IPCamActivityTimeLine_Backup self;

	private IPCam mIPCam;
	private IPCamController mIPCamController;
	/**
	 * Local mirror/flip toggles. They start false and flip on each press without reading the
	 * camera, so the first press always sends the mirror or reverse command.
	 */
	private boolean mVARSMirror = false;

	private boolean mVARSflip = false;


	private IPCamFinder  mNeconCamFinder;
	

	
	/**
	 * Parallel lists filled by camWIFIScanResultParsing. Index i of each list describes the same
	 * network as mSsid index i, and mSsid carries one extra trailing "add network" entry.
	 */
	ArrayList<String> mNettype;
	ArrayList<String> mEnctype;
	ArrayList<String> mAuthmode;
	ArrayList<String> mSsid;
	
	

	/**
	 * One of the CAM_RECORD* states; isCamSDCardCheck and setVoiceSetting read it to decide
	 * whether to send a record-on or a record-off request.
	 */
	private int mIsRecordState;


	/** Timeline RTSP Playback */
	private Calendar mEveryXcamPlaybackRequestStartTime;


	
	/**
	 * Date/time picker opened by showPlaybackTimePicker; it is kept so that setVideoRotate and
	 * playbackEndstartStream can dismiss it.
	 */
	private MDialogDVRWDateTimePicker mPlayBackDialog;
	
	/**
	 * Directory names collected from the root listing pages; getEveryXcamDirTotalPage consumes the
	 * list from the front, one directory per step.
	 */
	private ArrayList<String> mEveryXcamPlaybackRootList;
	public static OnSetCameraModelListener mSetCameraModelListener;
	/**
	 * Paging cursors for the two listing levels. Each Select value is the last page requested (0
	 * before the first request), and each Total value is the page count the camera reported.
	 */
	private int mEveryXcamPlaybackRootSelectPage;
	private int mEveryXcamPlaybackRootTotalPage;
	private String mEveryXcamPlaybackDirSelect;
	private int mEveryXcamPlaybackDirSelectPage;
	private int mEveryXcamPlaybackDirTotalPage;
	
	/**
	 * Time the next search starts from. The timeline listeners, the picker and findNextPlayback
	 * set it, and the second listing pass reuses it to hold each file's end time.
	 */
	private Calendar mEveryXcamPlaybackFileEndTime;
	/**
	 * Milliseconds of the last chosen playback start, -1 until one is chosen; the picker receives
	 * it as its starting value.
	 */
	private long mEveryXcamPlaybackSelectTime =-1;
	/**
	 * Foreground listener that ends playback when the app goes to the background; onActivityResult
	 * replaces it and onDestroy removes it.
	 */
	private Foreground.Listener mForegroundListener;
	
	public static OnMjpgMicListener mMjpgMicListener;
	private FrameLayout mTimeLineLayout;
	private TimeLineListView mTimeLineListView;
	private TextView mTimeLineTextView;
	/**
	 * False during the first listing pass, which only collects recordTimeList. It is set true once
	 * the timeline is drawn, so that later passes match the requested time against files instead;
	 * nothing in this class sets it back to false.
	 */
	private boolean mEveryXcamPlaybackPlayTimeLine=false;
	
	private SlidingDrawer mSlidingDrawer;
	private RelativeLayout mBtnLayout;
	private LinearLayout mTopBtnsLayoutLine2;
	private HorizontalScrollView mButtonsScrollView;
	/**
	 * Static listener told the model string when a model "2" camera opens. onCreate calls it
	 * without a null check, so setModelListener must run before such a camera is opened.
	 */
	public interface OnSetCameraModelListener{
		public void onCameraModel(String model);
	}
	/**
	 * Static hook used by the mic button: it gets true before the intercom dialog opens while a
	 * speech-recognition service runs in MJPEG mode, and false after that dialog is cancelled.
	 */
	public interface OnMjpgMicListener{
		public void onMjpgMicControl(boolean flag);
	}
	public static void setModelListener(OnSetCameraModelListener listener){
		mSetCameraModelListener=listener;
	}
	public static void setOnMjpgMicListener(OnMjpgMicListener listener){
		mMjpgMicListener = listener;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so any view lookup in the superclass's onCreate
		// finds this screen's views. Orientation stays at portrait until the delayed task below
		// turns the sensor back on.
		setContentView(R.layout.ipcam_activity);
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		self=this;

		
		// INTERNAL_IP falls back to the external IP when absent, so a camera without a known LAN
		// address starts with its external one in both fields.
		Bundle extras = getIntent().getExtras(); 
		final String externalIP = extras.getString("EXTERNAL_IP");
		final int dataPort = extras.getInt("EXTERNAL_DATA");
		final int audioPort = extras.getInt("EXTERNAL_AUDIO");
		final int rtspPort = extras.getInt("EXTERNAL_RTSP");
		boolean isLocal = extras.getBoolean("IS_LOCAL"); 
		String cid = extras.getString("CID");
		String lid = extras.getString("LID");
		String lpw = extras.getString("LPW");
		String ipcamName=extras.getString("NAME");
		String model=extras.getString("MODEL");
		String SWver= extras.getString("SWVER");
		String HWver=extras.getString("HWVER");
		String internalIP = extras.getString("INTERNAL_IP", externalIP);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setIcon(R.drawable.gnb_icon_camera_on);
		mIPCam = new IPCam(ipcamName, externalIP, dataPort, model);
		mIPCam.setID(cid);
		mIPCam.setAudioPort(audioPort);
		mIPCam.setRTSPPort(rtspPort);
		mIPCam.setLoginID(lid);
		mIPCam.setPw(lpw);
		mIPCam.setLocal(isLocal);
		mIPCam.setSwVersion(SWver);
		mIPCam.setHwVersion(HWver);
		mIPCam.setInternalIP(internalIP);
		
		// All pan-tilt, mirror, preset and reboot commands go through this controller, which is
		// built from mIPCam.
		mIPCamController = new IPCamController(mIPCam);

		mBtnLayout=(RelativeLayout)findViewById(R.id.ipcam_activity_btn_layout);
		mStreamModeButton = (Button) findViewById(R.id.ipcam_btn_stream_mode);
		mTopBtnsLayoutLine2 = (LinearLayout) findViewById(R.id.ipcam_top_btns_layout_line2);
		mCaptureBtn = (Button) findViewById(R.id.ipcam_activity_btn_capture);
		mCaptureBtn.setOnClickListener(this);
		mRecordBtn = (Button) findViewById(R.id.ipcam_activity_btn_record);
		mRecordBtn.setOnClickListener(this);
		mStorageBtn = (Button) findViewById(R.id.ipcam_activity_btn_storage);
		mStorageBtn.setOnClickListener(this);
		mEveryXcamPlaybackBtn = (Button) findViewById(R.id.ipcam_activity_btn_everyxcam_playback);
		mEveryXcamPlaybackBtn.setOnClickListener(this);
		mEveryXcamStorageBtn = (Button) findViewById(R.id.ipcam_activity_btn_everyxcam_storage);
		mEveryXcamStorageBtn.setOnClickListener(this);


		mStreamModeButton.setText(R.string.change_video_quality);
		((Button) findViewById(R.id.ipcam_btn_stream_mode)).setOnClickListener(this);
		((Button) findViewById(R.id.ipcam_btn_mic)).setOnClickListener(this);
		((Button) findViewById(R.id.ipcam_btn_mirror)).setOnClickListener(this);
		((Button) findViewById(R.id.ipcam_btn_reverse)).setOnClickListener(this);
		((Button) findViewById(R.id.ipcam_btn_preset_load)).setOnClickListener(this);
		((Button) findViewById(R.id.ipcam_btn_voice_recording)).setOnClickListener(this);
		((Button) findViewById(R.id.ipcam_btn_preset_save)).setOnClickListener(this);
		((Button) findViewById(R.id.ipcam_btn_set_wifi)).setOnClickListener(this);		
		((Button) findViewById(R.id.ipcam_btn_reboot)).setOnClickListener(this);	
		
		// Model "2" gets the timeline UI: the preset, Wi-Fi and direction buttons are hidden, and
		// the timeline view, its time label and its span button are wired up. Other models leave
		// mTimeLineLayout, mTimeLineListView and mTimeLineTextView null.
		if(mIPCam.getModel().equals("2")) {	
			mSetCameraModelListener.onCameraModel(mIPCam.getModel());
			((Button) findViewById(R.id.ipcam_btn_preset_load)).setVisibility(View.GONE);
			((Button) findViewById(R.id.ipcam_btn_preset_save)).setVisibility(View.GONE);
			((Button) findViewById(R.id.ipcam_btn_set_wifi)).setVisibility(View.GONE);
			((Button) findViewById(R.id.ipcam_activity_up)).setVisibility(View.GONE);
			((Button) findViewById(R.id.ipcam_activity_down)).setVisibility(View.GONE);
			((Button) findViewById(R.id.ipcam_activity_left)).setVisibility(View.GONE);
			((Button) findViewById(R.id.ipcam_activity_right)).setVisibility(View.GONE);
			mTimeLineLayout=(FrameLayout) findViewById(R.id.ipcam_timeline_layout);
			mTimeLineListView=(TimeLineListView) findViewById(R.id.ipcam_timeline_listview);
			mTimeLineTextView=(TextView) findViewById(R.id.ipcam_timeline_textview);
			mTimeLineListView.setOnScrollStateChangedListener(new HorizontalListView.OnScrollStateChangedListener(){
				@Override
				public void onScrollStateChanged(HorizontalListView.OnScrollStateChangedListener.ScrollState scrollState) {
					// When the scroll state's ordinal is 0 and the view reports a move without a
					// touch-up, the search restarts from the time the timeline reports as current.
					if(scrollState.ordinal()==0 && !mTimeLineListView.isTouchUP() && mTimeLineListView.isTouchMOVE()){
						mEveryXcamPlaybackFileEndTime=mTimeLineListView.getTimelineCurrentTime();
						findNextPlayback();
					}
				}
			});
			mTimeLineListView.setOnTimeUpdateListener(new TimeLineListView.OnTimeUpdateListener()
			{
				@Override
				public void onTimeUpdate(Calendar timeCal, boolean canFindNextFile)
				{
					try{			
					SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
					String cal=formater.format(timeCal.getTime());
					// The label is rewritten only when the formatted second changes; for example,
					// two updates within the same second produce one setText. When canFindNextFile
					// is true, the search continues from timeCal.
					if(!mTimeLineTextView.getText().toString().equals(cal)){
						mTimeLineTextView.setText(cal);	
					}
					
					if(canFindNextFile)
					{
						mEveryXcamPlaybackFileEndTime=timeCal;
						findNextPlayback();
					}
					}catch(Exception e){
						MLog.e(e.getMessage());
					}
				}

			});
			// Span picker. List positions 0 to 3 are mapped to TimeLineType values and compared
			// with getType().ordinal(), so that check matches only while the enum's first four
			// constants are MINUTE_10, HOUR_1, HOUR_6 and HOUR_24 in this order.
			findViewById(R.id.ipcam_timeline_button).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					ArrayList<String> items = new ArrayList<String>();
					items.add("10M");
					items.add("1H");
					items.add("6H");
					items.add("24H");
					MDialogListAdapter adapter = new MDialogListAdapter(self, items);
					MDialogList dig= new MDialogList(self);
					dig.setTitle("시간설정");
					dig.setAdapter(adapter);
					dig.setMSelectedListener(new MDialogList.IMDialogListListener() {
						@Override
						public void onSelectedItem(View view, int position, String item) {
							((Button)findViewById(R.id.ipcam_timeline_button)).setText("시간설정 "+item);

							// The button label changes even when the same span is chosen again;
							// only a different span triggers setType and a redraw.
							if(mTimeLineListView.getType().ordinal()==position){
								return;
							}else {
								switch(position){
								case 0:
									mTimeLineListView.setType(TimeLineListView.TimeLineType.MINUTE_10);
									break;
								case 1:
									mTimeLineListView.setType(TimeLineListView.TimeLineType.HOUR_1);
									break;
								case 2:
									mTimeLineListView.setType(TimeLineListView.TimeLineType.HOUR_6);
									break;
								case 3:
									mTimeLineListView.setType(TimeLineListView.TimeLineType.HOUR_24);
									break;
								}
								mTimeLineListView.timelineReDraw();
							}
						}
					});
					dig.show();

				}
			});
		}
		
		mButtonsScrollView=(HorizontalScrollView)findViewById(R.id.ipcam_btns_scrollview);
		// Streams start in MJPEG mode. Nothing in onCreate starts a stream;
		// startStreamAfterCheckLocal, whose only caller is networkStateReceiver, does.
		mIPCamStreamMode=true;

		// The first two values returned are stored as the default width and height used by the
		// zoom base class.
		int sizes[] = Utils.DisplayDifaultSize(this); 
		setDefaultW(sizes[0]);
		setDefaultH(sizes[1]);
		
		setVideoRotate();
		// Items start unchecked; getVoiceSetting sets them from the server before the dialog is
		// shown.
		mVoiceSettingList = new ArrayList<MDialogCheckboxListItem>();
		mVoiceSettingList.add(new MDialogCheckboxListItem(getString(R.string.ipcam_manual_record), false));// index 0
		mVoiceSettingList.add(new MDialogCheckboxListItem(getString(R.string.ipcam_auto_action_record), false)); // index 1
		if(app().getProduct().equals("PRODUCT_WATCHCOP")){
			mVoiceSettingList.add(new MDialogCheckboxListItem(getString(R.string.ipcam_securitymode_off_record), false)); // index 2
		}
		
		// The record-state check is delayed by 1 s and runs together with the switch back to
		// sensor rotation.
		mIPCamUpgrade=mIPCam.getRecodigMinVersionCheck(mIPCam.getSwVersion(),mIPCam.getHwVersion() );
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run()
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				isRecodigCheck();
			}}, 1000);
		
		// The remote-control drawer is hidden when no remote is stored for this mUID/mSID pair.
		mSlidingDrawer = (SlidingDrawer)findViewById(R.id.ipcam_remocon_drawer);
		if(app().remoconManager().getRemoconLength(mUID, mSID)==0)
		{
			mSlidingDrawer.setVisibility(View.GONE);
		}
		// Live mode is applied first. This sets the title and, for model "2", the live button set
		// plus a record-state request.
		changeLivePlaybackMode(false);
		
		// Back is blocked now and allowed again on the UI thread after GOBACK_TIMER (3000 ms); the
		// Timer thread itself never touches the field.
		mTimerCanGoBack=false;
		new Timer().schedule(
		new TimerTask()
		{    
			@Override
			public void run()
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						mTimerCanGoBack=true;
					}
				}); 
			}
		}, GOBACK_TIMER);
		
		refereshView();
		
		
		// The preset dialogs share these two listener objects.
		mPresetLoad = new PresetLoad();
		mPresetSave = new PresetSave();	
		// The media folder is created when missing; mkdir creates only the last path element, so
		// its parent must already exist.
		mMediaPath = app().getMediaPath();
		File file = new File(mMediaPath);
		if( !file.exists() || !file.isDirectory() )
		{
			file.mkdir();
		}
		// Connectivity changes drive starting and restarting the stream; the receiver is
		// unregistered in onDestroy.
		this.registerReceiver(this.networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		// Sweeps the button row from right to left over one second. Each tick, roughly every 35
		// ms, scrolls to an x equal to the remaining milliseconds (for example 965, then 930), and
		// onFinish snaps the row to 0.
		new CountDownTimer(1000, 35) {

		     public void onTick(long millisUntilFinished) {
		    	 mButtonsScrollView.scrollTo((int)millisUntilFinished, 0);
		     }

		     public void onFinish() {
		    	 mButtonsScrollView.scrollTo(0, 0);
		     }
		  }.start();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes only after the startup delay; in every case the event still goes on to
		// super.
		if(item.getItemId() == android.R.id.home){
			if(mTimerCanGoBack)finish();
		}		
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The rotation is re-read to show or hide the action bar and buttons before the zoom base
		// class resizes for the new orientation.
		setVideoRotate();
		displaySize(newConfig.orientation);		
	}
	private void setVideoRotate(){
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        // Rotations of 90 or 270 degrees hide the action bar and the button panel and close an
        // open playback picker; 0 and 180 restore them.
        if(rotation==Surface.ROTATION_90||rotation==Surface.ROTATION_270){
        	MLog.i("LANDSCAPE");
        	getActionBar().hide();
        	mBtnLayout.setVisibility(View.GONE);
        	
        	if(mPlayBackDialog!=null && mPlayBackDialog.isShowing()){
        		mPlayBackDialog.dismiss();
        	}
        }
        else 
        {
        	MLog.i("PORTRATE");
        	getActionBar().show();
        	mBtnLayout.setVisibility(View.VISIBLE);
        }
	}
	
	/**
	 * On Wi-Fi, a finder scans the local network for this camera, and the stream starts from
	 * neconCamFindFinish. On mobile data the camera is marked remote and the stream starts at once
	 * in the current mode.
	 */
	private void startStreamAfterCheckLocal() {
		MLog.d("startStreamAfterCheckLocal()");
		if(app().wifi().isWIFIConnected()){
			app().showProgressDialog(this, R.string.searching, true);
			// Any running finder is cancelled before a new one is created, so only one search
			// runs at a time.
			if(mNeconCamFinder !=null)
				mNeconCamFinder.cancel();
			mNeconCamFinder = null;
			mNeconCamFinder = new IPCamFinder(app().wifi().getWIFIManager(),this);
			mNeconCamFinder.start();
		} else {
			MLog.d("3G/LTE 재생");
			mIPCam.setLocal(false);	
			startStream(mIPCamStreamMode);
		}
	}
	
	/**
	 * Public entry point that restarts the live view in MJPEG mode.
	 */
	public void startMJpegStream()
	{
		startStream(true);
	}
	@Override
	protected void startStream(boolean mjpegMode)
	{
		// The mode button is disabled for 3 s to space out restarts, and the re-enable runs on the
		// UI thread. The old video fragment is removed both by tag and through mIPCamView before a
		// view for the requested mode is created.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mStreamModeButton.setEnabled(false);
		mStreamModeButton.setAlpha(0.5f);
		new Timer().schedule(
				new TimerTask()
				{   
					@Override
					public void run()
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								mStreamModeButton.setAlpha(1);
								if(mStreamModeButton != null)
									mStreamModeButton.setEnabled(true);
							}
						});  
					}
				}, 3000);
		stopStream();
		// mIPCamStreamMode true means MJPEG with the high icon; false means RTSP with the low
		// icon.
		mIPCamStreamMode = mjpegMode;
		MLog.d("startStream mode:"+mjpegMode);
		if(mIPCamView!=null)
			getSupportFragmentManager().beginTransaction().remove(mIPCamView).commitAllowingStateLoss();
		mIPCamView = null;

		// In RTSP mode, a running speech-recognition service only triggers a warning toast; the
		// stream still starts.
		if(!mIPCamStreamMode)	{
			if(ApplicationClass.isRunning(self,"com.teltevex.necon.speechrecognition.STTService")){
				app().showToast(this, "현재 음성인식이 활성중입니다.\n고화질+음성 에서는\n음성인식이 비활성 됩니다.");
			}	
			mStreamModeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.camera_btn_low, 0, 0);
			MLog.d("RTSP URL:"+mIPCam.getFullRTSPURL());
			mIPCamView = new IPCamViewRTSP(mIPCam.getFullRTSPURL(), mIPCam.getModel(), mIPCam.getLoginID(), mIPCam.getPassword());		
		} else if(mIPCamStreamMode){
			mStreamModeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.camera_btn_high, 0, 0);
			MLog.d("Mjpeg URL:"+mIPCam.getFullMjpegURL());
			mIPCamView = new IPCamViewMJPEG(mIPCam.getFullMjpegURL(),mIPCam.getModel(), mIPCam.getLoginID(), mIPCam.getPassword());
		}
		try{
			// commitAllowingStateLoss lets the swap happen even after state was saved, at the cost
			// of the change being lost if state is restored; exceptions are only logged.
			getSupportFragmentManager().beginTransaction().replace(R.id.ipcam_fragment_container, mIPCamView, "IPCAM_VIDEO").commitAllowingStateLoss();
		}catch(Exception e){
			e.printStackTrace();
		}
		// Rotation is unlocked again, and the zoom base class is given the current rotation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		displaySizeListenerChange(mRotate);
	}
	
	/**
	 * Removes whatever fragment holds the IPCAM_VIDEO tag, the tag that both startStream and
	 * startPlayback use.
	 */
	private void stopStream()
	{
		try{
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("IPCAM_VIDEO");
			if(fragment!=null)
				getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onPTZButtonAction(MotionEvent event, View v) {
		// A press starts a continuous move in the button's direction; a release sends a stop and
		// disables the button for 1000 ms.
		if(event.getAction() == MotionEvent.ACTION_DOWN){			
			v.animate().alpha(1).setDuration(0).setListener(null);
			
			int id=v.getId();
			if(id == R.id.ipcam_activity_up)
				mIPCamController.moveUp();				
			else if(id == R.id.ipcam_activity_left)
				mIPCamController.moveLeft();
			else if(id == R.id.ipcam_activity_right)
				mIPCamController.moveRight();
			else if(id == R.id.ipcam_activity_down)
				mIPCamController.moveDown();
		} else if(event.getAction() == MotionEvent.ACTION_UP ){
			mIPCamController.moveStop();
			setBtnDisableAnimation(v, 1000);
		}
	}
	@Override
	public void onPause()	
	{
		MLog.i("ipcam activity onPause()");
		// Pending requests tagged get_ipcam_vars and imageCapture are cancelled, so their
		// callbacks do not run while the screen is paused.
		super.onPause();
		app().dismissDialog();
		app().cancelPendingRequests("get_ipcam_vars");
		app().cancelPendingRequests("imageCapture");
	}
	@Override
	public void onDestroy()	
	{
		MLog.i("ipcam activity onDestroy()");
		// The LAN finder is stopped, and the foreground listener and the network receiver are
		// released.
		if(mNeconCamFinder !=null)
			mNeconCamFinder.cancel();
		mIPCamView=null;
		Foreground.init(app()).removeListener(mForegroundListener);
		unregisterReceiver(this.networkStateReceiver);
		super.onDestroy();
		new MDialogAlertYESNO(self).dismiss();
		new MDialogAddNetwork(self).dismiss();
		new MDialogCheckboxList(self).dismiss();
		new MDialogDVRWDateTimePicker(self).dismiss();
		new MDialogList(self).dismiss();
		new MDialogPresetKeyPad(self).dismiss();
	}
	
	/**
	 * Replaces the remote-control fragment with a new Remocon instance.
	 */
	public void  refereshView()
	{
		getSupportFragmentManager().beginTransaction().replace(R.id.ipcam_remocon_fragment, new Remocon()).commitAllowingStateLoss();
	}

	@Override
	public void onBackPressed()
	{
		if(mTimerCanGoBack)super.onBackPressed();
	}
	
	/**
	 * Maps one of three message resources to icon, text colour and mIsRecordState. cam_record
	 * gives CAM_RECORD in black, cam_record_ready gives CAM_RECORD_READY in RGB(53,101,161), and
	 * cam_recording gives CAM_RECORDING in RGB(149,70,73). Any other resource leaves
	 * CAM_RECORD_UNKNOWN, the first icon and black.
	 */
	private void setRecordButton(int messageRes)
	{
		mIsRecordState=CAM_RECORD_UNKNOWN;
		int iconres = R.drawable.ca_icon_record01;
		int colorres = Color.BLACK;
		if(messageRes == R.string.cam_record)
		{
			iconres = R.drawable.ca_icon_record01;			
			mIsRecordState=CAM_RECORD;
		}
		else if(messageRes == R.string.cam_record_ready)
		{
			iconres = R.drawable.ca_icon_record02;
			colorres = Color.rgb(53, 101, 161);
			mIsRecordState=CAM_RECORD_READY;
		}
		else if(messageRes == R.string.cam_recording)
		{
			iconres = R.drawable.ca_icon_record03;
			colorres = Color.rgb(149, 70, 73);
			mIsRecordState=CAM_RECORDING;
		}
		((Button) findViewById(R.id.ipcam_activity_btn_record)).setText(getString(messageRes));
		((Button) findViewById(R.id.ipcam_activity_btn_record)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(iconres), null, null, null);
		((Button) findViewById(R.id.ipcam_activity_btn_record)).setTextColor(colorres);
	}
	
	
	/**
	 * Returns true, meaning the click is refused, only when the user's grade for this mUID/mSID is
	 * "2" and the id is not one of the eight listed buttons. Every other grade gets false, so all
	 * buttons work.
	 */
	protected boolean gradeButtonCheck(int id)
	{ 
		if(app().neconManager().get(mUID, mSID).getGrade().equals("2"))
		{
			if(  id != R.id.ipcam_btn_stream_mode
			  && id != R.id.ipcam_btn_mic
			  && id != R.id.ipcam_btn_preset_load
			  
			  && id != R.id.ipcam_activity_btn_capture
			  && id != R.id.ipcam_activity_btn_record
			  && id != R.id.ipcam_activity_btn_storage
			  && id != R.id.ipcam_activity_btn_everyxcam_playback
			  && id != R.id.ipcam_activity_btn_everyxcam_storage			  
			  )
			{
				return true;
			}
		}
		return false;
	}
	@Override
	protected void iPCamControllerStop()
	{
		mIPCamController.moveStop();
	}

	@Override
	public void onClick(View v)
	{
		// A refused button shows the administrator-only alert and does nothing else.
		int id = v.getId();
		if(gradeButtonCheck(id)){
			app().showAlert(this, R.string.alert, R.string.administrator_only);
			return;
		}
		if(id == R.id.ipcam_activity_btn_capture){
			// In playback mode the capture button pauses and resumes the RTSP view, which is the
			// view type startPlayback installs whenever playback mode is turned on.
			if(mIPCamPlaybackMode)
			{
				togglePauseResumeBtn();
				((IPCamViewRTSP)mIPCamView).pauseResumeStream();
			}
			else{
				saveCaptureFile();	
			}
		} else if(id == R.id.ipcam_activity_btn_record){
			// The record button reopens the time picker in playback. For flagged firmware on
			// models other than "2" it offers the version screen. Otherwise it goes through the
			// SD-card check, which toggles recording.
			if(mIPCamPlaybackMode){
				showPlaybackTimePicker();
			} else if(mIPCamUpgrade&& !mIPCam.getModel().equals("2")){
				MDialogAlertYESNO dig= new MDialogAlertYESNO(self);
				dig.setTitle(getString(R.string.alert));
				dig.setDescription(getString(R.string.cam_need_upgrade));
				dig.setOnClick(new MDialogAlertYESNO.IMDialogAlertListener()
				{
					@Override
					public void onClickOk()
					{
						startActivity(new Intent().setComponent(
								new ComponentName(self, getString(R.string.activity_setting_Version_Info))));
					}
					@Override
					public void onClickCancel()
					{
					}
				});
				dig.show();
			} else	{
				isCamSDCardCheck();
			}			
		} else if(id == R.id.ipcam_activity_btn_storage ||id == R.id.ipcam_activity_btn_everyxcam_storage){
			// In playback the storage button returns to live. Otherwise it lists the storage
			// targets from the main_ipcam_storage array, skipping the list dialog when the array
			// has a single entry.
			if(mIPCamPlaybackMode)
			{
				playbackEndstartStream(null);
			}
			else
			{
				String title = getString(R.string.storage);
				ArrayList<String> strings =new ArrayList<String>();
				TypedArray ta = getResources().obtainTypedArray(R.array.main_ipcam_storage);
				final int length = ta.length();
				if(length>1)
				{
					for(int i=0; i<length; i++)
						strings.add(getString(ta.getResourceId(i, 0)));
					MDialogListAdapter adapter = new MDialogListAdapter(self, strings);
					new MDialogList(self).setTitle(title)
							.setAdapter(adapter)
							.setMSelectedListener(new MDialogList.IMDialogListListener(){
						@Override
						public void onSelectedItem(View v, int position, String  item) {
							 openStorage(item);
					}}).show();
				} 
				else 
				{
					openStorage(getString(ta.getResourceId(0, 0)));	
				}
				ta.recycle();
			}
		} else if(id == R.id.ipcam_activity_btn_everyxcam_playback) {
			showPlaybackTimePicker();
		} else if(id == R.id.ipcam_btn_stream_mode){
			// Switches between MJPEG and RTSP by restarting the stream in the other mode.
			startStream(!mIPCamStreamMode);			
		} else if(id == R.id.ipcam_btn_mic){
			// Rotation is locked to portrait while the intercom dialog is open. When MJPEG mode
			// and the speech service overlap, the listener is told first and the dialog waits 500
			// ms; otherwise it opens with no delay.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			int delay=0;
			if(mIPCamStreamMode && ApplicationClass.isRunning(self, "com.teltevex.necon.speechrecognition.STTService")){
				mMjpgMicListener.onMjpgMicControl(true);
				delay=500;
			}
			new Handler().postDelayed(new Runnable(){
			@Override
			public void run(){
				IPCamMicDialog dig= new IPCamMicDialog(self, mIPCam.getIP(), mIPCam.getAudioPort(),mIPCam.getModel());
				dig.setOnClickCancel(new IPCamMicDialog.IIPCamMicListener(){
					@Override
					public void onClickCancel() {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						if(mIPCamStreamMode && ApplicationClass.isRunning(self, "com.teltevex.necon.speechrecognition.STTService")){
							mMjpgMicListener.onMjpgMicControl(false);
						}
						
					}});
					dig.show();
			}},delay);
		} else if(id == R.id.ipcam_btn_mirror){
			mVARSMirror = !mVARSMirror;
			if(mVARSMirror)
				mIPCamController.setMirror();
			else
				mIPCamController.setUnMirror();
		} else if(id == R.id.ipcam_btn_reverse){
			mVARSflip = !mVARSflip;
			if(mVARSflip)
				mIPCamController.setReverse();
			else
				mIPCamController.setUnReverse();
		} else if(id == R.id.ipcam_btn_preset_load){			
			new MDialogPresetKeyPad(this)
				.setIPCam(mIPCam)
				.setUID(mUID)
				.setSID(mSID)
				.setTitle(getString(R.string.ipcam_preset_load))
				.setOnClickKeypad(mPresetLoad)
				.show();
		} else if(id == R.id.ipcam_btn_voice_recording){
				getVoiceSetting();
		} else if(id == R.id.ipcam_btn_preset_save){
			new MDialogPresetKeyPad(this)
			.setIPCam(mIPCam)
			.setUID(mUID)
			.setSID(mSID)
			.setTitle(getString(R.string.ipcam_preset_save))
			.setOnClickKeypad(mPresetSave)
			.show();
		} else if(id == R.id.ipcam_btn_set_wifi){			
			startWIFIScan();
		} else if(id == R.id.ipcam_btn_reboot){	
			// The reboot command is sent, and the screen closes at once without waiting for a
			// reply.
			mIPCamController.reBoot();
			finish();
		}		
	}
	
	/**
	 * Album opens the system viewer on the media folder and returns. SD card and cloud open a
	 * storage activity for a result, passing the camera's external address, data port, login, ID
	 * and name; a RESULT_OK reply is handled in onActivityResult.
	 */
	private void openStorage(String item) {
		Intent i = new Intent();
		if(item.equals(getString(R.string.album))){			
			Intent photoPickerIntent = new Intent(Intent.ACTION_VIEW);
			photoPickerIntent.setDataAndType(Uri.parse(app().getMediaPath()), "image/*");
			startActivity(photoPickerIntent);
			return;
		}else if(item.equals(getString(R.string.sdcard))){
			if(mIPCam.getModel().equals("2")) {
				i=new Intent(self,IPCamStorageXcamSDCardActivity.class);
			} else	{	
				i=new Intent(self, IPCamStorageSDCardActivity.class);
			}
		} else if(item.equals(getString(R.string.cloud))){
			i=new Intent(self,IPCamStorageCloudActivity.class);
		}
		Bundle b = new Bundle();
		b.putString("EXTERNAL_IP",mIPCam.getExternalIP());
		b.putInt("DATAPORT",mIPCam.getDataPort());
		b.putString("LID",mIPCam.getLoginID());
		b.putString("LPW",mIPCam.getPassword());
		b.putString("CID",mIPCam.getID());
		b.putString("NAME", mIPCam.getName());
		i.putExtras(b);					
		startActivityForResult(i, IPCamStorageActivity.REQUEST_CODE_PLAYBACK);
	}
	
	
	
	/**
	 * Fetches one full-size JPEG snapshot (0, 0 means Volley does not scale it), saves it and
	 * hands it to the media scanner. The request is tagged imageCapture so onPause can cancel it.
	 */
	private void saveCaptureFile() {
		app().showProgressDialog(this, null, true);
		String imageCaptureURL = mIPCam.getFullJpgURL();
		MLog.i("image capture ="+imageCaptureURL);
		ImageRequest req = new ImageRequest(imageCaptureURL, new Response.Listener<Bitmap>()
		{
			@Override
			public void onResponse(Bitmap response)
			{
				FileOutputStream fOut = null;
				try
				{
					// The file name is the media path followed by the current time in milliseconds
					// and .jpg, so each capture gets a new name. The bitmap is re-encoded at JPEG
					// quality 70.
					mMediaPathFile = String.valueOf(String.format(Locale.US, mMediaPath+"%d.jpg", System.currentTimeMillis()));
					fOut = new FileOutputStream(mMediaPathFile);
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					response.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream);
					fOut.write(byteArrayOutputStream.toByteArray());
					fOut.close();			
					// An earlier scanner connection is closed first; the scan itself starts in
					// onMediaScannerConnected.
					if(mMediaConn!=null)mMediaConn.disconnect();
					mMediaConn = new MediaScannerConnection(self, self);
					mMediaConn.connect();
					MLog.i("Scan Start");
					app().dismissDialog();
				} catch (Exception e) {
					e.printStackTrace();
					app().showToast(self, R.string.the_task_failed_desc);
				} finally {
					if(fOut!=null) try { fOut.close(); } catch (Exception e) { e.printStackTrace(); }
				}
				app().dismissDialog();
			}
		}, 0, 0, null, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				app().dismissDialog();
				app().showToast(self, R.string.error_has_occurred_desc);
				MLog.d("Error: " + error.getMessage());
			}
		});

		app().addToRequestQueueDigest(req, "imageCapture",mIPCam.getLoginID(), mIPCam.getPassword());
	}
	
	/**
	 * Asks the app server which camera URL performs the record action of the given type. On rcode
	 * "0" the returned cgi_url and the server's type go to camRecoding; any other rcode, or a
	 * parse error, resets the button to cam_record.
	 */
	private void getRecCGI(final String type){
		
		final String url=app().serverURL()+"get_ipcam_cgi.php";
		MLog.i(url);
		StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				MLog.i("get_ipcam_cgi.php:"+response);
				try {
					JSONObject jobj = new JSONObject(response.toString());
					if(jobj.getString("rcode").equals("0"))
					{
						final String cgiUrl = jobj.getString("cgi_url");
						final String cgiType = type;
						String cgi_type = null;
						try {
							cgi_type = jobj.getString("type");
							camRecoding(cgiUrl,cgi_type);
						} catch (JSONException je) {
							MLog.e("cgi_type Error" +je.getStackTrace());
							app().showToast(self, R.string.the_task_failed_desc);
							setRecordButton(R.string.cam_record);
						}
					} else
					{
						app().showToast(self, R.string.error_has_occurred_desc);
						setRecordButton(R.string.cam_record);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					app().showToast(self, R.string.error_has_occurred_desc);
					setRecordButton(R.string.cam_record);
				}
				app().dismissDialog();
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				app().dismissDialog();
				app().showToast(self, R.string.error_has_occurred_desc);
				MLog.d("Error: " + error.getMessage());
			}
		})
		{
			@Override
			protected Map<String, String> getParams()
			{
				// The parameters are formatted as a query string and sent encrypted as the single
				// field p, the same pattern the other server calls in this class use.
				String bcid=getString(R.string.buyer_code);
				String ipcam_id=mIPCam.getID();
				String model=mIPCam.getModel();
				
				String s = String.format(Locale.US,"bcid=%s&ipcam_id=%s&model_id=%s&type=%s", bcid,ipcam_id, model, type);
				Map<String, String> params = new HashMap<String, String>();
				params.put("p", Utils.encrypt(s, app().encryptKey()));
				return params;
			}
		};
		app().addToRequestQueue(req, "get_ipcam_cgi.php");
	}
	
	/**
	 * Reads the camera's recording status: bRec=0 shows the record button, 1 or 2 shows recording,
	 * and any other reply leaves the button unchanged.
	 */
	private void isRecodigCheck(){
		app().showProgressDialog(this, null, true);	
		String urlstring= mIPCam.getCamRecodingCheck();
		MLog.i(urlstring);		
		StringRequest req = new StringRequest(Request.Method.GET, urlstring , new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
					if(response.contains("ret_rec_status_bRec=0")){
						setRecordButton(R.string.cam_record);	
					}else if(response.contains("ret_rec_status_bRec=1")){								
						setRecordButton(R.string.cam_recording);
					} else if(response.contains("ret_rec_status_bRec=2")){
						setRecordButton(R.string.cam_recording);
					}
				app().dismissDialog();
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				app().dismissDialog();		
				MLog.d("Error: " + error.getMessage());
			}
		});
		app().addToRequestQueueDigest(req, "ipcam_recoding_check", mIPCam.getLoginID(), mIPCam.getPassword());
	}
	
	/**
	 * Toggle entry point. While recording it goes straight to record-off. Otherwise the button
	 * shows ready and the SD card is checked first: an empty reply proceeds to record-on, normal=0
	 * means no usable card and resets the button, and an idle or ready state proceeds to
	 * record-on.
	 */
	private void isCamSDCardCheck(){
		if(mIsRecordState==CAM_RECORDING) {								
			getRecCGI(CAM_RECORD_OFF);
		} else{
			setRecordButton(R.string.cam_record_ready);
			String urlstring= mIPCam.getCamSDcardCheck();
			MLog.i("녹화준비 : "+urlstring);
			StringRequest req = new StringRequest(Request.Method.GET, urlstring , new Response.Listener<String>()
			{
				@Override
				public void onResponse(String response)
				{
					MLog.w("response : "+response);
					if(response.equals("")){
						MLog.w("response null");
						getRecCGI(CAM_RECORD_ON);
					}else if(response.contains("ret_sdc_status_normal=0")){
						app().showToast(self, R.string.neconcam_not_save_sdcard);
						setRecordButton(R.string.cam_record);
					} else if(mIsRecordState==CAM_RECORD || mIsRecordState==CAM_RECORD_READY) {							
						getRecCGI(CAM_RECORD_ON);
					} else	{
						getRecCGI(CAM_RECORD_OFF);						
					}
					app().dismissDialog();
				}
			}, new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					app().dismissDialog();	
					app().showToast(self, R.string.error_has_occurred_desc);
					setRecordButton(R.string.cam_record);
					MLog.d("Error: " + error.getMessage());
					setRecordButton(R.string.cam_record);
					app().showToast(IPCamActivityTimeLine_Backup.this, getString(
							R.string.failed_to_load_the_necon_cam_information).concat(
							"\n").concat(getString(R.string.the_task_failed_desc)));	
				}
			});
			// A 10 s initial timeout, one retry and a backoff of 15: Volley raises the retry's
			// timeout to 10000 + 10000 × 15 = 160000 ms.
			req.setRetryPolicy(new DefaultRetryPolicy(10000, 
					1, 
			        15000.0f));
			app().addToRequestQueueNoTimeoutDigest(req, "ipcam_sdcard_check", mIPCam.getLoginID(), mIPCam.getPassword());
		}
	}
	/**
	 * Calls the server-supplied CGI path on the camera's data port. type is the value the server
	 * echoed, not the code requested: "0" shows the recording or no-SD toast for status=1 or
	 * status=2, "1" sets recording, "2" sets idle, and an error always resets to idle.
	 */
	private void camRecoding(String url, final String type){
		String fullUrl=mIPCam.completeURL(url,IPCam.PORT_TYPE_DATA);
		MLog.i("camRecoding type : "+type+" url : "+fullUrl);
		StringRequest req = new StringRequest(Request.Method.GET, fullUrl, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				MLog.w("==> camRecoding : "+response);
				if(type.equals("0")){		
					if(response.contains("status=1")){
						app().showToast(IPCamActivityTimeLine_Backup.this, R.string.neconcam_recording);
					} else if(response.contains("status=2")){
						app().showToast(IPCamActivityTimeLine_Backup.this, R.string.neconcam_not_save_sdcard);
					}
				}else if(type.equals("1")){
					setRecordButton(R.string.cam_recording);			
				} else if(type.equals("2"))	{
					setRecordButton(R.string.cam_record);
				}				
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				MLog.w(error.toString());	
				setRecordButton(R.string.cam_record);
			}
		});
		// The full URL also serves as this request's tag.
		app().addToRequestQueueDigest(req, mIPCam.completeURL(url,IPCam.PORT_TYPE_DATA),mIPCam.getLoginID(), mIPCam.getPassword());
	}
	
	/**
	 * Scanning starts only once the connection is up; mMediaPathFile still holds the file written
	 * by the last capture.
	 */
	@Override
	public void onMediaScannerConnected() {
		mMediaConn.scanFile(mMediaPathFile, "image/*");
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		mMediaConn.disconnect();
		mMediaConn = null;
	}
	
	/**
	 * Loading needs only the slot number, so the keypad result goes straight to the camera.
	 */
	class PresetLoad implements MDialogPresetKeyPad.IMDialogKeyPadListener{
		@Override
		public void onClickKeypad(int num){
			MLog.i("load num="+num);
			mIPCamController.loadPreset(num);
		}
		@Override
		public void onClickCancel(){}
	}
	
	/**
	 * Saving first asks for a name; savePreset then stores it on the server before the camera is
	 * told to save the slot.
	 */
	class PresetSave implements MDialogPresetKeyPad.IMDialogKeyPadListener{
		@Override
		public void onClickKeypad(final int num){
			MLog.i("save num="+num);
			new MDialogEditText(self).setTitle(getString(R.string.ipcam_preset_save))
			.setDescription(getString(R.string.enter_preset_name))
			.setOnClickOk(new MDialogEditText.IMDialogEditTextListener()
			{
				@Override
				public void onClickOk(String text)
				{
					savePreset(num, text);
				}
			}).show();
		}
		@Override
		public void onClickCancel(){}
	}
	
	/**
	 * rcode "0" saves the slot on the camera, and "1" shows the administrator-only alert. Other
	 * codes and parse errors only dismiss the progress dialog.
	 */
	private void savePreset(final int num, final String name){		
		app().showProgressDialog(this, null, true);
		String url = app().serverURL()+"set_preset.php"; 
		StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{		
				MLog.i("set_preset.php : "+response);
				try
				{
					JSONObject jobj = new JSONObject(response.toString());
					String rcode = jobj.getString("rcode");
					if(rcode.equals("0")){
						MLog.d("프리셋 저장 완료");
						mIPCamController.savePreset(num);
					}
					else if(rcode.equals("1")){
						app().showAlert(IPCamActivityTimeLine_Backup.this, R.string.alert, R.string.administrator_only);
					}						
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				app().dismissDialog();
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				app().dismissDialog();
				app().showAlert(IPCamActivityTimeLine_Backup.this, R.string.alert, R.string.failed_to_connect_to_server);
			}
		})
		{
			@Override
			protected Map<String, String> getParams()
			{
				String s = String.format(Locale.US, "uid=%s&sid=%s&ipcam_id=%s&num=%d&name=%s&model_id=%s", mUID, mSID, mIPCam.getID(), num, name, mIPCam.getModel());
				MLog.i("set_preset.php:"+s);
				Map<String, String> params = new HashMap<String, String>();
				params.put("p", Utils.encrypt(s, app().encryptKey()));
				return params;
			}
		};
		app().addToRequestQueue(req, "set_preset.php");
	}
	
	/**
	 * Two-step scan: this request starts the camera's Wi-Fi scan, and a reply containing "ok"
	 * triggers getWIFIScanResult. It uses the same retry policy as the SD-card check, with 160000
	 * ms on the retry.
	 */
	private void startWIFIScan(){
		app().showProgressDialog(this, null, true);
		String urlstring= mIPCam.getWIFIStartScan();
		MLog.i(urlstring);
		StringRequest req = new StringRequest(Request.Method.GET, urlstring , new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				MLog.i(response);
				app().dismissDialog();
				if(response.contains("ok")){
					getWIFIScanResult();
				}else{
					
					app().showToast(self, R.string.error_has_occurred_desc);
				}				
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				app().dismissDialog();
				app().showToast(self, R.string.error_has_occurred_desc);
				MLog.d("Error: " + error.getMessage());
			}
		});
		req.setRetryPolicy(new DefaultRetryPolicy(10000, 
				1, 
		        15000.0f));
		app().addToRequestQueueNoTimeout(req, "ipcam_wifi_scan_start");
	}
	private void getWIFIScanResult(){
		app().showProgressDialog(this, null, true);		
		String urlstring= mIPCam.getWIFIScanResult();
		MLog.i(urlstring);
		StringRequest req = new StringRequest(Request.Method.GET, urlstring , new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				MLog.i(response);
				app().dismissDialog();
				camWIFIScanResultParsing(response);
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				app().dismissDialog();	
				MLog.d("Error: " + error.getMessage());
			}
		});
		app().addToRequestQueue(req, "ipcam_wifi_scan_result");
	}
	
	/**
	 * Parses the camera's scan reply into the four lists and shows a picker. The text is reduced
	 * to name=value entries separated by ";". Entry 0 holds the result code, entry 1 the network
	 * count, and entries from index 6 on hold four fields per network.
	 */
	private void camWIFIScanResultParsing(String response){
		mNettype = new ArrayList<String>();
		mEnctype = new ArrayList<String>();
		mAuthmode = new ArrayList<String>();
		mSsid = new ArrayList<String>();
		
		// Removing "var ", "ret_wscan_" and the newlines turns an entry such as var
		// ret_wscan_NAME=VALUE; into NAME=VALUE, so splitting at "=" leaves the value at index 1.
		response=response.replace("var ", "").replace("ret_wscan_", "").replace("\n", "");
		String[] varString = response.split(";");
		String result = varString[0].split("=")[1];
		MLog.d("result:"+result);
		if(result.equals("0"))
		{
			/** 갯수 */
			String[] split = varString[1].split("=");
			
			int number = Integer.parseInt(split[1]);			
			MLog.d("number="+number);
			// With number = 3, the loop reads indexes 6 to 17; a field that fails to parse is
			// logged and skipped.
			if(number>0){
				// four entries per network, starting at index 6
				int endIndex=((number*4)+6);
				for(int i=6; i<endIndex; i++)
				{
					try{
						split = varString[i].split("=");
						MLog.d("varString["+i+"]:",split[0].toString(), split[1].toString());
						if(split[0].contains("nettype"))
							mNettype.add(split[1]);
						else if(split[0].contains("enctype"))
							mEnctype.add(split[1]);
						else if(split[0].contains("authmode"))
							mAuthmode.add(split[1]);
						else if(split[0].contains("ssid")){
							// The ssid value loses its first and last characters, so "Home"
							// wrapped in quotes becomes Home. An empty name removes the nettype,
							// enctype and authmode just added, which keeps the lists aligned with
							// mSsid as long as ssid comes after the other three fields.
							split[1] = split[1].substring(1, split[1].length()-1 );
							if(split[1].isEmpty()){
								mNettype.remove(mNettype.size()-1);
								mEnctype.remove(mEnctype.size()-1);
								mAuthmode.remove(mAuthmode.size()-1);
							}else{
								mSsid.add(split[1]);
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				// This trailing entry opens the manual network dialog; a tap on it is recognised
				// because its position is size − 1.
				mSsid.add(getString(R.string.add_network));					
				
				try{
					String title = getString(R.string.connect_to_your_wifi);
					MDialogListAdapter adapter = new MDialogListAdapter(self, mSsid);
					new MDialogList(self).setTitle(title)
							.setAdapter(adapter)
							.setMSelectedListener(new MDialogList.IMDialogListListener(){
						@Override
						public void onSelectedItem(View v, final int position, String  item) {
							MLog.d(mSsid.size(),position);
							// With three networks plus the extra entry, size is 4 and position 3
							// selects add-network; positions 0 to 2 index the parallel lists
							// directly.
							if(mSsid.size() == position+1){
								ArrayList<String> strArray = new ArrayList<String>();
								strArray.add(getString(R.string.none));
								strArray.add("WEB");
								strArray.add("WPA PSK");
								strArray.add("WPA2 PSK");
								
								String title = getString(R.string.add_network);								
								new MDialogAddNetwork(self)
								.setTitle(title)
								.setMenu(strArray)
								.setOnAddNetworkOk(new  MDialogAddNetwork.IMDialogAddNetworkListener()
								{
									@Override
									public void onAddNetworkOk(String ssid, String item, String pwd)
									{
										// Security types not matched below keep enctype "3" and
										// authmode "3", the same codes sent for WPA2 PSK.
										String enctype="3";
										String authmode="3";										
										if(item.equals(getString(R.string.none))){
											enctype="0";
											authmode="0";
										} else if(item.equals("WEB")){
											enctype="1";
											authmode="0";
										} else if(item.equals("WPA PSK")){
											enctype="3";											
											authmode="2";
										} else if(item.equals("WPA2 PSK")){
											enctype="3";
											authmode="3";
										}
										// Networks added by hand are always sent with nettype "0".
										setConnectWIFI("0",enctype,authmode,ssid, pwd);
									}}).show();
								
							}else{								
								String title = mSsid.get(position);
								String description = getString(R.string.input_password);								
								new MDialogEditText(self).setTitle(title)
								.setDescription(description)
								.setOnClickOk(new MDialogEditText.IMDialogEditTextListener()
								{
									@Override
									public void onClickOk(String text)
									{
										// The typed password is sent with the scanned network's
										// own nettype, enctype and authmode.
										setConnectWIFI(mNettype.get(position),mEnctype.get(position),
												mAuthmode.get(position),mSsid.get(position),text);
									}
								}).show();
							}
					}}).show();
				}catch(Exception e){
					e.printStackTrace();
				}
				
				
			}else {
				app().showAlert(this, R.string.alert, R.string.there_is_no_wifi_available);
			}			
		} else {
			app().showToast(this, R.string.error_has_occurred_desc);
		}
		MLog.i("mirror="+mVARSMirror, "flip="+mVARSflip);
	}
	
	/**
	 * The SSID and password are URL-encoded as UTF-8 before being placed in the connect URL; if
	 * encoding throws, the raw text is kept. A reply containing "ok" shows the Wi-Fi-set alert,
	 * and any other reply shows the SSID failure alert.
	 */
	private void setConnectWIFI(String nettype, String enctype, String authmode, String ssid, String pass){
		try{
			ssid = URLEncoder.encode(ssid, "UTF-8");
		} catch(UnsupportedEncodingException e){
			
			e.printStackTrace();
		}
		try{
			pass = URLEncoder.encode(pass, "UTF-8");
		} catch(UnsupportedEncodingException e){
			
			e.printStackTrace();
		}
		MLog.i(nettype,enctype, authmode, ssid);		
		app().showProgressDialog(this, null, true);
		String urlstring= mIPCam.getWIFIConnect(nettype, enctype, authmode, ssid, pass);
		StringRequest req = new StringRequest(Request.Method.GET, urlstring , new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				MLog.i(response);
				app().dismissDialog();
				if(response.contains("ok"))
				{
					app().showAlert(IPCamActivityTimeLine_Backup.this, R.string.alert, R.string.ipcam_wifi_setting);
				}else{
					app().showAlert(IPCamActivityTimeLine_Backup.this, R.string.alert, R.string.ipcam_ssid_fail);
				}				
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				app().dismissDialog();
				MLog.d("Error: " + error.getMessage());
			}
		});
		app().addToRequestQueue(req, "ipcam_wifi_connect");
	}
	
	/**
	 * Finder callbacks: the camera counts as remote until the scan reports a device with the same
	 * ID, which switches it to local with that internal IP and cancels the scan.
	 */
	@Override
	public void neconCamFindStart() {
		mIPCam.setLocal(false);
	}

	@Override
	public void neconCamFind(String ip, String cid) {
		if(mIPCam.getID().equals(cid))
		{
			mIPCam.setInternalIP(ip);
			mIPCam.setLocal(true);
			mNeconCamFinder.cancel();
		}
	}
	/**
	 * The stream restart is posted to the UI thread and skipped once the activity is destroyed.
	 */
	@Override
	public void neconCamFindFinish() {		
		runOnUiThread(new Runnable(){
			public void run(){
				if(isDestroyed()) return;
				app().dismissDialog();
				startStream(mIPCamStreamMode);
			}});
		
		MLog.e("NeconCam Finding FINISHED");
	}
	@Override
	public void neconCamFindError() {
		MLog.e("NeconCam Finding ERROR");
	}


	/**
	 * OK from the voice-setting checkbox dialog; item taps and cancel need no action.
	 */
	@Override
	public void onClickOk(ArrayList<MDialogCheckboxListItem> arr)
	{
		setVoiceSetting(arr);
	}	
	
	@Override
	public void onClickItem(int num)
	{
		
	}

	@Override
	public void onClickCancel(){}

	/**
	 * Sends the checkbox state only when it differs from the snapshot. count is 2, or 3 for the
	 * product that adds the third option, and any mismatch among those entries triggers the
	 * request. After rcode "0", a camera that is not idle gets a toast and a record-off request.
	 */
	private void setVoiceSetting(final ArrayList<MDialogCheckboxListItem> arr){
		mVoiceSettingList = arr;
		int count=2;
		if(app().getProduct().equals("PRODUCT_WATCHCOP"))count=3;
		boolean isNoModify=true;
		for(int i=0;i<count;i++){
			if(mVoiceSettingCheckList.get(i).getChecked()!= mVoiceSettingList.get(i).getChecked()){
				isNoModify=false;
				break;
			}
		}
		if(isNoModify)return;
		
		app().showProgressDialog(this, null, true);	

		String url = app().serverURL()+"set_ipcam_audio_status.php"; 
		StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{		
				MLog.i("set_ipcam_audio_status.php : "+response);
				try
				{
					JSONObject jobj = new JSONObject(response.toString());
					String rcode = jobj.getString("rcode");
					if(rcode.equals("0")){
						if(mIsRecordState!=CAM_RECORD)	{
							app().showToast(IPCamActivityTimeLine_Backup.this, R.string.ipcam_voice_setting_change_desc);
							getRecCGI(CAM_RECORD_OFF);
						}
					}else{
						app().showAlert(IPCamActivityTimeLine_Backup.this, R.string.alert, R.string.failed_to_connect_to_server);
					}						
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				app().dismissDialog();
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				app().dismissDialog();
				app().showAlert(IPCamActivityTimeLine_Backup.this, R.string.alert, R.string.failed_to_connect_to_server);
			}
		})
		{
			@Override
			protected Map<String, String> getParams()
			{
				String bcid = getString(R.string.buyer_code);
				// Each flag is "1" when its box is checked; without the third checkbox, permanent
				// is always sent as "1".
				String manual="0";
				String auto="0";
				String consecure="0";
				if(arr.get(0).getChecked())manual="1";
				if(arr.get(1).getChecked())auto="1";
				if(!app().getProduct().equals("PRODUCT_WATCHCOP"))consecure="1";
				else{if(arr.get(2).getChecked())consecure="1";}				
				
				String s = String.format(Locale.US, "bcid=%s&uid=%s&ipcam_id=%s&manual=%s&auto_action=%s&permanent=%s", bcid, mUID, mIPCam.getID(), manual, auto, consecure);
				MLog.i("set_ipcam_audio_status.php:"+s);
				Map<String, String> params = new HashMap<String, String>();
				params.put("p", Utils.encrypt(s, app().encryptKey()));
				return params;
			}
		};
		app().addToRequestQueue(req, "set_ipcam_audio_status.php");
	}
	
	/**
	 * Fetches the manual, auto_action and permanent flags, copies them into the dialog items and
	 * into a new snapshot list, then opens the checkbox dialog with this activity as its OK
	 * listener. A non-zero rcode opens nothing.
	 */
	private void getVoiceSetting(){
		String url = app().serverURL()+"get_ipcam_audio_status.php"; 
		StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{		
				MLog.i("get_ipcam_audio_status.php : "+response);
				try
				{
					JSONObject jobj = new JSONObject(response.toString());
					if(jobj.getString("rcode").equals("0"))
					{
						JSONObject robj = jobj.getJSONObject("data");
						boolean manual=(robj.getString("manual").equals("1"));
						boolean auto=(robj.getString("auto_action").equals("1"));
						boolean consecure=(robj.getString("permanent").equals("1"));
						mVoiceSettingList.get(mVoiceMRec).setChecked(manual);
						mVoiceSettingList.get(mVoiceARec).setChecked(auto);
						mVoiceSettingCheckList= new ArrayList<MDialogCheckboxListItem>();
						mVoiceSettingCheckList.add(new MDialogCheckboxListItem(getString(R.string.ipcam_manual_record),manual));
						mVoiceSettingCheckList.add(new MDialogCheckboxListItem(getString(R.string.ipcam_manual_record),auto));
						if(app().getProduct().equals("PRODUCT_WATCHCOP")){
							mVoiceSettingList.get(mVoiceSRec).setChecked(consecure);
							mVoiceSettingCheckList.add(new MDialogCheckboxListItem(getString(R.string.ipcam_manual_record),consecure));
						}
						MDialogCheckboxListAdapter adapter = new MDialogCheckboxListAdapter(self,mVoiceSettingList);
						MDialogCheckboxList dialog = new MDialogCheckboxList(self);
						dialog.setAdapter(adapter)
							.setTitle(getString(R.string.ipcam_voice_setting))
							.setOK(getString(R.string.ok))
							.setOnClickOK(self)
							.show();						
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				app().dismissDialog();
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				app().dismissDialog();
				app().showAlert(IPCamActivityTimeLine_Backup.this, R.string.alert, R.string.failed_to_connect_to_server);
			}
		})
		{
			@Override
			protected Map<String, String> getParams()
			{
				String bcid = getString(R.string.buyer_code);
				String s = String.format(Locale.US, "bcid=%s&uid=%s&ipcam_id=%s", bcid, mUID, mIPCam.getID());
				MLog.i("get_ipcam_audio_status.php:"+s);
				Map<String, String> params = new HashMap<String, String>();
				params.put("p", Utils.encrypt(s, app().encryptKey()));
				return params;
			}
		};
		app().addToRequestQueue(req, "get_ipcam_audio_status.php");
	}

	
	/** TIMELINE RTSP PLAYBACK */
	public void showPlaybackTimePicker(){
		// The picker starts at the last chosen time. On OK, only the start date, hour and minute
		// are used: seconds are set to 0, the 1-based month is reduced by 1 for Calendar, and the
		// end fields are ignored.
		mPlayBackDialog = new MDialogDVRWDateTimePicker(self, true);
		mPlayBackDialog.setTitle(getString(R.string.record_playback));
		
		mPlayBackDialog.setStartCalendar(mEveryXcamPlaybackSelectTime);
		mPlayBackDialog.setOnClickOk(new MDialogDVRWDateTimePicker.IMDialogWheelDatePickerListener()
		{
			@Override
			public void onClickOk(int sYear, int sMon, int sDay,
					int sHour, int sMin, int sSec, int eYear, int eMon,
					int eDay, int eHour, int eMin, int eSec) {
				
				Calendar cal = Calendar.getInstance();
				cal.set(sYear, sMon-1, sDay, sHour, sMin,0);
				mEveryXcamPlaybackSelectTime =cal.getTimeInMillis();
				mEveryXcamPlaybackFileEndTime=cal;
				findNextPlayback();
			}
		});
		mPlayBackDialog.show();
	}	
	
	
	/**
	 * Starts a new search for the file covering time. It clones time as the request time, so later
	 * changes to the caller's Calendar do not move it, resets root paging and starts the request
	 * chain. The progress dialog stays up until a file starts, the search ends or a request fails.
	 */
	public void findPlayback(Calendar time) {
		MLog.w("==> findPlayback !!!!!");
		app().showProgressDialog(self, null, true);
		mEveryXcamPlaybackRequestStartTime=(Calendar)time.clone();
		mEveryXcamPlaybackRootTotalPage = 0;
		mEveryXcamPlaybackRootSelectPage = 0;
		mEveryXcamPlaybackRootList= new ArrayList<String>();
		getEveryXcamRootTotalPage();
	}
	
	
	
	/**
	 * Adjusts the target before searching. If mEveryXcamPlaybackFileEndTime lies inside a recorded
	 * span [start, end), it is kept; otherwise it moves to the first entry, in recordTimeList
	 * order, whose start is at or after it. For example, with spans 10:00–10:30 and 11:00–11:30, a
	 * target of 10:45 becomes 11:00. If no entry qualifies, the target stays as it was.
	 */
	public void findNextPlayback(){
		MLog.w("==>  in find Next Playback : "+mEveryXcamPlaybackFileEndTime.getTime());
		boolean isMinus=true;
		for(TimeLineRecordTime rt :recordTimeList ){
			Long s = rt.mStartTime.getTimeInMillis();
			Long e = rt.mEndTime.getTimeInMillis();
			Long m = mEveryXcamPlaybackFileEndTime.getTimeInMillis();
			if(s<=m && m<e){
				isMinus=false;
				break;
			}
		}	
		if(isMinus)
		{
			// jump to the first recording that starts at or after the requested time
			for(TimeLineRecordTime rt :recordTimeList ){
				if(rt.mStartTime.getTime().compareTo(mEveryXcamPlaybackFileEndTime.getTime())>=0)
				{
					mEveryXcamPlaybackFileEndTime=rt.mStartTime;
					break;
				}
			}
		}
		MLog.w("==> out find Next Playback : "+mEveryXcamPlaybackFileEndTime.getTime());
		findPlayback(mEveryXcamPlaybackFileEndTime);
	}
	
	
	/**
	 * Step 1 of the chain: asks the camera how many root listing pages exist. The reply is cut
	 * down to its number, so TotalPage=3 gives 3, and 0 ends playback with the no-record message.
	 */
	private void getEveryXcamRootTotalPage() {
		String url = String.format(Locale.US, "http://%s:%d/httpapi/SearchData?action=getroot&getpagenum=0", mIPCam.getIP(), mIPCam.getDataPort());
		StringRequest req = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						response = response.replace("TotalPage=", "");
						response = response.trim();
						mEveryXcamPlaybackRootTotalPage = Integer.parseInt(response);
						if (mEveryXcamPlaybackRootTotalPage == 0) {
							playbackEndstartStream(getString(R.string.no_record_file));
						} else {
							getEveryXcamNextRootList();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						app().dismissDialog();
						app().showToast(self, getString(R.string.error_network));
					}
				});
		app().addToRequestQueueNoTimeoutDigest(req, "http://%s:%d/httpapi/SearchData?action=getroot&getpagenum=0", mIPCam.getLoginID(), mIPCam.getPassword());
	}
	/**
	 * Step 2: requests root pages 1 to total one at a time, and each reply re-enters this method.
	 * Lines longer than one character that do not end in JPG are kept as directory names, and a
	 * "No data" page adds nothing. With total 2, the third call moves on to step 3. Later calls
	 * fail the page test at once, so this method is also the route from a finished directory to
	 * the next one.
	 */
	private void getEveryXcamNextRootList() {
		if (mEveryXcamPlaybackRootTotalPage >= mEveryXcamPlaybackRootSelectPage + 1) {
			mEveryXcamPlaybackRootSelectPage++;
			String url = String.format(Locale.US, "http://%s:%d/httpapi/SearchData?action=getroot&page=%d", mIPCam.getIP(), mIPCam.getDataPort(), mEveryXcamPlaybackRootSelectPage);
			StringRequest req = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
			{
				@Override
				public void onResponse(String response) {
					if (!response.trim().equals("No data")) {
						String[] datas = response.split("\n");
						for (String data : datas) {
							if (data.length() > 1) {
								if (!data.endsWith("JPG")) {
									mEveryXcamPlaybackRootList.add(data);
								}
							}
						}
					}
					getEveryXcamNextRootList();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					app().dismissDialog();
					app().showToast(self, getString(R.string.error_network));
				}
			});
			app().addToRequestQueueNoTimeoutDigest(req, "http://%s:%d/httpapi/SearchData?action=getroot&getpagenum=0", mIPCam.getLoginID(), mIPCam.getPassword());
		} else {
			getEveryXcamDirTotalPage();
		}
	}

	/**
	 * Step 3: takes the next directory and asks for its page count, and a count of 0 skips it.
	 * When no directory is left at the end of a first pass that found spans, it draws a 24-hour
	 * timeline, marks the pass done and restarts the search at the requested time. A later pass,
	 * or a first pass without spans, ends playback with the no-record message.
	 */
	private void getEveryXcamDirTotalPage() {
		if (mEveryXcamPlaybackRootList.size() == 0) {
			if(recordTimeList.size()>0 && !mEveryXcamPlaybackPlayTimeLine){
				MLog.d("==>2 recordTimeList.size() : "+recordTimeList.size());
				mTimeLineListView.setTimeline(TimeLineListView.TimeLineType.HOUR_24, recordTimeList);
				mEveryXcamPlaybackPlayTimeLine=true;
				findPlayback(mEveryXcamPlaybackRequestStartTime);
			}
			else{
				playbackEndstartStream(getString(R.string.no_record_file));
			}
			return;
		}
		mEveryXcamPlaybackDirSelect = mEveryXcamPlaybackRootList.remove(0);
		MLog.d("==> mEveryXcamPlaybackDirSelect "+mEveryXcamPlaybackDirSelect);
		mEveryXcamPlaybackDirTotalPage = 0;
		mEveryXcamPlaybackDirSelectPage = 0;
		String url = String.format(Locale.US, "http://%s:%d/httpapi/SearchData?action=getlist&date=%s&getpagenum=0", mIPCam.getIP(), mIPCam.getDataPort(), mEveryXcamPlaybackDirSelect);
		StringRequest req = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response) {
				response = response.replace("TotalPage=", "");
				response = response.trim();
				mEveryXcamPlaybackDirTotalPage = Integer.parseInt(response);
				if (mEveryXcamPlaybackDirTotalPage == 0) {
					getEveryXcamNextRootList();
				} else {
					getEveryXcamNextDirList();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				app().dismissDialog();
				app().showToast(self, getString(R.string.error_network));
			}
		});
		app().addToRequestQueueNoTimeoutDigest(req, "http://%s:%d/httpapi/SearchData?action=getlist&date=%s&getpagenum=0", mIPCam.getLoginID(), mIPCam.getPassword());
	}
	/**
	 * Step 4: requests the directory's pages in turn; when they run out, control returns through
	 * getEveryXcamNextRootList to the next directory.
	 */
	private void getEveryXcamNextDirList() {
		if (mEveryXcamPlaybackDirTotalPage >= mEveryXcamPlaybackDirSelectPage + 1) {
			mEveryXcamPlaybackDirSelectPage++;
			String url = String.format(Locale.US, "http://%s:%d/httpapi/SearchData?action=getlist&date=%s&page=%d", mIPCam.getIP(), mIPCam.getDataPort(), mEveryXcamPlaybackDirSelect, mEveryXcamPlaybackDirSelectPage);
			StringRequest req = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
			{
				@Override
				public void onResponse(String response) {
					if (!response.trim().equals("No data")) {
						// Each match is a listing line of the form /…/dir/file rest. Group 1 is
						// the last directory before the file name, and group 2 is the file name up
						// to the first space. The start and end times are file characters 7–12 and
						// 14–19 appended to dir, parsed as yyyy_MM_ddHHmmss in UTC.
						Pattern p = Pattern.compile("\\/.*\\/(.*)\\/([^ ]*)[ ]*(.*)\n");
						Matcher m = p.matcher(response);
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_ddHHmmss", Locale.US);
						// First pass: each file's span is inserted at the front of recordTimeList,
						// so the list ends up in reverse listing order.
						if(!mEveryXcamPlaybackPlayTimeLine){
							while (m.find()) {
								String d = m.group(1);
								String f = m.group(2);
								String ts = d + f.substring(7, 13);
								String te = d + f.substring(14, 20);
								Calendar cStartTime = Calendar.getInstance();
								Calendar cEndTime = Calendar.getInstance();
								try {
									dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
									cStartTime.setTime(dateFormat.parse(ts));
									cEndTime.setTime(dateFormat.parse(te));
									recordTimeList.add(0,new TimeLineRecordTime((Calendar)cStartTime.clone(), (Calendar)cEndTime.clone()));
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}
						}
						else{
							while (m.find()) {								
				
								String d = m.group(1);
								String f = m.group(2);
								String ts = d + f.substring(7, 13);
								String te = d + f.substring(14, 20);
								dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
								Calendar cStartTime = Calendar.getInstance();
								mEveryXcamPlaybackFileEndTime = Calendar.getInstance();
								try {
									cStartTime.setTime(dateFormat.parse(ts));
									mEveryXcamPlaybackFileEndTime.setTime(dateFormat.parse(te));
									// An end earlier than the start is taken as crossing midnight:
									// for example, start 235500 and end 000500 move the end one
									// day forward.
									if(cStartTime.compareTo(mEveryXcamPlaybackFileEndTime)==1)
									{
										mEveryXcamPlaybackFileEndTime.add(Calendar.DAY_OF_MONTH, 1);
									}
									
								MLog.i("==> startTime : "+cStartTime.getTime());
									// A file whose span [start, end) contains the request time is
									// played from request − start in whole seconds; 10:05:30
									// against a 10:00:00 start gives 330 s. The timeline is
									// scrolled to that file's start. The first file met whose end
									// lies before the request time ends the search with the
									// no-record message.
									if (mEveryXcamPlaybackRequestStartTime.compareTo(cStartTime) >= 0 && mEveryXcamPlaybackRequestStartTime.compareTo(mEveryXcamPlaybackFileEndTime) < 0) {
										MLog.i("==>파일 시간 범위에 속할 때");										
										app().dismissDialog();//탐색 시작 종료
										mTimeLineListView.scrollStart(cStartTime);
										String fileURL = String.format(Locale.US, "http://%s:%d/data/%s/%s", mIPCam.getIP(), mIPCam.getDataPort(), d, f);
										int skipTime = (int)TimeUnit.SECONDS.convert(mEveryXcamPlaybackRequestStartTime.getTimeInMillis()- cStartTime.getTimeInMillis(), TimeUnit.MILLISECONDS);
										MLog.w("==> skipTime : " +skipTime);
										startPlayback(fileURL,cStartTime,skipTime);
										app().dismissDialog();
										return;
									} else if(mEveryXcamPlaybackRequestStartTime.compareTo(mEveryXcamPlaybackFileEndTime)==1){										
										playbackEndstartStream(getString(R.string.no_record_file));
										return;
									}
								} catch (ParseException e) {
									e.printStackTrace();
								}								
							}
						}
					}
					getEveryXcamNextDirList();
				}
			}, new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error) {
					app().dismissDialog();
					app().showToast(self, getString(R.string.error_network));
				}
			});
			app().addToRequestQueueNoTimeoutDigest(req, "http://%s:%d/httpapi/SearchData?action=getlist&date=%s&page=%d", mIPCam.getLoginID(), mIPCam.getPassword());
		} else {
			getEveryXcamNextRootList();
		}
	}

	
	/**
	 * Closes the picker and dismisses progress when a non-empty message is given. If playback is
	 * active, it returns to live mode and restarts the stream in the mode buffered before
	 * playback; outside playback it changes nothing else.
	 */
	private void playbackEndstartStream(String ment){		
		if(mPlayBackDialog!=null && mPlayBackDialog.isShowing())mPlayBackDialog.dismiss();
		if(ment!=null && !ment.equals(""))	app().dismissDialog();
		if(mIPCamPlaybackMode)
		{
			changeLivePlaybackMode(false);
			mIPCamStreamMode = mIPCamStreamModeBuffer;
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					startStream(mIPCamStreamMode);
				}
			});
		}
	}
	/**
	 * Replaces whatever is showing with an RTSP view of the recorded file, starting skipTime
	 * seconds after czero, and switches the UI to playback. Progress reported by the view updates
	 * the time label and scrolls the timeline. mIPCamStreamMode is forced to RTSP here, and the
	 * mode restored afterwards comes from mIPCamStreamModeBuffer, which is set in
	 * onActivityResult.
	 */
	private void startPlayback(String url,Calendar czero, int skipTime)
	{
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		stopStream();
		changeLivePlaybackMode(true);
		MLog.d("startPlayback url:"+url +" startTime:"+czero);
		if(mIPCamView!=null)
			getSupportFragmentManager().beginTransaction().remove(mIPCamView).commitAllowingStateLoss();

		mIPCamStreamMode=false;
		mIPCamView = new IPCamViewRTSP(url,czero,skipTime, mIPCam.getModel(), mIPCam.getLoginID(), mIPCam.getPassword(),true);
		((IPCamViewRTSP)mIPCamView).setOnRTSPViewListener(new IPCamViewRTSP.OnRTSPViewListener(){
			@Override
			public void setPlayBackTime(Calendar time) {
				if(mTimeLineTextView != null)
				{
					SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
					String cal=formater.format(time.getTime());
					mTimeLineTextView.setText(cal);					
				}	
				if(mTimeLineListView != null)
				{
					mTimeLineListView.scrollTime(time);
				}
			}});
		try{
			getSupportFragmentManager().beginTransaction().replace(R.id.ipcam_fragment_container, mIPCamView, "IPCAM_VIDEO").commitAllowingStateLoss();
		}catch(Exception e){
			e.printStackTrace();
		}	
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		displaySizeListenerChange(mRotate);
	}
	/**
	 * The button's current text holds the state: if it shows dvr_play, it switches to the pause
	 * label with the stop icon; otherwise it switches to the play label and icon.
	 */
	private void togglePauseResumeBtn()
	{
		if(mCaptureBtn.getText().equals(getString(R.string.dvr_play))){
			mCaptureBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ca_icon_stop01), null, null, null);
			mCaptureBtn.setText(getString(R.string.dvr_pause));			
		} else {
			mCaptureBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ca_icon_play01), null, null, null);
			mCaptureBtn.setText(getString(R.string.dvr_play));			
		}
	}
	/**
	 * Sets mIPCamPlaybackMode and reworks the UI; only model "2" swaps buttons. Entering playback
	 * sets the capture text to dvr_play and toggles it, so it ends on the pause label; record
	 * becomes the picker, storage becomes a live button, and the timeline is shown. Leaving
	 * playback restores capture, record and storage and re-reads the record state. Other models
	 * only set the title and hide the second button row.
	 */
	private void changeLivePlaybackMode(boolean isPlayback)
	{
		mIPCamPlaybackMode=isPlayback;
		if(mIPCam.getModel().equals("2"))
		{
			getActionBar().setTitle(mIPCam.getName() +" ("+ 
					getString(mIPCamPlaybackMode ? R.string.record_playback : R.string.live)+")");
			
			if(mIPCamPlaybackMode) {
				mCaptureBtn.setText(getString(R.string.dvr_play));
				togglePauseResumeBtn();
				mRecordBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ca_icon_control), null, null, null);
				mRecordBtn.setText(getString(R.string.record_playback));
				mStorageBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ca_icon_now), null, null, null);
				mStorageBtn.setText(getString(R.string.live));
				mStorageBtn.setVisibility(View.VISIBLE);
				
				mTopBtnsLayoutLine2.setVisibility(View.GONE);
				mButtonsScrollView.setVisibility(View.INVISIBLE);
				mSlidingDrawer.setVisibility(View.GONE);
				mTimeLineLayout.setVisibility(View.VISIBLE);
			}
			else 
			{
				mCaptureBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ca_icon_photo), null, null, null);
				mCaptureBtn.setText(getString(R.string.capture));
				
				mRecordBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ca_icon_record01), null, null, null);
				mRecordBtn.setText(getString(R.string.cam_record));
				isRecodigCheck();
				mStorageBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ca_icon_album), null, null, null);
				mStorageBtn.setText(getString(R.string.storage));
				
				mButtonsScrollView.setVisibility(View.VISIBLE);
				mSlidingDrawer.setVisibility(View.VISIBLE);
				mTimeLineLayout.setVisibility(View.GONE);
			}
		}
		else
		{	
			getActionBar().setTitle(mIPCam.getName());
			mTopBtnsLayoutLine2.setVisibility(View.GONE);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == IPCamStorageActivity.REQUEST_CODE_PLAYBACK && resultCode == RESULT_OK)
		{
			// START_TIME format: yyyyMMdd'T'HHmmss...
			String startTime = data.getStringExtra("START_TIME");
			// START_TIME is read by position: characters 0–3 year, 4–5 month, 6–7 day, 9–10 hour,
			// 11–12 minute and 13–14 second, skipping character 8. The month is made 0-based for
			// Calendar.
			int sY=Integer.parseInt(startTime.substring(0, 4));
			int sM=Integer.parseInt(startTime.substring(4, 6));
			int sD=Integer.parseInt(startTime.substring(6, 8));
			int sH=Integer.parseInt(startTime.substring(9, 11));
			int sMi=Integer.parseInt(startTime.substring(11, 13));
			int sS=Integer.parseInt(startTime.substring(13, 15));
			Calendar cal=Calendar.getInstance();
			cal.set(sY, sM-1, sD, sH, sMi, sS);			
			mEveryXcamPlaybackSelectTime=cal.getTimeInMillis();
			// The live stream mode is buffered for the return to live. Only one foreground
			// listener is kept: the previous one is removed before a new one is added, and the new
			// one leaves playback when the app goes to the background.
			mIPCamStreamModeBuffer=mIPCamStreamMode;
			Foreground.init(app()).removeListener(mForegroundListener);
			Foreground.init(app()).addListener(mForegroundListener = new Foreground.Listener()
			{
				@Override
				public void onBecameForeground()
				{ 
				}
				@Override
				public void onBecameBackground()
				{
					if(mIPCamPlaybackMode){
						playbackEndstartStream(null);
					}
				}
			});

			findPlayback(cal);
		}
	}
	
	/**
	 * Registered in onCreate for connectivity changes. Whenever the device reports being online,
	 * it locates the camera and restarts the stream; it is the only caller of
	 * startStreamAfterCheckLocal.
	 */
	BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if(app().wifi().isOnline()){
				startStreamAfterCheckLocal();
			}
		}
	};
	
	/**
	 * Recorded spans of the camera's files, filled during the first listing pass and read by
	 * findNextPlayback and the timeline; nothing in this class clears it.
	 */
	private ArrayList<TimeLineRecordTime> recordTimeList = new ArrayList<TimeLineRecordTime>();
	
}
