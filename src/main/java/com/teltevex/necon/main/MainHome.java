/*
 * Runs the home screen fragment. It shows the armed state of a security station, lets the user
 * switch that state over the device connection, streams a colour picker's value to an LED lamp,
 * and offers three shortcut buttons, a speech-recognition menu item and a dialog for security
 * on/off times. onCreateView calls init to bind views, onResume fetches the mode from the server,
 * registers the security broadcast receiver and starts the colour sender, and onPause undoes each
 * of these. mCurrentSecurityMode is shared by the server response, the broadcast handlers, the
 * timeout runnable and toggleSecurityMode, and every path ends in changeSecurityViews to redraw
 * from it.
 */
package com.teltevex.necon.main;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.drawer.DrawerItem;
import com.teltevex.necon.home.ColorPickerRadius;
import com.teltevex.necon.home.ColorPickerTwoCircleGradation;
import com.teltevex.necon.led.LEDNormal2;
import com.teltevex.necon.sensor.SensorHistoryActivity;
import com.teltevex.necon.setting.SettingNeconGuideSpeechRecognitionActivity;
import com.teltevex.necon.speechrecognition.STTActivity;
import com.teltevex.necon.speechrecognition.STTService;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.MToast;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.MDialogList;
import com.teltevex.necon.views.MDialogListAdapter;
import com.teltevex.necon.views.MDialogRadioListYESNO;
import com.teltevex.necon.views.ToastPush;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 메인화면
 * 
 * @see AbstractFragment
 */
