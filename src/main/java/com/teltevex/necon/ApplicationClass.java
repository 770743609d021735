/*
 * Sets up the app-wide managers when the process starts and serves as the hub for the device
 * connection. Each connect attempt picks one of two transports: a raw socket through
 * NeconSocketManager, or MQTT when the stored external port equals MQTT_PORT. Send, connect,
 * disconnect and status calls are routed by the mIsMQTT flag, and results are reported to
 * activities as ACTION_CONNECTED broadcasts. The class also owns a single progress dialog, alert
 * and toast helpers, and lazily built Volley queues, both plain and digest-authenticated. A
 * connectivity receiver reconnects on network changes once auto-connect is on, and callers must
 * not use the manager getters before init has run.
 */
package com.teltevex.necon;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.teltevex.necon.alarm.SecurityAlarmManager;
import com.teltevex.necon.conn.ConnectManager;
import com.teltevex.necon.conn.NeconJNI;
import com.teltevex.necon.conn.NeconSocketManager;
import com.teltevex.necon.necon.NECON;
import com.teltevex.necon.necon.NeconManager;
import com.teltevex.necon.remocon.RemoconManager;
import com.teltevex.necon.setting.SettingLockActivity;
import com.teltevex.necon.speechrecognition.STTService;
import com.teltevex.necon.util.Foreground;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.MacFinder;
import com.teltevex.necon.util.Prefs;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.util.VollyBitmapCache;
import com.teltevex.necon.util.mqtt.ConstantsMQTT;
import com.teltevex.necon.util.mqtt.MqttMessageService;
import com.teltevex.necon.util.mqtt.PahoMqttClient;
import com.teltevex.necon.views.MDialogAlert;
import com.teltevex.necon.views.MDialogProgress;
import com.teltevex.necon.views.ToastAlert;
import com.gm.android.volley.HttpDigestStack;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Locale;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Acts as the socket manager's connection listener. The socket manager is built with this
 * instance, and its connect results and incoming data come back through onConnected,
 * onDataReceived and onBadDataReceived.
 */
public class ApplicationClass extends Application implements NeconSocketManager.ConnectionListener {
    /**
     * Broadcast with a boolean CONNECT_RESULT extra. It is sent with false by onConnected and
     * mqttConnetFail, and with true by neconConnectedSuccessfully.
     */
    public static final String ACTION_CONNECTED = "com.teltevex.necon.ACTION_CONNECTED";
    public static final String ACTION_MQTT_CONNECTED = "com.teltevex.necon.ACTION_MQTT_CONNECTED";
    public static final String ACTION_EXIT = "com.teltevex.necon.ACTION_EXIT";
    public static final String CONNECT_RESULT = "CONNECT_RESULT";
    public static final String CONNECT_MQTT = "CONNECT_MQTT";

    public static final String ACTION_CALLBACK = "com.teltevex.necon.ACTION_CALLBACK";
    public static final String CALLBACK_DATA = "CALLBACK_DATA";

    /* 구매처 상수명 */
    public static final String PRODUCT_NULL = "PRODUCT_NULL";
    public static final String PRODUCT_WATCHCOP = "PRODUCT_WATCHCOP";
    public static final String PRODUCT_WINGUARD = "PRODUCT_WINGUARD";
    public static final String PRODUCT_TELTEVEX = "PRODUCT_TELTEVEX";
    public static final String PRODUCT_HTC = "PRODUCT_HTC";
    public static final String PRODUCT_NSOK = "PRODUCT_NSOK";
    public static final String PRODUCT_HAATZ = "PRODUCT_HAATZ";
    public static final String PRODUCT_WG4_ETRI = "PRODUCT_WG4_ETRI";
    public static final String PRODUCT_A_MOBILE = "PRODUCT_A_MOBILE";
    public static final String PRODUCT_SMARTLENTAL = "PRODUCT_SMARTLENTAL";
    public static final String PRODUCT_HAANIOT = "PRODUCT_HAANIOT";

    /**
     * connectNecon(Context) compares the stored external port with this value; an exact match
     * switches the whole connection to MQTT instead of the raw socket.
     */
    public static final int MQTT_PORT = 1883;

    /**
     * Assigned at the start of init, so it is null until onCreate has run; getInstance returns
     * this field.
     */
    public static ApplicationClass self;
    private Handler mConnectionCheck;

    /**
     * DEBUG is overwritten in init from the build's BuildConfig only while it is still false, so
     * setting it true beforehand forces debug behaviour.
     */
    public static boolean SERVER = false;
    public static boolean DEBUG = false;
    public static boolean mInited = false;
    /**
     * Server selector passed to every NeconJNI URL lookup below; in debug builds init replaces it
     * with the "debug_server_url" preference, default "0".
     */
    public static String sServerURL = "2";
    public static Context sContext;
    public boolean mFirstNeconHome = true;
    private MDialogProgress mDialog;

