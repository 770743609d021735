/*
 * Activity for a two-page camera registration flow that keeps what the pages gather as plain
 * fields behind getters and setters. onCreate reads the mode extra and places the start and Wi-Fi
 * search pages on the base pager. A page may take over the back key through
 * setOnKeyBackPressedListener; otherwise back follows the base class's step rules.
 */
package com.teltevex.necon.ipcam;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.views.ViewPagerHoldDelay;
import com.viewpagerindicator.LinePageIndicator;

import java.util.Vector;

/**
 * Registration wizard that holds the values collected across its steps: the start page, then the
 * choice of the Wi-Fi the camera is to join.
 */
public class IPCamRegistEzcam0Activity extends IPCamRegist {
    /**
     * While set, back goes only to this listener and never reaches the base step logic; setting it
     * to null restores that logic.
     */
    private onKeyBackPressedListener mOnBackListener;
    
    public interface onKeyBackPressedListener {
        void onBack();
    }
    
    public void setOnKeyBackPressedListener(onKeyBackPressedListener listener) {
        mOnBackListener = listener;
    }
    
    @Override
    public void onBackPressed() {
        if (mOnBackListener != null) {
            mOnBackListener.onBack();
        } else {
            super.onBackPressed();
        }
    }
    
    /**
     * Read from the REGIST_MODE extra; null if the intent lacks it.
     */
    private String  mRegistMode;
    private String  mNeconCamID;
    private String  mNeconCamInternalIP;
    /**
     * True until a page sets it otherwise.
     */
    private boolean mSmartWiFiwork       = true;
    private String  mNeconCamInstallResult;
    
    /**
     * 0 equals RESULT_MESSAGE_WAY_LAN, so LAN is the value until setNeconInstallResult changes it.
     */
    private int     mInstallWayResult = 0;
    /**
     * SSID and password have their own setters and are not part of setRouterInfo.
     */
    private String  mRouterSSID;
    private String  mRouterPW;
    private String  mRouterIP;
    private String  mRouterPortWeb;
    private String  mRouterPortRTSP;
    private String  mRouterPortMedia;
    private String  mRouterGateWay;
    private String  mRouterDNS1;
    private String  mRouterSubnetMask;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mRegistMode = getIntent().getStringExtra(REGIST_MODE);
        
        // Pages must be in mFragments before the adapter is attached, since the adapter reads the
        // list size; their order is the step index.
        mFragments = new Vector<Fragment>();
        
        mFragments.add(Fragment.instantiate(this, IPCamRegistEzcam1Start.class.getName()));
        mFragments.add(Fragment.instantiate(this, IPCamRegistEzcam2SearchWIFI.class.getName()));

        mAdapter = new FragmentAdapter(getSupportFragmentManager());
        // These views can be found because the base onCreate has already set the content view.
        mPager = (ViewPagerHoldDelay) findViewById(R.id.necon_regist_auto_pager);
        mPager.setPageEnable(false);
        mPager.setAdapter(mAdapter);
        mIndicator = (LinePageIndicator) findViewById(R.id.necon_regist_auto_indicator);
        mIndicator.setViewPager(mPager);
        mIndicator.setClickable(false);
    }

    public String getCurrentMode()
    {
        return mRegistMode;
    }
    
    public String getNeconCamID() {
        return mNeconCamID;
    }
    
    public void setNeconCamID(String camID) {
        mNeconCamID = camID;
    }
    
    public String getNeconCamInternalIP() {
        return mNeconCamInternalIP;
    }
    
    public void setNeconCamInternalIP(String ip) {
        mNeconCamInternalIP = ip;
    }
    
    public boolean getSmartWiFiwork() {
        return mSmartWiFiwork;
    }
    
    public void setSmartWiFiwork(boolean smartwifi) {
        mSmartWiFiwork = smartwifi;
    }
    
    
    public String getNeconCamInstallResult() {
        return mNeconCamInstallResult;
    }
    
    public void setNeconCamInstallResult(String result) {
        mNeconCamInstallResult = result;
    }
    
    public int getNeconInstallResult()
    {
        return mInstallWayResult;
        
    }
    
    public void setNeconInstallResult(int type)
    {
        mInstallWayResult = type;
    }
    
    /**
     * The argument order differs from the field order, with subnet mask before DNS, so callers
     * must follow the parameter list. The parameters shadow the fields, so each store needs this.
     */
    public void setRouterInfo(String mRouterIP, String mRouterPortWeb, String mRouterPortRTSP, String mRouterPortMedia, String mRouterGateWay, String mRouterSubnetMask, String mRouterDNS1)
    {
        this.mRouterIP = mRouterIP;
        this.mRouterPortWeb = mRouterPortWeb;
        this.mRouterPortRTSP = mRouterPortRTSP;
        this.mRouterPortMedia = mRouterPortMedia;
        this.mRouterGateWay = mRouterGateWay;
        this.mRouterSubnetMask = mRouterSubnetMask;
        this.mRouterDNS1 = mRouterDNS1;
        MLog.d("setRouterInfo:" + mRouterIP, mRouterPortWeb, mRouterPortRTSP, mRouterPortMedia, mRouterGateWay, mRouterSubnetMask, mRouterDNS1);
    }
    
    public void setRouterSSID(String ssid)
    {
        mRouterSSID = ssid;
    }
    
    public String getRouterSSID()
    {
        return mRouterSSID;
    }
    
    public void setRouterPW(String pw)
    {
        mRouterPW = pw;
    }
    
    public String getRouterPW()
    {
        return mRouterPW;
    }
    
    /**
     * The external port getters return the values setRouterInfo stored in the router port fields.
     */
    public String getExternalPortWeb()
    {
        return mRouterPortWeb;
    }
    
    public String getExternalPortRTSP()
    {
        return mRouterPortRTSP;
    }
    
    public String getExternalPortMedia()
    {
        return mRouterPortMedia;
    }
    
    public String getSubnetMask()
    {
        return mRouterSubnetMask;
    }
    
    public String getGateWay()
    {
        return mRouterGateWay;
    }
    
    public String getRouterIP()
    {
        return mRouterIP;
    }
    
    public String getRouterDNS()
    {
        return mRouterDNS1;
    }
    
}
