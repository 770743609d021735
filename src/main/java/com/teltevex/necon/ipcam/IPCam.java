package com.teltevex.necon.ipcam;

import com.teltevex.necon.util.MLog;

import java.math.BigInteger;
import java.util.Locale;

public class IPCam {
    /**
     * Paths are relative to the camera root; ***id*** and ***pw*** are swapped for the login and
     * password by completeURL or completeURLWithNum before use.
     */
    public static final String JPGURL = "cgi-bin/video_snapshot.cgi?user=***id***&pwd=***pw***";
    public static final String MjpegURL = "cgi-bin/videostream.cgi?user=***id***&pwd=***pw***";
    public static final String RTSPURL = "live/av0?user=***id***&passwd=***pw***";
    public static final String mThumbJPGURL = "cgi-bin/mobile_snapshot.cgi?user=***id***&pwd=***pw***";
    public static final String RECORD_URL = "cgi-bin/vid_upload_request.cgi?user=***id***&pwd=***pw***&time=10&type=2";
    /**
     * The preset templates also carry ***num***, which only completeURLWithNum fills, with the
     * preset number.
     */
    public static final String PresetSaveURL = "cgi-bin/decoder_control.cgi?type=1&cmd=***num***&user=***id***&pwd=***pw***";
    public static final String PresetLoadURL = "cgi-bin/decoder_control.cgi?type=2&cmd=***num***&user=***id***&pwd=***pw***";

    public static final String PTZ_STOP = "cgi-bin/decoder_control.cgi?type=0&cmd=10&user=***id***&pwd=***pw***";
    public static final String PTZ_UP = "cgi-bin/decoder_control.cgi?type=0&cmd=0&degree=10&onestep=1&user=***id***&pwd=***pw***";
    public static final String PTZ_DOWN = "cgi-bin/decoder_control.cgi?type=0&cmd=1&degree=10&onestep=1&user=***id***&pwd=***pw***";
    public static final String PTZ_LEFT = "cgi-bin/decoder_control.cgi?type=0&cmd=2&degree=10&onestep=1&user=***id***&pwd=***pw***";
    public static final String PTZ_RIGHT = "cgi-bin/decoder_control.cgi?type=0&cmd=3&degree=10&onestep=1&user=***id***&pwd=***pw***";

    public static final String CAM_VARS = "cgi-bin/get_camera_vars.cgi?user=***id***&pwd=***pw***";
    public static final String CAM_VARS_MIRROR = "cgi-bin/set_camera_vars.cgi?type=7&value=1&user=***id***&pwd=***pw***";
    public static final String CAM_VARS_UN_MIRROR = "cgi-bin/set_camera_vars.cgi?type=7&value=0&user=***id***&pwd=***pw***";
    public static final String CAM_VARS_REVERSE = "cgi-bin/set_camera_vars.cgi?type=8&value=1&user=***id***&pwd=***pw***";
    public static final String CAM_VARS_UN_REVERSE = "cgi-bin/set_camera_vars.cgi?type=8&value=0&user=***id***&pwd=***pw***";
    public static final String CAM_RECODING_CHECK = "cgi-bin/get_rec_status.cgi?user=***id***&pwd=***pw***";
    /**
     * This template and mReSet have no placeholders, so completeURL only adds host and port to
     * them.
     */
    public static final String CAM_SDCARD_CHECK = "cgi-bin/get_sdc_status.cgi";

    public static final String WIFI_StartScan = "cgi-bin/wifi_scan.cgi?user=***id***&pwd=***pw***";
    public static final String WIFI_ScanResult = "cgi-bin/get_wifi_scan_result.cgi?user=***id***&pwd=***pw***";
    /**
     * The %s slots are filled by getWIFIConnect through String.format before completeURL replaces
     * the credential placeholders.
     */
    public static final String WIFI_SetWifi = "cgi-bin/set_wifi.cgi?wifi_enable=1&net_type=%s&enc_type=%s&auth_mode=%s&def_keyid=1&wifi_ssid=%s&wifi_pwd=%s&user=***id***&pwd=***pw***";

    /**
     * Fixed ports used instead of the stored ones whenever mIsLocal is set.
     */
    public static final int LOCAL_PORT_DATA = 80;
    public static final int LOCAL_PORT_RTSP = 554;