    /**
     * Keep-alive task. Each send removes it and posts it again 60 seconds later, so it fires only
     * after a minute without sending. Because it calls send itself, it re-arms and repeats every
     * minute while idle, starting from the first send.
     */
    private Runnable mConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            ApplicationClass.this.send(mNeconJNI.enterCode(true));
        }
    };

    private RemoconManager mRemoconManager;
    private NeconSocketManager mNeconSocketManager; //로컬 KIFI 소켓매니저
    private NeconManager mNeconDBManager; //로컬 NECON 데이터베이스 매니저
    private NeconJNI mNeconJNI;
    private Vibrator mVibrator;
    private Prefs mPreference; //Preference Controller
    private ConnectManager mWIFIManager; //WIFI Connect Manager
    public static OnWiFiListener mWiFiListener;            //WiFi off 상태를 알려주는 linstener
    private Foreground mForeground;
    private MacFinder mMacFinder;

    private NECON mSelectedNecon;  //Remocon 리스트에서 선택된 Necon
    /**
     * Set true by both connectNecon overloads. While it is false, networkStateReceiver ignores
     * every connectivity change.
     */
    public static boolean sAutoConnectNecon = false; //네마스 연결 브로드 케스트 리시버를 통해서 접속관리
    /** setup managers */
    private SecurityAlarmManager mSecuAlarmManager;

    /* Volly 전송방식 */
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    private RequestQueue mRequestQueueDigest;
    private ImageLoader mImageLoaderDigest;
    private String mRequestQueueDigestUsername;
    private String mRequestQueueDigestPassword;
    private VollyBitmapCache mImageCache;

    /**
     * Volly Request 태그명
     */
    private String VOLLEY_TAG = ApplicationClass.class.getSimpleName();

    //MQTT 변수

    private PahoMqttClient pahoMqttClient;

    private MqttAndroidClient mqttClient;

    /**
     * Read by isConnected and mqttPublishMessage; setMQTTConnectState is its only writer in this
     * class.
     */
    private boolean mMQTTConnectState = false; // MQTTService 와 연결되면 true, 연결이 풀리면 false;
    /**
     * Chooses the transport for send, isConnected and disconnectNecon. It is set by
     * connectNecon(Context) from the stored port, or by setIsMQTT.
     */
    private boolean mIsMQTT = false;

    public interface OnWiFiListener {
        public void onWiFiNotConnect();
    }

    /**
     * Static, so the listener outlives whichever screen registered it. It is invoked only when
     * networkStateReceiver stops the speech service.
     */
    public static void setOnWiFiListener(final OnWiFiListener listener) {
        mWiFiListener = listener;
    }

    public ApplicationClass() {

    }

    @Override
    public void onCreate() {
        super.onCreate();

        init();
    }

    /**
     * Unregisters the connectivity receiver registered in init and closes any progress dialog
     * still held.
     */
    public void onTerminate() {
        super.onTerminate();
        MLog.e("ApplicationClass has Terminated");
        unregisterReceiver(networkStateReceiver);
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * 멀티덱스를 지원하기 위해 ContextWrapper와 함께 처리해야 한다.
     */
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // MultiDex.install needs the base context, so it must follow super.attachBaseContext;
        // before this call, classes in secondary dex files cannot be loaded.
        MultiDex.install(this);
    }

    /**
     * @MethodName : init
     * @Method_desc :  App 최초 init
     */
    public void init() {
        try {
            //if build.gradle has changed, check this.
            if (!DEBUG) {
                // Reads BuildConfig.DEBUG by reflection from the package named by
                // getPackageName(). If that class is not found there, the catch below leaves DEBUG
                // false.
                DEBUG = Class.forName(getPackageName() + ".BuildConfig").getField("DEBUG").getBoolean(null);
            }
        } catch (Exception e) {
            DEBUG = false;
            MLog.w(Log.getStackTraceString(e));
        }

        // Set before any manager is created, so code run from the constructors below can already
        // reach this instance through getInstance.
        self = this;

        //네트워크 상태변화를 감지하여 NEMAS 자동접속 시킨다.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // The buyer_code string resource must hold a decimal integer; anything else throws
        // NumberFormatException here and aborts app start.
        final int buyerCode = Integer.valueOf(getString(R.string.buyer_code));
        MLog.w("==> buyerCode : " + buyerCode);

        mNeconJNI = new NeconJNI(this, buyerCode);

        mRemoconManager = new RemoconManager(getApplicationContext());
        mNeconDBManager = new NeconManager(getApplicationContext());
        mNeconSocketManager = new NeconSocketManager(this);
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        mPreference = Prefs.getInstance(getApplicationContext());
        mWIFIManager = ConnectManager.getInstalce(getApplicationContext());
        // A placeholder built on the application context that is never shown; showProgress
        // replaces it with a dialog on the caller's context.
        mDialog = new MDialogProgress(self);
        mSecuAlarmManager = new SecurityAlarmManager(getApplicationContext());

        mForeground = Foreground.init(this);
        // On foreground, the listener publishes the application context to three services' static
        // fields, each under that service's lock, and then runs the lock-screen check. On
        // background it clears those fields. sContext is set to the application context in both
        // cases.
        mForeground.addListener(new Foreground.Listener() {
            @Override
            public void onBecameForeground() {
                synchronized (NotificationJobService.CURRENT_ACTIVIY_LOCK) {
                    NotificationJobService.sAppContext = getApplicationContext();
                    sContext = getApplicationContext();
                }
                synchronized (GCMIntentService.CURRENT_ACTIVIY_LOCK) {
                    GCMIntentService.sAppContext = getApplicationContext();
                }
                synchronized (STTService.CURRENT_ACTIVIY_LOCK) {
                    STTService.sAppContext = getApplicationContext();
                }
                MLog.i("Foreground");
                // Runs the pattern-lock check against the current activity each time the app
                // returns to the foreground.
                openLock(mForeground.getActivity());
            }

            @Override
            public void onBecameBackground() {
                synchronized (NotificationJobService.CURRENT_ACTIVIY_LOCK) {
                    NotificationJobService.sAppContext = null;
                    sContext = getApplicationContext();
                }
                synchronized (GCMIntentService.CURRENT_ACTIVIY_LOCK) {
                    GCMIntentService.sAppContext = null;
                }
                synchronized (STTService.CURRENT_ACTIVIY_LOCK) {
                    STTService.sAppContext = null;
                }
                MLog.i("Background");
            }
        });

        // Created on the thread running init, the main thread, so the keep-alive runnable always
        // runs on the main looper.
        mConnectionCheck = new Handler();

        if (DEBUG) {

            sServerURL = prefs().get("debug_server_url", "0");

            MLog.i("!!!-------------------- ApplicationClass Start ----------------------!!!");
            MLog.d("buyerCode:" + getString(R.string.buyer_code));
            MLog.d("serverURL:" + mNeconJNI.getServerURL(sServerURL));

            // Called only for its version logging; the returned string is discarded.
            getAppVersion(self, true);
        }
    }

    public static synchronized ApplicationClass getInstance() {
        return self;
    }

    /**
     * Like the three lookups below, this delegates to NeconJNI keyed by sServerURL, so changing
     * sServerURL switches all four endpoints together.
     */
    public String serverURL() {
        return mNeconJNI.getServerURL(sServerURL);
    }

    public String getMqttURL() {
        return mNeconJNI.mqttURL(sServerURL);
    }

    public String getThirdPartyURL() {
        return mNeconJNI.thirdPartyURL(sServerURL);
    }

    public String danalURL() {
        return mNeconJNI.danalURL(sServerURL);
    }

    /**
     * Maps a buyer code string to a host path segment with a trailing slash; for example, "6"
     * gives "ns_v2/". Codes without a case, including "3" and "9", leave hostCode empty and return
     * "/" alone.
     */
    public String buyerCode(String buyerCode) {
        String hostCode = "";
        switch (buyerCode) {
            case "2": hostCode = "wc_v2"; break;
            case "4": hostCode = "dg_v2"; break;
            case "5": hostCode = "ht_v2"; break;
            case "6": hostCode = "ns_v2"; break;
            case "8": hostCode = "hz_v2"; break;
            case "10": hostCode = "am_v2"; break;
            case "11": hostCode = "sr_v2"; break;
            case "12": hostCode = "hn_v2"; break;
        }
        return hostCode + "/";
    }

    /**
     * A key stored in preferences takes priority. An empty stored key falls back to the built-in
     * key from NeconJNI.
     */
    public String encryptKey() {
        String enKey;
        if (prefs().getKey().equals("")) {
            enKey = mNeconJNI.getEncryptKey();
        } else {
            enKey = prefs().getKey();
        }
        return enKey;
    }

    /**
     * Parses buyer_code again on every call and maps it to a product constant; for example, 9
     * gives PRODUCT_WG4_ETRI, and codes such as 1 or 7 fall to PRODUCT_NULL.
     */
    public String getProduct() {
        String product = PRODUCT_NULL;
        switch (Integer.valueOf(getString(R.string.buyer_code))) {
            case 2:
                product = PRODUCT_WATCHCOP;
                break;
            case 3:
                product = PRODUCT_WINGUARD;
                break;
            case 4:
                product = PRODUCT_TELTEVEX;
                break;
            case 5:
                product = PRODUCT_HTC;
                break;
            case 6:
                product = PRODUCT_NSOK;
                break;
            case 8:
                product = PRODUCT_HAATZ;
                break;
            case 9:
                product = PRODUCT_WG4_ETRI;
                break;
            case 10:
                product = PRODUCT_A_MOBILE;
                break;
            case 11:
                product = PRODUCT_SMARTLENTAL;
                break;
            case 12:
                product = PRODUCT_HAANIOT;
                break;
            default:
                product = PRODUCT_NULL;
        }

        return product;
    }

    /**
     * Held only in memory, so the selection is lost when the process ends.
     */
    public void setSelectedNecon(NECON necon) {
        mSelectedNecon = necon;
    }

    public NECON getSelectedNecon() {
        return mSelectedNecon;
    }


    /**
     * 대기화면 진입시 패턴잠금
     * Widget에 의해 실행된 Activity에서는 패턴잠금이 나오지 않도록 처리
     *
     * @param ctx ... Current Context
     */
    public void openLock(Context ctx) {
        // Returns without locking when no lock password is saved or when the activity's class name
        // contains either excluded name. Otherwise it starts SettingLockActivity in check mode for
        // a result. ctx must be an AbstractActivity, or the cast below throws ClassCastException.
        String cls = ctx.getClass().getName();
        String password = prefs().get("lock_password");
        if (password.isEmpty()) {
            return;
        }

        if (cls.contains("SensorAlertActivity")) {
            return;
        }

        if (cls.contains("WidgetRemoconActivity")) {
            return;
        }

        Intent i = new Intent(ctx, SettingLockActivity.class);
        // SINGLE_TOP reuses a lock screen that is already on top, so repeated foreground events do
        // not stack copies. NO_HISTORY drops it from the back stack once the user leaves it.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.putExtra("MODE", SettingLockActivity.MODE_CHECK);
        ((AbstractActivity) ctx).startActivityForResult(i, SettingLockActivity.LOCK_REQUEST_CODE);
    }

    /**
     * Keeps at most one dialog by dismissing the previous one first. If creating or showing the
     * new dialog throws, for example on a context without a usable window, mDialog ends up null,
     * and setProgressText and dismissDialog then do nothing.
     */
    private void showProgress(Context context, String message, boolean cancelable) {
        dismissDialog();

        try {
            mDialog = new MDialogProgress(context);
            if (message != null) {
                mDialog.setMessage(message);
            }

            mDialog.setCancelable(cancelable);
            mDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            if (mDialog != null) {
                try {
                    mDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                mDialog = null;
            }
        }
    }

    /**
     * Changes the text only while a dialog is showing; null becomes an empty string. It relies on
     * the dialog layout containing dialog_loading_text.
     */
    public void setProgressText(String text) {
        if (mDialog == null || !mDialog.isShowing()) {
            return;
        }
        try {
            if (text == null) {
                text = "";
            }
            TextView msg = (TextView) mDialog.findViewById(R.id.dialog_loading_text);
            msg.setText(text);
        } catch (Exception e) {
            MLog.w(Log.getStackTraceString(e));
        }
    }

    public void showProgressDialog(Context context, String message, boolean cancelable) {
        showProgress(context, message, cancelable);
    }

    public void showProgressDialog(Context context, int resid, boolean cancelable) {
        showProgress(context, getString(resid), cancelable);
    }

    /**
     * Shows a non-cancelable dialog for delayed milliseconds, then dismisses the current dialog
     * and notifies listener. A null context returns before anything is shown or scheduled.
     */
    public void showProgressDialog(final Context context, String message, int delayed, final IProgressListener listener) {
        if (context == null) {
            return;
        }

        showProgress(context, message, false);
        // new Handler() binds to the calling thread's Looper, so this overload must be called from
        // a thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissDialog();

                if (listener != null) {
                    listener.onDismissDialog();
                }
            }
        }, delayed);
    }

    public void dismissDialog() {
        if (mDialog != null) {
            try {
                mDialog.dismiss();
            } catch (Exception e) {
                MLog.w(Log.getStackTraceString(e));
            }
            mDialog = null;
        }
    }

    public MDialogAlert showAlert(Context context, int title, int description) {
        return showAlert(context, title, getString(description));
    }

    /**
     * Returns the shown alert. It returns null when context is null or when building or showing
     * the alert threw.
     */
    public MDialogAlert showAlert(Context context, int title, String descriptionOrg) {
        MDialogAlert alert = null;

        if (context != null) {
            try {
                alert = new MDialogAlert(context);
                alert.setTitle(getString(title));
                alert.setDescription(descriptionOrg);
                alert.show();
            } catch (Exception e) {
                MLog.w(Log.getStackTraceString(e));
            }
        }

        return alert;
    }

    public void showAlert(Context context, int title, String descriptionOrg, int alignment) {
        if (getBaseContext() != null) {
            try {
                MDialogAlert alert = new MDialogAlert(context);
                // The same as the overload above, except that alignment is applied to the alert
                // through setAlign before the description is set.
                alert.setTitle(getString(title)).setAlign(alignment).setDescription(descriptionOrg).show();
            } catch (Exception e) {
                MLog.w(Log.getStackTraceString(e));
            }
        }
    }

    public void showToast(Context context, int resid) {
        ToastAlert.show(context, getString(resid));
    }

    public void showToast(Context context, String message) {
        ToastAlert.show(context, message);
    }

    /**
     * 리모콘 설치 및 조작 매니저 반환
     */
    public RemoconManager remoconManager() {
        return mRemoconManager;
    }

    public NeconSocketManager socketManager() {
        return mNeconSocketManager;
    }

    /**
     * 사용자가 구성한 네콘 리모콘 DB 매니저 반환
     */
    public NeconManager neconManager() {
        return mNeconDBManager;
    }

    /**
     * Vibrator 서비스 반환
     */
    public Vibrator vibrator() {
        return mVibrator;
    }

    /**
     * NeconJNI 반환
     */
    public NeconJNI neconJNI() {
        return mNeconJNI;
    }

    /**
     * Prefs 반환
     */
    public Prefs prefs() {
        return mPreference;
    }

    /**
     * Wifi 정보
     */
    public ConnectManager wifi() {
        return mWIFIManager;
    }

    /**
     * Security Alarm Manager
     */
    public SecurityAlarmManager secuAlarm() {
        return mSecuAlarmManager;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MLog.i("ApplicationClass.onConfigurationChanged   configuration=" + newConfig);
    }


    /**
     * Utils Functions
     */

    public void startAlertSound() {
        // Each call creates its own player and releases it when playback completes, so overlapping
        // beeps do not share or leak a player.
        MediaPlayer alertSnd = MediaPlayer.create(getApplicationContext(), R.raw.alert_beep1);
        alertSnd.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        alertSnd.start();
    }

    public String getMediaPath() {
        // Ends with a separator so callers can append a file name directly.
        return Environment.getExternalStorageDirectory() + File.separator + "NECON" + File.separator;
    }


    /**
     * Volly Methods
     */

    public RequestQueue getRequestQueue() {
        // Created on first use and reused afterwards. The add methods go through this getter, so
        // the first request builds the queue.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            // Shares one bitmap cache with the digest image loader.
            mImageLoader = new ImageLoader(getRequestQueue(), getImageCache());
        }

        return mImageLoader;
    }

    public VollyBitmapCache getImageCache() {
        if (mImageCache == null) {
            mImageCache = new VollyBitmapCache();
        }
        return mImageCache;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // Allows 5 seconds with zero retries and turns off response caching. An empty or null tag
        // falls back to VOLLEY_TAG, so the no-argument cancelPendingRequests also cancels these
        // requests.
        req.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        req.setTag(TextUtils.isEmpty(tag) ? VOLLEY_TAG : tag);

        req.setShouldCache(false);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueueNoTimeout(Request<T> req, String tag) {
        // Not unlimited: the timeout is 20 seconds, still with zero retries.
        req.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        req.setTag(TextUtils.isEmpty(tag) ? VOLLEY_TAG : tag);

        req.setShouldCache(false);
        getRequestQueue().add(req);
    }

    /**
     * Sets no retry policy, so the request keeps whatever policy it was built with.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(VOLLEY_TAG);
        req.setShouldCache(false);
        getRequestQueue().add(req);
    }

    /**
     * Cancels requests with a matching tag on both the plain and the digest queue, whichever
     * exist.
     */
    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            try {
                mRequestQueue.cancelAll(tag);
            } catch (Exception e) {
                MLog.w(Log.getStackTraceString(e));
            }
        }

        if (mRequestQueueDigest != null) {
            try {
                mRequestQueueDigest.cancelAll(tag);
            } catch (Exception e) {
                MLog.w(Log.getStackTraceString(e));
            }
        }
    }

    public void cancelPendingRequests() {
        cancelPendingRequests(VOLLEY_TAG);
    }

    /**
     * Digest 인증 전송방식
     */
    public RequestQueue getRequestQueueDigest(HttpDigestStack stack) {
        // The stack is used only when the queue is first created; later calls ignore their
        // argument and return the existing queue. The first stack's authenticator reads the outer
        // credential fields, so it still answers with the credentials set by the most recent
        // caller.
        if (mRequestQueueDigest == null) {
            mRequestQueueDigest = Volley.newRequestQueue(getApplicationContext(), stack);
        }

        return mRequestQueueDigest;
    }

    /**
     * Stores the credentials in the shared fields and then builds an authenticating stack. That
     * stack matters only if no digest queue exists yet, and the loader itself is created once and
     * reused.
     */
    public ImageLoader getImageLoaderDigest(String username, String password) {
        mRequestQueueDigestUsername = username;
        mRequestQueueDigestPassword = password;

        HttpDigestStack.DigestAuthenticator mDigestAuthenticator = new HttpDigestStack.DigestAuthenticator() {
            @Override
            protected PasswordAuthentication requestPasswordAuthentication(String host, InetAddress addr,
                                                                           int port, String protocol, String prompt, String scheme,
                                                                           URL url, Authenticator.RequestorType reqType) {
                // Reads the enclosing instance's fields rather than copies, so later credential
                // updates also reach this authenticator.
                return new PasswordAuthentication(mRequestQueueDigestUsername, mRequestQueueDigestPassword.toCharArray());
            }
        };

        HurlStack.UrlRewriter mUrlRewriter = new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                // Identity rewriter: URLs pass through unchanged.
                return originalUrl;
            }
        };

        HttpDigestStack stack = new HttpDigestStack(mDigestAuthenticator, mUrlRewriter);
        if (mImageLoaderDigest == null) {
            mImageLoaderDigest = new ImageLoader(getRequestQueueDigest(stack), getImageCache());
        }

        return mImageLoaderDigest;
    }

    /**
     * A positive timeout installs a zero-retry policy with that many milliseconds, while -1 from
     * the three-argument overload keeps the request's own policy. The credentials are stored
     * before the queue is fetched so the authenticator sees them.
     */
    private <T> void addToRequestQueueDigest(Request<T> req, String tag, int timeout, String username, String password) {
        if (timeout > 0) {
            req.setRetryPolicy(new DefaultRetryPolicy(timeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }

        req.setTag(TextUtils.isEmpty(tag) ? VOLLEY_TAG : tag);
        req.setShouldCache(false);

        mRequestQueueDigestUsername = username;
        mRequestQueueDigestPassword = password;

        HttpDigestStack.DigestAuthenticator mDigestAuthenticator = new HttpDigestStack.DigestAuthenticator() {
            @Override
            protected PasswordAuthentication requestPasswordAuthentication(String host, InetAddress addr,
                                                                           int port, String protocol, String prompt, String scheme,
                                                                           URL url, Authenticator.RequestorType reqType) {
                return new PasswordAuthentication(mRequestQueueDigestUsername, mRequestQueueDigestPassword.toCharArray());
            }
        };

        HurlStack.UrlRewriter mUrlRewriter = new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                return originalUrl;
            }
        };

        HttpDigestStack stack = new HttpDigestStack(mDigestAuthenticator, mUrlRewriter);

        getRequestQueueDigest(stack).add(req);
    }

    /**
     * Uses a 5000 ms timeout, matching addToRequestQueue.
     */
    public <T> void addToRequestQueueDigest(Request<T> req, String tag, String username, String password) {
        addToRequestQueueDigest(req, tag, 5000, username, password);
    }

    /**
     * Uses a 20000 ms timeout, matching addToRequestQueueNoTimeout.
     */
    public <T> void addToRequestQueueNoTimeoutDigest(Request<T> req, String tag, String username, String password) {
        addToRequestQueueDigest(req, tag, 20000, username, password);
    }


    public <T> void addToRequestQueueDigest(Request<T> req, String username, String password) {
        addToRequestQueueDigest(req, null, -1, username, password);
    }


    //NEMAS 소켓 접속
    public void connectNecon(String host, int port) {
        // Connects the socket directly to the given endpoint, with no Wi-Fi check and without
        // changing mIsMQTT.
        mNeconSocketManager.connect(host, port);
    }

    /**
     * Reconnects using the last device details stored in preferences. If the stored port is
     * missing or not a number, it shows connect_fail and stops. A port of 1883 takes the MQTT
     * path; any other port takes the socket path, whose overload shows the progress dialog again,
     * replacing this one.
     */
    public void connectNecon(Context context) {
        sAutoConnectNecon = true;

        showProgressDialog(context, null, true);
        String routerMac = prefs().get("latest_necon_router_mac");
        String internalIp = prefs().get("latest_necon_internal_ip");
        String externalIp = prefs().get("latest_necon_external_ip");
        String sid = prefs().get("latest_necon_sid");
        int externalPort = 0;

        try {
            externalPort = Integer.valueOf(prefs().get("latest_necon_external_port"));
            // The flag set here stays in force and steers send, isConnected and disconnectNecon
            // until the next connect or setIsMQTT call.
            if (externalPort == MQTT_PORT) {
                mIsMQTT = true;
            } else {
                mIsMQTT = false;
            }

        } catch (Exception e) {
            MLog.w(Log.getStackTraceString(e));
            showToast(getApplicationContext(), R.string.connect_fail);
            return;
        }

        if (mIsMQTT) {
            connectMQTT();
        } else {
            connectNecon(context, sid, routerMac, internalIp, externalIp, externalPort);
        }
    }

    /**
     * On Wi-Fi, if the access point's BSSID with colons removed and uppercased, for example
     * "aa:bb:cc:dd:ee:ff" becoming "AABBCCDDEEFF", equals routerMac, it connects to internalIp on
     * port 7001. Otherwise it looks up the MAC address at internalIp:7001 to decide. Off Wi-Fi, it
     * goes straight to the external endpoint.
     */
    public void connectNecon(final Context context, final String sid, String routerMac, final String internalIp, final String externalIp, final int externalPort) {
        sAutoConnectNecon = true;

        showProgressDialog(context, null, true);
        if (wifi().isWIFIConnected()) {
            //현재 네트워크가 커넥션 대상임!!!
            try {
                String bssid = wifi().getBSSID().replace(":", "").toUpperCase(Locale.US);
                if (bssid.equals(routerMac)) {
                    mNeconSocketManager.connect(internalIp, 7001);
                    return;
                }
            } catch (Exception e) {
                MLog.w(Log.getStackTraceString(e));
            }

            // Cancels a lookup still running from an earlier call, so a stale result cannot start
            // a second connection.
            if (mMacFinder != null) {
                mMacFinder.cancel(true);
            }

            mMacFinder = null;
            mMacFinder = new MacFinder(internalIp, 7001, new MacFinder.MacDiscoverListener() {
                @Override
                public void onGetMacAddress(String macAddress) {
                    // Drops the first four hex digits and compares the rest with the first eight
                    // characters of sid. For example, "00:11:22:33:44:55" becomes "22334455". A
                    // match means the device is on this LAN, so the internal address is used. With
                    // an empty sid, no connection is attempted.
                    String bssid = macAddress.replace(":", "").toUpperCase(Locale.US);
                    bssid = bssid.substring(4);
                    if (!sid.isEmpty()) {
                        if (bssid.equals(sid.substring(0, 8))) {
                            mNeconSocketManager.connect(internalIp, 7001);
                        } else {
                            mNeconSocketManager.connect(externalIp, externalPort);
                        }
                    }
                }
            });
            mMacFinder.execute();
        } else {
            mNeconSocketManager.connect(externalIp, externalPort);
        }
    }

    /**
     * Tears down whichever transport mIsMQTT selects: for MQTT it unsubscribes and stops the
     * service, otherwise it closes the socket.
     */
    public void disconnectNecon() {
        if (mIsMQTT) {
            mqttUnSubscribeTopic();
            stopMQTTService();
        } else {
            mNeconSocketManager.disconnect();
        }
    }

    public void send(String data) {
        // String.getBytes uses the platform default charset, which is UTF-8 on Android.
        send(data.getBytes());
    }

    public void send(byte[] data) {
        // Pushes the keep-alive back by a full minute on every outgoing message, before the data
        // is routed.
        mConnectionCheck.removeCallbacks(mConnectionRunnable);
        mConnectionCheck.postDelayed(mConnectionRunnable, 60 * 1000);

        if (mIsMQTT) {
            mqttPublishMessage(data);
        } else {
            mNeconSocketManager.send(data);
        }
    }

    public boolean isConnected() {
        if (mIsMQTT) {
            return mMQTTConnectState;
        } else {
            return mNeconSocketManager.isConnected();
        }
    }

    /**
     * On success, the first message goes out over the active transport: a session registration
     * built from the first 36 characters of the "udid" preference for MQTT, or enterCode(false)
     * for the socket. That preference must therefore hold at least 36 characters. The success
     * broadcast is not sent here but later by neconConnectedSuccessfully.
     */
    @Override
    public void onConnected(boolean result) {
        MLog.w("==> onConnected result " + result);
        if (result) {
            MLog.w("==> onConnected mIsMQTT " + mIsMQTT);
            if (mIsMQTT) {
                String session = prefs().get("udid").substring(0, 36);
                MLog.w("==> onConnected");
                send(mNeconJNI.mqttSessionRegi(session));
            } else {
                MLog.w("==> onConnected else");
                MLog.d(mNeconJNI.enterCode(false));
                send(mNeconJNI.enterCode(false));
            }
        } else {
            //소켓연결 실패시
            Intent intent = new Intent(ApplicationClass.ACTION_CONNECTED);
            intent.putExtra(ApplicationClass.CONNECT_RESULT, false);
            sendBroadcast(intent);
            dismissDialog();
        }
    }

    @Override
    public void onDataReceived(String data) {
        MLog.v(data);
        // Incoming text goes to NeconJNI.decrypt; its return value is not used here.
        mNeconJNI.decrypt(data);
    }

    @Override
    public void onBadDataReceived(String data) {
        MLog.e("!!!! BAD DATA:[" + data + "]");
    }

    /**
     * 접속성공도 broadcast 하여 Activity에서 감지할 수 있도록 한다.
     */
    public void neconConnectedSuccessfully() {
        // Closes the dialog first, then broadcasts CONNECT_RESULT true so listening activities can
        // leave their connecting state.
        MLog.w("==> neconConnectedSuccessfully()");
        dismissDialog();
        Intent intent = new Intent(ApplicationClass.ACTION_CONNECTED);
        intent.putExtra(ApplicationClass.CONNECT_RESULT, true);
        sendBroadcast(intent);
    }


    /**
     * Acts only after a connect has set sAutoConnectNecon. When online with a stored sid, it drops
     * the current link and reconnects through connectNecon(Context) with the receiver's context.
     * Otherwise it shows connect_fail; if the speech service is running, it also stops that
     * service, tells the widget to update, calls the Wi-Fi listener and adds a line to the toast.
     */
    BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (sAutoConnectNecon) {
                String neConSid = prefs().get("latest_necon_sid");
                if (wifi().isOnline() && !neConSid.isEmpty()) {
                    dismissDialog();
                    disconnectNecon();
                    //네마스 접속 시작
                    connectNecon(context);
                } else {

                    String toastMsg = getString(R.string.connect_fail);
                    boolean isRunningSTT = isRunning(self, "com.teltevex.necon.speechrecognition.STTService");
                    if (isRunningSTT) {
                        final Intent sttService = new Intent(self, STTService.class);
                        sttService.setAction(self.getPackageName() + ".START_SERVICE");
                        self.stopService(sttService);
                        // setPackage limits the widget update broadcast to this app's own package.
                        sendBroadcast(new Intent(getPackageName() + ".widget.UPDATE").setPackage(getPackageName()));

                        if (mWiFiListener != null) mWiFiListener.onWiFiNotConnect();

                        toastMsg += "\n" + "음성인식을 종료 합니다.";
                    }
                    showToast(context, toastMsg);
                }
            }
        }
    };

    /**
     * Returns versionName when versionName is true and the versionCode as a string otherwise, or
     * null when the package cannot be found.
     */
    public static String getAppVersion(Context context, boolean versionName) {
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            MLog.d("App VersionCode :[ " + pi.versionCode + " ]");
            MLog.d("App VersionName :[ " + pi.versionName + " ]");

            if (versionName) {
                return pi.versionName;
            } else {
                return String.valueOf(pi.versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public void OpenApp(Context context, String myPackageName, String... otherPackageNames) {
        Utils.OpenApp(context, myPackageName, otherPackageNames);
    }

    /**
     * Matches by fully qualified class name against the running-services list and returns true on
     * the first hit.
     */
    public static boolean isRunning(Context context, String serviceClassName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClassName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void setMQTTConnectState(boolean mqttConnectState) {
        mMQTTConnectState = mqttConnectState;
    }

    public boolean isMQTTConnectState() {
        return mMQTTConnectState;
    }

    public void setIsMQTT(boolean isMQTT) {
        mIsMQTT = isMQTT;
    }

    public boolean getIsMQTT() {
        return mIsMQTT;
    }

    public MqttAndroidClient getMqttClient() {
        return mqttClient;
    }

    /**
     * Same outcome as a socket failure: the dialog is dismissed and CONNECT_RESULT false is
     * broadcast.
     */
    public void mqttConnetFail() {
        MLog.w("mqttConnetFail()");
        dismissDialog();
        Intent intent = new Intent(ApplicationClass.ACTION_CONNECTED);
        intent.putExtra(ApplicationClass.CONNECT_RESULT, false);
        sendBroadcast(intent);
    }

    //MQTT Methods
    public void stopMQTTService() {
        // Stops the service only if a service with that class name is currently running.
        if (isRunning(getApplicationContext(), getMqttServiceClass().getName())) {
            MLog.w("==> 서비스 끈다 : " + getMqttServiceClass().getName());
            stopService(new Intent(this, getMqttServiceClass()));
        }
    }

    /**
     * Prefers a class named MqttMessageService directly in the app's package, for example
     * "a.b.MqttMessageService" for package "a.b". If none exists, it falls back to the imported
     * MqttMessageService class.
     */
    public Class<?> getMqttServiceClass() {
        Class<?> cls = MqttMessageService.class;
        try {
            String className = getPackageName() + "." + MqttMessageService.class.getSimpleName();
            MLog.w("==> pkgName : " + className);
            cls = Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        MLog.w("==> cls Name : " + cls.getName());
        return cls;
    }

    public void startMQTTService() {
        // Does nothing if the service already runs. Otherwise it creates a new client wrapper,
        // sets the static CLIENT_ID (the first 36 characters of "udid") and the broker URL before
        // starting the service, and builds the MqttAndroidClient in between.
        if (!isRunning(getApplicationContext(), getMqttServiceClass().getName())) {
            pahoMqttClient = new PahoMqttClient();
            ConstantsMQTT.CLIENT_ID = prefs().get("udid").substring(0, 36);
            ConstantsMQTT.MQTT_BROKER_URL = getMqttURL();

            MLog.d("Connect MQTT BROKER URL : " + ConstantsMQTT.MQTT_BROKER_URL);
            mqttClient = pahoMqttClient.getMqttClient(getApplicationContext(), ConstantsMQTT.MQTT_BROKER_URL, ConstantsMQTT.CLIENT_ID);
            startService(new Intent(this, getMqttServiceClass()));
        }
    }

    /**
     * Only subscribes. If the clients do not exist yet, mqttSubscribeTopic restarts the service
     * instead, and this call subscribes to nothing.
     */
    public void connectMQTT() {
        //MQTT 접속 시작
        mqttSubscribeTopic();
    }

    public void mqttPublishMessage(byte[] msg) {
        // Empty messages are dropped, and so is every message while mMQTTConnectState is false.
        if (msg.length == 0 || mMQTTConnectState == false) return;
        try {
            // Publishes with QoS 0 to "<sid>/A2N/". Publish errors, including a null
            // pahoMqttClient, are only printed.
            String topic = prefs().get("latest_necon_sid");
            topic = topic.concat("/A2N/");
            pahoMqttClient.publishMessage(msg, 0, topic);
        } catch (MqttException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void mqttSubscribeTopic() {
        // Subscribes with QoS 0 to "<sid>/N2A/"; for example, sid "X" gives "X/N2A/". If either
        // client is null, or a NullPointerException occurs, the service is stopped and started
        // again in place of subscribing.
        String topic = prefs().get("latest_necon_sid");
        topic = topic.concat("/N2A/").trim();
        try {
            MLog.w("==> mqttSubscribeTopic " + topic);
            if (pahoMqttClient != null && mqttClient != null) {
                pahoMqttClient.subscribe(mqttClient, topic, 0);
            } else {
                stopMQTTService();
                startMQTTService();
            }
        } catch (MqttException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
            MLog.w("==> mqttSubscribeTopic NullPointerException ");
            stopMQTTService();
            startMQTTService();
        }
    }

    public void mqttUnSubscribeTopic() {
        // Unsubscribes from the same "<sid>/N2A/" topic that mqttSubscribeTopic uses; failures are
        // only printed.
        String topic = prefs().get("latest_necon_sid");
        topic = topic.concat("/N2A/").trim();
        if (!topic.isEmpty()) {
            try {
                pahoMqttClient.unSubscribe(topic);
            } catch (MqttException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Callback for the timed showProgressDialog, invoked after that call has dismissed the dialog.
     */
    public interface IProgressListener {
        void onDismissDialog();
    }


}
