/*
 * Floats a draggable camera panel over other apps from a foreground service. It streams MJPEG from
 * one IP camera and sends pan moves while the arrow buttons are held. onStartCommand reads UID,
 * SID and camera index from the intent, or from saved prefs if that fails; init then adds the
 * overlay and getIPCamList posts an encrypted request whose reply builds the IPCam and its
 * IPCamController. startStreamAfterCheckLocal either runs an IPCamFinder on Wi-Fi, whose finish
 * callback starts the stream, or streams at once. MjpegView results drive the loading cover and
 * retries, and removeAll tears everything down before each init and on destroy.
 */
package com.teltevex.necon.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.R;
import com.teltevex.necon.ipcam.IIPCamView;
import com.teltevex.necon.ipcam.IPCam;
import com.teltevex.necon.ipcam.IPCamController;
import com.teltevex.necon.ipcam.IPCamFinder;
import com.teltevex.necon.ipcam.IPCamMicDialog;
import com.teltevex.necon.ipcam.MjpegView;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.MToast;
import com.teltevex.necon.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own LAN finder listener, click listener and MjpegView result callback, so all of
 * those calls come back into the fields below.
 */
@SuppressWarnings("all")
public class WidgetServiceMjpeg extends Service implements IPCamFinder.INeconCamFinder,View.OnClickListener,IIPCamView.IIPCamCallback {

    /**
     * Channel id registered on Android O and later, where a foreground notification needs a
     * channel.
     */
    private static final String ANDROID_CHANNEL_ID = "com.teltevex.widget.WidgetServiceMJpeg";
    /**
     * Fixed id passed to startForeground in both branches of onCreate.
     */
    private static final int NOTIFICATION_ID = 557;
    /**
     * Drag state: mTouchX/mTouchY hold the raw screen point at ACTION_DOWN, and mViewX/mViewY hold
     * the overlay position at that moment.
     */
    private boolean isMove = false;
    private float mTouchX;
    private float mTouchY;
    private int mViewX;
    private int mViewY;
    private WindowManager mManager;
    private WindowManager.LayoutParams mParams;
    private View mView;
    /**
     * Set true in init and false in removeAll; the network receiver and onIPCamResult do nothing
     * while it is false.
     */
    public static boolean isRunning;

    private String mUID;
    private String mSID;
    private IPCamFinder mNeconCamFinder;
    private IPCamController mIPCamController;

    private MjpegView mMjpegView;
    public static final boolean STREAM_MODE_MJPEG = true;
    public static final boolean STREAM_MODE_RTSP = false;
    private boolean mIPCamStreamMode = STREAM_MODE_MJPEG;

    /**
     * 999 marks "no camera index"; onStartCommand refuses to init while mIDX still holds it, and
     * otherwise it indexes the server's camera array.
     */
    private int mIDX = 999;
    private IPCam mIPCam;
    /**
     * Becomes true only after a reply has been parsed into mIPCam, so the network receiver never
     * restarts a stream with mIPCam still null.
     */
    private boolean mIsDataReceived = false;