public class MainHome extends AbstractFragment implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Root view inflated in onCreateView; init looks up every widget from it, so init must run
     * after the inflate.
     */
    protected View mLayoutView = null;

    protected ColorPickerRadius mColorPicker = null; // LED 조색 버튼을 감싸고 있는 View
    protected ColorPickerTwoCircleGradation mBG = null; // LED 조색 버튼 색 B/G 원
                                                        // 색변경하는 객체

    protected Button mSecurityButton = null; // 보안모드 버튼
    /**
     * Holds the single pending 10-second timeout posted by toggleSecurityMode; the ON/OFF
     * broadcasts and onPause remove it.
     */
    protected Handler mSecurityModeTimeoutHandler = null;

    protected Button mHomeButton1 = null; // 홈 버튼 1번
    protected Button mHomeButton2 = null; // 홈 버튼 2번
    protected Button mHomeButton3 = null; // 홈 버튼 3번

    protected LinearLayout mWarningMsgLayout = null; // 보안모드 경계태세, 위험바로가기에 따른
                                                     // 이미지 좌우 변경 경계선

    protected ImageView mWarningImageLeft = null; // 보안모드 경계태세, 위험바로가기에 따른 이미지
                                                  // 좌 변경
    protected ImageView mWarningImageRight = null; // 보안모드 경계태세, 위험바로가기에 따른 이미지 우
                                                   // 변경
    protected TextView mWarningMsg = null; // 보안모드 경계태세, 위험바로가기에 따른 텍스트 좌 변경
    protected ImageView mLogoImageBottom = null;

    /**
     * Created in init, which runs from onCreateView, so it posts to that thread's looper; the
     * sender thread posts through it so updateNsendLEDColor touches the views there and not on the
     * worker thread.
     */
    protected Handler mColorHandler = null;

    /** LED 전송 Thread */
    private volatile boolean mThreadRunning;
    /**
     * Null whenever sending is stopped; stopColorSendingThread clears it so the next start builds
     * a new Thread, because a Thread object can be started only once. The volatile flag above is
     * written on the UI side and read by the worker loop.
     */
    private Thread mThread;
    /**
     * Milliseconds between posts, so the picker value is checked about four times a second (1000 /
     * 250).
     */
    private final int SEND_THREAD_DELAY = 250; // LED 값 전송하는 Thread 딜레이 시간

    protected final String SECURITY_ON = "on"; // 보안모드 ON
    protected final String SECURITY_OFF = "off"; // 보안모드 OFF
    protected final String SECURITY_ON_ATHOME = "3"; // 재택모드 ON
    /**
     * Holds the mode string as received: "on", "off" or "3" for the at-home mode. It stays null
     * until the server reply or a broadcast sets it.
     */
    protected String mCurrentSecurityMode = null; // 보안모드 btn type (on , off,
                                                  // alerm(재잭모드))

    private ImageButton mMenuSpeech = null;

    /**
     * Compared against the picker's current 255-scale string; only a value that differs from this
     * one is sent, so a picker left still sends nothing. Because it starts as "000000000", a
     * picker value equal to that string is not sent until another value has gone out.
     */
    private String mLatestColor = "000000000"; // LED 전송 Thread가 마지막으로 전송한 LED 색
                                               // 중복체크용

    // HomeButton SharedPrefernce Key
    protected final String mHomeBtn_1_Pref = "HomeBtn1Key"; // 첫번째 버튼 ShorcutButton
                                                            // Prefernce 키값
    protected final String mHomeBtn_2_Pref = "HomeBtn2Key"; // 두번째 버튼 ShorcutButton
                                                            // Prefernce 키값
    protected final String mHomeBtn_3_Pref = "HomeBtn3Key"; // 세번째 버튼 ShorcutButton
                                                            // Prefernce 키값

    protected int mSecurityTimeSettingCnt = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The counter is reset on every view creation, before init wires the listeners that read
        // it.
        mLayoutView = inflater.inflate(R.layout.home, container, false);
        mSecurityTimeSettingCnt = 0;
        init();
        return mLayoutView;
    }

    /**
     * Binds widgets and listeners; onResume relies on mSecurityButton, mColorPicker, mBG and both
     * handlers being set here.
     */
    protected void init() {
        // 네트워크 연결확인 알림
        ApplicationClass.setOnWiFiListener(wiFiListener);

        // mColorPicker supplies the colour values; mBG only displays a colour and is repainted
        // from the picker or from the security state.
        mColorPicker = (ColorPickerRadius) mLayoutView.findViewById(R.id.home_color_picker);
        mBG = (ColorPickerTwoCircleGradation) mLayoutView.findViewById(R.id.home_color_picker_gradation); // 조색

        // 보안모드 버튼
        mSecurityButton = (Button) mLayoutView.findViewById(R.id.home_btn_security);
        mSecurityButton.setOnClickListener(this);
        mSecurityButton.setOnLongClickListener(this);

        // SharedPrefernce에서 ShortCutts Button의 텍스트를 가져옴
        mHomeButton1 = (Button) mLayoutView.findViewById(R.id.home_btn_camera);
        mHomeButton2 = (Button) mLayoutView.findViewById(R.id.home_btn_remote);
        mHomeButton3 = (Button) mLayoutView.findViewById(R.id.home_btn_sensor);
        // Each shortcut shows the title stored under its key, falling back to camera, remote and
        // sensor for buttons 1 to 3.
        getShortcutsButtonIcon(mHomeButton1, app().prefs().get(mHomeBtn_1_Pref, getString(R.string.ipcam)));
        getShortcutsButtonIcon(mHomeButton2, app().prefs().get(mHomeBtn_2_Pref, getString(R.string.remote)));
        getShortcutsButtonIcon(mHomeButton3, app().prefs().get(mHomeBtn_3_Pref, getString(R.string.sensor)));

        mHomeButton1.setOnClickListener(this);
        mHomeButton2.setOnClickListener(this);
        mHomeButton3.setOnClickListener(this);
        mHomeButton1.setOnLongClickListener(this);
        mHomeButton2.setOnLongClickListener(this);
        mHomeButton3.setOnLongClickListener(this);

        mWarningMsgLayout = (LinearLayout) mLayoutView.findViewById(R.id.home_warning_layout);
        // Hidden until changeSecurityViews finds an armed mode with at least one alert.
        mWarningMsgLayout.setVisibility(View.INVISIBLE);
        mWarningMsg = (TextView) mLayoutView.findViewById(R.id.home_warning_msg);
        mWarningImageLeft = (ImageView) mLayoutView.findViewById(R.id.home_warning_left);
        mWarningImageRight = (ImageView) mLayoutView.findViewById(R.id.home_warning_right);

        // The bottom logo is looked up only when the preference stored under "2" equals "1";
        // otherwise the field stays null.
        if (app().prefs().get("2").equals("1")) {
            mLogoImageBottom = (ImageView) mLayoutView.findViewById(R.id.home_bottom_img);
        }

        // No-argument Handler binds to the looper of the thread running init, so posted work runs
        // on the UI thread.
        mColorHandler = new Handler();
        mSecurityModeTimeoutHandler = new Handler();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Order on resume: ask the server for the mode, refresh the speech icon, start sending LED
        // values, then listen for security broadcasts.
        getSecurityMode();
        setCoustomMenuIcon();
        startColorSendingThread();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.teltevex.necon.ACTION_SECURITY_ON");
        filter.addAction("com.teltevex.necon.ACTION_SECURITY_OFF");
        filter.addAction(getActivity().getPackageName() + ".ACTION_STATION_SECURITY");
        // Registered here and unregistered in onPause, so results only arrive while the fragment
        // is resumed.
        getActivity().registerReceiver(mSecurityReceive, filter);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels in-flight requests by the same tags used in addToRequestQueue, so no response
        // handler runs after the pause.
        app().cancelPendingRequests("get_station_secu_mode.php");
        app().cancelPendingRequests("set_station_secu_mode.php");

        getActivity().unregisterReceiver(mSecurityReceive);
        // Drops a pending timeout so its alert cannot show while the screen is paused.
        mSecurityModeTimeoutHandler.removeCallbacks(mSecurityModeTimeOutRunnalbe);
        stopColorSendingThread();
    }

    // 네트워크 상태에 따라 음성인식 메뉴 아이콘 변경
    protected ApplicationClass.OnWiFiListener wiFiListener = new ApplicationClass.OnWiFiListener() {
        // Only the not-connected callback is handled; any NullPointerException from refreshing the
        // icon is caught and printed, so the callback never throws it.
        @Override
        public void onWiFiNotConnect() {
            try {
                setCoustomMenuIcon();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 보안모드에 따라 각 View의 상태 변경 해줌 보안모드 버튼 모양, 현재보안모드 경고 alert, LED 색상 변경,
     * 조색판
     * 
     * @param mode
     * @param alertCount
     */
    protected void changeSecurityViews(String mode, int alertCount) {
        // Defaults used when the mode is off: the plain button background and the warning text.
        int securityBtnResourceID = R.drawable.m_btn_security;
        int securityWarningResourceID = R.string.security_warning;
        // The at-home mode "3" is drawn like "on"; any other string takes the disarmed branch
        // below.
        if (mode.equals(SECURITY_ON) || mode.equals(SECURITY_ON_ATHOME)) {
            // Alert thresholds: 3 or more alerts is danger, 1 or 2 is warning, 0 is safe. For
            // example, alertCount 2 shows the warning arrows and orange circle, alertCount 5 the
            // danger set.
            if (alertCount > 2) {
                mWarningMsgLayout.setVisibility(View.VISIBLE);
                mWarningImageLeft.setImageResource(R.drawable.m_icon_arrow_l02);
                mWarningImageRight.setImageResource(R.drawable.m_icon_arrow_r02);
                mBG.updateColor(0xFFDE1B16); // 위험

                securityBtnResourceID = R.drawable.m_btn_security_danger; // 위험
                securityWarningResourceID = R.string.security_danger;
                mColorPicker.setImageResource(R.drawable.m_color_picker_danger);
            } else if (alertCount > 0) {
                mWarningMsgLayout.setVisibility(View.VISIBLE);
                mWarningImageLeft.setImageResource(R.drawable.m_icon_arrow_l01);
                mWarningImageRight.setImageResource(R.drawable.m_icon_arrow_r01);
                mBG.updateColor(0xFFEB612A); // 경계태세

                securityBtnResourceID = R.drawable.m_btn_security_warning; // 경계태세
                securityWarningResourceID = R.string.security_warning;
                mColorPicker.setImageResource(R.drawable.m_color_picker_warning);
            } else {
                mWarningMsgLayout.setVisibility(View.INVISIBLE);
                mBG.updateColor(0xFF1AFC00); // safe
                mColorPicker.setImageResource(R.drawable.m_color_picker);

                securityBtnResourceID = R.drawable.m_btn_security_safe; // safe
            }

        } else {
            // Disarmed: the banner is hidden and the picker image reset, but mBG keeps whatever
            // colour it had, which updateNsendLEDColor repaints on its next run.
            mWarningMsgLayout.setVisibility(View.INVISIBLE);
            mColorPicker.setImageResource(R.drawable.m_color_picker);
        }

        mWarningMsg.setText(securityWarningResourceID);

        // Re-enables the button that getSecurityMode and toggleSecurityMode disable, so the button
        // stays locked until one of these redraws runs.
        mSecurityButton.setClickable(true);
        mSecurityButton.setBackgroundResource(securityBtnResourceID);

        setSecurityText(mode);
    }

    protected void setSecurityText(String mode) {
        String tempText = "";
        // "on" and "off" are upper-cased into the mode string, e.g. "on" becomes "ON"; "3" gets
        // the fixed at-home text; any other value leaves the button blank.
        if (mode.equals(SECURITY_ON) || mode.equals(SECURITY_OFF)) {
            tempText = String.format(Locale.US, getString(R.string.security_mode), mode.toUpperCase(Locale.US));
        } else if (mode.equals(SECURITY_ON_ATHOME)) {
            tempText = "재택모드\nON";
        }
        mSecurityButton.setText(tempText);
    }

    /**
     * 1. 약 250ms 마다 LED 컨트롤 값을 소켓으로 전송하는 Thread를 작동 2. 이 Thread는 조색판의 값을
     * 전송시키는 역할을 한다. 조색판 변경시마다 Thread가 약 250ms 간격으로 지속적인 간격으로 변경되는 색 값을
     * 전송시킨다.
     */
    private void startColorSendingThread() {
        // The flag is set before the thread exists, so the loop's first check already sees true.
        mThreadRunning = true;
        // After stopColorSendingThread mThread is null, so each resume builds a fresh thread.
        if (mThread == null) {
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (mThreadRunning) {
                        // The worker never touches views itself; it only posts the update to
                        // mColorHandler every cycle, even when the colour has not changed.
                        mColorHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateNsendLEDColor();
                            }
                        });
                        try {
                            // stopColorSendingThread interrupts this sleep; the exception path
                            // stops the loop, and the flag is already false so the while condition
                            // ends it.
                            Thread.sleep(SEND_THREAD_DELAY);
                        } catch (Exception e) {
                            stopColorSendingThread();
                        }
                    }
                }
            });
        }
        // Calling start on a thread that was already started throws IllegalThreadStateException,
        // so this relies on stop having cleared mThread.
        mThread.start();
    }

    private void stopColorSendingThread() {
        // Clearing the flag first makes the loop exit even if the interrupt lands outside the
        // sleep.
        mThreadRunning = false;
        if (mThread != null && mThread.isAlive()) mThread.interrupt();
        mThread = null;
    }

    /**
     * || 0. 진동 || 1. LED 색 값 갱신 || 2. 색 값 전송 ||
     */
    public void updateNsendLEDColor() {
        // Reads the picker as a 255-scale string for sending and as a colour int for repainting
        // mBG, which is refreshed on every call.
        String rgbColor = mColorPicker.get255Color();
        mBG.updateColor(mColorPicker.getColor());

        // Sends only on a real change and only while the device connection is up; while
        // disconnected the value is not recorded, so it goes out once the connection returns.
        if (!mLatestColor.equals(rgbColor) && app().isConnected()) {
            mSecurityTimeSettingCnt = 0;
            mLatestColor = rgbColor;
            // Each sent colour change resets the security-dialog counter and vibrates for 100 ms
            // before sending.
            app().vibrator().vibrate(100); // 1. 진동
            String sendMsg = app().neconJNI().lamp(LEDNormal2.MODE_NORMAL, rgbColor); // LED
                                                                 // 조색
                                                                 // 풀명령
            app().send(sendMsg); // 2. 색 값 전송
        }

    }

    /**
     * 음성인식 서비스 실행 여부에 따라 아이콘 변경
     */
    private void setCoustomMenuIcon() {
        // The icon exists only when onCreateOptionsMenu inflated the speech menu, so calls before
        // that do nothing.
        if (mMenuSpeech != null) {
            // With auto speech on (the default), the icon shows "on" only if STTService is
            // running, the network is online and the stored ACTION_SERVICE_START flag is true.
            if (app().prefs().get(getActivity().getPackageName() + ".ACTION_AUTO_SPEECH", true)) {
                boolean isServiceRunning = ApplicationClass.isRunning(getActivity(),
                        "com.teltevex.necon.speechrecognition.STTService");
                MLog.w("서비스 상태 ==> " + isServiceRunning);
                if (isServiceRunning) {

                    boolean getService = app().prefs().get("ACTION_SERVICE_START", false);
                    if (app().wifi().isOnline() && getService) {
                        mMenuSpeech.setBackgroundResource(R.drawable.se_title_speech_on);
                    } else {
                        mMenuSpeech.setBackgroundResource(R.drawable.se_title_speech_off);
                    }
                } else {
                    mMenuSpeech.setBackgroundResource(R.drawable.se_title_speech_off);
                }
            } else {
                // With auto speech off, the icon always shows "on", since the item then opens
                // STTActivity instead of toggling a service.
                mMenuSpeech.setBackgroundResource(R.drawable.se_title_speech_on);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        final String country = getResources().getConfiguration().locale.getLanguage();

        // Because && binds tighter than ||, the WINGUARD product needs DEBUG, while DEBUG alone or
        // any of the other four products qualifies; every case also needs the Korean language.
        if (country.equals("ko")
                && (ApplicationClass.DEBUG || app().getProduct().equals("PRODUCT_TELTEVEX")
                        || app().getProduct().equals("PRODUCT_A_MOBILE")
                        || app().getProduct().equals("PRODUCT_SMARTLENTAL")
                        || app().getProduct().equals("PRODUCT_HAANIOT") || app().getProduct()
                        .equals("PRODUCT_WINGUARD") && ApplicationClass.DEBUG)) {
            inflater.inflate(R.menu.menu_speechrecognition, menu);
            inflater.inflate(R.menu.menu_home, menu);

            final MenuItem speech = menu.findItem(R.id.menu_speech_recognition);
            // Replaces the item with a custom action view, so its clicks go to mMenuSpeech and are
            // forwarded to onOptionsItemSelected by hand below.
            MenuItemCompat.setActionView(speech, R.layout.menu_home);
            mMenuSpeech = (ImageButton) MenuItemCompat.getActionView(speech).findViewById(R.id.menu_speech);
            setCoustomMenuIcon();

            mMenuSpeech.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    startActivityForResult(new Intent(getActivity(), SettingNeconGuideSpeechRecognitionActivity.class),
                            SettingNeconGuideSpeechRecognitionActivity.REQ_SETTING_SPEECH);

                    // Returning false reports the long click as unconsumed after opening the
                    // speech settings screen.
                    return false;
                }
            });

            mMenuSpeech.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Routes the tap through the same menu handling as a normal item selection.
                    onOptionsItemSelected(speech);

                    // Refreshes the icon 300 ms later, after the service start or stop has had
                    // time to change the running state it reads.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            setCoustomMenuIcon();
                        }
                    }, 300);

                }
            });
        } else {

            // Outside the listed cases only the base home menu is shown, without the speech item.
            inflater.inflate(R.menu.menu_home, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_sensor_history:
            // fromPopup is passed as false when the history screen is opened from this menu.
            Intent intent = new Intent(getActivity().getApplicationContext(), SensorHistoryActivity.class);
            intent.putExtra("fromPopup", false);
            startActivity(intent);
            break;
        case R.id.menu_speech_recognition:

            // With auto speech on (the default) the item toggles STTService; otherwise it opens
            // STTActivity for one recognition, whose result returns with request code 17713.
            if (app().prefs().get(getActivity().getPackageName() + ".ACTION_AUTO_SPEECH", true)) {
                Intent speechRecognitionServiceStart = new Intent(getActivity(), STTService.class);
                speechRecognitionServiceStart.setAction(getActivity().getPackageName() + ".START_SERVICE");

                // Not running: start it only when online, passing ACTION_SERVICE_START true;
                // offline shows the connect-fail toast.
                if (!ApplicationClass.isRunning(getActivity(), "com.teltevex.necon.speechrecognition.STTService")) {

                    if (app().wifi().isOnline()) {
                        speechRecognitionServiceStart.putExtra("ACTION_SERVICE_START", true);
                        getActivity().startService(speechRecognitionServiceStart);

                    } else {
                        app().showToast(getActivity(), getString(R.string.connect_fail));
                    }
                } else {
                    // Already running: the same intent stops the service.
                    getActivity().stopService(speechRecognitionServiceStart);

                }

            } else {
                startActivityForResult(new Intent(getActivity().getApplicationContext(), STTActivity.class),
                        17713);
            }
            break;
        default:
            break;

        }
        // Both handled cases still fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

        case 17713: {
            // Handles the STTActivity result: "#fragmentAction" means EXECUT holds a drawer index
            // to open, and "#failAction" means EXECUT holds a message to show.
            if (resultCode == Activity.RESULT_OK && data != null) {
                String strSpeechInfo = data.getStringExtra("SPEECH");
                String strExecutValue = data.getStringExtra("EXECUT");
                // Integer.parseInt throws NumberFormatException if EXECUT is not a plain integer.
                if (strSpeechInfo.equals("#fragmentAction")) {
                    ((MainActivity) getActivity()).displayView(Integer.parseInt(strExecutValue));
                } else if (strSpeechInfo.equals("#failAction")) {
                    MToast.show(getActivity(), strExecutValue, false);
                }
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * 보안모드 버튼, 바로가기 버튼 클릭 처리
     */
    @Override
    public void onClick(View v) {
        // Any click resets the security time dialog counter.
        mSecurityTimeSettingCnt = 0;
        switch (v.getId()) {
        case R.id.home_btn_security:
            /* 보안 모드*/
            MLog.i("current secyrity mode : " + mCurrentSecurityMode);

            toggleSecurityMode();
            break;
        case R.id.home_btn_camera:
        case R.id.home_btn_remote:
        case R.id.home_btn_sensor:
            // Matches the button's text against drawer titles, so it depends on
            // getShortcutsButtonIcon having set the text. The first equal title wins, and with no
            // match MENU_HOME is shown.
            String buttonText = ((Button) v).getText().toString();
            ArrayList<DrawerItem> drawerItems = ((MainActivity) getActivity()).getNavDrawerItems();
            int drawerIndex = MainActivity.MENU_HOME;
            for (int count = 0, maxCnt = drawerItems.size(); count < maxCnt; count++) {
                if (drawerItems.get(count).getTitle().equals(buttonText)) {
                    drawerIndex = drawerItems.get(count).getIndex();
                    break;
                }
            }
            ((MainActivity) getActivity()).displayView(drawerIndex);
            break;
        default:
            break;
        }
    }

    /**
     * 저장되어 있는 텍스트를 기반으로 버튼의 아이콘 가져옴
     * 
     * @param button
     * @param text
     */
    protected void getShortcutsButtonIcon(Button button, String text) {
        Drawable dr = null;
        // Maps a stored title to its top icon; both camera titles share one icon, and "home" or an
        // unmatched title gives no icon.
        if (text.equals(getString(R.string.home))) {
            dr = null;
        } else if (text.equals(getString(R.string.ipcam))) {
            dr = getResources().getDrawable(R.drawable.m_btn_camera);
        } else if (text.equals(getString(R.string.neconcam))) {
            dr = getResources().getDrawable(R.drawable.m_btn_camera);
        } else if (text.equals(getString(R.string.dvr))) {
            dr = getResources().getDrawable(R.drawable.m_btn_dvr);
        } else if (text.equals(getString(R.string.remote))) {
            dr = getResources().getDrawable(R.drawable.m_btn_remote);
        } else if (text.equals(getString(R.string.sensor))) {
            dr = getResources().getDrawable(R.drawable.m_btn_sensor);
        } else if (text.equals(getString(R.string.lamp))) {
            dr = getResources().getDrawable(R.drawable.m_btn_lemp);
        } else if (text.equals(getString(R.string.history))) {
            dr = getResources().getDrawable(R.drawable.m_btn_history);
        } else if (text.equals(getString(R.string.schedule_action))) {
            dr = getResources().getDrawable(R.drawable.m_btn_schedule);
        } else if (text.equals(getString(R.string.setting))) {
            dr = getResources().getDrawable(R.drawable.m_btn_setting);
        }

        // The text is set even when no icon matched, so onClick can still find the drawer entry by
        // title.
        button.setText(text);
        button.setCompoundDrawablesWithIntrinsicBounds(null, dr, null, null);
        return;
    }

    /**
     * 사이드 네비게이션 메뉴에서 view 선택시 바로가기 버튼 변경
     */
    @Override
    public boolean onLongClick(View v) {
        final int id = v.getId();

        // Vibrates 200 ms for any long press before branching.
        app().vibrator().vibrate(200);

        // Long press on the security button opens the time setting dialog; on a shortcut it offers
        // a new target.
        if (id == R.id.home_btn_security) {
            SecurityTimeSettingDialog();
            return true;
        } else { // 홈버튼을 눌렀을 경우
            mSecurityTimeSettingCnt = 0;
            ArrayList<DrawerItem> drawerItems = ((MainActivity) getActivity()).getNavDrawerItems();
            ArrayList<String> arrayStr = new ArrayList<String>();
            for (int count = 0, maxCnt = drawerItems.size(); count < maxCnt; count++) {
                // NECON, HOME and DEBUG entries are left out of the choices.
                if (drawerItems.get(count).getIndex() != MainActivity.MENU_NECON && drawerItems.get(count).getIndex() != MainActivity.MENU_HOME
                        && drawerItems.get(count).getIndex() != MainActivity.MENU_DEBUG) {
                    arrayStr.add(drawerItems.get(count).getTitle());
                }
            }

            String msg = getString(R.string.change_shortcut);
            MDialogListAdapter adapter = new MDialogListAdapter(getActivity(), arrayStr);
            new MDialogList(getActivity()).setTitle(msg).setAdapter(adapter)
                    .setMSelectedListener(new MDialogList.IMDialogListListener() {

                        @Override
                        public void onSelectedItem(View view, int index, String text) {
                            // id is captured from the long-pressed view, so the chosen title is
                            // stored under that button's key and shown at once; it survives
                            // restarts through init.
                            if (id == R.id.home_btn_camera) {
                                app().prefs().put(mHomeBtn_1_Pref, text);
                                getShortcutsButtonIcon(mHomeButton1, text);
                            } else if (id == R.id.home_btn_remote) {
                                app().prefs().put(mHomeBtn_2_Pref, text);
                                getShortcutsButtonIcon(mHomeButton2, text);
                            } else if (id == R.id.home_btn_sensor) {
                                app().prefs().put(mHomeBtn_3_Pref, text);
                                getShortcutsButtonIcon(mHomeButton3, text);
                            }
                        }
                    }).show();
        }
        return true;
    }

    /**
     * 서버로 보안모드를 물어봄
     */
    protected void getSecurityMode() {
        // Disabled until changeSecurityViews re-enables it after a valid reply.
        mSecurityButton.setClickable(false);

        app().showProgressDialog(getActivity(), null, true);

        // POST whose single parameter "p" is "sid=<mSID>&uid=<mUID>" encrypted with the app key;
        // the file name doubles as the cancel tag used in onPause.
        String url = app().serverURL() + "get_station_secu_mode.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                MLog.i(response);

                // Drops the reply if the fragment is no longer attached, since getString and
                // getActivity need it.
                if (!isAdded()) return;

                int alertConut = 0;
                try {
                    // Only rcode "0" updates the mode and views; any other rcode or a JSON error
                    // leaves them unchanged and alertConut at 0.
                    JSONObject json = new JSONObject(response.toString());
                    if (json.getString("rcode").equals("0")) {
                        JSONObject dataObj = json.getJSONObject("data");
                        alertConut = dataObj.getInt("alert_cnt");
                        mCurrentSecurityMode = dataObj.getString("secu_mode");
                        changeSecurityViews(mCurrentSecurityMode, alertConut);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Called after every parsed or failed reply with the alert count, 0 when none was
                // read, so subclasses can react.
                doAfterGetSecurityMode(alertConut);

                app().dismissDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MLog.d("Error: " + error.getMessage());
                app().dismissDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                String param = String.format(Locale.US, "sid=%s&uid=%s", mSID, mUID);
                MLog.i(param);

                Map<String, String> params = new HashMap<String, String>();
                params.put("p", Utils.encrypt(param, app().encryptKey()));
                return params;
            }
        };
        // The tag here must match the one cancelled in onPause.
        app().addToRequestQueue(stringRequest, "get_station_secu_mode.php");
    }

    protected void doAfterGetSecurityMode(int alertCount) {
    }

    private BroadcastReceiver mSecurityReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String action = intent.getAction();
            String packageName = context.getPackageName();

            // Logs every extra; a null value throws on toString and is logged as "= NULL".
            for (String key : extras.keySet()) {
                try {
                    MLog.v(key + "=" + extras.get(key).toString());
                } catch (Exception e) {
                    MLog.v(key + "= NULL");
                }
            }

            // An ON or OFF result answers the command from toggleSecurityMode, so its timeout is
            // cancelled here.
            if (action.equals("com.teltevex.necon.ACTION_SECURITY_ON")) {
                onSecurityON(extras);
                mSecurityModeTimeoutHandler.removeCallbacks(mSecurityModeTimeOutRunnalbe);
            } else if (action.equals("com.teltevex.necon.ACTION_SECURITY_OFF")) {
                onSecurityOFF(extras);
                mSecurityModeTimeoutHandler.removeCallbacks(mSecurityModeTimeOutRunnalbe);
            } else if (action.equals(packageName + ".ACTION_STATION_SECURITY")) {
                // The station broadcast is not tied to a command and does not touch the timeout.
                onSecurityGCM(extras);
            }
        }
    };

    protected void onSecurityON(Bundle bundle) {
        String result = bundle.getString("RESULT");
        MLog.d(result);

        // RESULT "00" confirms arming; "08" hands the SENSORS string to the door-sensor hook,
        // which marks the mode off; any other value marks it off and shows the failure alert.
        if (result.equals("00")) {
            MLog.i("보안모드 설정 성공");
            mCurrentSecurityMode = SECURITY_ON;
        } else if (result.equals("08")) {
            String doorSensorList = bundle.getString("SENSORS");
            onDoorSensorOpenWhenSecurityON(doorSensorList);
        } else {
            MLog.i("보안모드 설정 실패");
            mCurrentSecurityMode = SECURITY_OFF;

            app().showAlert(getActivity(), R.string.alert, R.string.the_task_failed_desc);
        }

        // Redraws with zero alerts, so an armed result shows the safe state until the next server
        // query.
        changeSecurityViews(mCurrentSecurityMode, 0);

        app().dismissDialog();
    }

    protected void onDoorSensorOpenWhenSecurityON(String doorSensorList) {
        MLog.i("도어센서 열려있음");
        mCurrentSecurityMode = SECURITY_OFF;
    }

    protected void onSecurityOFF(Bundle bundle) {
        String result = bundle.getString("RESULT");
        // Only "00" confirms disarming; any other result keeps the mode on and shows the failure
        // alert.
        if (result.equals("00")) {
            MLog.i("보안모드 해제 성공");
            mCurrentSecurityMode = SECURITY_OFF;
        } else {
            MLog.i("보안모드 해제 실패");
            mCurrentSecurityMode = SECURITY_ON;

            app().showAlert(getActivity(), R.string.alert, R.string.the_task_failed_desc);
        }

        changeSecurityViews(mCurrentSecurityMode, 0);
        app().dismissDialog();
    }

    protected void onSecurityGCM(Bundle bundle) {
        try {
            // The pushed TYPE is adopted only for this station's SID, but the views are redrawn in
            // either case; exceptions such as a missing SID are printed and swallowed.
            if (bundle.getString("SID").equals(mSID)) {
                mCurrentSecurityMode = bundle.getString("TYPE");
            }
            changeSecurityViews(mCurrentSecurityMode, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void toggleSecurityMode() {
        // Without a device connection it starts connecting and sends nothing, leaving the mode and
        // the button unchanged.
        if (!app().isConnected()) {
            app().connectNecon(getActivity());
            return;
        }

        mSecurityButton.setClickable(false);

        app().showProgressDialog(getActivity(), null, false);
        // Armed or at-home sends the OFF command; anything else sends ON. The reply arrives later
        // as a broadcast handled by mSecurityReceive.
        if (mCurrentSecurityMode.equals(SECURITY_ON) || mCurrentSecurityMode.equals(SECURITY_ON_ATHOME)) {
            app().send(app().neconJNI().setSecurityOFF(mUID));
        } else {
            app().send(app().neconJNI().setSecurityON(mUID));
        }
        // Removing before posting keeps at most one timeout queued; if no ON/OFF broadcast arrives
        // within 10 s the runnable below fires.
        mSecurityModeTimeoutHandler.removeCallbacks(mSecurityModeTimeOutRunnalbe);
        mSecurityModeTimeoutHandler.postDelayed(mSecurityModeTimeOutRunnalbe, 10 * 1000);
    }

    private Runnable mSecurityModeTimeOutRunnalbe = new Runnable() {
        @Override
        public void run() {
            try {
                // Redraws with the unchanged mode so the button is enabled again; any exception
                // from the redraw is ignored.
                changeSecurityViews(mCurrentSecurityMode, 0);
            } catch (Exception e) {
            }

            // The error alert is shown only when no result broadcast cancelled the timeout.
            app().showAlert(getActivity(), R.string.alert, R.string.error_has_occurred_desc);
        }
    };

    /**
     * 서버로부터 도어센서 리스트 중 열려 있는 디바이스 명을 받아옴
     * 
     * @param sensors
     */
    protected void showOpendDoorList(String sensors) {
        // Parses a two-digit count followed by fixed ten-character IDs. For example "02" then IDs
        // A and B of ten characters each gives count 2 and "A,B".
        int count = Integer.valueOf(sensors.substring(0, 2));
        String sensorList = sensors.substring(2);
        // The first ID is always taken, so the count must be at least 1 and the string at least 12
        // characters long.
        String deviceIds = String.format(Locale.US, "%s", sensorList.substring(0, 10));
        // Each pass drops the previous ten characters and appends the next ID after a comma.
        for (int i = 1; i < count; i++) {
            sensorList = sensorList.substring(10);
            deviceIds = deviceIds + "," + sensorList.substring(0, 10);
        }
        final String devices = deviceIds;

        app().showProgressDialog(getActivity(), null, true);

        String url = app().serverURL() + "get_sensor_name_list.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                MLog.i(response);

                // Stops if the fragment was detached while the request was pending.
                if (!isAdded()) return;

                try {
                    JSONObject json = new JSONObject(response.toString());
                    if (json.getString("rcode").equals("0")) {
                        JSONArray dataArray = json.getJSONArray("data");

                        int count = dataArray.length();
                        // Builds a quoted, comma-separated name list, e.g. "Door1","Door2"; an
                        // empty data array throws JSONException, which is caught and printed.
                        String deviceList = "\"" + dataArray.getJSONObject(0).getString("name") + "\"";
                        for (int i = 1; i < count; i++) {
                            deviceList += ",\"" + dataArray.getJSONObject(i).getString("name") + "\"";
                        }

                        String formattedString = getString(R.string.door_open_when_security_on, deviceList);
                        showOpendDoorListAlert(formattedString);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                app().dismissDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MLog.d("Error: " + error.getMessage());
                app().dismissDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The comma-joined IDs are sent encrypted in "p", the same way as the mode query.
                String param = String.format(Locale.US, "sensor_id=%s", devices);
                MLog.i(param);

                Map<String, String> params = new HashMap<String, String>();
                params.put("p", Utils.encrypt(param, app().encryptKey()));
                return params;
            }
        };
        app().addToRequestQueue(stringRequest, "get_sensor_name_list.php");
    }

    protected void showOpendDoorListAlert(String msg) {
        ToastPush.show(getActivity(), R.drawable.c_notice_door, getString(R.string.alert), msg, "noti", "noti");
    }

    /**
     * 경고로 설장해놓은 시간을 설정한다.
     */
    private void SecurityTimeSettingDialog() {
        // The counter only grows here and is reset elsewhere, so after the increment it is at
        // least 1 and the dialog always opens.
        mSecurityTimeSettingCnt++;

        if (mSecurityTimeSettingCnt > 0) {
            mSecurityTimeSettingCnt = 0;
            final MDialogRadioListYESNO dialog = new MDialogRadioListYESNO(getActivity());
            final LinearLayout timeLayout = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_common_security_alarm_item, null);

            // SECU_MODE decides the start state: saved times are loaded (-1) when true, and the
            // fields are hidden (0) when false.
            boolean onOff = app().prefs().get("SECU_MODE", false);

            if (onOff) SecurityTimeSetting(true, -1, timeLayout, dialog);
            else
                SecurityTimeSetting(true, 0, timeLayout, dialog);

            dialog.setTitle(getString(R.string.security).concat(getString(R.string.mode)).concat(" ")
                    .concat(getString(R.string.pet_feeder_time_setting)));
            dialog.setRadioText(getString(R.string.none), getString(R.string.pet_feeder_time_setting));
            dialog.setAdapter(null);
            dialog.setView(timeLayout);
            // The second radio choice is checked when a schedule is already on.
            dialog.setRadio2ButtonCheckd(onOff);
            dialog.setOK(getString(R.string.complete));
            dialog.setOnClickOK(new MDialogRadioListYESNO.IMDialogRadioListYESNOListener() {

                @Override
                public void onClickOk(int yesOrNo, int style) {
                    // OK commits with the chosen radio value: 0 clears the schedule, 1 validates
                    // and saves.
                    SecurityTimeSetting(false, yesOrNo, timeLayout, dialog);
                }

                @Override
                public void onClickCancel() {
                    // Cancel uses -1 in commit mode, which passes the current field values to
                    // alarmSetting with false.
                    SecurityTimeSetting(false, -1, timeLayout, dialog);

                }

                @Override
                public void onClickItem(int yesOrNo, int style) {
                    // Changing the radio choice only updates the dialog, showing or hiding the
                    // time fields.
                    SecurityTimeSetting(true, yesOrNo, timeLayout, dialog);

                }
            });
            dialog.show();
        }
    }

    /**
     * 보안모드의 시간 설정 될시 여기서 함
     */
    private void SecurityTimeSetting(boolean CheckSetting, int OnOff, final LinearLayout timeLayout,
            final MDialogRadioListYESNO dialog) {
        final EditText dialogCommonOnHour = (EditText) timeLayout.findViewById(R.id.dialog_common_on_hour);
        final EditText dialogCommonOnMin = (EditText) timeLayout.findViewById(R.id.dialog_common_on_min);
        final EditText dialogCommonOffHour = (EditText) timeLayout.findViewById(R.id.dialog_common_off_hour);
        final EditText dialogCommonOffMin = (EditText) timeLayout.findViewById(R.id.dialog_common_off_min);
        final TextView dialogCommonOnColon = (TextView) timeLayout.findViewById(R.id.dialog_common_on_colon);
        final TextView dialogCommonOffColon = (TextView) timeLayout.findViewById(R.id.dialog_common_off_colon);

        EditText[] editTextArray = new EditText[] { dialogCommonOnHour,
        dialogCommonOnMin,
        dialogCommonOffHour,
        dialogCommonOffMin
        };

        // Each call attaches another watcher to every field; every attached watcher recomputes the
        // full four-field check on each edit.
        for (EditText tt : editTextArray) {
            tt.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    int checkNum = timeCheck(dialogCommonOnHour.getText().toString(), dialogCommonOnMin.getText()
                            .toString(), dialogCommonOffHour.getText().toString(), dialogCommonOffMin.getText()
                            .toString());
                    // A check result of 0 (equal non-zero times or an out-of-range value) passes
                    // false to setDismiss; -1 and 1 pass true.
                    dialog.setDismiss(checkNum == 0 ? false : true);
                }
            });
        }

        // CheckSetting true only updates the dialog; false commits the choice to preferences.
        if (CheckSetting) {
            // "No time": fields hidden and both colons replaced with a fixed "00 : 00" label.
            if (OnOff == 0) {// 시간 설정 안 함
                dialog.setDismiss(true);
                for (EditText tt : editTextArray) {
                    tt.setVisibility(View.GONE);
                }
                dialogCommonOnColon.setText("00   :   00   ");
                dialogCommonOffColon.setText("00   :   00   ");
            } else if (OnOff == 1) {// 시간을 세팅하라.
                dialog.setDismiss(false);
                for (EditText tt : editTextArray) {
                    tt.setVisibility(View.VISIBLE);
                }
                dialogCommonOnColon.setText(":");
                dialogCommonOffColon.setText(":");
            } else if (OnOff == -1) {// 기존에 설정 하는 시간을 보여줌
                dialogCommonOnHour.setText(app().prefs().get("SECU_ON_H", "00"));
                dialogCommonOnMin.setText(app().prefs().get("SECU_ON_M", "00"));
                dialogCommonOffHour.setText(app().prefs().get("SECU_OFF_H", "00"));
                dialogCommonOffMin.setText(app().prefs().get("SECU_OFF_M", "00"));
                dialogCommonOnColon.setText(":");
                dialogCommonOffColon.setText(":");
            }
        } else if (OnOff == 0) {// 시간 설정 안 함
            app().prefs().put("SECU_MODE", false);
        } else if (OnOff == 1) {// 시간을 세팅하라.
            int checkNum = timeCheck(dialogCommonOnHour.getText().toString(), dialogCommonOnMin.getText().toString(),
                    dialogCommonOffHour.getText().toString(), dialogCommonOffMin.getText().toString());

            // 0 from timeCheck means equal non-zero times or an out-of-range field, so a toast is
            // shown and the dialog stays open.
            if (checkNum == 0) {
                String strMsg = getString(R.string.security).concat(getString(R.string.mode)).concat("\n")
                        .concat(getString(R.string.pet_feeder_timing)).concat(" ").concat(getString(R.string.ok));
                MToast.show(getActivity(), strMsg, false);
            } else if (checkNum == -1) {
                MToast.show(getActivity(), getString(R.string.none));
                app().prefs().put("SECU_MODE", false);
                dialog.dismiss();
            } else {
                // alert setting
                alarmSetting(true, dialogCommonOnHour.getText().toString(), dialogCommonOnMin.getText().toString(),
                        dialogCommonOffHour.getText().toString(), dialogCommonOffMin.getText().toString());

                // Each field is stored as two characters where possible: "" becomes "00", "7"
                // becomes "07", longer text is kept as typed.
                app().prefs().put(
                        "SECU_ON_H",
                        dialogCommonOnHour.getText().toString().equals("") ? "00" : dialogCommonOnHour.getText()
                                .toString().length() == 1 ? "0" + dialogCommonOnHour.getText().toString()
                                : dialogCommonOnHour.getText().toString());
                app().prefs().put(
                        "SECU_ON_M",
                        dialogCommonOnMin.getText().toString().equals("") ? "00" : dialogCommonOnMin.getText()
                                .toString().length() == 1 ? "0" + dialogCommonOnMin.getText().toString()
                                : dialogCommonOnMin.getText().toString());
                app().prefs().put(
                        "SECU_OFF_H",
                        dialogCommonOffHour.getText().toString().equals("") ? "00" : dialogCommonOffHour.getText()
                                .toString().length() == 1 ? "0" + dialogCommonOffHour.getText().toString()
                                : dialogCommonOffHour.getText().toString());
                app().prefs().put(
                        "SECU_OFF_M",
                        dialogCommonOffMin.getText().toString().equals("") ? "00" : dialogCommonOffMin.getText()
                                .toString().length() == 1 ? "0" + dialogCommonOffMin.getText().toString()
                                : dialogCommonOffMin.getText().toString());
                app().prefs().put("SECU_MODE", true);

                dialog.dismiss();
            }
        } else if (OnOff == -1) {
            // alert cancel
            alarmSetting(false, dialogCommonOnHour.getText().toString(), dialogCommonOnMin.getText().toString(),
                    dialogCommonOffHour.getText().toString(), dialogCommonOffMin.getText().toString());
        }
    }

    private void alarmSetting(boolean mode, String onHour, String onMin, String offHour, String offMin) {
        Context context = getActivity();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * 시간에 대한 정보 값을 수정해준다.
     * 
     * @param isMinute
     * @param data
     * @return
     */
    private boolean timeCheck(boolean isMinute, String data) {
        // Hours may be 0 to 23 and minutes 0 to 59.
        int maxNumber = isMinute ? 59 : 23;

        // Empty and "00" become "0", and text that Utils.RegExNumber rejects becomes "0", so
        // parseInt gets a plain numeral in those cases.
        data = data.equals("") ? "0" : data;
        data = data.equals("00") ? "0" : data;
        data = Utils.RegExNumber(data) ? data : "0";

        // Out of range shows a toast with the allowed range and returns false; e.g. hour "24" or
        // minute "60" fails.
        if (Integer.parseInt(data) > maxNumber) {
            String strMsg = getString(R.string.pet_feeder_time_setting).concat(" ")
                    .concat(getString(R.string.information).concat("\n"));

            if (maxNumber == 59) {
                MToast.show(getActivity(), strMsg.concat("0 ~ 59"), false);
            } else {
                MToast.show(getActivity(), strMsg.concat("0 ~ 23"), false);
            }
            return false;
        }
        return true;
    }

    /**
     * 시간에 대한 정보를 수정해준다.
     * 
     * @param onHour
     * @param onMin
     * @param offHour
     * @param offMin
     * @return
     */
    private int timeCheck(String onHour, String onMin, String offHour, String offMin) {

        // Blank fields count as zero and single digits are padded, e.g. "7" and "5" become "07"
        // and "05", so "7" and "07" compare equal below.
        onHour = onHour.equals("") ? "0" : onHour;
        onMin = onMin.equals("") ? "0" : onMin;
        offHour = offHour.equals("") ? "0" : offHour;
        offMin = offMin.equals("") ? "0" : offMin;

        onHour = onHour.length() == 1 ? "0" + onHour : onHour;
        onMin = onMin.length() == 1 ? "0" + onMin : onMin;
        offHour = offHour.length() == 1 ? "0" + offHour : offHour;
        offMin = offMin.length() == 1 ? "0" + offMin : offMin;

        // Equal on and off times give -1 when both are 00:00 and 0 otherwise. Different times give
        // 1 only when all four fields pass the range check, e.g. 09:00 to 18:30 gives 1; checks
        // stop at the first failing field, so only one range toast appears.
        if (onHour.concat(onMin).equals(offHour.concat(offMin))) {
            if (onHour.equals("00") && onMin.equals("00") && offHour.equals("00") && offMin.equals("00")) return -1;
            else
                return 0;
        } else if (timeCheck(false, onHour) && timeCheck(true, onMin) && timeCheck(false, offHour)
                && timeCheck(true, offMin)) return 1;
        return 0;
    }
}
