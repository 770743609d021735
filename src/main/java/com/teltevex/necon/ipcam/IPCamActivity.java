/*
 * Runs the live-view and control screen for one network camera. onCreate builds an IPCam from the
 * launching intent's extras and wraps it in an IPCamController. Each connectivity broadcast
 * searches the LAN through IPCamFinder, marks the camera local or remote, and swaps an MJPEG or
 * RTSP video fragment into the container under the tag IPCAM_VIDEO. Buttons either drive the
 * controller directly or start chains of Volley requests: to the app server for encrypted settings
 * and recording commands, or straight to the camera for SD card, Wi-Fi and recording status. For
 * model "2" cameras, a file search pages through the camera's recording lists to find and play the
 * file covering a chosen time, and mIPCamPlaybackMode switches the buttons between live and
 * playback roles.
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
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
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

/**
 * Besides clicks, receives media-scanner callbacks for captured photos, LAN search callbacks from
 * IPCamFinder, and OK/cancel from the voice-setting checkbox dialog. mIPCamView, mIPCamStreamMode,
 * mIPCamPlaybackMode, mUID, mSID and mRotate are not declared here and come from the
 * IPCamDigitalZoom chain.
 */
public class IPCamActivity extends IPCamDigitalZoom implements View.OnClickListener, MediaScannerConnection.MediaScannerConnectionClient, IPCamFinder.INeconCamFinder,
        MDialogCheckboxList.IMDialogCheckboxListListener
{
    /**
     * Callback told the camera's model string; onCreate calls it only for model "2".
     */
    public static interface OnSetCameraModelListener
    {
        public void onCameraModel(String model);
    }
    /**
     * Callback used by the mic button: true before the mic dialog opens while MJPEG streaming and
     * the speech service both run, false when that dialog is cancelled under the same conditions.
     */
    public static interface OnMjpgMicListener
    {
        public void onMjpgMicControl(boolean isVoiceCommand);
    }
    /**
     * Static, so one listener is shared by every instance of this activity and must be set through
     * setModelListener before a model "2" camera is opened.
     */
    public static OnSetCameraModelListener mSetCameraModelListener;
    public static void setModelListener(OnSetCameraModelListener listener)
    {
        mSetCameraModelListener = listener;
    }
    /**
     * Static and shared like mSetCameraModelListener; set through setOnMjpgMicListener before the
     * mic button is used with the speech service running.
     */
    public static OnMjpgMicListener mMjpgMicListener;
    public static void setOnMjpgMicListener(OnMjpgMicListener listener)
    {
        mMjpgMicListener = listener;
    }

    /**
     * Both start disabled at half alpha in onCreate, and startStream disables them again each time
     * the video view is replaced.
     */
    public Button mStreamModeButton;
    public Button mMicButton;
    private RelativeLayout mBtnLayout;
    private LinearLayout mTopBtnsLayoutLine2;
    private HorizontalScrollView mButtonsScrollView;
    private Button mCaptureBtn;
    private Button mRecordBtn;
    private Button mStorageBtn;
    private Button mEveryXcamPlaybackBtn;
    private Button mEveryXcamStorageBtn;
    /**
     * Directory for captured photos, from app().getMediaPath(); capture file names are appended to
     * it directly, so it has to end in a path separator.
     */
    private String mMediaPath;
    /**
     * Full path of the latest capture, kept so onMediaScannerConnected knows which file to scan.
     */
    private String mMediaPathFile;
    /**
     * At most one scanner connection at a time: saveCaptureFile disconnects any earlier one, and
     * onScanCompleted disconnects and clears it.
     */
    private MediaScannerConnection mMediaConn;
    private IPCam mIPCam;
    /**
     * Keypad callbacks created once in onCreate and reused by every preset load or save dialog.
     */
    private MDialogPresetKeyPad.IMDialogKeyPadListener mPresetLoad;
    private MDialogPresetKeyPad.IMDialogKeyPadListener mPresetSave;
    /**
     * Four parallel lists filled by camWIFIScanResultParsing; index i of each belongs to the same
     * network, and mSsid gets one extra entry at the end for adding a network by hand.
     */
    ArrayList<String> mNettype;
    ArrayList<String> mEnctype;
    ArrayList<String> mAuthmode;
    ArrayList<String> mSsid;
    /**
     * Positions of the manual, auto-action and third voice-recording items in the checkbox lists;
     * the third exists only for the product checked in onCreate.
     */
    private final int mVoiceMRec = 0;
    private final int mVoiceARec = 1;
    private final int mVoiceSRec = 2;
    /**
     * Server encoding of a voice-recording flag: "1" for on, "0" for off.
     */
    private final String mVoiceSetON = "1";
    private final String mVoiceSetOFF = "0";
    /**
     * Items shown in the voice-setting dialog; the dialog's OK hands back a list that replaces
     * this one in setVoiceSetting.
     */
    private ArrayList<MDialogCheckboxListItem> mVoiceSettingList;
    /**
     * Snapshot of the server's values, built in getVoiceSetting, so setVoiceSetting can tell
     * whether the user changed anything. Only the checked flags are compared; its labels are all
     * the same string.
     */
    private ArrayList<MDialogCheckboxListItem> mVoiceSettingCheckList;
    /**
     * One of the four CAM_RECORD* states below, set only by setRecordButton from the string
     * resource it displays.
     */
    private int mIsRecordState;
    private int CAM_RECORD_UNKNOWN = 0;
    private int CAM_RECORD = 1;
    private int CAM_RECORD_READY = 2;
    private int CAM_RECORDING = 3;
    /**
     * Recording command types passed to get_ipcam_cgi.php; camRecoding reads the type echoed back
     * by the server with the same values, "0", "1" and "2".
     */
    private final String CAM_RECORD_15 = "0";
    private final String CAM_RECORD_ON = "1";
    private final String CAM_RECORD_OFF = "2";
    private IPCamFinder mNeconCamFinder;
    private IPCamController mIPCamController;
    /**
     * True when getRecodigMinVersionCheck reports the firmware too old for recording; the record
     * button then offers the version screen instead of recording.
     */
    private boolean mIPCamUpgrade = false;
    private IPCamActivity self;
    /**
     * Blocks the Up button and the back key until GOBACK_TIMER has passed after onCreate.
     */
    private boolean mTimerCanGoBack = true;
    /**
     * Milliseconds the activity refuses to be left after it is created.
     */
    public static final int GOBACK_TIMER = 3000;
    /**
     * Local records of the last mirror and flip commands sent; they start false and are not read
     * back from the camera.
     */
    private boolean mVARSMirror = false;
    private boolean mVARSflip = false;
    private MDialogDVRWDateTimePicker mPlayBackDialog;
    /**
     * Time in milliseconds of the last chosen playback start, used to preset the picker; -1 means
     * none has been chosen yet.
     */
    private long mEveryXcamPlaybackSelectTime = -1;
    /**
     * Copy of the time the current playback search is looking for; each parsed file's range is
     * compared to it.
     */
    private Calendar mEveryXcamPlaybackRequestStartTime;
    /**
     * End time of the most recently parsed recorded file; findNextPlayback starts the next search
     * from it.
     */
    private Calendar mEveryXcamPlaybackFileEndTime;
    /**
     * Root entries still to be searched, filled page by page and consumed from the front by
     * getEveryXcamDirTotalPage.
     */
    private ArrayList<String> mEveryXcamPlaybackRootList;
    /**
     * Total and current page counters for the root list and for the selected directory. Each
     * select page starts at 0 and is increased before its request, so the pages fetched run from 1
     * to the total.
     */
    private int mEveryXcamPlaybackRootTotalPage;
    private int mEveryXcamPlaybackRootSelectPage;
    private int mEveryXcamPlaybackDirTotalPage;
    private int mEveryXcamPlaybackDirSelectPage;
    private String mEveryXcamPlaybackDirSelect;
    private long mEveryXcamPlaybackPlayTime = -1;
    /**
     * Kept so the listener added in onActivityResult can be removed again there and in onDestroy.
     */
    private Foreground.Listener mForegroundListener;
    private SlidingDrawer mSlidingDrawer;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets the layout before super.onCreate, so the superclass setup runs with these views
        // already in place.
        setContentView(R.layout.ipcam_activity);
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        self = this;
        Bundle bundle = getIntent().getExtras();
        // Ports, credentials and versions come from the launching intent. INTERNAL_IP falls back
        // to the external IP when the extra is absent.
        String ip = bundle.getString("EXTERNAL_IP");
        int dp = bundle.getInt("EXTERNAL_DATA");
        int ap = bundle.getInt("EXTERNAL_AUDIO");
        int rp = bundle.getInt("EXTERNAL_RTSP");
        boolean isLocal = bundle.getBoolean("IS_LOCAL");
        String cid = bundle.getString("CID");
        String lid = bundle.getString("LID");
        String lpw = bundle.getString("LPW");
        String name = bundle.getString("NAME");
        String model = bundle.getString("MODEL");
        String swversion = bundle.getString("SWVER");
        String hwversion = bundle.getString("HWVER");
        String internalip = bundle.getString("INTERNAL_IP", ip);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setIcon(R.drawable.gnb_icon_camera_on);
        mIPCam = new IPCam(name, ip, dp, model);
        mIPCam.setID(cid);
        mIPCam.setAudioPort(ap);
        mIPCam.setRTSPPort(rp);
        mIPCam.setLoginID(lid);
        mIPCam.setPw(lpw);
        mIPCam.setLocal(isLocal);
        mIPCam.setSwVersion(swversion);
        mIPCam.setHwVersion(hwversion);
        mIPCam.setInternalIP(internalip);
        mIPCamController = new IPCamController(mIPCam);

        mBtnLayout = (RelativeLayout)(findViewById(R.id.ipcam_activity_btn_layout));
        mStreamModeButton = (Button)findViewById(R.id.ipcam_btn_stream_mode);
        mMicButton = (Button)findViewById(R.id.ipcam_btn_mic);
        mMicButton.setOnClickListener(this);
        mStreamModeButton.setAlpha(.5f);
        mMicButton.setAlpha(.5f);
        mStreamModeButton.setEnabled(false);
        mMicButton.setEnabled(false);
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
        ((Button)findViewById(R.id.ipcam_btn_stream_mode)).setOnClickListener(this);
        ((Button)findViewById(R.id.ipcam_btn_mirror)).setOnClickListener(this);
        ((Button)findViewById(R.id.ipcam_btn_reverse)).setOnClickListener(this);
        ((Button) findViewById(R.id.ipcam_btn_preset_load)).setOnClickListener(this);
        ((Button) findViewById(R.id.ipcam_btn_voice_recording)).setOnClickListener(this);
        ((Button) findViewById(R.id.ipcam_btn_preset_save)).setOnClickListener(this);
        ((Button) findViewById(R.id.ipcam_btn_set_wifi)).setOnClickListener(this);
        ((Button) findViewById(R.id.ipcam_btn_reboot)).setOnClickListener(this);

        // Model "2" has no preset, Wi-Fi or pan/tilt controls, so those buttons are hidden and the
        // static model listener is told the model.
        if(mIPCam.getModel().equals("2"))
        {
            mSetCameraModelListener.onCameraModel(mIPCam.getModel());
            ((Button) findViewById(R.id.ipcam_btn_preset_load)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.ipcam_btn_preset_save)).setVisibility(View.GONE);
            ((Button)findViewById(R.id.ipcam_btn_set_wifi)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.ipcam_activity_up)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.ipcam_activity_down)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.ipcam_activity_left)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.ipcam_activity_right)).setVisibility(View.GONE);
        }
        mButtonsScrollView = (HorizontalScrollView) findViewById(R.id.ipcam_btns_scrollview);
        // Starts in MJPEG mode; true selects IPCamViewMJPEG and false IPCamViewRTSP in
        // startStream.
        mIPCamStreamMode = true;
        // The display's default width and height are handed to the zoom superclass before
        // setVideoRotate lays out the first orientation.
        int[] size = Utils.DisplayDifaultSize(this);
        this.setDefaultW(size[0]);
        this.setDefaultH(size[1]);
        setVideoRotate();

        mVoiceSettingList = new ArrayList<MDialogCheckboxListItem>();
        mVoiceSettingList.add(new MDialogCheckboxListItem(getString(R.string.ipcam_manual_record), false));
        mVoiceSettingList.add(new MDialogCheckboxListItem(getString(R.string.ipcam_auto_action_record), false));
        // The third voice-recording choice is added only for this product value; setVoiceSetting
        // and getVoiceSetting apply the same check, so list sizes stay in step.
        if(app().getProduct().equals("PRODUCT_WATCHCOP")) {
            mVoiceSettingList.add(new MDialogCheckboxListItem(getString(R.string.ipcam_securitymode_off_record), false));
        }

        // Decided once from the versions in the intent; the record button reads the result on
        // every press.
        mIPCamUpgrade = mIPCam.getRecodigMinVersionCheck(mIPCam.getSwVersion(), mIPCam.getHwVersion());
        // After 20 ms the portrait lock set above is released and the camera's recording status is
        // requested to label the record button.
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                isRecodigCheck();
            }
        }, 20);

        mSlidingDrawer = (SlidingDrawer)findViewById(R.id.ipcam_remocon_drawer);
        // Hides the remote-control drawer when this device has no remote-control entries.
        if(app().remoconManager().getRemoconLength(mUID,mSID)==0) {
            mSlidingDrawer.setVisibility(View.GONE);
        }
        // Sets the live-mode title and button labels; for model "2" this also requests the
        // recording status.
        changeLivePlaybackMode(false);

        // The timer runs on its own thread, so the flag is set back on the UI thread after
        // GOBACK_TIMER milliseconds.
        mTimerCanGoBack = false;
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                IPCamActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        mTimerCanGoBack = true;
                    }
                });
            }
        }, GOBACK_TIMER);
        // Puts a Remocon fragment into the drawer's container.
        refereshView();
        mPresetLoad = new PresetLoad();
        mPresetSave = new PresetSave();
        mMediaPath = app().getMediaPath();
        File file = new File(mMediaPath);
        // Creates the capture directory if it is missing; mkdir makes only the last path element.
        if( !file.exists() || !file.isDirectory()){
            file.mkdir();
        }
        // The receiver is the only caller of startStreamAfterCheckLocal, so each connectivity
        // broadcast restarts the LAN search and the stream. onDestroy unregisters it.
        this.registerReceiver(this.networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // briefly scroll the button bar to hint that it can be scrolled
        new CountDownTimer(1000, 35) {
            public void onTick(long millisUntilFinished) {
                // millisUntilFinished counts down from about 1000 in 35 ms ticks, so the scroll
                // offset slides from roughly 1000 px back toward 0.
                mButtonsScrollView.scrollTo((int)millisUntilFinished, 0);
            }
            public void onFinish() {
                mButtonsScrollView.scrollTo(0, 0);
            }
        }.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up is ignored until mTimerCanGoBack is set, though the superclass still receives the
        // item.
        if (item.getItemId() == android.R.id.home && mTimerCanGoBack)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Hides or shows the action bar and buttons for the new rotation before the zoom
        // superclass resizes the video.
        setVideoRotate();
        displaySize(newConfig.orientation);
    }

    private void setVideoRotate () {
        int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // In landscape the video takes the screen: action bar and button panel are hidden, and an
        // open playback time picker is dismissed.
        if(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            MLog.i("LANDSCAPE");
            getActionBar().hide();
            mBtnLayout.setVisibility(View.GONE);
            if(mPlayBackDialog!=null && mPlayBackDialog.isShowing()) {
                mPlayBackDialog.dismiss();
            }
        }else {
            MLog.i("PORTRATE");
            getActionBar().show();
            mBtnLayout.setVisibility(View.VISIBLE);
        }
    }

    BroadcastReceiver networkStateReceiver=new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only when the app reports being online; going offline leaves the current
            // stream alone.
            if (app().wifi().isOnline()) {
                startStreamAfterCheckLocal();
            }
        }
    };

    /**
     * On Wi-Fi, the LAN is searched for this camera, and the neconCamFind* callbacks choose local
     * or remote before streaming. Any earlier search is cancelled first. Without Wi-Fi the
     * remote address is used at once.
     */
    private void startStreamAfterCheckLocal() {
        // Each call restarts the search, so repeated broadcasts leave at most one IPCamFinder
        // running.
        MLog.d("startStreamAfterCheckLocal()");
        if (app().wifi().isWIFIConnected()) {
            app().showProgressDialog(this, R.string.searching, true);
            if(mNeconCamFinder !=null){
                mNeconCamFinder.cancel();
            }
            mNeconCamFinder = null;
            mNeconCamFinder = new IPCamFinder(app().wifi().getWIFIManager(), this);
            mNeconCamFinder.start();
        }
        else {
            // Without Wi-Fi the camera cannot be on the same LAN, so it is marked remote and
            // streamed at once.
            MLog.d("3G/LTE 재생");
            mIPCam.setLocal(false);
            startStream(mIPCamStreamMode);
        }
    }

    /**
     * Always restarts in MJPEG mode whatever the current mode is.
     */
    public void startMJpegStream() {
        startStream(true);
    }

    @Override
    protected void startStream(boolean mode) {
        // Orientation is locked to portrait while the fragment is swapped and set back to sensor
        // at the end.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mStreamModeButton.setEnabled(false);
        mStreamModeButton.setAlpha(.5f);
        mMicButton.setEnabled(false);
        mMicButton.setAlpha(.5f);
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                IPCamActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });
            }
        }, GOBACK_TIMER);
        // The old fragment is removed twice: by tag in stopStream and again through mIPCamView,
        // which may still refer to it.
        stopStream();
        mIPCamStreamMode = mode;
        MLog.d("startStream mode:" + mode);
        if (mIPCamView != null) {
            getSupportFragmentManager().beginTransaction().remove(mIPCamView).commitAllowingStateLoss();
        }
        mIPCamView = null;
        // false selects RTSP with the low-quality icon on the mode button, true selects MJPEG with
        // the high-quality icon; a toast warns that speech recognition stops working while RTSP
        // runs.
        if(!mIPCamStreamMode) {
            if(ApplicationClass.isRunning(this, "com.teltevex.necon.speechrecognition.STTService")){
                app().showToast(this, "현재 음성인식이 활성중입니다.\n고화질+음성 에서는\n음성인식이 비활성 됩니다.");
            }
            mStreamModeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.camera_btn_low, 0, 0);
            MLog.d("RTSP URL:"+mIPCam.getFullRTSPURL());
            mIPCamView = new IPCamViewRTSP(mIPCam.getFullRTSPURL(), mIPCam.getModel(), mIPCam.getLoginID(), mIPCam.getPassword());
        }
        else if(mIPCamStreamMode) {
            mStreamModeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.camera_btn_high, 0, 0);
            MLog.d("Mjpeg URL:"+mIPCam.getFullMjpegURL());
            mIPCamView = new IPCamViewMJPEG(mIPCam.getFullMjpegURL(), mIPCam.getModel(), mIPCam.getLoginID(), mIPCam.getPassword());
        }

        // commitAllowingStateLoss lets the swap run even after the activity state has been saved,
        // as happens when the connectivity broadcast arrives in the background.
        try {
            getSupportFragmentManager().beginTransaction().replace(R.id.ipcam_fragment_container, mIPCamView, "IPCAM_VIDEO").commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // Reapplies the current rotation to the new view's size.
        this.displaySizeListenerChange(mRotate);
    }

    private void stopStream() {
        MLog.i("straming stop");
        try {
            // Looks the fragment up by the same tag that startStream and startPlayback use when
            // they add it.
            Fragment frag = getSupportFragmentManager().findFragmentByTag("IPCAM_VIDEO");
            if (frag != null) {
                getSupportFragmentManager().beginTransaction().remove(frag).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onPTZButtonAction(MotionEvent event, View v) {
        // Moving lasts while the finger is down: DOWN starts the direction of the pressed button,
        // and UP or CANCEL sends moveStop and disables the button for 1000 ms.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.animate().alpha(1f).setDuration(0).setListener(null);
            int id = v.getId();
            if (id == R.id.ipcam_activity_up) {
                mIPCamController.moveUp();
            } else if (id == R.id.ipcam_activity_left) {
                mIPCamController.moveLeft();
            } else if (id == R.id.ipcam_activity_right) {
                mIPCamController.moveRight();
            } else if (id == R.id.ipcam_activity_down) {
                mIPCamController.moveDown();
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            mIPCamController.moveStop();
            setBtnDisableAnimation(v, 1000);
        }
    }

    @Override
    public void onPause() {
        MLog.i("ipcam activity onPause()");
        super.onPause();
        // Closes any progress dialog and drops pending requests by tag; "imageCapture" is the tag
        // saveCaptureFile queues under, so a capture in flight is abandoned.
        app().dismissDialog();
        app().cancelPendingRequests("get_ipcam_vars");
        app().cancelPendingRequests("imageCapture");
    }

    @Override
    public void onDestroy() {
        MLog.i("ipcam activity onDestroy()");
        // Cancels a running LAN search so its finish callback does not restart a stream;
        // neconCamFindFinish also checks isDestroyed for this.
        if (mNeconCamFinder != null)
            mNeconCamFinder.cancel();
        mIPCamView = null;
        // Removes the playback listener from onActivityResult; the receiver unregistered next
        // pairs with the registration in onCreate.
        Foreground.init(app()).removeListener(mForegroundListener);
        this.unregisterReceiver(networkStateReceiver);
        super.onDestroy();
    }

    public void refereshView() {
        Fragment menuFragment = new Remocon();
        getSupportFragmentManager().beginTransaction().replace(R.id.ipcam_remocon_fragment, menuFragment).commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed()
    {
        // Back does nothing until GOBACK_TIMER has passed.
        if (mTimerCanGoBack) super.onBackPressed();
    }

    /**
     * Maps a string resource to the record button's text, icon, colour and mIsRecordState.
     * Example: R.string.cam_recording gives the red-brown colour, icon 03 and CAM_RECORDING; any
     * other resource keeps black, icon 01 and CAM_RECORD_UNKNOWN.
     */
    private void setRecordButton(int status) {
        mIsRecordState = CAM_RECORD_UNKNOWN;
        int colorid = Color.BLACK;
        int imageid = R.drawable.ca_icon_record01;
        if(status == R.string.cam_record) {
            colorid = Color.BLACK;
            imageid = R.drawable.ca_icon_record01;
            mIsRecordState = CAM_RECORD;
        }
        else if(status == R.string.cam_record_ready) {
            colorid = Color.rgb(53,101,161);
            imageid = R.drawable.ca_icon_record02;
            mIsRecordState = CAM_RECORD_READY;
        }
        else if(status == R.string.cam_recording) {
            colorid = Color.rgb(149,70,73);
            imageid = R.drawable.ca_icon_record03;
            mIsRecordState = CAM_RECORDING;
        }
        ((Button)findViewById(R.id.ipcam_activity_btn_record)).setText(getString(status));
        ((Button)findViewById(R.id.ipcam_activity_btn_record)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(imageid), null, null, null);
        ((Button)findViewById(R.id.ipcam_activity_btn_record)).setTextColor(colorid);
    }

    /**
     * Returns true when the button must be refused. Users whose grade is "2" may use only the
     * listed viewing and recording buttons, so anything else is blocked; for any other grade
     * nothing is blocked.
     */
    protected boolean gradeButtonCheck(int id){

        if(app().neconManager().get(mUID, mSID).getGrade().equals("2")){
            switch(id) {
                case R.id.ipcam_btn_stream_mode:
                case R.id.ipcam_btn_mic:
                case R.id.ipcam_btn_preset_load:
                case R.id.ipcam_activity_btn_capture:
                case R.id.ipcam_activity_btn_record:
                case R.id.ipcam_activity_btn_storage:
                case R.id.ipcam_activity_btn_everyxcam_playback:
                case R.id.ipcam_activity_btn_everyxcam_storage:
                    return false;
                default:
                    return true;
            }
        }
        return false;
    }

    @Override
    protected void iPCamControllerStop(){
        mIPCamController.moveStop();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(gradeButtonCheck(id)){
            app().showAlert(this, R.string.alert, R.string.administrator_only);
        } else if (id == R.id.ipcam_activity_btn_capture) {
            // In playback the capture button pauses or resumes the RTSP playback instead of saving
            // a photo, and its label flips to match.
            if(mIPCamPlaybackMode) {
                togglePauseResumeBtn();
                ((IPCamViewRTSP)mIPCamView).pauseResumeStream();
            } else {
                saveCaptureFile();
            }
        }
        else if (id == R.id.ipcam_activity_btn_record) {
            // In playback the record button reopens the time picker. In live mode old firmware is
            // sent to the version screen, except model "2"; otherwise the SD card check decides
            // between starting and stopping recording.
            if(mIPCamPlaybackMode) {
                showPlaybackTimePicker();
            }
            else if(mIPCamUpgrade && !mIPCam.getModel().equals("2")) {
                new MDialogAlertYESNO(this).setTitle(getString(R.string.alert)).setDescription(getString(R.string.cam_need_upgrade)).setOnClick(new MDialogAlertYESNO.IMDialogAlertListener() {
                    @Override
                    public void onClickOk() {
                        startActivity(new Intent().setComponent(new ComponentName(IPCamActivity.this, getString(R.string.activity_setting_Version_Info))));
                    }

                    @Override
                    public void onClickCancel() {
                    }
                }).show();
            }
            else {
                isCamSDCardCheck();
            }
        }
        else if(id == R.id.ipcam_activity_btn_storage || id == R.id.ipcam_activity_btn_everyxcam_storage) {
            // Both storage buttons return to live video in playback. In live mode the choices come
            // from a typed array of string resource ids: several choices show a list, a single one
            // opens directly.
            if(mIPCamPlaybackMode) {
                playbackEndstartStream(null);
            }
            else {
                final String title = getString(R.string.storage);
                ArrayList<String> items = new ArrayList<String>();
                TypedArray ta = getResources().obtainTypedArray(R.array.main_ipcam_storage);
                int length = ta.length();
                if(length >1) {
                    for (int i = 0; i < length; i++) {
                        items.add(getString(ta.getResourceId(i, 0)));
                    }
                    MDialogListAdapter adapter = new MDialogListAdapter(this, items);
                    new MDialogList(this).setTitle(title).setAdapter(adapter).setMSelectedListener(new MDialogList.IMDialogListListener() {
                        @Override
                        public void onSelectedItem(View v, int position, String item) {
                            openStorage(item);
                        }
                    }).show();
                }
                else {
                    openStorage(getString(ta.getResourceId(0, 0)));
                }
                // The typed array is recycled after it is read; the list callback gets the item
                // text, so it no longer needs the array.
                ta.recycle();
            }
        }
        else if(id == R.id.ipcam_activity_btn_everyxcam_playback) {
            // Remembers the current stream mode so playbackEndstartStream can restore it when
            // playback ends.
            mIPCamStreamModeBuffer = mIPCamStreamMode;
            showPlaybackTimePicker();
        }
        else if(id == R.id.ipcam_btn_stream_mode) {
            // Toggles between MJPEG and RTSP; startStream rebuilds the video fragment.
            startStream(!mIPCamStreamMode);
        }
        else if(id == R.id.ipcam_btn_mic) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            int delay = 0;
            // When MJPEG streaming and the speech service both run, voice commands are paused
            // through the listener and the mic dialog opens 500 ms later; otherwise it opens at
            // once.
            if(mIPCamStreamMode && ApplicationClass.isRunning(this, "com.teltevex.necon.speechrecognition.STTService")) {
                mMjpgMicListener.onMjpgMicControl(true);
                delay = 500;
            }
            new android.os.Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        new IPCamMicDialog(IPCamActivity.this, mIPCam.getIP(), mIPCam.getAudioPort(), mIPCam.getModel()).setOnClickCancel(new IPCamMicDialog.IIPCamMicListener() {
                            @Override
                            public void onClickCancel() {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                                if(mIPCamStreamMode && ApplicationClass.isRunning(IPCamActivity.this, "com.teltevex.necon.speechrecognition.STTService")) {
                                    mMjpgMicListener.onMjpgMicControl(false);
                                }
                            }
                        }).show();
                    }
                },
                delay);
        }
        else if(id == R.id.ipcam_btn_mirror) {
            // The toggle flips the local flag first, then sends the matching on or off command;
            // the camera's real state is not checked.
            mVARSMirror = !mVARSMirror;
            if(mVARSMirror) mIPCamController.setMirror();
            else mIPCamController.setUnMirror();
        }
        else if(id == R.id.ipcam_btn_reverse) {
            mVARSflip = !mVARSflip;
            if(mVARSflip) mIPCamController.setReverse();
            else mIPCamController.setUnReverse();
        }
        else if(id == R.id.ipcam_btn_preset_load) {
            new MDialogPresetKeyPad(this).setIPCam(mIPCam).setUID(mUID).setSID(mSID).setTitle(getString(R.string.ipcam_preset_load)).setOnClickKeypad(mPresetLoad).show();
        }
        else if(id == R.id.ipcam_btn_voice_recording) {
            getVoiceSetting();
        }
        else if(id == R.id.ipcam_btn_preset_save) {
            new MDialogPresetKeyPad(this).setIPCam(mIPCam).setUID(mUID).setSID(mSID).setTitle(getString(R.string.ipcam_preset_save)).setOnClickKeypad(mPresetSave).show();
        }
        else if(id == R.id.ipcam_btn_set_wifi) {
            startWIFIScan();
        }
        else if(id == R.id.ipcam_btn_reboot) {
            // The activity closes right after the reboot command since the stream is about to
            // drop.
            mIPCamController.reBoot();
            finish();
        }
    }

    private void openStorage(String item) {
        Intent intent = new Intent();
        // The album opens the capture directory in an external viewer and needs none of the camera
        // data bundled below.
        if(item.equals(getString(R.string.album))){
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(app().getMediaPath()), "image/*");
            startActivity(intent);
            return;
        }
        else if(item.equals(getString(R.string.sdcard))) {
            // Model "2" uses its own SD card browser. Each storage screen is started for
            // REQUEST_CODE_PLAYBACK, so a START_TIME it returns leads to playback in
            // onActivityResult.
            if (mIPCam.getModel().equals("2"))
                intent = new Intent(self, IPCamStorageXcamSDCardActivity.class);
            else
                intent = new Intent(self, IPCamStorageSDCardActivity.class);
        }
        else if(item.equals(getString(R.string.cloud))) {
            intent = new Intent(self, IPCamStorageCloudActivity.class);
        }
        Bundle bundle = new Bundle();
        bundle.putString("EXTERNAL_IP", mIPCam.getExternalIP());
        bundle.putInt("DATAPORT", mIPCam.getDataPort());
        bundle.putString("LID", mIPCam.getLoginID());
        bundle.putString("LPW", mIPCam.getPassword());
        bundle.putString("CID", mIPCam.getID());
        bundle.putString("NAME", mIPCam.getName());
        intent.putExtras(bundle);
        startActivityForResult(intent, IPCamStorageActivity.REQUEST_CODE_PLAYBACK);
    }

    /**
     * Fetches one JPEG snapshot with digest credentials, writes it into the media directory, then
     * starts a media scan so the photo appears in gallery apps.
     */
    private void saveCaptureFile() {
        app().showProgressDialog(this, null, true);

        String jpgURL = mIPCam.getFullJpgURL();
        MLog.i("image capture ="+jpgURL);
        ImageRequest jpgReq = new ImageRequest(jpgURL, new Response.Listener<Bitmap>(){
            @Override
            public void onResponse(Bitmap bitmap) {
                try {
                    // The name is the current time in milliseconds plus .jpg, appended directly to
                    // mMediaPath.
                    mMediaPathFile = String.valueOf(String.format(Locale.US,mMediaPath+"%d.jpg", System.currentTimeMillis()));
                    FileOutputStream fos = new FileOutputStream(mMediaPathFile);
                    ByteArrayOutputStream bs = new ByteArrayOutputStream();
                    // The decoded bitmap is compressed again at quality 70 before being written.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bs);
                    fos.write(bs.toByteArray());
                    fos.close();

                    if(mMediaConn!=null){
                        mMediaConn.disconnect();
                    }
                    // Connecting is asynchronous: onMediaScannerConnected scans the file and
                    // onScanCompleted closes this connection.
                    mMediaConn = new MediaScannerConnection(IPCamActivity.this,self);
                    mMediaConn.connect();
                    MLog.i("Scan Start");
                    app().dismissDialog();
                }catch (Exception e){
                    e.printStackTrace();
                }
                app().dismissDialog();
            }
        }, 0, 0, null, null);
        app().addToRequestQueueDigest(jpgReq,"imageCapture", mIPCam.getLoginID(), mIPCam.getPassword());
    }

    /**
     * Asks the app server for the camera command of a recording type ("0", "1" or "2"); on rcode
     * "0" the returned cgi_url and type go to camRecoding. A missing type or a non-zero rcode
     * shows a toast and resets the button to idle.
     */
    private void getRecCGI(final String type) {
        String url = app().serverURL() + "get_ipcam_cgi.php";
        MLog.i(url);

        StringRequest stringReq = new StringRequest(Method.POST, url, new Response.Listener<String>()
        {
            public void onResponse(String response)
            {
                MLog.i("get_ipcam_cgi.php:" + response);
                try
                {
                    JSONObject object = new JSONObject(response.toString());
                    String rcode = object.getString("rcode");
                    if (rcode.equals("0"))
                    {
                        final String cgiurl = object.getString("cgi_url");
                        final String cgitype = type;
                        try {
                            final String type = object.getString("type");
                            camRecoding(cgiurl, type);
                        } catch(JSONException e) {
                            MLog.e("cgi_type Error" + e.getStackTrace());
                            app().showToast(IPCamActivity.this, R.string.the_task_failed_desc);
                            setRecordButton(R.string.cam_record);
                        }

                    }
                    else
                    {
                        app().showToast(IPCamActivity.this, R.string.error_has_occurred_desc);
                        setRecordButton(R.string.cam_record);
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
            public void onErrorResponse(VolleyError error)
            {
                app().dismissDialog();
                app().showToast(IPCamActivity.this, R.string.error_has_occurred_desc);
                MLog.d("Error: " + error.getMessage());
            }
        })
        {
            protected Map<String, String> getParams()
            {
                // The bcid, camera id, model and type are sent as one query string encrypted with
                // app().encryptKey() in the single parameter "p".
                String p = String.format(Locale.US, "bcid=%s&ipcam_id=%s&model_id=%s&type=%s", getString(R.string.buyer_code), mIPCam.getID(), mIPCam.getModel(), type);
                Map<String, String> params = new HashMap<String, String>();
                params.put("p", Utils.encrypt(p, app().encryptKey()));

                return params;
            }
        };
        app().addToRequestQueue(stringReq, "get_ipcam_cgi.php");
    }
    /**
     * Labels the record button from the camera's status text: bRec=0 means idle, bRec=1 or 2 both
     * mean recording, and any other reply leaves the button as it is.
     */
    private void isRecodigCheck() {
        app().showProgressDialog(this, null, true);

        String url = mIPCam.getCamRecodingCheck();
        MLog.i(url);
        StringRequest stringReq = new StringRequest(Method.GET, url, new Response.Listener<String>()
        {
            public void onResponse(String response) {
                if (response.contains("ret_rec_status_bRec=0")) {
                    setRecordButton(R.string.cam_record);
                } else if (response.contains("ret_rec_status_bRec=1")) {
                    setRecordButton(R.string.cam_recording);
                } else if (response.contains("ret_rec_status_bRec=2")) {
                    setRecordButton(R.string.cam_recording);
                }
                app().dismissDialog();
            }
        }, new Response.ErrorListener()
        {
            public void onErrorResponse(VolleyError error)
            {
                app().dismissDialog();
                MLog.d("Error: " + error.getMessage());

            }
        });

        app().addToRequestQueueDigest(stringReq,"ipcam_recoding_check", mIPCam.getLoginID(), mIPCam.getPassword());
    }
    /**
     * Stops recording when the button shows recording. Otherwise the button shows ready, and the
     * camera's SD card status decides: an empty reply or a usable card sends ON, while
     * ret_sdc_status_normal=0 shows a toast and resets to idle.
     */
    private void isCamSDCardCheck() {

        if(mIsRecordState == CAM_RECORDING) {
            getRecCGI(CAM_RECORD_OFF);
        }
        else {
            setRecordButton(R.string.cam_record_ready);

            String url = mIPCam.getCamSDcardCheck();
            MLog.i("녹화준비 : " + url);
            StringRequest stringReq = new StringRequest(Method.GET, url, new Response.Listener<String>() {
                public void onResponse(String response) {

                    MLog.w("response : " + response);
                    if(response.equals("")) {
                        MLog.w("response null");
                        getRecCGI(CAM_RECORD_ON);
                    }
                    else if (response.contains("ret_sdc_status_normal=0")) {
                        app().showToast(IPCamActivity.this, R.string.neconcam_not_save_sdcard);
                        setRecordButton(R.string.cam_record);
                    } else {
                        // mIsRecordState was set to CAM_RECORD_READY just before this request, so
                        // this branch sends ON unless setRecordButton ran again in between.
                        if (mIsRecordState == CAM_RECORD || mIsRecordState == CAM_RECORD_READY) {
                            getRecCGI(CAM_RECORD_ON);
                        } else {
                            getRecCGI(CAM_RECORD_OFF);
                        }
                    }
                    app().dismissDialog();
                }
            }, new Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {
                    app().dismissDialog();
                    app().showToast(IPCamActivity.this, R.string.error_has_occurred_desc);
                    setRecordButton(R.string.cam_record);
                    MLog.d("Error: " + error.getMessage());

                    setRecordButton(R.string.cam_record);
                    app().showToast(IPCamActivity.this, getString(R.string.failed_to_load_the_necon_cam_information).concat("\n").concat(getString(R.string.the_task_failed_desc)));
                }
            });

            // 10 s timeout, one retry, backoff 15000, so a slow card check can take some time
            // before the error listener resets the button.
            stringReq.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 15000.0f));
            app().addToRequestQueueNoTimeoutDigest(stringReq, "ipcam_sdcard_check", mIPCam.getLoginID(), mIPCam.getPassword());
        }
    }
    /**
     * Sends the server-provided command to the camera's data port with digest credentials. For
     * type "0" it reports status=1 or status=2 in a toast, "1" marks the button recording and "2"
     * marks it idle; any failure resets it to idle.
     */
    private void camRecoding(final String url, final String type) {

        final String path =mIPCam.completeURL(url, IPCam.PORT_TYPE_DATA);
        MLog.i("camRecoding type : " + type + " url : " + path);

        StringRequest stringReq = new StringRequest(Method.GET, path, new Response.Listener<String>() {
            public void onResponse(String response) {
                MLog.w("==> camRecoding : " + response );
                if (type.equals("0")) {
                    if (response.contains("status=1")) {
                        app().showToast(IPCamActivity.this, R.string.neconcam_recording);
                    } else if (response.contains("status=2")) {
                        app().showToast(IPCamActivity.this, R.string.neconcam_not_save_sdcard);
                    }
                } else if (type.equals("1")) {
                    setRecordButton(R.string.cam_recording);
                } else if (type.equals("2")) {
                    setRecordButton(R.string.cam_record);
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                MLog.w(error.toString());
                setRecordButton(R.string.cam_record);
            }
        });

        // Uses the full command URL as the request tag.
        app().addToRequestQueueDigest(stringReq, mIPCam.completeURL(url, IPCam.PORT_TYPE_DATA), mIPCam.getLoginID(), mIPCam.getPassword());
    }

    @Override
    public void onMediaScannerConnected() {
        // Scans the file saved by the latest capture; the connection was opened for it in
        // saveCaptureFile.
        mMediaConn.scanFile(mMediaPathFile, "image/*");
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        mMediaConn.disconnect();
        mMediaConn = null;
    }

    /**
     * Records the preset name on the app server first; only on rcode "0" is the camera told to
     * store its current position under num, and rcode "1" means the user lacks admin rights.
     */
    private void savePreset(final int num, final String name) {

        app().showProgressDialog(this, null, true);
        String url = app().serverURL() + "set_preset.php";

        StringRequest stringReq = new StringRequest(Method.POST, url, new Response.Listener<String>()
        {
            public void onResponse(String response)
            {
                MLog.i("set_preset.php : " + response);
                try
                {
                    JSONObject object = new JSONObject(response.toString());
                    String rcode = object.getString("rcode");
                    if (rcode.equals("0"))
                    {
                        MLog.d("프리셋 저장 완료");
                        mIPCamController.savePreset(num);
                    } else if(rcode.equals("1")){
                        app().showAlert(IPCamActivity.this,R.string.alert, R.string.administrator_only);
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
            public void onErrorResponse(VolleyError error)
            {
                app().dismissDialog();
                app().showAlert(IPCamActivity.this,R.string.alert, R.string.failed_to_connect_to_server);
            }
        })
        {
            protected Map<String, String> getParams()
            {
                String p = String.format(Locale.US, "uid=%s&sid=%s&ipcam_id=%s&num=%d&name=%s&model_id=%s", mUID, mSID, mIPCam.getID(), num, name, mIPCam.getModel());
                MLog.i("set_preset.php:" + p);
                Map<String, String> params = new HashMap<String, String>();
                params.put("p", Utils.encrypt(p, app().encryptKey()));

                return params;
            }
        };
        app().addToRequestQueue(stringReq, "set_preset.php");
    }
    /**
     * Two steps: the camera starts a Wi-Fi scan, and only a reply containing "ok" leads to
     * getWIFIScanResult fetching the list.
     */
    private void startWIFIScan() {
        app().showProgressDialog(this, null, true);

        String url = mIPCam.getWIFIStartScan();
        MLog.i(url);
        StringRequest stringReq = new StringRequest(Method.GET, url, new Response.Listener<String>()
        {
            public void onResponse(String response)
            {
                MLog.i(response);
                app().dismissDialog();
                if(response.contains("ok")) {
                    getWIFIScanResult();
                }else{
                    app().showToast(IPCamActivity.this, R.string.error_has_occurred_desc);
                }
            }
        }, new Response.ErrorListener()
        {
            public void onErrorResponse(VolleyError error)
            {
                app().dismissDialog();
                app().showToast(IPCamActivity.this, R.string.error_has_occurred_desc);
                MLog.d("Error: " + error.getMessage());
            }
        });

        // Same 10 s, one retry policy as the SD card check, since a scan start can be slow.
        stringReq.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 15000.0f));
        app().addToRequestQueueNoTimeout(stringReq, "ipcam_wifi_scan_start");
    }
    private void getWIFIScanResult() {
        app().showProgressDialog(this, null, true);

        String url = mIPCam.getWIFIScanResult();
        MLog.i(url);
        StringRequest stringReq = new StringRequest(Method.GET, url, new Response.Listener<String>()
        {
            public void onResponse(String response)
            {
                MLog.i(response);
                app().dismissDialog();
                camWIFIScanResultParsing(response);
            }
        }, new Response.ErrorListener()
        {
            public void onErrorResponse(VolleyError error)
            {
                app().dismissDialog();
                MLog.d("Error: " + error.getMessage());
            }
        });

        app().addToRequestQueue(stringReq, "ipcam_wifi_scan_result");
    }

    /**
     * Parses the camera's script-style reply after stripping "var ", "ret_wscan_" and newlines and
     * splitting on semicolons. Entry 0 holds the result code, entry 1 the network count, and
     * networks start at entry 6 with four entries each. Example: a count of 2 reads entries 6 to
     * 13.
     */
    private void camWIFIScanResultParsing(String response) {

        mNettype = new ArrayList<String>();
        mEnctype = new ArrayList<String>();
        mAuthmode = new ArrayList<String>();
        mSsid = new ArrayList<String>();
        String[] varString = response.replace("var ", "").replace("ret_wscan_", "").replace("\n", "").split(";");
        // A reply without an '=' in its first entry makes this index throw, and nothing here
        // catches it.
        String result = varString[0].split("=")[1];
        MLog.d("result:" + result);
        if (result.equals("0")) {
            int number = Integer.parseInt(varString[1].split("=")[1]);
            MLog.d("number=" + number);
            if (number > 0) {
                int max = 6 + number * 4;
                for (int i = 6; i < max; i++) {
                    try {
                        // Each entry is sorted into a list by the key it contains; a bad entry is
                        // logged and skipped without stopping the loop.
                        String[] data = varString[i].split("=");
                        MLog.d("varString[" + i + "]:", data[0].toString(), data[1].toString());
                        if (data[0].contains("nettype")) {
                            mNettype.add(data[1]);
                        } else if (data[0].contains("enctype")) {
                            mEnctype.add(data[1]);
                        } else if (data[0].contains("authmode")) {
                            mAuthmode.add(data[1]);
                        } else if (data[0].contains("ssid")) {
                            // The SSID arrives in quotes, so the first and last characters are cut
                            // off. A hidden network with an empty SSID removes the last type,
                            // encryption and auth values added, keeping the four lists aligned.
                            data[1] = data[1].substring(1, data[1].length() - 1); // remove ""
                            if (data[1].isEmpty()) {
                                mNettype.remove(mNettype.size() - 1);
                                mEnctype.remove(mEnctype.size() - 1);
                                mAuthmode.remove(mAuthmode.size() - 1);
                            } else {
                                mSsid.add(data[1]);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A final "add network" entry is added after the scanned SSIDs; choosing the last
                // position opens the manual entry dialog instead of a password prompt.
                mSsid.add(getString(R.string.add_network));
                try {
                    final String title = getString(R.string.connect_to_your_wifi);
                    MDialogListAdapter adapter = new MDialogListAdapter(this, mSsid);
                    new MDialogList(this).setTitle(title).setAdapter(adapter).setMSelectedListener(new MDialogList.IMDialogListListener() {
                        @Override
                        public void onSelectedItem(View v, final int position, String item) {
                            MLog.d(mSsid.size(),position);
                            if(mSsid.size() == position+1) {
                                ArrayList<String> items = new ArrayList<String>();
                                items.add(getString(R.string.none));
                                items.add("WEB");
                                items.add("WPA PSK");
                                items.add("WPA2 PSK");

                                final String title = getString(R.string.add_network);
                                new MDialogAddNetwork(IPCamActivity.this).setTitle(title).setMenu(items).setOnAddNetworkOk(new MDialogAddNetwork.IMDialogAddNetworkListener() {
                                    @Override
                                    public void onAddNetworkOk(String ssid, String menu, String password) {
                                        // Maps the chosen security to the camera's encryption and
                                        // auth codes: none gives 0/0, "WEB" 1/0, WPA PSK 3/2, WPA2
                                        // PSK 3/3. The network type is always "0" for a manual
                                        // entry.
                                        String enctype = "3";
                                        String authmode = "3";
                                        if (menu.equals(getString(R.string.none))) {
                                            enctype = "0";
                                            authmode = "0";
                                        } else if (menu.equals("WEB")) {
                                            enctype = "1";
                                            authmode = "0";
                                        } else if (menu.equals("WPA PSK")) {
                                            enctype = "3";
                                            authmode = "2";
                                        } else if (menu.equals("WPA2 PSK")) {
                                            enctype = "3";
                                            authmode = "3";
                                        }
                                        setConnectWIFI("0", enctype, authmode, ssid, password);
                                    }
                                }).show();
                            } else {
                                final String title = mSsid.get(position);
                                final String description = getString(R.string.input_password);
                                new MDialogEditText(IPCamActivity.this).setTitle(title).setDescription(description).setOnClickOk(new MDialogEditText.IMDialogEditTextListener() {
                                    @Override
                                    public void onClickOk(String password) {
                                        // position indexes all four lists, which hold the same
                                        // number of entries once hidden networks are removed.
                                        setConnectWIFI(mNettype.get(position), mEnctype.get(position), mAuthmode.get(position), mSsid.get(position), password);
                                    }
                                }).show();
                            }
                        }
                    }).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                app().showAlert(this, R.string.alert, R.string.there_is_no_wifi_available);
            }
        }
        else {
            app().showToast(this, R.string.error_has_occurred_desc);
        }
        // Logs the mirror and flip flags after every parse, whatever its result.
        MLog.i("mirror="+mVARSMirror,"flip="+mVARSflip);
    }

    private void setConnectWIFI(String nettype, String enctype, String authmode, String ssid, String password) {
        try {
            // SSID and password are URL-encoded because they go into the query string of the
            // camera's connect URL. If encoding fails the raw value is used.
            ssid = URLEncoder.encode(ssid, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        try {
            password = URLEncoder.encode(password, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        // The password is logged as asterisks.
        MLog.i(nettype, enctype, authmode, ssid, "****");
        app().showProgressDialog(this, null, true);

        String url = mIPCam.getWIFIConnect(nettype, enctype, authmode, ssid, password);
        MLog.i(url);
        StringRequest stringReq = new StringRequest(Method.GET, url, new Response.Listener<String>()
        {
            public void onResponse(String response)
            {
                MLog.i(response);
                app().dismissDialog();
                if(response.contains("ok")) {
                    app().showAlert(IPCamActivity.this,R.string.alert, R.string.ipcam_wifi_setting);
                }else{
                    app().showAlert(IPCamActivity.this,R.string.alert, R.string.ipcam_ssid_fail);
                }
            }
        }, new Response.ErrorListener()
        {
            public void onErrorResponse(VolleyError error)
            {
                app().dismissDialog();
                MLog.d("Error: " + error.getMessage());
            }
        });
        app().addToRequestQueue(stringReq, "ipcam_wifi_connect");
    }

    @Override
    public void neconCamFindStart() {
        // Every search starts by assuming the camera is remote; only a match in neconCamFind marks
        // it local.
        mIPCam.setLocal(false);
    }

    @Override
    public void neconCamFind(String ip, String id) {
        // Only a reply carrying this camera's id counts: its LAN address becomes the internal IP
        // and the search is stopped early.
        if (mIPCam.getID().equals(id)) {
            mIPCam.setInternalIP(ip);
            mIPCam.setLocal(true);
            mNeconCamFinder.cancel();
        }
    }

    @Override
    public void neconCamFindFinish() {
        // The finder calls back off the UI thread, so streaming starts on it, and only if the
        // activity still exists. The stream uses whatever local flag the search left.
        runOnUiThread(new Runnable() {
            public void run() {
                if (isDestroyed()) return;
                app().dismissDialog();
                startStream(mIPCamStreamMode);
            }
        });
        MLog.e("NeconCam Finding FINISHED");
    }

    @Override
    public void neconCamFindError() {
        MLog.e("NeconCam Finding ERROR");
    }

    @Override
    public void onClickOk(ArrayList<MDialogCheckboxListItem> voiceSettingList) {
        // OK from the voice-setting checkbox dialog; cancel and item taps are ignored.
        setVoiceSetting(voiceSettingList);
    }

    @Override
    public void onClickCancel() {
    }

    @Override
    public void onClickItem(int position) {
    }

    /**
     * Sends the dialog's flags to the server only when one of the first two, or three for the
     * checked product, differs from the snapshot loaded by getVoiceSetting. getVoiceSetting must
     * therefore have run first.
     */
    private void setVoiceSetting(final ArrayList<MDialogCheckboxListItem> voiceSettingList) {
        mVoiceSettingList = voiceSettingList;

        int max=2;
        if(app().getProduct().equals("PRODUCT_WATCHCOP")) {
            max = 3;
        }

        boolean changed = false;
        for(int i=0; i<max; i++) {
            if(mVoiceSettingCheckList.get(i).getChecked() != mVoiceSettingList.get(i).getChecked()) {
                changed = true;
                break;
            }
        }
        if(changed) {
            app().showProgressDialog(this, null, true);

            String url = app().serverURL() + "set_ipcam_audio_status.php";
            StringRequest strReq = new StringRequest(Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    MLog.i("set_ipcam_audio_status.php : " + response);
                    try {
                        JSONObject jObj = new JSONObject(response.toString());
                        String rcode = jObj.getString("rcode");
                        if (rcode.equals("0")) {
                            // A successful change while the camera is not idle is followed by a
                            // stop command, with a toast telling the user.
                            if(mIsRecordState != CAM_RECORD) {
                                app().showToast(IPCamActivity.this, R.string.ipcam_voice_setting_change_desc);
                                getRecCGI(CAM_RECORD_OFF);
                            }
                        } else {
                            app().showAlert(IPCamActivity.this, R.string.alert, R.string.failed_to_connect_to_server);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    app().dismissDialog();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    app().dismissDialog();
                    app().showAlert(IPCamActivity.this, R.string.alert, R.string.failed_to_connect_to_server);
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    String p = null;
                    // permanent comes from the third checkbox for the checked product and is
                    // always sent as "1" for others.
                    if(app().getProduct().equals("PRODUCT_WATCHCOP")) {
                        p = String.format(Locale.US, "bcid=%s&uid=%s&ipcam_id=%s&manual=%s&auto_action=%s&permanent=%s", getString(R.string.buyer_code), mUID, mIPCam.getID(), voiceSettingList.get(mVoiceMRec).getChecked() ? mVoiceSetON : mVoiceSetOFF, voiceSettingList.get(mVoiceARec).getChecked() ? mVoiceSetON : mVoiceSetOFF, voiceSettingList.get(mVoiceSRec).getChecked() ? mVoiceSetON : mVoiceSetOFF);
                    } else {
                        p = String.format(Locale.US, "bcid=%s&uid=%s&ipcam_id=%s&manual=%s&auto_action=%s&permanent=%s", getString(R.string.buyer_code), mUID, mIPCam.getID(), voiceSettingList.get(mVoiceMRec).getChecked() ? mVoiceSetON : mVoiceSetOFF, voiceSettingList.get(mVoiceARec).getChecked() ? mVoiceSetON : mVoiceSetOFF, mVoiceSetON);
                    }
                    MLog.i("set_ipcam_audio_status.php:" + p);
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("p", Utils.encrypt(p, app().encryptKey()));
                    return params;
                }
            };
            app().addToRequestQueue(strReq, "set_ipcam_audio_status.php");
        }
    }

    /**
     * Loads manual, auto_action and permanent from the server, ticks the dialog items to match,
     * stores a snapshot for comparison, and opens the checkbox dialog with this activity as its OK
     * listener.
     */
    private void getVoiceSetting() {
        String url = app().serverURL() + "get_ipcam_audio_status.php";
        StringRequest strReq = new StringRequest(Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                MLog.i("get_ipcam_audio_status.php : " + response);
                try {
                    JSONObject jObj = new JSONObject(response.toString());
                    String rcode = jObj.getString("rcode");
                    if (rcode.equals("0")) {
                        JSONObject data = jObj.getJSONObject("data");
                        boolean manual = data.getString("manual").equals(mVoiceSetON);
                        boolean auto_action = data.getString("auto_action").equals(mVoiceSetON);
                        boolean permanent = data.getString("permanent").equals(mVoiceSetON);
                        mVoiceSettingList.get(mVoiceMRec).setChecked(manual);
                        mVoiceSettingList.get(mVoiceARec).setChecked(auto_action);
                        mVoiceSettingCheckList = new ArrayList<MDialogCheckboxListItem>();
                        mVoiceSettingCheckList.add(new MDialogCheckboxListItem(getString(R.string.ipcam_manual_record), manual));
                        // The snapshot reuses one label for every item; setVoiceSetting compares
                        // only the checked flags.
                        mVoiceSettingCheckList.add(new MDialogCheckboxListItem(getString(R.string.ipcam_manual_record), auto_action));
                        if(app().getProduct().equals("PRODUCT_WATCHCOP")) {
                            mVoiceSettingList.get(mVoiceSRec).setChecked(permanent);
                            mVoiceSettingCheckList.add(new MDialogCheckboxListItem(getString(R.string.ipcam_manual_record), permanent));
                        }
                        final MDialogCheckboxListAdapter adapter = new MDialogCheckboxListAdapter(IPCamActivity.this, mVoiceSettingList);
                        new MDialogCheckboxList(IPCamActivity.this).setAdapter(adapter).setTitle(getString(R.string.ipcam_voice_setting)).setOK(getString(R.string.ok)).setOnClickOK(IPCamActivity.this).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                app().dismissDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app().dismissDialog();
                app().showAlert(IPCamActivity.this, R.string.alert, R.string.failed_to_connect_to_server);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                String p = String.format(Locale.US, "bcid=%s&uid=%s&ipcam_id=%s", getString(R.string.buyer_code), mUID, mIPCam.getID());
                MLog.i("get_ipcam_audio_status.php:" + p);
                Map<String, String> params = new HashMap<String, String>();
                params.put("p", Utils.encrypt(p, app().encryptKey()));
                return params;
            }
        };
        app().addToRequestQueue(strReq, "get_ipcam_audio_status.php");
    }

    /**
     * The picker is preset to the last chosen time, or to nothing while
     * mEveryXcamPlaybackSelectTime is -1.
     */
    public void showPlaybackTimePicker() {
        mPlayBackDialog = new MDialogDVRWDateTimePicker(IPCamActivity.this, true);
        mPlayBackDialog.setTitle(getString(R.string.record_playback));
        mPlayBackDialog.setStartCalendar(mEveryXcamPlaybackSelectTime);
        mPlayBackDialog.setOnClickOk(new MDialogDVRWDateTimePicker.IMDialogWheelDatePickerListener() {
            @Override
            public void onClickOk(int year_fromDate, int month_fromDate, int day_fromDate, int h_fromDate, int minute_fromDate, int sec_fromDate, int year_toDate, int month_toDate, int day_toDate, int h_toDate, int minute_toDate, int sec_toDate) {
                Calendar calendar = Calendar.getInstance();
                // The picker returns months counting from 1 and Calendar counts from 0, hence
                // month - 1; seconds are set to 0 and only the from-date is used.
                calendar.set(year_fromDate, month_fromDate - 1, day_fromDate, h_fromDate, minute_fromDate, 0);
                mEveryXcamPlaybackSelectTime = calendar.getTimeInMillis();
                findPlayback(calendar);
            }
        });
        mPlayBackDialog.show();
    }

    /**
     * Starts a new search for the file covering calendar. The time is cloned so later changes to
     * the caller's Calendar cannot move the target, and the root paging state is reset before the
     * first request.
     */
    public void findPlayback(Calendar calendar) {
        app().showProgressDialog(this, null, true);
        mEveryXcamPlaybackRequestStartTime = (Calendar) calendar.clone();

        mEveryXcamPlaybackRootTotalPage = 0;
        mEveryXcamPlaybackRootSelectPage = 0;
        mEveryXcamPlaybackRootList = new ArrayList<String>();
        getEveryXcamRootTotalPage();
    }

    public void findNextPlayback() {
        // Continues from the end of the last file parsed, so it needs an earlier search to have
        // parsed at least one file.
        findPlayback(mEveryXcamPlaybackFileEndTime);
    }

    /**
     * Step 1 of the search: asks the camera how many root pages exist. The reply's "TotalPage="
     * prefix is removed before parsing, and zero pages ends the search with no record.
     */
    private void getEveryXcamRootTotalPage() {
        String url = String.format(Locale.US, "http://%s:%d/httpapi/SearchData?action=getroot&getpagenum=0", mIPCam.getIP(), mIPCam.getDataPort());
        StringRequest stringReq = new StringRequest(Method.GET, url,
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        response = response.replace("TotalPage=", "").trim();
                        mEveryXcamPlaybackRootTotalPage = Integer.parseInt(response);
                        if (mEveryXcamPlaybackRootTotalPage == 0) {
                            playbackEndstartStream(getString(R.string.no_record_file));
                        } else {
                            getEveryXcamNextRootList();
                        }
                    }
                },
                new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        app().dismissDialog();
                        app().showToast(IPCamActivity.this, getString(R.string.error_network));
                    }
                }
        );
        // The request tag is the unformatted URL pattern, shared by all requests of the same kind.
        app().addToRequestQueueNoTimeoutDigest(stringReq, "http://%s:%d/httpapi/SearchData?action=getroot&getpagenum=0", mIPCam.getLoginID(), mIPCam.getPassword());
    }

    /**
     * Step 2: fetches root pages 1 to the total one by one, each reply calling this method again.
     * Lines longer than one character that do not end in JPG are kept as directories; "No data"
     * adds nothing.
     */
    private void getEveryXcamNextRootList() {
        if (mEveryXcamPlaybackRootTotalPage >= mEveryXcamPlaybackRootSelectPage + 1) {
            mEveryXcamPlaybackRootSelectPage++;
            String url = String.format(Locale.US, "http://%s:%d/httpapi/SearchData?action=getroot&page=%d", mIPCam.getIP(), mIPCam.getDataPort(), mEveryXcamPlaybackRootSelectPage);
            StringRequest stringReq = new StringRequest(Method.GET, url,
                    new Response.Listener<String>() {
                        public void onResponse(String response) {
                            if (!response.trim().equals("No data")) {
                                String temp[] = response.split("\n");
                                for (String data : temp) {
                                    if (data.length() > 1 && !data.endsWith("JPG")) {
                                        mEveryXcamPlaybackRootList.add(data);
                                    }
                                }
                            }
                            getEveryXcamNextRootList();
                        }
                    },
                    new Response.ErrorListener() {
                        public void onErrorResponse(VolleyError error) {
                            app().dismissDialog();
                            app().showToast(IPCamActivity.this, getString(R.string.error_network));
                        }
                    }
            );
            app().addToRequestQueueNoTimeoutDigest(stringReq, "http://%s:%d/httpapi/SearchData?action=getroot&getpagenum=0", mIPCam.getLoginID(), mIPCam.getPassword());
        } else {
            // Once every root page is read, directory searching starts.
            getEveryXcamDirTotalPage();
        }
    }

    /**
     * Step 3: takes the next directory from the front of the root list and asks how many list
     * pages it has. An empty list ends the search with no record, and a directory with zero pages
     * moves on to the next one.
     */
    private void getEveryXcamDirTotalPage() {
        if (mEveryXcamPlaybackRootList.size() == 0) {
            playbackEndstartStream(getString(R.string.no_record_file));
        } else {
            mEveryXcamPlaybackDirSelect = mEveryXcamPlaybackRootList.remove(0);
            mEveryXcamPlaybackDirTotalPage = 0;
            mEveryXcamPlaybackDirSelectPage = 0;
            String url = String.format(Locale.US, "http://%s:%d/httpapi/SearchData?action=getlist&date=%s&getpagenum=0", mIPCam.getIP(), mIPCam.getDataPort(), mEveryXcamPlaybackDirSelect);
            StringRequest stringReq = new StringRequest(Method.GET, url,
                    new Response.Listener<String>() {
                        public void onResponse(String response) {
                            response = response.replace("TotalPage=", "").trim();
                            mEveryXcamPlaybackDirTotalPage = Integer.parseInt(response);
                            if (mEveryXcamPlaybackDirTotalPage == 0) {
                                getEveryXcamNextRootList();
                            } else {
                                getEveryXcamNextDirList();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        public void onErrorResponse(VolleyError error) {
                            app().dismissDialog();
                            app().showToast(IPCamActivity.this, getString(R.string.error_network));
                        }
                    }
            );
            app().addToRequestQueueNoTimeoutDigest(stringReq, "http://%s:%d/httpapi/SearchData?action=getlist&date=%s&getpagenum=0", mIPCam.getLoginID(), mIPCam.getPassword());
        }
    }

    /**
     * Step 4: reads the directory's list pages in order. When they run out, control returns to
     * getEveryXcamNextRootList, whose page check falls through to the next directory.
     */
    private void getEveryXcamNextDirList() {
        if (mEveryXcamPlaybackDirTotalPage >= mEveryXcamPlaybackDirSelectPage + 1) {
            mEveryXcamPlaybackDirSelectPage++;
            String url = String.format(Locale.US, "http://%s:%d/httpapi/SearchData?action=getlist&date=%s&page=%d", mIPCam.getIP(), mIPCam.getDataPort(), mEveryXcamPlaybackDirSelect, mEveryXcamPlaybackDirSelectPage);
            StringRequest stringReq = new StringRequest(Method.GET, url,
                    new Response.Listener<String>() {
                        public void onResponse(String response) {
                            if (!response.trim().equals("No data")) {
                                // On each line, group 1 is the last directory before the file name
                                // and group 2 the file name up to the first space. The directory
                                // must be in yyyy_MM_dd form so the times below parse.
                                Pattern p = Pattern.compile("\\/.*\\/(.*)\\/([^ ]*)[ ]*(.*)\n");
                                Matcher m = p.matcher(response);
                                String dir;
                                String file;
                                String start_time_string;
                                String end_time_string;
                                Calendar start_time;
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_ddHHmmss", Locale.US);
                                while (m.find()) {
                                    dir = m.group(1);
                                    file = m.group(2);
                                    // Characters 7 to 12 of the file name give the start time and
                                    // 14 to 19 the end time, each HHmmss appended to the directory
                                    // date; both are parsed as UTC.
                                    start_time_string = dir + file.substring(7, 13);
                                    end_time_string = dir + file.substring(14, 20);
                                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    start_time = Calendar.getInstance();
                                    mEveryXcamPlaybackFileEndTime = Calendar.getInstance();
                                    try {
                                        start_time.setTime(sdf.parse(start_time_string));
                                        mEveryXcamPlaybackFileEndTime.setTime(sdf.parse(end_time_string));
                                        // a file that ends after midnight ends on the next day
                                        if (start_time.compareTo(mEveryXcamPlaybackFileEndTime) == 1) {
                                            mEveryXcamPlaybackFileEndTime.add(Calendar.DATE, 1);
                                        }
                                        MLog.w("==> " + start_time);

                                        // A file is chosen when the requested time is at or after
                                        // its start and before its end. Example: a file from
                                        // 10:00:00 to 10:05:00 and a request for 10:02:30 start
                                        // 150 seconds into the file.
                                        if (mEveryXcamPlaybackRequestStartTime.compareTo(start_time) >= 0 && mEveryXcamPlaybackRequestStartTime.compareTo(mEveryXcamPlaybackFileEndTime) < 0) {
                                            MLog.i("==>파일 시간 범위에 속할 때");
                                            String filePath = String.format(Locale.US, "http://%s:%d/data/%s/%s", mIPCam.getIP(), mIPCam.getDataPort(), dir, file);
                                            int startSecond = (int) TimeUnit.SECONDS.convert(mEveryXcamPlaybackRequestStartTime.getTimeInMillis() - start_time.getTimeInMillis(), TimeUnit.MILLISECONDS);
                                            startPlayback(filePath, start_time, startSecond);
                                            app().dismissDialog();
                                            return;
                                        } else if (mEveryXcamPlaybackRequestStartTime.compareTo(mEveryXcamPlaybackFileEndTime) == 1) {
                                            playbackEndstartStream(getString(R.string.no_record_file));
                                            return;
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // No line on this page matched, so the next page is fetched.
                            getEveryXcamNextDirList();
                        }
                    },
                    new Response.ErrorListener() {
                        public void onErrorResponse(VolleyError error) {
                            app().dismissDialog();
                            app().showToast(IPCamActivity.this, getString(R.string.error_network));
                        }
                    }
            );
            app().addToRequestQueueNoTimeoutDigest(stringReq, "http://%s:%d/httpapi/SearchData?action=getlist&date=%s&page=%d", mIPCam.getLoginID(), mIPCam.getPassword());
        } else {
            getEveryXcamNextRootList();
        }
    }

    /**
     * Ends playback, or a failed search, by closing the time picker and, in playback mode only,
     * restoring live mode and the stream mode saved before playback. A non-empty string only
     * causes the progress dialog to be closed; the string is not shown here.
     */
    private void playbackEndstartStream(String toastString) {
        if(mPlayBackDialog != null && mPlayBackDialog.isShowing()) {
            mPlayBackDialog.dismiss();
        }
        if(toastString!= null && !toastString.equals("")) app().dismissDialog();
                if(mIPCamPlaybackMode) {
                    changeLivePlaybackMode(false);
                    mIPCamStreamMode = mIPCamStreamModeBuffer;
                    // Posted to the UI thread because onBecameBackground in onActivityResult also
                    // calls this method.
                    IPCamActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            startStream(mIPCamStreamMode);
                        }
                    });
                }
    }

    /**
     * Like startStream, but always builds an RTSP view of the file URL that starts at startSecond,
     * with calendar as its start time. Playback mode is switched on first so the buttons take
     * their playback roles.
     */
    private void startPlayback(String rtspUrl, Calendar calendar, int startSecond) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        stopStream();
        changeLivePlaybackMode(true);
        MLog.d("startPlayback url:"+rtspUrl+" startTime:"+calendar);
        if (mIPCamView != null) {
            getSupportFragmentManager().beginTransaction().remove(mIPCamView).commitAllowingStateLoss();
        }
        // Playback always uses RTSP; the live mode saved before the search is restored in
        // playbackEndstartStream.
        mIPCamStreamMode = false;
        mIPCamView = new IPCamViewRTSP(rtspUrl, calendar, startSecond, mIPCam.getModel(), mIPCam.getLoginID(), mIPCam.getPassword(), true);

        try {
            getSupportFragmentManager().beginTransaction().replace(R.id.ipcam_fragment_container, mIPCamView, "IPCAM_VIDEO").commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        this.displaySizeListenerChange(mRotate);
    }

    private void togglePauseResumeBtn() {
        // The button's current label is the state: "play" switches to the stop icon and "pause"
        // label, anything else back to play.
        if (mCaptureBtn.getText().equals(getString(R.string.dvr_play))) {
            mCaptureBtn.setCompoundDrawablesWithIntrinsicBounds((getResources().getDrawable(R.drawable.ca_icon_stop01)), null, null, null);
            mCaptureBtn.setText(getString(R.string.dvr_pause));
        } else {
            mCaptureBtn.setCompoundDrawablesWithIntrinsicBounds((getResources().getDrawable(R.drawable.ca_icon_play01)), null, null, null);
            mCaptureBtn.setText(getString(R.string.dvr_play));
        }
    }

    /**
     * Keypad callback for saving: after a preset number is chosen, a name is asked for and both go
     * to savePreset.
     */
    class PresetSave implements MDialogPresetKeyPad.IMDialogKeyPadListener {
        @Override
        public void onClickKeypad(final int num) {
            MLog.i("save num=" + num);
            final String title = getString(R.string.ipcam_preset_save);
            final String description = getString(R.string.enter_preset_name);
            new MDialogEditText(IPCamActivity.this).setTitle(title).setDescription(description).setOnClickOk(new MDialogEditText.IMDialogEditTextListener() {
                @Override
                public void onClickOk(String name) {
                    savePreset(num, name);
                }
            }).show();
        }

        @Override
        public void onClickCancel() {
        }
    }

    /**
     * Keypad callback for loading: the chosen number goes straight to the camera, with no server
     * call.
     */
    class PresetLoad implements MDialogPresetKeyPad.IMDialogKeyPadListener {
        @Override
        public void onClickKeypad(int num) {
            MLog.i("load num=" + num);
            mIPCamController.loadPreset(num);
        }

        @Override
        public void onClickCancel() {
        }
    }

    /**
     * Only model "2" swaps button roles. In playback, capture pauses or resumes, record reopens
     * the picker, and storage returns to live; the second button row, scroll bar and drawer are
     * hidden. Other models only get the camera name as title.
     */
    private void changeLivePlaybackMode(boolean mode) {
        mIPCamPlaybackMode = mode;
        if(mIPCam.getModel().equals("2")) {
            getActionBar().setTitle(mIPCam.getName() + " (" + getString(mIPCamPlaybackMode ? R.string.record_playback : R.string.live) + ")");
            if (mIPCamPlaybackMode) {
                // Sets the label to "play" and toggles it at once, so playback starts showing
                // "pause" with the stop icon.
                mCaptureBtn.setText(getString(R.string.dvr_play));
                togglePauseResumeBtn();
                mRecordBtn.setCompoundDrawablesWithIntrinsicBounds((getResources().getDrawable(R.drawable.ca_icon_control)), null, null, null);
                mRecordBtn.setText(getString(R.string.record_playback));
                mStorageBtn.setCompoundDrawablesWithIntrinsicBounds((getResources().getDrawable(R.drawable.ca_icon_now)), null, null, null);
                mStorageBtn.setText(getString(R.string.live));
                mStorageBtn.setVisibility(View.VISIBLE);
                mTopBtnsLayoutLine2.setVisibility(View.GONE);
                mButtonsScrollView.setVisibility(View.INVISIBLE);
                mSlidingDrawer.setVisibility(View.GONE);
            } else {
                mCaptureBtn.setCompoundDrawablesWithIntrinsicBounds((getResources().getDrawable(R.drawable.ca_icon_photo)), null, null, null);
                mCaptureBtn.setText(getString(R.string.capture));
                mRecordBtn.setCompoundDrawablesWithIntrinsicBounds((getResources().getDrawable(R.drawable.ca_icon_record01)), null, null, null);
                mRecordBtn.setText(getString(R.string.cam_record));
                // Going back to live asks the camera for its recording status, since the record
                // label was replaced during playback.
                isRecodigCheck();
                mStorageBtn.setCompoundDrawablesWithIntrinsicBounds((getResources().getDrawable(R.drawable.ca_icon_album)), null, null, null);
                mStorageBtn.setText(getString(R.string.storage));
                mButtonsScrollView.setVisibility(View.VISIBLE);
                mSlidingDrawer.setVisibility(View.VISIBLE);
            }
        } else {
            getActionBar().setTitle(mIPCam.getName());
            mTopBtnsLayoutLine2.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == IPCamStorageActivity.REQUEST_CODE_PLAYBACK && resultCode == RESULT_OK) {
            // START_TIME is read by position: year 0-3, month 4-5, day 6-7, then hour 9-10, minute
            // 11-12 and second 13-14, with character 8 skipped. A shorter or non-numeric string
            // throws here.
            String selectedTime = data.getStringExtra("START_TIME");
            int year = Integer.parseInt(selectedTime.substring(0, 4));
            int month = Integer.parseInt(selectedTime.substring(4, 6));
            int day = Integer.parseInt(selectedTime.substring(6, 8));
            int h = Integer.parseInt(selectedTime.substring(9, 11));
            int minute = Integer.parseInt(selectedTime.substring(11, 13));
            int sec = Integer.parseInt(selectedTime.substring(13, 15));
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month - 1, day, h, minute, sec);
            mEveryXcamPlaybackSelectTime = calendar.getTimeInMillis();
            mIPCamStreamModeBuffer = mIPCamStreamMode;
            // The previous listener is removed first so only one is ever registered; if the app
            // goes to the background during playback, live streaming resumes.
            Foreground.init(app()).removeListener(mForegroundListener);
            Foreground.init(app()).addListener(mForegroundListener = new Foreground.Listener() {
                @Override
                public void onBecameForeground() {
                }
                @Override
                public void onBecameBackground() {
                    if(mIPCamPlaybackMode) {
                        playbackEndstartStream(null);
                    }
                }
            });

            findPlayback(calendar);
        }
    }
}
