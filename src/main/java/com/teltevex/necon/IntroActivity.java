/*
 * Runs the app's start screen: it gets runtime permissions, sets up a device ID and a server key,
 * checks for root, registers for push, and then opens the login screen or the lock screen. Control
 * goes from onCreate to connetInitialization, once the permission guide has been accepted and
 * every listed permission is granted, either there or in onRequestPermissionsResult. It then
 * passes through getSecretKey to init, which ends in initPUSH. Push registration runs on
 * background tasks or in Baidu callbacks, and signals completion through the shared mFinish flag,
 * which a Handler polls, or through startDelayMain. Both paths end in goToMain.
 */
package com.teltevex.necon;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.baidu.android.pushservice.BasicPushNotificationBuilder;
import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.teltevex.necon.setting.SettingLockActivity;
import com.teltevex.necon.util.BaiduUtils;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.MToast;
import com.teltevex.necon.util.RSACipher;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.MDialog;
import com.teltevex.necon.widget.WidgetServiceMjpeg;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class IntroActivity extends AbstractActivity {
    /**
     * Static and public, and reloaded from the "debug_mark" preference in every onCreate; together
     * with ApplicationClass.DEBUG it decides whether the server-stage banner is drawn.
     */
    public static boolean DEBUG_MARK = true;

    /**
     * Static, so once isInChina clears it, it stays false for the rest of the process, even if
     * this activity is created again.
     */
    private static boolean GCM_PUSH = true;

    /**
     * Used with LOOPS to size the intro spin: 100 turns at 360 degrees per second.
     */
    private static final int DEGREE_PER_SECOND = 360;
    private static final int LOOPS = 100;
    /**
     * First wait, in ms, before the registration poll checks mFinish for the first time; later
     * checks come every 500 ms.
     */
    private static final int LOADING_DELAY = 2000;

    /**
     * Request code handed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Prefix of external storage that checkRooting joins to each ROOTING_PATH when it builds
     * RootFilesPath.
     */
    public static final String ROOT_PATH = ""+Environment.getExternalStorageDirectory();
    public static final String ROOTING_PATH_1 = "/system/bin/su";
    public static final String ROOTING_PATH_2 = "/system/xbin/su";
    public static final String ROOTING_PATH_3 = "/system/app/SuperUser.apk";
    public static final String ROOTING_PATH_4 = "/data/data/com.noshufou.android.su";

    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

    protected ImageView mIntroAniView;
    protected Handler mRegistGCMHandler;
    protected String mRegid;

    private boolean NO_PUSH = false;

    protected GoogleCloudMessaging mGcm;
    protected FirebaseMessaging mFcm;
    protected boolean mFinish = false;
    private boolean mMainStarted = false;

    /**
     * Built once per instance from ROOT_PATH plus the four ROOTING_PATH values and passed through
     * createFiles to checkRootingFiles.
     */
    public String[] RootFilesPath = new String[]{
            ROOT_PATH+ROOTING_PATH_1,
            ROOT_PATH+ROOTING_PATH_2,
            ROOT_PATH+ROOTING_PATH_3,
            ROOT_PATH+ROOTING_PATH_4, };

    /**
     * Set only in connetInitialization; startBaiduPUSH uses it as the toast and Baidu context, so
     * it is null before that call.
     */
    private Context self;

    /**
     * Counts failed Baidu binds; reset to 0 on success or after the last retry gives up.
     */
    private int pushLodingCnt = 0;
    /**
     * Filled from the launching URI's query parameters and passed to the login screen only when
     * non-empty.
     */
    private String mBuyer = "";
    private String mThirdparty = "";
    /**
     * Every extra of the launching intent, copied unchanged onto the login intent.
     */
    private Bundle mExtrasData = null;

    /**
     * Request code for the overlay-permission settings screen opened by testPermission.
     */
    public static int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469;

    /**
     * Polls the push-registration result: it keeps re-posting itself every 500 ms until mFinish is
     * true, then opens the next screen once. With a stored ID it fires after the first 2000 ms
     * wait.
     */
    protected Runnable mGCMCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (mFinish) {
                goToMain();
            } else {
                // Removed in onBackPressed; otherwise this loop keeps running after the user
                // leaves.
                mRegistGCMHandler.postDelayed(mGCMCheckRunnable, 500);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.intro);
        // Read before the permission flow, so the debug banner in connetInitialization sees the
        // stored value.
        DEBUG_MARK = app().prefs().get("debug_mark", true);

        // Deep-link query parameters and extras are saved now, because the intent is only
        // forwarded later, in goToLoginActivity.
        if(getIntent() != null) {
            Uri dc = getIntent().getData();
            if (dc != null) {
                // getQueryParameter yields null for a missing key; goToLoginActivity checks for
                // null before it uses these.
                mBuyer = dc.getQueryParameter("buyer");
                mThirdparty = dc.getQueryParameter("thirdparty");
            }
            mExtrasData = getIntent().getExtras();
        }

        /**
         *  Intro Permission
         * */
        if (app().prefs().get("permission_ok", false)) {
            // Returns false while a request dialog is showing; connetInitialization then runs from
            // onRequestPermissionsResult instead of here.
            if (checkAndRequestPermissions()) {
                connetInitialization();
            }
        } else {
            // First launch: the main intro is hidden behind the permission guide until its OK
            // button is pressed.
            final RelativeLayout permission = (RelativeLayout) findViewById(R.id.intro_permission);
            findViewById(R.id.intro_main).setVisibility(View.GONE);
            permission.setVisibility(View.VISIBLE);
            setPermission(permission);

            permission.findViewById(R.id.intro_permission_guid_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    permission.setVisibility(View.GONE);
                    findViewById(R.id.intro_main).setVisibility(View.VISIBLE);

                    // Stored before the request, so later launches skip the guide even if the user
                    // then denies a permission.
                    app().prefs().put("permission_ok", true);
                    if (checkAndRequestPermissions()) {
                        connetInitialization();
                    }
                }
            });
        }
    }

    /**
     * On Android 6.0 and later it shows a toast about the overlay permission and, if drawing over
     * other apps is not allowed, opens the system overlay settings for this package. The user's
     * choice comes back to onActivityResult with ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE.
     */
    public void testPermission() {
        //TODO: 안드로이드 6.0 이상의 단말기에서 화면위를 덮어 씌우는 기능을 사용할 경우 접근 권한을 체크 한다..
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            MToast.show(this, "앱 위에 덮어씌우는 기능을 허가해야 위젯을 사용가능합니다.");
            if(!Settings.canDrawOverlays(this))
            {
                //TODO: 아래와 같이 시스템 화면(퍼미션 설정)으로 이동하면 사용자로 부터 체크를 받은 후 다시 onActivityResult 이벤트가 발생한다.
                //TODO: ACTION_MANAGE_OVERLAY_PERMISSION 액션 명령어는 6.0 이상의 단말기에서만 제공되기 때문에 Build.VERSION_CODES.M 이상에서만 사용 할 수 있다.

                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * Checks eight fixed permissions and returns, in that order, those not yet granted; an empty
     * list means all eight are held. Example: with only RECORD_AUDIO missing the result is a list
     * of one entry.
     */
    public List<String> getCheckArrayList() {
        int readPhone = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        int readCoarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int accessWifi = ContextCompat.checkSelfPermission(this,  Manifest.permission.CHANGE_WIFI_STATE);
        int readLocattion = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int accessStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int recordAudio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int readInternet = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);

        List<String> listPermissionsNeeded = new ArrayList<String>();

        if (readPhone != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (readCoarse != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (accessWifi != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CHANGE_WIFI_STATE);
        }

        if (readLocattion != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (accessStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (writeStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (recordAudio != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }

        if (readInternet != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.INTERNET);
        }

        return listPermissionsNeeded;
    }

    /**
     * Returns true when nothing needs asking. Below Android 6.0 permissions are granted at
     * install, so it returns true at once.
     */
    public boolean checkAndRequestPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) return true;

        List<String> listPermissionsNeeded = getCheckArrayList();

        if (!listPermissionsNeeded.isEmpty()) {
            // Only the missing ones are requested, all in one dialog under
            // REQUEST_ID_MULTIPLE_PERMISSIONS; the caller must wait for
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array (the request was interrupted) does nothing, so the intro stays
        // where it is.
        if (requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS && grantResults.length > 0) {
            for(int i=0; i<grantResults.length; i++) {
                // One denial is enough to block the app: the dialog offers app settings, which
                // also closes this screen, or just closing it.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    new MDialog(this)
                            .setTitle("권한요청안내")
                            .setDescription("권한을 한가지라도 수락하지 않으면 앱을 사용할수 없습니다. 재 실행후 권한을 수락후 앱을 사용할수 있습니다.")
                            .setBackPress(false)
                            .setOKMsg("설정").setCancelMsg("종료")
                            .setOnClickOk(new MDialog.IMDialogListener() {
                                @Override
                                public void onClickOk() {
                                    Intent intent = new  Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"+ getPackageName())
                                    );
                                    intent.addCategory( Intent.CATEGORY_DEFAULT);
                                    intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    finish();
                                }
                            })
                            .setOnClickCancel(new MDialog.IMDialogListener() {
                                @Override
                                public void onClickOk() {
                                    finish();
                                }
                            }).show();
                    // Returns at the first denial, so only one dialog appears even if several
                    // permissions were refused.
                    return;
                }
            }
            // Every permission in this request was granted.
            connetInitialization();
        }
    }

    /**
     * Fills the permission guide texts, putting the app name into each format string. On Android
     * 6.0 and later it also shows the second info line and the text on how to change permissions
     * later.
     */
    private void setPermission(RelativeLayout pView) {
        TextView tvPhone = (TextView) pView.findViewById(R.id.intro_permission_text_phone);
        TextView tvSubTitle = (TextView) pView.findViewById(R.id.intro_permission_subtitle);
        TextView tvinfo = (TextView) pView.findViewById(R.id.intro_permission_info_etc1);
        TextView tvinfo2 = (TextView) pView.findViewById(R.id.intro_permission_info_etc2);
        TextView tvAccessAuth = (TextView) pView.findViewById(R.id.intro_permission_access_auth);
        TextView tvAccessAuthRoute = (TextView) pView.findViewById(R.id.intro_permission_access_auth_route);

        String appName = getString(R.string.app_name);
        tvSubTitle.setText(String.format(Locale.US, getString(R.string.access_permission_desc), appName));
        tvPhone.setText(String.format(Locale.US, getString(R.string.access_permission_phone_desc), appName));
        tvinfo.setText(String.format(Locale.US, getString(R.string.access_permission_etc1), appName));
        tvAccessAuthRoute.setText(String.format(Locale.US, getString(R.string.access_permission_change_desc), appName));
        tvinfo2.setVisibility(View.GONE);
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            tvAccessAuth.setText(getString(R.string.access_permission_change));
            tvinfo2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the widget and MQTT services before anything else, then either fetches the server key
     * first (for the "PRODUCT_NSOK" product) or goes straight to init. init is reached either way,
     * for the first product only after the key request succeeds.
     */
    private void connetInitialization() {
        self = this;
        stopService(new Intent(this, WidgetServiceMjpeg.class));
        app().stopMQTTService();

        if (app().getProduct().equals("PRODUCT_NSOK")) {
            getSecretKey();
        } else {
            init();
        }

        if (ApplicationClass.DEBUG && DEBUG_MARK) {
            String serverStage = "Known";
            // sServerURL "0", "1" and "2" map to the DEV, QA and PUB labels; any other value keeps
            // "Known".
            if(ApplicationClass.sServerURL.equals("0")) {
                serverStage = "( DEV )";
            } else if(ApplicationClass.sServerURL.equals("1")) {
                serverStage = "( QA )";
            } else if(ApplicationClass.sServerURL.equals("2")) {
                serverStage = "( PUB )";
            }

            TextView debug = new TextView(this);
            debug.setText(serverStage);
            debug.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
            debug.setTypeface(null, Typeface.BOLD);
            debug.setTextColor(Color.WHITE);
            debug.setBackgroundColor(Color.argb(90, 255, 0, 0));

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            // The 180 px bottom margin lifts the red banner above the bottom edge of the intro
            // layout.
            layoutParams.setMargins(0, 0, 0, 180);
            debug.setLayoutParams(layoutParams);
            debug.setGravity(Gravity.CENTER);
            ((RelativeLayout) findViewById(R.id.intro_main)).addView(debug);
        }
    }

    /**
     * Runs the startup steps in order: spinner, UDID, a one-time device reset on the server, the
     * root check and push registration. The root check may end the process before push starts.
     */
    private void init() {
        mIntroAniView = (ImageView) findViewById(R.id.intro_circle_light);
        // LOOPS full turns at DEGREE_PER_SECOND degrees per second
        mIntroAniView.animate().rotationBy(360 * LOOPS).setDuration(360 * LOOPS / DEGREE_PER_SECOND * 1000L).setInterpolator(new LinearInterpolator());

        // Must come before setFirstTime, which sends the stored "udid" to the server.
        getUDID();
        // The flag is cleared before the request is sent, so a failed reset is not retried on a
        // later launch.
        if(app().prefs().get("is_first_time_execute_the_app", true)) {
            app().prefs().put("is_first_time_execute_the_app", false);
            setFirstTime();
        }
        checkRooting();

        initPUSH();
    }

    /**
     * True only when the package name is the second package listed here; that decides Baidu over
     * GCM in initPUSH.
     */
    protected boolean setBaiduPush() {
        if(getPackageName().equals("com.teltevex.necon2")) return true;

        return false;
    }

    /**
     * Chooses Baidu or GCM, records push_mode, and then registers in the background or marks the
     * stored ID as ready. The GCM path finishes through mFinish and the polling Runnable; the
     * Baidu path finishes through startDelayMain.
     */
    protected void initPUSH() {
        // Only the com.teltevex.necon2 package uses Baidu. isInChina clears GCM_PUSH, so the GCM
        // block below is skipped.
        if(setBaiduPush()) isInChina();

        if(GCM_PUSH)
        {
            if (checkPlayServices()) {
                mGcm = GoogleCloudMessaging.getInstance(this);
                mRegid = getRegId("gcm_reg_id");
                // Set before any ID is saved, because setPrefsPushID reads push_mode to choose
                // which key gets the ID.
                app().prefs().put("push_mode", "1");

                // getRegId returns empty when no ID is stored or the app version changed since it
                // was saved, and either case triggers a new registration.
                if (mRegid.isEmpty()) {
                    registerInBackground();
                } else {
                    mFinish = true;
                }
            } else {
                MLog.i("No valid Google Play Services APK found.");
                // Nothing registers, so the intro goes on without push unless the check closed it.
                mFinish = !isFinishing();
            }

            // The poll is started even when Play Services failed, so mFinish alone decides whether
            // the intro moves on.
            mRegistGCMHandler = new Handler();
            mRegistGCMHandler.postDelayed(mGCMCheckRunnable, LOADING_DELAY);
        }

        if (NO_PUSH){
            MLog.i("PUSH SERVICE PASS~~ ");
            MLog.i("GO TO MAIN!!!!! ");
            startDelayMain();
        }
    }

    /**
     * Clears all three stored IDs, so only the current service's ID is kept. It then stores the
     * app version that getRegId compares against later; example: push_mode "2" with ID "abc"
     * leaves gcm_reg_id and fcm_token_id empty and baidu_push_id = "abc".
     */
    private void setPrefsPushID(String pushID) {
        app().prefs().put("gcm_reg_id", "");
        app().prefs().put("baidu_push_id", "");
        app().prefs().put("fcm_token_id", "");
        // Without a stored push_mode this matches no branch and only the error is logged, though
        // app_version is still written.
        String mode = app().prefs().get("push_mode");

        // push_mode: 1 = GCM, 2 = Baidu, 4 = FCM
        if ( mode.equals("1") )
            app().prefs().put("gcm_reg_id", pushID);
        else if ( mode.equals("2") )
            app().prefs().put("baidu_push_id", pushID);
        else if ( mode.equals("4") )
            app().prefs().put("fcm_token_id",pushID);
        else
            MLog.e("PUSH ID INPUT ERROR");

        app().prefs().put("app_version", getAppVersion(getApplicationContext()));
    }

    /**
     * Starts Baidu registration and turns off the GCM path for the process; it always returns
     * false.
     */
    private boolean isInChina() {
        MLog.w("==> BaiduPush");

        startBaiduPUSH();
        GCM_PUSH = false;
        return GCM_PUSH;
    }

    /**
     * Registers the bind listener before starting work, so a bind result from
     * PushManager.startWork reaches it. A stored, version-matching Baidu ID skips registration and
     * moves on at once.
     */
    private void startBaiduPUSH() {
        Toast.makeText(self, "Loading", Toast.LENGTH_SHORT).show();
        BaiduPushMessageReceiver.setOnBaiduPushListener(new BaiduPushMessageReceiver.OnBaiduPushListener() {
            public void onBaind(int errorCode, String appkey, String userId, String channelId, String requestId) {
                // errorCode 0 means the bind succeeded; the channel ID is the value stored as this
                // device's push ID.
                if (errorCode == 0) {
                    setPrefsPushID(channelId);
                    startDelayMain();
                    pushLodingCnt = 0;
                } else {
                    MLog.w(" Baidu Push Loading fail");
                    // Up to three retries, 500 ms apart: counts 0, 1 and 2 each retry, and a
                    // fourth failure, seen at count 3, resets the count and shows the server
                    // error, which closes the screen.
                    if (pushLodingCnt < 3) {
                        pushLodingCnt++;
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                startBaiduPUSH();
                            }
                       }, 500);
                    } else {
                        pushLodingCnt = 0;
                        keyError();
                    }
                }
            }
        });

        mRegid = getRegId("baidu_push_id");
        // Must be set before the listener's setPrefsPushID runs, or the channel ID would go to the
        // wrong key.
        app().prefs().put("push_mode", "2");

        if (mRegid.isEmpty()) {
            MLog.w(" Baidu Regid : 생성");

            // startWork and the notification builder run off the main thread; whether they succeed
            // or throw, onPostExecute still moves on to the main screen.
            new AsyncTask<Void, Void, Integer>() {
                protected Integer doInBackground(Void... params) {
                    try {
                        String apiKey = BaiduUtils.getMetaValue(self, "baidu_push_api_key");
                        // The API key is read from the "baidu_push_api_key" metadata through
                        // BaiduUtils.
                        PushManager.startWork(getApplicationContext(), PushConstants.LOGIN_TYPE_API_KEY, apiKey);

                        BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder();
                        builder.setStatusbarIcon(R.drawable.gnb_icon_station_on);
                        PushManager.setDefaultNotificationBuilder(self, builder);
                    } catch (Exception ex) {
                        MLog.w(Log.getStackTraceString(ex));
                    }

                    return 0;
                }

                protected void onPostExecute(Integer result) {
                    startDelayMain();
                }
            }.execute(new Void[]{null, null, null});

        } else {
            MLog.w("Baidu Regid : 기존 사용");
            startDelayMain();
        }
    }

    /**
     * Also cancels the registration poll, so the screen that goes away does not open the login or
     * lock screen afterwards.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(mRegistGCMHandler != null) {
            if(mGCMCheckRunnable != null) {
                mRegistGCMHandler.removeCallbacks(mGCMCheckRunnable);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stops the spinner and hides it while the screen is not in front; nothing restarts it in
     * onResume.
     */
    @Override
    protected void onPause() {
        if (mIntroAniView != null) {
            mIntroAniView.clearAnimation();
            mIntroAniView.setVisibility(View.INVISIBLE);
        }

        super.onPause();
    }

    /**
     * Opens the next screen 500 ms later, at most once per activity instance.
     */
    private void startDelayMain() {
        // Baidu's task end and its bind result may both get here; main opens once.
        if (mMainStarted) return;
        mMainStarted = true;
        new Handler().postDelayed(new Runnable() {
        @Override
            public void run() {
                goToMain();
            }
        }, 500);
    }

    /**
     * With no lock password stored it goes straight to login; otherwise the lock screen's result,
     * under SettingLockActivity.LOCK_REQUEST_CODE, is handled in onActivityResultBranch.
     */
    private void goToMain() {
        if (app().prefs().get("lock_password").isEmpty()) {
            goToLoginActivity();
        } else {
            app().openLock(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onActivityResultBranch(requestCode, resultCode, data);
    }

    /**
     * Protected so subclasses can add branches; results with other request codes, such as the
     * overlay settings, are ignored here.
     */
    protected void onActivityResultBranch(final int requestCode, final int resultCode, Intent data) {
        // 1099: result of the lock screen
        if (requestCode == SettingLockActivity.LOCK_REQUEST_CODE && resultCode == Activity.RESULT_CANCELED) {
            goToLoginActivity();
        } else if (requestCode == SettingLockActivity.LOCK_REQUEST_CODE && resultCode == Activity.RESULT_FIRST_USER) {
            finish();
        }
    }

    /**
     * Opens the activity whose class name is kept in the activity_login string resource. It passes
     * on the saved buyer, thirdparty and extras, and then finishes so back does not return to the
     * intro.
     */
    protected void goToLoginActivity() {
        MLog.w("activity_login : " + getString(R.string.activity_login));
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(this, getString(R.string.activity_login)));

        if (mBuyer != null && !mBuyer.equals("")) {
            intent.putExtra("buyer", mBuyer);
        }

        if (mThirdparty != null && !mThirdparty.equals("")) {
            intent.putExtra("thirdparty", mThirdparty);
        }

        // Added after buyer and thirdparty, so extras with the same keys overwrite those values.
        if (mExtrasData != null ) {
            intent.putExtras(mExtrasData);
        }

        startActivity(intent);
        finish();
    }

    /**
     * Fetches and stores the shared key once: if a key is already stored it skips the request and
     * calls init. Otherwise it sends a fresh public key and a random string, and reads the key
     * from the reply by undoing both layers of encoding.
     */
    private void getSecretKey() {
        if (app().prefs().getKey().equals("")) {
            final String REQUEST_URL = app().serverURL() + "get_key.php";
            // A new key pair per request; its public half is sent in getParams and is not stored.
            final KeyPair kpair = RSACipher.generate();
            // A length from 1 to 14: loopDecode needs at least one character. The same string is
            // sent as rkey and later used to unwrap the server reply.
            final String cipRandom = RSACipher.randomString(new SecureRandom().nextInt(14) + 1);

            StringRequest getsKey = new StringRequest(Request.Method.POST, REQUEST_URL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            MLog.d(response.toString());
                            try {
                                JSONObject rdata = new JSONObject(response.toString());

                                // Any rcode other than "0" counts as a failure and closes the
                                // screen through keyError.
                                String rcode = rdata.getString("rcode");

                                if (rcode.equals("0")) {
                                    String cipData = rdata.getString("return_data");
                                    // return_value is the length given to loopDecode with the same
                                    // random string sent as rkey.
                                    int getLen = rdata.getInt("return_value");
                                    if (cipData.equals("0")){
                                        keyError();
                                    }

                                    String decodeData = RSACipher.decodeToBase64(cipData);
                                    String decodeKey = RSACipher.loopDecode(decodeData, cipRandom, getLen);

                                    // Only a non-empty decoded payload lets the key be stored;
                                    // init runs afterwards in both branches.
                                    if (!decodeData.isEmpty()) {
                                        app().prefs().putKey(decodeKey);
                                    } else {
                                        keyError();
                                    }
                                    init();
                                } else {
                                    keyError();
                                }

                            } catch (JSONException je) {
                                je.printStackTrace();
                                keyError();
                            } catch(IllegalArgumentException iae){
                                keyError();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            app().dismissDialog();
                            keyError();
                        }
                    }) {
                @Override
                protected Map<String, String > getParams() {
                    String pKey = RSACipher.encodeToBase64(kpair.getPublic().getEncoded());
                    String rKey = RSACipher.encodeToBase64(cipRandom.getBytes());

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("pkey", pKey);
                    params.put("rkey", rKey);

                    return params;
                }
            };
            app().addToRequestQueue(getsKey, "get_key.php");
        } else {
            init();
        }
    }

    /**
     * Shows the connection-failure toast for 3000 ms and closes the screen 2000 ms later; the
     * caller's code keeps running after this call.
     */
    private void keyError(){
        MToast.show(IntroActivity.this, getString(R.string.failed_to_connect_to_server), 3000);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, 2000);
    }

    /**
     * Builds a device ID once and keeps it in the "udid" preference. It mixes the ANDROID_ID, the
     * telephony device ID and the build serial into a UUID and then adds the app_row_id resource
     * as a suffix.
     */
    public void getUDID() {
        if (app().prefs().get("udid").isEmpty()) {
            TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Without phone-state permission it asks again and returns without storing, so a later
            // call tries again.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                checkAndRequestPermissions();
                return;
            }
            String strDeviceID;
            if (tm != null) {
                // The "" + prefix turns a null device ID into the four-letter text null instead of
                // a null reference.
                strDeviceID = "" + tm.getDeviceId();
            } else {
                strDeviceID = null;
            }
            MLog.w("==> did " + strDeviceID);

            String serial = "serial";
            try {
                // Build.SERIAL is read by reflection; if that fails, the text serial stays as the
                // fallback.
                serial = Build.class.getField("SERIAL").get(null).toString();
            } catch (Exception ex) {
            }

            String androidID = "" + android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

            // High 64 bits come from the ANDROID_ID hash, sign-extended; low 64 bits come from the
            // device-ID hash in the upper half, OR-ed with the serial hash.
            UUID deviceUUID = new UUID(((long)androidID.hashCode() ), ((long)strDeviceID.hashCode() << 32) | serial.hashCode());
            MLog.w("==> UUID " + deviceUUID.toString());

            // Same device, same inputs, same text: the ID is stable until the preference is
            // cleared.
            String strUUID = deviceUUID.toString() + getString(R.string.app_row_id);
            app().prefs().put("udid", strUUID);
            MLog.i("SERIAL:" + serial + "           UDID:" + strUUID);
        }
    }

    /**
     * Two tests: whether "su" can be started, and whether any of the listed files exists. A
     * positive result shows a warning and then ends the process.
     */
    protected void checkRooting() {
        boolean rooted = false;

        try {
            // exec succeeds only if an su binary can be started; any exception leaves rooted
            // false.
            Runtime.getRuntime().exec("su");
            rooted = true;
        } catch (Exception e) {
        }

        if(!rooted) {
            rooted = checkRootingFiles(createFiles(RootFilesPath));
        }

        if(rooted) {
            Toast.makeText(this, getString(R.string.rooted_devices_warning), Toast.LENGTH_LONG ).show();
            this.finish();
            // Kills the whole process after finish, so nothing from init after this call runs.
            Process.killProcess(Process.myPid());
        }
    }

    /**
     * One File per path, in the same order; an empty array gives an empty result.
     */
    private File[] createFiles(String[] rootingFilesPath) {
        File[] pathf = new File[rootingFilesPath.length];
        for (int i=0; i<rootingFilesPath.length; i++){
            pathf[i] = new File(rootingFilesPath[i]);
        }
        return pathf;
    }

    /**
     * True as soon as one entry is an existing regular file; directories and null entries don't
     * count, and no files gives false.
     */
    private boolean checkRootingFiles(File... files) {
        for(File file : files){
            if(file != null && file.exists() && file.isFile()) return true;
        }
        return false;
    }

    /**
     * True only when Play Services reports SUCCESS. A fixable problem shows Google's dialog with
     * request code 9000; an unfixable one finishes this activity. Both return false.
     */
    private boolean checkPlayServices() {
        int resultCode;
        try {
            resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            if (resultCode != ConnectionResult.SUCCESS) {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                } else {
                    MLog.i("This device is not supported.");
                    finish();
                }
                return false;
            }
        } catch (Exception e) {
            // Any exception from the availability check is treated as unavailable.
            MLog.w("Google Play Service Error!!!");
            return false;
        }
        return true;
    }

    /**
     * Returns the stored ID under the given preference key, or "" when none is stored or it was
     * saved under another app version. Example: app_version "12" with current versionCode 13 gives
     * "" and forces a new registration.
     */
    private String getRegId(String pushServer) {
        String registrationId = app().prefs().get(pushServer);

        if (registrationId.isEmpty()) {
            return "";
        }

        //TODO: 이전에 어플 버전이 업데이트 됐는지 체크 한다.
        String strVersion = app().prefs().get("app_version");
        // An empty app_version counts as version 1; a non-numeric value would throw
        // NumberFormatException here.
        int registeredVersion = strVersion.isEmpty()? 1 : Integer.valueOf(strVersion);
        int currentVersion = getAppVersion(getApplicationContext());

        if (registeredVersion != currentVersion) {
            MLog.d("APP VERSION CHANGED.");
            return "";
        }

        return registrationId;
    }

    /**
     * Registers with GCM under the project number from resources on a worker thread and saves the
     * ID.
     */
    protected void registerInBackground() {
        new AsyncTask<Void, Void, Integer>() {
            protected Integer doInBackground(Void... params) {
                try {
                    if (mGcm == null) {
                        mGcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }

                    mRegid = mGcm.register(getString(R.string.project_number_for_push));
                    MLog.i("GCM PROJECT NUMBER:" + getString(R.string.project_number_for_push));
                    setPrefsPushID(mRegid);
                } catch (Exception ex) {
                    MLog.w(Log.getStackTraceString(ex));
                }

                return 0;
            }

            // Runs on the main thread after success or failure alike, so the poll always moves on
            // to the next screen.
            protected void onPostExecute(Integer result) {
                mFinish = true;
            }
        }.execute(new Void[]{null, null, null});
    }

    /**
     * Switches to FCM: it clears GCM_PUSH, records push_mode "4", and either starts token
     * registration or marks a stored token as ready. It then starts the same polling as the GCM
     * path and returns false.
     */
    private boolean isFCM(){
        GCM_PUSH = false;

        mRegid = getRegId("fcm_token_id");
        app().prefs().put("push_mode", "4");
        mFcm = FirebaseMessaging.getInstance();

        if (mRegid.isEmpty()) {
            MLog.w(" FCM Token : 생성");
            registerFCMBackground();
        } else {
            mFinish = true;
        }

        mRegistGCMHandler = new Handler();
        mRegistGCMHandler.postDelayed(mGCMCheckRunnable, LOADING_DELAY);

        return GCM_PUSH;
    }

    /**
     * Subscribes to the "news" topic and saves the instance token on a worker thread; a null token
     * is passed to setPrefsPushID unchanged.
     */
    protected void registerFCMBackground() {
        new AsyncTask<Void, Void, Integer>() {
            protected Integer doInBackground(Void... params) {
                try {
                    if (mFcm == null) {
                        mFcm = FirebaseMessaging.getInstance();
                    }
                    mFcm.subscribeToTopic("news");
                    mRegid = FirebaseInstanceId.getInstance().getToken();
                    MLog.i("GCM PROJECT NUMBER:" + getString(R.string.project_number_for_push));
                    setPrefsPushID(mRegid);

                } catch (Exception ex) {
                    MLog.w(Log.getStackTraceString(ex));
                }

                return 0;
            }

            // As in the GCM task, mFinish is set whether or not the token was saved.
            protected void onPostExecute(Integer result) {
                mFinish = true;
            }
        }.execute(new Void[]{null, null, null});
    }

    /**
     * Returns versionCode from the package manager; getRegId and setPrefsPushID compare on this
     * number.
     */
    protected static int getAppVersion(Context context) {

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (NameNotFoundException e) {
            // Looking up the app's own package is not expected to fail; if it does, the exception
            // is wrapped in a RuntimeException.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Sends reset_device.php a one-time request with "device_id=<udid>" encrypted under the app's
     * key in the "p" field. The reply is only logged, and no error listener is set.
     */
    protected void setFirstTime() {
        final String REQUEST_URL = app().serverURL() + "reset_device.php";

        StringRequest fafReq = new StringRequest(Request.Method.POST, REQUEST_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        MLog.i("reset_device.php:" + response.toString());
                    }
                },
                null
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Built when Volley sends the request, so it uses the udid stored by then; if
                // getUDID returned early, that preference may still be empty.
                String post = String.format(Locale.US, "device_id=%s", app().prefs().get("udid"));
                MLog.i(post);
                Map<String, String> params = new HashMap<String, String>();
                params.put("p", Utils.encrypt(post, app().encryptKey()));
                return params;
            }
        };

        // Queued under the tag "reset_device.php".
        app().addToRequestQueue(fafReq, "reset_device.php");
    }
}
