/*
 * Runs the manual camera registration wizard as six fragment pages in a pager, and holds the
 * router values that those pages share. Pages are built once in onCreate; the fragments then move
 * the wizard with setNextStep and setPrevStep on this activity. One page stores the router IP,
 * ports, gateway, subnet mask and DNS through setRouterInfo, and the check page reads the IP and
 * ports back through the getters.
 */
package com.teltevex.necon.ipcam;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.views.ViewPagerHoldDelay;
import com.viewpagerindicator.LinePageIndicator;

import java.util.Vector;

public class IPCamRegistManual0Activity extends IPCamRegist {
	/**
	 * Starts at 0 and changes only through setNeconInstallResult.
	 */
	private int mInstallWayResult = 0;

	private String mRouterIP;

	private String mRouterGateWay;
	private String mRouterSubnetMask;
	private String mRouterDNS1;

	private String mRouterSSID;
	private String mRouterPW;

	private String mRouterPortWeb;
	private String mRouterPortRTSP;
	private String mRouterPortMedia;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The order of adds is the step order: index 0 is the WIFI search page and index 5 the
		// finish page.
		mFragments = new Vector<Fragment>();
		mFragments.add(Fragment.instantiate(this, IPCamRegistManual1SearchWIFI.class.getName()));
		mFragments.add(Fragment.instantiate(this, IPCamRegistManual2SetInfo.class.getName()));
		mFragments.add(Fragment.instantiate(this, IPCamRegistManual3CheckInfo.class.getName()));
		mFragments.add(Fragment.instantiate(this, IPCamRegistManual4Start.class.getName()));
		mFragments.add(Fragment.instantiate(this, IPCamRegistManual5FindingIPCam.class.getName()));
		mFragments.add(Fragment.instantiate(this, IPCamRegistManual6Finish.class.getName()));

		mAdapter = new FragmentAdapter(getSupportFragmentManager());
		mPager = (ViewPagerHoldDelay) findViewById(R.id.necon_regist_auto_pager);
		// Paging is turned off before the adapter is attached.
		mPager.setPageEnable(false);
		mPager.setAdapter(mAdapter);

		mIndicator = (LinePageIndicator) findViewById(R.id.necon_regist_auto_indicator);
		mIndicator.setViewPager(mPager);
		// The indicator is made non-clickable so it only shows the current page.
		mIndicator.setClickable(false);

		// Marks the first page (WIFI search) as the current step.
		mCurrentStep = 0;
	}

	public int getNeconInstallResult() {
		return mInstallWayResult;
	}

	public void setNeconInstallResult(int result) {
		mInstallWayResult = result;
	}

	/**
	 * Set Router Information
	 */
	public void setRouterInfo(String ip, String webPort, String rtspPort, String mediaPort, String gateway, String subnetMask, String dns1) {
		mRouterIP = ip;
		mRouterPortWeb = webPort;
		mRouterPortRTSP = rtspPort;
		mRouterPortMedia = mediaPort;
		mRouterGateWay = gateway;
		mRouterSubnetMask = subnetMask;
		mRouterDNS1 = dns1;
		
		// Logs all seven stored values in one call; any of them may be null if the caller passed
		// null.
		MLog.d("setRouterInfo:"+ip, webPort, rtspPort, mediaPort, gateway, subnetMask, dns1);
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

	public String getRouterIP() {
		return mRouterIP;
	}

	public String getRouterDNS() {
		return mRouterDNS1;
	}
}
