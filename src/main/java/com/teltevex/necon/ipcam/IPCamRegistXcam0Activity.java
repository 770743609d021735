/*
 * Hosts the Xcam camera registration pager and keeps the state its pages share. The page list
 * depends on the "MODE" intent extra: two extra manual-entry pages are inserted when it is
 * "MANUAL". Pages store and read values here through setters and getters: router SSID, password
 * and network settings, the camera's ID and internal IP, the Smart Wi-Fi flag, and the install
 * results. A page can register a listener to take over the back key.
 */
package com.teltevex.necon.ipcam;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.views.ViewPagerHoldDelay;
import com.viewpagerindicator.LinePageIndicator;

import java.util.Vector;

public class IPCamRegistXcam0Activity extends IPCamRegist {

  /**
   * Read from the "MODE" intent extra in onCreate and returned by getCurrentMode.
   */
  private String mRegistMode;

  /**
   * Stays 0 until a page calls setNeconInstallResult.
   */
  private int mInstallWayResult = 0;

  private String mRouterSSID;
  private String mRouterPW;
  private String mRouterIP;
  private String mRouterPortWeb;
  private String mRouterPortRTSP;
  private String mRouterPortMedia;
  private String mRouterGateWay;
  private String mRouterSubnetMask;
  private String mRouterDNS1;

  private String mNeconCamID;
  private String mNeconCamInternalIP;
  private String mNeconCamInstallResult;

  /*
   * 스마트 와이파이시 저장/사용구분 되며, 
   */
  private boolean mSmartWiFiwork = true;

  /**
   * While a listener is set, the back key calls only its onBack and skips the default behaviour;
   * passing null restores the default.
   */
  private onKeyBackPressedListener mOnBackListener;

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

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // If the extra is absent, mRegistMode is null and the equals call below throws.
    mRegistMode = getIntent().getStringExtra("MODE");

    mFragments = new Vector<Fragment>();
    mFragments
        .add(Fragment.instantiate(this, IPCamRegistXcam1Start.class.getName()));
    mFragments.add(Fragment.instantiate(this,
        IPCamRegistXcam2SearchWIFI.class.getName()));
    
    // MANUAL mode yields eight pages, with the two manual pages right after the Wi-Fi search; any
    // other mode yields six.
    if (mRegistMode.equals("MANUAL")) {
      mFragments.add(Fragment.instantiate(this,
          IPCamRegistXcam2sManual1SetInfo.class.getName()));
      mFragments.add(Fragment.instantiate(this,
          IPCamRegistXcam2sManual2CheckInfo.class.getName()));
    }
    
    mFragments.add(Fragment.instantiate(this,
        IPCamRegistXcam3Ready.class.getName()));
    mFragments.add(Fragment.instantiate(this,
        IPCamRegistXcam4SmartWIFI.class.getName()));
    mFragments.add(Fragment.instantiate(this,
        IPCamRegistXcam5FindingIPCam.class.getName()));
    mFragments.add(Fragment.instantiate(this,
        IPCamRegistXcam6Finish.class.getName()));

    mAdapter = new FragmentAdapter(getSupportFragmentManager());

    mPager = (ViewPagerHoldDelay) findViewById(R.id.necon_regist_auto_pager);
    mPager.setPageEnable(false);
    mPager.setAdapter(mAdapter);

    mIndicator = (LinePageIndicator) findViewById(R.id.necon_regist_auto_indicator);
    mIndicator.setViewPager(mPager);
    // The indicator is made non-clickable, so pages change only through the inherited step
    // methods.
    mIndicator.setClickable(false);

    mCurrentStep = 0;
  }

  public String getCurrentMode(){
    return mRegistMode;
  }

  public String getNeconCamID() {
    return mNeconCamID;
  }

  public void setNeconCamID(String camId) {
    mNeconCamID = camId;
  }

  public String getNeconCamInternalIP() {
    return mNeconCamInternalIP;
  }

  public void setNeconCamInternalIP(String ip) {
    mNeconCamInternalIP = ip;
  }

  public boolean getSmartWiFiwork(){
    return mSmartWiFiwork;
  }
  public void setSmartWiFiwork(boolean work){
    mSmartWiFiwork = work;
  }
  
  public String getNeconCamInstallResult() {
    return mNeconCamInstallResult;
  }

  public void setNeconCamInstallResult(String result) {
    mNeconCamInstallResult = result;
  }

  public int getNeconInstallResult() {
    return mInstallWayResult;
  }

  public void setNeconInstallResult(int result) {
    mInstallWayResult = result;
  }

  /**
   * The parameter order differs from the getters: pVideo is stored as the media port returned by
   * getExternalPortMedia, and gw comes before sm.
   */
  public void setRouterInfo(String staticIP, String pWeb, String pRTSP,
      String pVideo, String gw, String sm, String dns1) {
    mRouterIP = staticIP;
    mRouterPortWeb = pWeb;
    mRouterPortRTSP = pRTSP;
    mRouterPortMedia = pVideo;
    mRouterGateWay = gw;
    mRouterSubnetMask = sm;
    mRouterDNS1 = dns1;
    MLog.d("setRouterInfo:" + mRouterIP, mRouterPortWeb, mRouterPortRTSP,
        mRouterPortMedia, mRouterGateWay, mRouterSubnetMask, mRouterDNS1);
  }

  public void setRouterSSID(String ssid) {
    mRouterSSID = ssid;
  }

  public String getRouterSSID() {
    return mRouterSSID;
  }

  public void setRouterPW(String pw) {
    mRouterPW = pw;
  }

  public String getRouterPW() {
    return mRouterPW;
  }

  public String getExternalPortWeb() {
    return mRouterPortWeb;
  }

  public String getExternalPortRTSP() {
    return mRouterPortRTSP;
  }

  public String getExternalPortMedia() {
    return mRouterPortMedia;
  }

  public String getSubnetMask() {
    return mRouterSubnetMask;
  }

  public String getGateWay() {
    return mRouterGateWay;
  }

  /**
   * Returns the staticIP argument last passed to setRouterInfo, or null if it has not been called.
   */
  public String getRouterIP() {
    return mRouterIP;
  }

  /**
   * Returns the dns1 value from setRouterInfo; only one DNS server is stored.
   */
  public String getRouterDNS() {
    return mRouterDNS1;
  }

  /**
   * Implemented by pages that register through setOnKeyBackPressedListener to handle the back key
   * themselves.
   */
  public interface onKeyBackPressedListener {
    public void onBack();
  }

}