    /**
     * Set in onCreate and cleared by the first accepted start command, so init runs at most once
     * per instance; a later start command on the same instance takes the stopSelf branch.
     */
    private boolean mStart = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; returning null means no client can bind.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // IMPORTANCE_LOW keeps the required foreground notification quiet; before O,
        // NotificationCompat is used with no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    ANDROID_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            Notification.Builder builder = new Notification.Builder(getApplicationContext(),ANDROID_CHANNEL_ID).setAutoCancel(true);
            Notification notification =  builder.build();
            startForeground(NOTIFICATION_ID, notification);
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext()).setPriority(Notification.PRIORITY_DEFAULT).setAutoCancel(true);
            startForeground(NOTIFICATION_ID, builder.build());
        }

        mStart = true;
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(networkStateReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // With START_STICKY the system may restart the service with a null intent, so getExtras
        // throws and the catch falls back to the values saved below.
        try{
            mUID = intent.getExtras().getString("UID");
            mSID = intent.getExtras().getString("SID");
            mIDX = intent.getExtras().getInt("IDX");
        } catch (Exception e){
            MLog.w(Log.getStackTraceString(e));
            mUID = ApplicationClass.getInstance().prefs().get("WidgetCamService.UID");
            mSID = ApplicationClass.getInstance().prefs().get("WidgetCamService.SID");
            mIDX = ApplicationClass.getInstance().prefs().get("WidgetCamService.IDX",999);
        }

        // Example: after a sticky restart the prefs hold UID, SID and IDX 2, so init runs; if IDX
        // was never saved, the default 999 sends the call to stopSelf.
        if(mStart && mUID != null && mSID != null && mIDX != 999){
            mStart = false;
            // Saved so a later restart without extras can rebuild the same widget.
            ApplicationClass.getInstance().prefs().put("WidgetCamService.UID",mUID);
            ApplicationClass.getInstance().prefs().put("WidgetCamService.SID",mSID);
            ApplicationClass.getInstance().prefs().put("WidgetCamService.IDX",mIDX);
            init();

        } else {
            stopSelf();
        }

        return START_STICKY;
    }

    public static int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469;
    /**
     * On M and later it shows a toast, then opens this package's overlay-permission screen only if
     * drawing overlays is still denied.
     */
    public void testPermission(){

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            MToast.show(this,"앱 위에 덮어씌우는 기능을 허가해야 위젯을 사용가능합니다.");
            if (!Settings.canDrawOverlays(this))
            {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));

                // NEW_TASK is required when starting an activity from a service context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

        }
    }

    private void init() {
        // Tears down any earlier overlay and stream first; on the first call mMjpegView is null
        // and removeAll's try blocks absorb that.
        removeAll();

        isRunning = true;

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the root is attached straight to the WindowManager with
        // WRAP_CONTENT params.
        mView = inflater.inflate(R.layout.widget_ipcam, null);

        ((Button)mView.findViewById(R.id.widget_cam_up)).setOnTouchListener(mViewTouchListener);
        ((Button)mView.findViewById(R.id.widget_cam_down)).setOnTouchListener(mViewTouchListener);
        ((Button)mView.findViewById(R.id.widget_cam_left)).setOnTouchListener(mViewTouchListener);
        ((Button)mView.findViewById(R.id.widget_cam_right)).setOnTouchListener(mViewTouchListener);
        ((Button)mView.findViewById(R.id.widget_cam_exit)).setOnTouchListener(mViewTouchListener);

        // Registering here routes stream success and failure to onIPCamResult.
        mMjpegView = (MjpegView)mView.findViewById(R.id.widget_cam_mjpegview);
        mMjpegView.registerIPCamCallback(this);

        // The root and all five buttons share one touch listener, so dragging works from anywhere
        // on the panel, buttons included.
        mView.setOnTouchListener(mViewTouchListener);

        //LayoutParam 부분
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O)
            mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        else
            mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        //WindowManager 부분
        try {
            // LEFT|TOP makes mParams.x and y offsets from the screen's top-left corner, which the
            // drag code adds touch deltas to.
            mParams.gravity = Gravity.LEFT | Gravity.TOP;
            mManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            // Without the overlay permission addView throws BadTokenException; the catch then
            // prompts for the permission, and the camera request below still goes out.
            mManager.addView(mView, mParams);

        } catch (WindowManager.BadTokenException e){
            testPermission();
            MLog.w(e.fillInStackTrace());
        }

        MLog.d("startCommand: mUID:" + mUID, "mSID:" + mSID, "mIDX:" + mIDX);
        // Streaming starts only from this request's reply, never directly from init.
        getIPCamList();
    }

    private void removeAll(){
        MLog.i("Remove All");

        // Cleared first so stream callbacks that arrive during teardown are ignored by
        // onIPCamResult.
        isRunning = false;
        mIsDataReceived = false;
        stopStream();

        try {
            mMjpegView.unRegisterIPCamCallback(this);
        } catch (Exception e){
            e.printStackTrace();
        }

        // Drops queued Volley requests carrying these two tags.
        ApplicationClass.getInstance().cancelPendingRequests("get_ipcam_vars");
        ApplicationClass.getInstance().cancelPendingRequests("imageCapture");
        if (mManager != null && mView != null) {
            try {
                // removeView throws IllegalArgumentException when the view was never attached, for
                // example after a failed addView.
                mManager.removeView(mView);
            } catch (IllegalArgumentException e) {
                MLog.w(Log.getStackTraceString(e));
            }
        }
        // Nulling mView makes onIPCamResult and the drag code skip UI work on the detached panel.
        mView = null;
    }

    @Override
    public void onDestroy() {
        removeAll();
        // The receiver was registered in onCreate, so it is unregistered exactly once here.
        unregisterReceiver(networkStateReceiver);
        super.onDestroy();
    }

    private void getIPCamList() {

        final ApplicationClass app = (ApplicationClass) getApplicationContext();
        String requestURL = app.serverURL() + "get_ipcam.php";

        StringRequest requestNotice = new StringRequest(Request.Method.POST, requestURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The response carries camera credentials, so only its size is logged
                MLog.i("get_ipcam.php:" + response.length());
                try {
                    JSONObject root = new JSONObject(response.toString());

                    // Any rcode other than "0" ends the service before the data array is read.
                    if (!root.getString("rcode").equals("0")) {
                        stopSelf();
                        return;
                    }

                    JSONArray jsonArray = root.getJSONArray("data");

                    // The camera count is stored under a key built by joining UID and SID.
                    app.prefs().put(mUID + mSID + "CAM_LENGTH", jsonArray.length());

                    // region JSON 파싱(카메라 설정 정보 불러오기)
                    final JSONObject camData = jsonArray.getJSONObject(mIDX);
                    // mIDX picks the camera; an index past the end, say 3 with three cameras,
                    // throws JSONException and the catch below stops the service.
                    String camID = camData.getString("ipcam_id");
                    String modelID = camData.getString("model_id");
                    String name = camData.getString("name");
                    String address = camData.getString("address");
                    String internal_ip = "";
                    // internal_ip may be absent, leaving an empty string until the LAN finder
                    // supplies one.
                    try{
                        internal_ip = camData.getString("internal_ip");
                    } catch(Exception e){

                    }

                    final int port = camData.getInt("port");
                    final int rtsp_port = camData.getInt("rtsp_port");
                    final int audio_port = camData.getInt("audio_port");
                    final String con_id = camData.getString("connect_id");
                    final String con_pw = camData.getString("connect_pw");
                    final int isupgrade = camData.getInt("isupgrade");



                    // connect_id serves as both the camera ID, later matched in neconCamFind, and
                    // the login ID; the camera starts out marked remote.
                    mIPCam = new IPCam(name, address, port,modelID);
                    mIPCam.setID(con_id);
                    mIPCam.setAudioPort(audio_port);
                    mIPCam.setRTSPPort(rtsp_port);
                    mIPCam.setLoginID(con_id);
                    mIPCam.setPw(con_pw);
                    mIPCam.setLocal(false);
                    mIPCam.setInternalIP(internal_ip);

                    mIPCamController = new IPCamController(mIPCam);

                    // 데이터 갱신후 캠 시작
                    mIsDataReceived = true;
                    // The flag is set before the call so later network changes may restart this
                    // same camera.
                    startStreamAfterCheckLocal();

                } catch (JSONException e) {
                    MLog.w(Log.getStackTraceString(e));
                    // A missing field or bad JSON ends the service rather than leaving a blank
                    // panel.
                    stopSelf();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Any HTTP or network failure on the list request also ends the service.
                stopSelf();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Built when Volley sends the request; uid and sid are formatted with Locale.US
                // and sent encrypted with the app key as the single field "p".
                String postStr = String.format(java.util.Locale.US, "uid=%s&sid=%s", mUID, mSID);
                MLog.i(postStr);
                Map<String, String> params = new HashMap<String, String>();
                params.put("p", Utils.encrypt(postStr, app.encryptKey()));
                return params;
            }
        };

        // Adding request to request queue
        app.addToRequestQueue(requestNotice, "get_ipcam.php");

    }

    BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Restarts only when the device is online, the widget is up and camera data has
            // arrived.
            if(ApplicationClass.getInstance().wifi().isOnline()) {
                if(isRunning) {
                    if(mIsDataReceived) startStreamAfterCheckLocal();
                }
            }
        }
    };

    private void startStreamAfterCheckLocal() {
        MLog.d("startStreamAfterCheckLocal()");
        // On Wi-Fi, any running finder is interrupted and replaced, and neconCamFindFinish later
        // starts the stream; on mobile data the stream starts at once in the current mode.
        if (ApplicationClass.getInstance().wifi().isWIFIConnected() )
        {
            if (mNeconCamFinder != null) {
                mNeconCamFinder.interrupt();
            }
            mIPCam.setLocal(true);
            mNeconCamFinder = null;
            mNeconCamFinder = new IPCamFinder(ApplicationClass.getInstance().wifi().getWIFIManager(), this);
            mNeconCamFinder.start();
        } else {
            MLog.d("3G/LTE 재생");
            mIPCam.setLocal(false);
            startStream(mIPCamStreamMode);

        }
    }

    /**
     * Public entry that forces MJPEG mode.
     */
    public void startMJpegStream() {
        startStream(STREAM_MODE_MJPEG);
    }

    private void startStream(boolean mode) {
        // Stopping first keeps a mode switch from leaving the old stream running.
        stopStream();

        mIPCamStreamMode = mode;
        MLog.d("startStream mode:" + mode);
        // In RTSP mode only the URL is logged; MjpegView is started only in MJPEG mode, with the
        // camera's model and credentials.
        if (mIPCamStreamMode == STREAM_MODE_RTSP) {
            MLog.d("RTSP URL:" + mIPCam.getFullRTSPURL());
        } else if (mIPCamStreamMode == STREAM_MODE_MJPEG) {
            MLog.d("Mjpeg URL:" + mIPCam.getFullMjpegURL());
            mMjpegView.startStream(mIPCam.getFullMjpegURL(),mIPCam.getModel(),mIPCam.getLoginID(),mIPCam.getPassword());
        }

    }

    private void stopStream() {
        try {
            // Caught because mMjpegView is still null before the first init.
            mMjpegView.stopStream();
        } catch (Exception e) {
            MLog.w(Log.getStackTraceString(e));
        }
    }

    /**
     * Fades the button from opaque to invisible over duration ms, then pins alpha at 0 when the
     * fade ends.
     */
    private void setBtnDisableAnimation(final View view,final long duration) {
        view.setAlpha(1f);

        view.animate()
                .setDuration(duration)
                .alpha(0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setAlpha(0f);
                    }
                });
    }

    // 이동 터치 이벤트
    private View.OnTouchListener mViewTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The view id tells which button, or the root panel, got the event.
            int id = v.getId();
            switch( event.getAction() ) {
                case MotionEvent.ACTION_DOWN:   //손가락 터치
                    // Records where the drag began, whichever view was touched.
                    isMove = false;
                    mTouchX = event.getRawX();
                    mTouchY = event.getRawY();
                    mViewX = mParams.x;
                    mViewY = mParams.y;

                    // Until the reply arrives the controller is null, so only exit reacts; touches
                    // on the root panel have no matching branch.
                    if(mIPCamController == null && id != R.id.widget_cam_exit) break;
                    if(id == R.id.widget_cam_up){
                        mIPCamController.moveUp();
                        // setListener(null) matters because the view's animator keeps its
                        // listener, and the earlier fade listener would otherwise set alpha back
                        // to 0 when this zero-length animation ends.
                        v.animate().alpha(1f).setDuration(0).setListener(null);
                    } else if(id == R.id.widget_cam_left){
                        mIPCamController.moveLeft();
                        v.animate().alpha(1f).setDuration(0).setListener(null);
                    } else if(id == R.id.widget_cam_right){
                        mIPCamController.moveRight();
                        v.animate().alpha(1f).setDuration(0).setListener(null);
                    } else if(id == R.id.widget_cam_down){
                        mIPCamController.moveDown();
                        v.animate().alpha(1f).setDuration(0).setListener(null);
                    } else if(id == R.id.widget_cam_exit){
                        // stopSelf leads to onDestroy, which removes the overlay.
                        stopSelf();
                    }
                    break;

                case MotionEvent.ACTION_UP: //손가락 뗌
                    // Releasing an arrow stops the pan and fades the button out over one second.
                    if(mIPCamController == null) break;
                    if(id == R.id.widget_cam_up){
                        mIPCamController.moveStop();
                        setBtnDisableAnimation(v,1000);
                    } else if(id == R.id.widget_cam_left){
                        mIPCamController.moveStop();
                        setBtnDisableAnimation(v,1000);
                    } else if(id == R.id.widget_cam_right){
                        mIPCamController.moveStop();
                        setBtnDisableAnimation(v,1000);
                    } else if(id == R.id.widget_cam_down){
                        mIPCamController.moveStop();
                        setBtnDisableAnimation(v,1000);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:   //손가락 움직임 중
                    isMove = true;

                    // Deltas are taken from raw screen coordinates. Example: down at (100,200)
                    // with the view at (30,40); moving to (112,197) gives x=12, y=-3, so the view
                    // moves to (42,37).
                    int x = (int)(event.getRawX() - mTouchX);
                    int y = (int)(event.getRawY() - mTouchY);


                    //움직임 변화가 있을때
                    if( x<=-5 || x>=5 || y<=-5 || y>=5 ) {
                        //파라미터 값 변경
                        mParams.x = mViewX + x;
                        mParams.y = mViewY + y;

                        //뷰 업데이트
                        if (mManager != null && mView != null) {
                            mManager.updateViewLayout(mView, mParams);
                        }

                    } else {
                        // Movement under 5 px on both axes, such as (3,2), counts as a tap and
                        // leaves the panel in place.
                        isMove = false;
                    }
                    break;
            }
            // Consuming every event, ACTION_DOWN included, is what makes the move and up events
            // reach this listener.
            return true;
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if(id == R.id.ipcam_btn_stream_mode) {
            // Toggles between the two modes because the mode is a boolean.
            startStream(!mIPCamStreamMode);
        } else if(id == R.id.ipcam_btn_mic){
            // The mic dialog gets the camera's IP, audio port and model.
            new IPCamMicDialog(getApplicationContext(), mIPCam.getIP(), mIPCam.getAudioPort(), mIPCam.getModel())
                    .setOnClickCancel(new IPCamMicDialog.IIPCamMicListener() {
                        @Override
                        public void onClickCancel() {
                        }
                    }).show();
        }
    }

    @Override
    public void neconCamFind(String ip, String id) {
        // Matches the found camera against connect_id, records its LAN IP and ends the search
        // early.
        if(mIPCam.getID().equals(id)) {
            mIPCam.setInternalIP(ip);
            mIPCam.setLocal(true);
            mNeconCamFinder.cancel();
        }
    }

    @Override
    public void neconCamFindStart() {

    }

    @Override
    public void neconCamFindFinish() {
        // Runs whether or not a match was found, streaming with whatever address state
        // neconCamFind left.
        startStream(mIPCamStreamMode);
        MLog.e("NeconCam Finding FINISHED");
    }

    @Override
    public void neconCamFindError() {
        MLog.e("NeconCam Finding ERROR");
        // A failed LAN search ends the service instead of falling back to remote.
        stopSelf();
    }

    /**
     * Counts consecutive stream failures; any success resets it.
     */
    private int mRetryNumber = 0;
    @Override
    public void onIPCamResult(boolean ret) {

        MLog.i("onIPCamResult:"+ret);
        // Results that arrive after removeAll are ignored.
        if(!isRunning) return;
        if(ret) {
            if(mView != null) {
                // Success hides the loading cover.
                LinearLayout bgview = (LinearLayout) mView.findViewById(R.id.widget_cam_logding_bg);
                bgview.setVisibility(View.INVISIBLE);
            }
            mRetryNumber = 0;
        }
        else {
            mRetryNumber++;
            if(mView != null) {
                LinearLayout bgview = (LinearLayout) mView.findViewById(R.id.widget_cam_logding_bg);
                bgview.setVisibility(View.VISIBLE);
            }

            // Failures one and two retry through the Wi-Fi check, while the third in a row stops
            // the service.
            if(mRetryNumber < 3)
                startStreamAfterCheckLocal();
            else
                stopSelf();
        }

    }

    @Override
    public void onEndReached() {

    }

    @Override
    public void onTimeChanged(long time) {

    }
}
