/*
 * Manages one logged-in session with the DVR held in mDVR through the HCNetSDK singleton. Loding
 * initializes the SDK and then logs in through loginCheck, which records the device's start
 * channel and channel count and registers an exception callback. onCreate runs Loding once and
 * registers a Foreground listener. Going to the background logs out and cleans up the SDK; coming
 * back runs Loding again and finishes the host activity with FAIL if it does not log in. setDVR
 * must be called before onCreate, otherwise Loding returns false and no session is opened.
 */
package com.teltevex.necon.dvr;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.util.Foreground;
import com.teltevex.necon.util.MLog;
import com.hikvision.netsdk.ExceptionCallBack;
import com.hikvision.netsdk.HCNetSDK;
import com.hikvision.netsdk.NET_DVR_DEVICEINFO_V30;

public class HIKVISION extends AbstractFragment implements DVRAllChannelActivity.onKeyBackPressedListener,
        DVRAllChannelActivity.onDisplayRotateListener {

    public static final String TAG = "HIKVISION";
    /**
     * Result code that resultFinish passes to the host activity when loading or logging in fails.
     */
    public static final int FAIL = -20170110;
    public static final int CODE = 0;


    private DVR mDVR;
    private Foreground mForeground;
    private Foreground.Listener mForegroundListener;

    /**
     * Set to true only by a successful Loding and cleared by Logout; subclasses read it in
     * onCreateView to decide whether to build previews.
     */
    public boolean mLogin = false;

    private NET_DVR_DEVICEINFO_V30 m_oNetDvrDeviceInfoV30 = null;

    public DVRAllChannelActivity mAct;
    /**
     * -1 means no session: loginCheck logs in only while this is negative, and Logout resets it.
     */
    private int m_iLogID = -1;           // return by NET_DVR_Login_v30
    private int m_iStartChan = 0;        // start channel no
    private int m_iChanNum = 0;          // channel number

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a DVRAllChannelActivity, otherwise this cast throws ClassCastException;
        // the fragment then registers itself for back-key and rotation events.
        mAct = (DVRAllChannelActivity) activity;
        mAct.setOnKeyBackPressedListener(this);
        mAct.setOnDisplayRotateListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mForeground = Foreground.init(app());
        // The listener is kept in a field so that onDestroy can remove it.
        mForeground.addListener(mForegroundListener = new Foreground.Listener() {
            @Override
            public void onBecameForeground() {
                MLog.i("HIKVISION Foreground");
                if (!Loding())
                    resultFinish(HIKVISION.FAIL);
            }

            @Override
            public void onBecameBackground() {
                MLog.i("HIKVISION Background");
                // Logout runs before Cleanup so that the session is closed while the SDK is still
                // initialized.
                Logout();
                Cleanup();
            }
        });

        // The return value is ignored here; the outcome is left in mLogin for later checks.
        Loding();
    }

    /**
     * Returns false without touching mLogin when there is no DVR or SDK init fails; otherwise it
     * returns the login outcome, which it also stores in mLogin.
     */
    public boolean Loding() {
        if (mDVR == null) {
            MLog.d("mDVR is null");
            return false;
        }

        if (initeSdk()) {
            MLog.d("HIK VISION SDK 로딩 성공");
            // loginCheck returns the stored handle when one already exists, so calling Loding
            // again after a successful login does not open a second session.
            if (loginCheck() > -1) {
                MLog.d("HIK VISION 로그인 성공( " + m_iLogID + " )");
                mLogin = true;
            } else {
                MLog.d("HIK VISION 로그인 실패");
                mLogin = false;
            }
        } else {
            MLog.d("HIK VISION SDK 로딩 실패");
            return false;
        }
        return mLogin;
    }

    public DVR getDVR() {
        return mDVR;
    }

    public void setDVR(DVR DVR) {
        mDVR = DVR;
    }

    public int getLogID() {
        return m_iLogID;
    }

    public void setLogID(int logID) {
        m_iLogID = logID;
    }

    public int getStartChan() {
        return m_iStartChan;
    }

    public void setStartChan(int iStartChan) {
        m_iStartChan = iStartChan;
    }

    public int getChanNum() {
        return m_iChanNum;
    }

    public void setChanNum(int iChanNum) {
        m_iChanNum = iChanNum;
    }

    private int loginDevice() {

        m_oNetDvrDeviceInfoV30 = new NET_DVR_DEVICEINFO_V30();
        if (null == m_oNetDvrDeviceInfoV30) {
            MLog.e(TAG, "HKNetDvrDeviceInfoV30 new is failed!");
            return -1;
        }

        String ip = mDVR.getAddress();
        // A non-numeric port throws NumberFormatException, which loginCheck catches and turns into
        // -1.
        int port = Integer.parseInt(mDVR.getPort());
        String user = mDVR.getUser();
        String psd = mDVR.getPassword();
        MLog.w(TAG, "IP : " + ip + " Port : " + port + " user : " + user);

        int iLogID = HCNetSDK.getInstance().NET_DVR_Login_V30(ip, port,
                user, psd, m_oNetDvrDeviceInfoV30);
        if (iLogID < 0) {
            MLog.e(TAG, "NET_DVR_Login is failed!Err:" + HCNetSDK.getInstance().NET_DVR_GetLastError());
            return -1;
        }

        // Analog channels are used first; only when there are none are the IP channels used. Their
        // count is the low byte plus the high byte times 256, e.g. byIPChanNum 4 and
        // byHighDChanNum 1 give 260. If both counts are zero, the previous start and count are
        // kept.
        if (m_oNetDvrDeviceInfoV30.byChanNum > 0) {
            m_iStartChan = m_oNetDvrDeviceInfoV30.byStartChan;
            m_iChanNum = m_oNetDvrDeviceInfoV30.byChanNum;
        } else if (m_oNetDvrDeviceInfoV30.byIPChanNum > 0) {
            m_iStartChan = m_oNetDvrDeviceInfoV30.byStartDChan;
            m_iChanNum = m_oNetDvrDeviceInfoV30.byIPChanNum + m_oNetDvrDeviceInfoV30.byHighDChanNum * 256;
        }
        Log.i(TAG, "NET_DVR_Login is Successful!!!!!!!!!!!!!!!!!!!");

        return iLogID;
    }

    /*
    * 초기화
    */
    private boolean initeSdk() {
        // init net sdk
        if (!HCNetSDK.getInstance().NET_DVR_Init()) {
            MLog.e(TAG, "HCNetSDK init is failed!");
            return false;
        }
        return true;
    }

    /*
     * 로그인
     */
    private int loginCheck() {
        try {
            // Once m_iLogID is non-negative, later calls skip login and the callback setup, even
            // if registering the callback failed on the earlier attempt.
            if (m_iLogID < 0) {
                // login on the device
                m_iLogID = loginDevice();
                if (m_iLogID < 0) {
                    MLog.e(TAG, "This device logins failed!");
                    return -1;
                }
                // get instance of exception callback and set
                ExceptionCallBack oexceptionCbf = getExceptiongCbf();
                if (oexceptionCbf == null) {
                    MLog.e(TAG, "ExceptionCallBack object is failed!");
                    return -1;
                }

                if (!HCNetSDK.getInstance().NET_DVR_SetExceptionCallBack(oexceptionCbf)) {
                    MLog.e(TAG, "NET_DVR_SetExceptionCallBack is failed!");
                    return -1;
                }
                MLog.i(TAG, "Login sucess " + m_iLogID + " *******************************************************");
                return m_iLogID;
            }
            return m_iLogID;
        } catch (Exception e) {
            MLog.e(TAG, "error: " + e.toString());
            return -1;
        }
    }

    //fExceptionCallBack 함수구현
    private ExceptionCallBack getExceptiongCbf() {
        // The callback only prints the exception type to standard output.
        return new ExceptionCallBack() {
            @Override
            public void fExceptionCallBack(int iType, int iUserID, int iHandle) {
                System.out.println("recv exception, type:" + iType);
            }
        };
    }

    @Override
    public void onDestroy() {
        mForeground.removeListener(mForegroundListener);
        Logout();
        Cleanup();
        super.onDestroy();
    }

    /**
     * Does nothing here; subclasses override it to stop their streams.
     */
    public void stopPreview() {
    }

    /**
     * 로그 아웃을 한다.
     */
    public void Logout() {
        // If the SDK reports a logout failure, the method returns early and the handle and mLogin
        // stay as they were.
        if (m_iLogID > -1) {
            if (!HCNetSDK.getInstance().NET_DVR_Logout_V30(m_iLogID)) {
                Log.e(TAG, " NET_DVR_Logout is failed!");
                return;
            }
        }
        m_iLogID = -1;
        mLogin = false;
    }

    public void Cleanup() {
        HCNetSDK.getInstance().NET_DVR_Cleanup();
    }

    /**
     * Releases the SDK, sets the activity result and finishes the host activity; logout itself
     * happens in onDestroy.
     */
    public void resultFinish(int result) {
        Cleanup();
        mAct.setResult(result);
        mAct.finish();
    }

    @Override
    public void onBack() {

    }

    @Override
    public void onDisplayRotate(int orientation, int width, int height) {

    }
}