    public static final int LOCAL_PORT_AUDIO = 38401;
    /**
     * Port type codes that completeURL switches on to choose the data, RTSP or audio port.
     */
    public static final int PORT_TYPE_DATA = 0;
    public static final int PORT_TYPE_RTSP = 1;
    public static final int PORT_TYPE_AUDIO = 2;
    /**
     * Model codes; completeURL compares getModel() with EVERYXCAM to decide whether credentials
     * are stripped.
     */
    public static final String APEXIS = "1";
    public static final String EVERYXCAM = "2";
    public static final String NO_NAME = "IPCAM_NO_NAME";
    public static final String CAM_MODEL = "";

    /**
     * Switches getIP and every port getter between internal IP with LOCAL_PORT values and external
     * IP with the stored ports.
     */
    private boolean mIsLocal = false;
    private int mIsUpgrade = 0;
    private String mHwVersion;
    private String mSwVersion;
    private String mInternalIP;
    private String mLoginID = "YOUR_LOGIN_ID";
    private String mPassword = "YOUR_PASSWORD";
    private String mName;
    private String mID;
    private String mType;
    private String mExternalIP;
    private String mModel;
    private String mVersion_Present;
    private String mVersion_Newest;

    private int mIndex;
    /**
     * Stored ports are used only when mIsLocal is false; unset ones stay 0.
     */
    private int mPort_data;
    private int mPort_rtsp;
    private int mPort_audio;
    private int mPresetNum;

    /**
     * Reboot path template, replaceable through setReboot; whatever is stored is treated as a path
     * and gets host and port prefixed by getReboot.
     */
    private String mReboot = "cgi-bin/reboot.cgi?user=***id***&pwd=***pw***";
    private String mUpgradeURL;
    private String mReSet = "cgi-bin/reset.cgi";


    /**
     * Only the data port is set here; the RTSP and audio ports stay 0 and the internal IP null
     * until their setters run.
     */
    public IPCam(String name, String extIp, final int dataPort, String model) {
        mName = name;
        mExternalIP = extIp;
        mPort_data = dataPort;
        mModel = model;
    }

    public boolean isLocal() {
        return mIsLocal;
    }

