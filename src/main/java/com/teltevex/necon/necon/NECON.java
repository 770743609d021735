/*
 * Holds one device record as public fields filled by a single constructor, with getters that
 * return them unchanged; NeconManager builds these from database rows. Values are kept as strings,
 * except the external port. getSecurityMode turns the mode string into a flag by comparing it with
 * SECURITY_ON.
 */
package com.teltevex.necon.necon;

/**
 * NECON 기본 정보 클래스
 */
public class NECON {

    /**
     * getSecurityMode compares mSecuMode against this value; any other value reads as false,
     * including SECURITY_OFF or a different letter case.
     */
    public static final String SECURITY_ON = "on";
    public static final String SECURITY_OFF = "off";

    public static final String MASTER = "1";
    public static final String MEMBER = "2";

    /**
     * These fields are public and mutable, so code holding the object can change them after
     * construction without going through the getters.
     */
    public String mSid;
    public String mName;
    public String mExternalIP;
    public int mExternalPort;
    public String mGrade;
    public String mRegistDate;
    public String mPushReceived;
    public String mIPMatched;
    public String mSecuMode;
    public String mIsUpgrade;
    public String mStatus;
    public String mInternalIP;
    public String mRouterMAC;
    public String mMasterName;
    public String mAliveTime;
    public String mExtraDevice;

    public NECON(String sid, String name, String ip, int port, String grade, String registDate, String pushReceived, String ipMatched, String secuMode, String isUpgrade, String status, String interalIP, String routerMAC, String masterName, String aliveTime, String extraDevice) {
        this.mSid = sid;
        this.mName = name;
        this.mExternalIP = ip;
        this.mExternalPort = port;
        this.mGrade = grade;
        this.mRegistDate = registDate;
        this.mPushReceived = pushReceived;
        this.mIPMatched = ipMatched;
        this.mSecuMode = secuMode;
        this.mIsUpgrade = isUpgrade;
        this.mStatus = status;
        this.mInternalIP = interalIP;
        this.mRouterMAC = routerMAC;
        this.mMasterName = masterName;
        this.mAliveTime = aliveTime;
        this.mExtraDevice = extraDevice;
    }

    public String getSID() {
        return mSid;
    }

    public String getName() {
        return mName;
    }

    public String getExternalIP() {
        return mExternalIP;
    }

    public String getGrade() {
        return mGrade;
    }

    public String getRegistDate() {
        return mRegistDate;
    }

    /**
     * Returns the push-received field under a different name; NeconManager fills it from the
     * new_alert column.
     */
    public String getNewAlert() {
        return mPushReceived;
    }

    public String getIPMatched() {
        return mIPMatched;
    }

    public String getSecuMode() {
        return mSecuMode;
    }

    public boolean getSecurityMode() {
        // mSecuMode must be non-null here, since equals is called on it; a null mode throws
        // NullPointerException.
        return mSecuMode.equals(SECURITY_ON);
    }

    public String getIsUpgrade() {
        return mIsUpgrade;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getInternalIP() {
        return mInternalIP;
    }

    public String getRouterMAC() {
        return mRouterMAC;
    }

    public String getMasterName() {
        return mMasterName;
    }

    public String getExtraDevice() {
        return mExtraDevice;
    }

    public String getAliveTime() { return mAliveTime; }

    public int getExternalPort() { return mExternalPort; }

    /**
     * A fixed value, not taken from any field, unlike getExternalPort.
     */
    public int getInternalPort() { return 7001;}
}