    public void setLocal(boolean isLocal) {
        mIsLocal = isLocal;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int mIndex) {
        this.mIndex = mIndex;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getExternalIP() {
        return mExternalIP;
    }

    public void setExternalIP(String exIp) {
        mExternalIP = exIp;
    }

    public String getInternalIP() {
        return mInternalIP;
    }

    public void setInternalIP(String inIP) {
        mInternalIP = inIP;
    }

    /**
     * get local or external ip by status
     *
     * @return local or external ip
     */
    public String getIP() {
        if (mIsLocal) return mInternalIP;
        else return mExternalIP;
    }

    public String getID() {
        return this.mID;
    }

    public void setID(String id) {
        mID = id;
    }

    public String getType() {
        return this.mType;
    }

    public void setType(String mType) {
        this.mType = mType;
    }

    public int getPresetNum() {
        return this.mPresetNum;
    }

    public void setPresetNum(int num) {
        mPresetNum = num;
    }

    /**
     * get local or external rtsp port by status
     *
     * @return local or external rtsp port
     */
    public int getRTSPPort() {
        if (mIsLocal) return LOCAL_PORT_RTSP;
        else return mPort_rtsp;
    }

    /**
     * Returns the stored RTSP port whatever mIsLocal says, unlike getRTSPPort.
     */
    public int getExternalRTSPPort() {
        return mPort_rtsp;
    }

    public void setRTSPPort(final int rtspPort) {
        mPort_rtsp = rtspPort;
    }

    /**
     * get local or external audio port by status
     *
     * @return local or external audio port
     */
    public int getAudioPort() {
        if (mIsLocal) return LOCAL_PORT_AUDIO;
        else return mPort_audio;
    }

    public int getExternalAudioPort() {
        return mPort_audio;
    }

    public void setAudioPort(final int audioPort) {
        mPort_audio = audioPort;
    }

    public String getLoginID() {
        return this.mLoginID;
    }

    public void setLoginID(String loginID) {
        mLoginID = loginID;
    }

    public String getPassword() {
        return this.mPassword;
    }

    public void setPw(String password) {
        mPassword = password;
    }

    public String getFullMjpegURL() {
        return completeURL(MjpegURL, PORT_TYPE_DATA);
    }

    public String getFullRTSPURL() {
        return completeURL(RTSPURL, PORT_TYPE_RTSP).replace("http", "rtsp");
    }

    public String getFullThumbJpgURL() {
        return completeURL(mThumbJPGURL, PORT_TYPE_DATA);
    }

    public String getFullJpgURL() {
        return completeURL(JPGURL, PORT_TYPE_DATA);
    }

    public String getFullRecordURL() {
        return completeURL(RECORD_URL, PORT_TYPE_DATA);
    }

    public String getModel() {
        return mModel;
    }

    public void setModel(String model) {
        mModel = model;
    }

    public String getVersionPresent() {
        return mVersion_Present;
    }

    public void setVersionPreset(String version) {
        mVersion_Present = version;
    }

    public String getVersionNewest() {
        return mVersion_Newest;
    }

    public void setVersionNewest(String version) {
        mVersion_Newest = version;
    }

    /**
     * get local or external dataPort port by status
     *
     * @return local or external dataPort port
     */
    public int getDataPort() {
        if (mIsLocal) return LOCAL_PORT_DATA;
        else return mPort_data;
    }

    public int getExternalDataPort() {
        return mPort_data;
    }

    public void setDataPort(final int dataPort) {
        mPort_data = dataPort;
    }

    public String getUpgradeURL() {
        return mUpgradeURL;
    }

    public void setUpgradeURL(String url) {
        mUpgradeURL = url;
    }

    public int getIsUpgrade() {
        return mIsUpgrade;
    }

    public void setIsUpgrade(int isUpgrade) {
        mIsUpgrade = isUpgrade;
    }

    public String getHwVersion() {
        return mHwVersion;
    }

    public void setHwVersion(String hwVersion) {
        mHwVersion = hwVersion;
    }

    public String getSwVersion() {
        return mSwVersion;
    }

    public void setSwVersion(String swVersion) {
        mSwVersion = swVersion;
    }

    /**
     * Preset URLs go through completeURLWithNum so the preset number fills ***num***.
     */
    public String getPresetLoadFullURL(int num) {
        return completeURLWithNum(PresetLoadURL, num);
    }

    public String getPresetSaveFullURL(int num) {
        return completeURLWithNum(PresetSaveURL, num);
    }

    public void setReboot(String strFullURL) {
        mReboot = strFullURL;
    }

    public String getReSet() {
        return completeURL(mReSet, PORT_TYPE_DATA);
    }

    public String getReboot() {
        return completeURL(mReboot, PORT_TYPE_DATA);
    }

    public String getPTZUp() {
        return completeURL(PTZ_UP, PORT_TYPE_DATA);
    }

    public String getPTZDown() {
        return completeURL(PTZ_DOWN, PORT_TYPE_DATA);
    }

    public String getPTZLeft() {
        return completeURL(PTZ_LEFT, PORT_TYPE_DATA);
    }

    public String getPTZRight() {
        return completeURL(PTZ_RIGHT, PORT_TYPE_DATA);
    }

    public String getPTZStop() {
        return completeURL(PTZ_STOP, PORT_TYPE_DATA);
    }

    public String getVars() {
        return completeURL(CAM_VARS, PORT_TYPE_DATA);
    }

    public String getMirror() {
        return completeURL(CAM_VARS_MIRROR, PORT_TYPE_DATA);
    }

    public String getUnMirror() {
        return completeURL(CAM_VARS_UN_MIRROR, PORT_TYPE_DATA);
    }

    public String getReverse() {
        return completeURL(CAM_VARS_REVERSE, PORT_TYPE_DATA);
    }

    public String getUnReverse() {
        return completeURL(CAM_VARS_UN_REVERSE, PORT_TYPE_DATA);
    }

    public String getCamRecodingCheck() {
        return completeURL(CAM_RECODING_CHECK, PORT_TYPE_DATA);
    }

    public String getCamSDcardCheck() {
        return completeURL(CAM_SDCARD_CHECK, PORT_TYPE_DATA);
    }

    public String getWIFIStartScan() {
        return completeURL(WIFI_StartScan, PORT_TYPE_DATA);
    }

    public String getWIFIScanResult() {
        return completeURL(WIFI_ScanResult, PORT_TYPE_DATA);
    }

    public String getWIFIConnect(String network, String encrytion, String auth, String ssid, String pw) {
        String strURL;

        try {
            // The caller's values go into the five %s slots in order; the credential placeholders
            // remain for completeURL.
            strURL = String.format(Locale.US, WIFI_SetWifi, network, encrytion, auth, ssid, pw);
            // log with the Wi-Fi password masked
            MLog.d("@@@@@ " + String.format(Locale.US, WIFI_SetWifi, network, encrytion, auth, ssid, "****"));

        } catch (Exception e) {
            // A null return stands for a failed format, so callers must check for it before
            // requesting.
            return null;
        }

        return completeURL(strURL, PORT_TYPE_DATA);
    }

    public String completeURL(String urlPath, int type) {
        try {
            // EVERYXCAM models take no credentials in the query string
            if (getModel().equals(EVERYXCAM)) {
                urlPath = urlPath.replace("user=***id***&pwd=***pw***", "");
                urlPath = urlPath.replace("user=***id***&passwd=***pw***", "");
                // Only one trailing character is removed: JPGURL becomes
                // "cgi-bin/video_snapshot.cgi" and PTZ_UP ends at "onestep=1", while RECORD_URL,
                // with credentials mid-query, keeps "?&time=10&type=2".
                if (urlPath.endsWith("&") || urlPath.endsWith("?")) {
                    urlPath = urlPath.substring(0, urlPath.length() - 1);
                }
            } else {
                urlPath = urlPath.replace("***id***", mLoginID);
                urlPath = urlPath.replace("***pw***", mPassword);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An unknown type matches no case and leaves the port at 0.
        int port = 0;
        if (mIsLocal) {
            switch (type) {
                case PORT_TYPE_DATA:
                    port = LOCAL_PORT_DATA;
                    break;
                case PORT_TYPE_RTSP:
                    port = LOCAL_PORT_RTSP;
                    break;
                case PORT_TYPE_AUDIO:
                    port = LOCAL_PORT_AUDIO;
                    break;
            }
        } else {
            switch (type) {
                case PORT_TYPE_DATA:
                    port = mPort_data;
                    break;
                case PORT_TYPE_RTSP:
                    port = mPort_rtsp;
                    break;
                case PORT_TYPE_AUDIO:
                    port = mPort_audio;
                    break;
            }
        }

        return String.format(Locale.US, "http://%s:%d/%s", getIP(), port, urlPath);
    }

    /**
     * Unlike completeURL, this substitutes credentials for every model, always uses the data port
     * and reads the IP fields directly instead of calling getIP.
     */
    public String completeURLWithNum(String urlPath, int nNum) {
        String strNum = "";

        try {
            strNum = String.valueOf(nNum);
            urlPath = urlPath.replace("***id***", mLoginID);
            urlPath = urlPath.replace("***pw***", mPassword);
            // If a replacement throws, such as String.replace with a null login or password, the
            // exception is swallowed and later tokens stay unreplaced.
            urlPath = urlPath.replace("***num***", strNum);
        } catch (Exception e) {
        }

        int port = 0;
        String strIP = null;
        if (mIsLocal) {
            strIP = mInternalIP;
            port = LOCAL_PORT_DATA;
        } else {
            strIP = mExternalIP;
            port = mPort_data;
        }

        return String.format(Locale.US, "http://%s:%d/%s", strIP, port, urlPath);
    }

    public boolean getRecodigMinVersionCheck(String strVersion, String strXVersion) {
        if (compareVersion(strVersion, "27.1.1.31") < 0) {
            return true;
        }

        if (compareVersion(strXVersion, "83.6.9.69.fl") < 0) {
            return true;
        }

        return false;
    }

    /**
     * Compares dot-separated versions part by part: parts that are both digits as numbers (so
     * "1.10" is newer than "1.9"), others as text. With equal leading parts the shorter is older.
     */
    public static int compareVersion(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int c;
            // BigInteger lets digit runs of any length compare without overflow.
            if (x[i].matches("\\d+") && y[i].matches("\\d+")) {
                c = new BigInteger(x[i]).compareTo(new BigInteger(y[i]));
            } else {
                // Mixed parts compare as text, so "9a" sorts after "10a" because '9' follows '1';
                // the result's sign, not its size, carries the meaning.
                c = x[i].compareTo(y[i]);
            }
            if (c != 0) return c;
        }
        // All shared parts equal: "1.2" against "1.2.0" gives a negative result, and equal counts
        // give 0.
        return Integer.compare(x.length, y.length);
    }

}
