/*
 * Hosts the manual registration wizard as nine fragments in a pager whose swiping is disabled. It
 * also holds the state those pages share: station ID, the chosen access point scan result, router
 * settings and the install result code. Pages move only through the step methods. Back steps
 * backward and cancels on the first page; cancelling sets result 1 and completing sets result 0.
 * While the activity lives, Wi-Fi is enabled, the screen is kept on and
 * ApplicationClass.sAutoConnectNecon is false. updateRouterInfo fills gateway, mask and DNS from
 * the current Wi-Fi DHCP lease.
 */
package com.teltevex.necon.necon;

import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.MenuItem;
import android.view.WindowManager;

import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.views.ViewPagerHoldDelay;
import com.viewpagerindicator.LinePageIndicator;

import java.nio.ByteOrder;
import java.util.List;
import java.util.Vector;

public class NeconRegistManual0Activity extends AbstractActivity{
	private List<Fragment> mFragments;
	private FragmentAdapter mAdapter;
	private ViewPagerHoldDelay mPager;
	private LinePageIndicator mIndicator; 
	private int mCurrentStep;
	private String mNeconStationID;
	private ScanResult mNeconAP;
	/**
	 * Holds one of the INSTALL_RESULT_ codes below, or 0 by default before any page sets it.
	 */
	private int mInstallResult;
	
	/**
	 * Codes run from 1 to 6; the result page chooses its texts from them, so the values must stay
	 * distinct and non-zero.
	 */
	public static final int INSTALL_RESULT_AP_CONNECT_FAIL = 1;
	public static final int INSTALL_RESULT_UPNP = 2;
	public static final int INSTALL_RESULT_SERVER_CONNECT_FAIL = 3;
	public static final int INSTALL_RESULT_REGISTERED = 4;
	public static final int INSTALL_RESULT_LOCAL = 5;
	public static final int INSTALL_RESULT_SUCCESS = 6;
	
	private String mRouterSSID;
	private String mRouterPW;
	private String mRouterIP;
	private String mRouterPort;
	private String mRouterGateWay;
	private String mRouterSubnetMask;
	private String mRouterDNS1;
	private String mCapabilities;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//화면 유지
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getActionBar().setTitle(getString(R.string.add_new_necon_station));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setIcon(R.drawable.gnb_icon_station_on);

		setContentView(R.layout.necon_regist_activity);
		
		app().wifi().setEnableWIFI();

		// The order of adds is the page order. setLastStep relies on the finish page being last,
		// and setNextTwoStep skips exactly one page.
		mFragments = new Vector<Fragment>();
		mFragments.add(Fragment.instantiate(this, NeconRegistManual1SearchWIFI.class.getName()));
		mFragments.add(Fragment.instantiate(this, NeconRegistManual2SetInfo.class.getName()));
		mFragments.add(Fragment.instantiate(this, NeconRegistManual3CheckInfo.class.getName()));
		mFragments.add(Fragment.instantiate(this, NeconRegistManual4Reset.class.getName()));
		mFragments.add(Fragment.instantiate(this, NeconRegistManual5isBlue.class.getName()));
		mFragments.add(Fragment.instantiate(this, NeconRegistManual6SearchNecon.class.getName()));
		mFragments.add(Fragment.instantiate(this, NeconRegistManual7Connecting.class.getName()));
		mFragments.add(Fragment.instantiate(this, NeconRegistManual8ChoiceError.class.getName()));
		mFragments.add(Fragment.instantiate(this, NeconRegistManual9Finish.class.getName()));
		
		mAdapter = new FragmentAdapter(getSupportFragmentManager());
		
		mPager = (ViewPagerHoldDelay)findViewById(R.id.necon_regist_auto_pager);
		// With swiping off, the page changes only through the step methods, which keep
		// mCurrentStep in sync with the pager.
		mPager.setPageEnable(false);
		mPager.setAdapter(mAdapter);
		
		
		mIndicator = (LinePageIndicator)findViewById(R.id.necon_regist_auto_indicator);
		mIndicator.setViewPager(mPager);
		
		mCurrentStep = 0;
		mPager.setCurrentItem(mCurrentStep);
		
		// Cleared for the wizard's lifetime and set back to true in onDestroy, however the
		// activity ends.
		ApplicationClass.sAutoConnectNecon = false;
	}
	
	@Override
	protected void onDestroy() {
		ApplicationClass.sAutoConnectNecon = true;
		super.onDestroy();
	}
	
	public void setNextStep(){
		// Clamps at the last index: with nine pages, a call on step 8 stays on 8.
		if(mCurrentStep<mFragments.size()-1)	mCurrentStep++;
		mPager.setCurrentItem(mCurrentStep);
	}
	
	public void setNextTwoStep(){
		// Advances only when two pages remain ahead: on step 7 of 9, 7 < 7 fails and the pager
		// stays put.
		if(mCurrentStep<mFragments.size()-2)	mCurrentStep+=2;
		mPager.setCurrentItem(mCurrentStep);
	}
	
	public void setPrevStep(){
		// Back on the first page leaves the wizard with the cancel result instead of stepping
		// below 0.
		if(mCurrentStep==0){
			cancelStep();
			return;
		}else{
			mCurrentStep--;
			mPager.setCurrentItem(mCurrentStep);
		}
		
	}
	
	public void setLastStep(){
		mCurrentStep = mFragments.size()-1;
		mPager.setCurrentItem(mCurrentStep);
	}
	
	public String getNeconStationID(){
		return mNeconStationID;
	}
	
	public void setNeconStationID(String stationID){
		mNeconStationID = stationID;
	}

	public void cancelStep(){
		// A result of 1 tells the caller registration was abandoned; completeStep uses 0.
		this.setResult(1);
		finish();
	}
	
	public void completeStep(){
		this.setResult(0);
		finish();
	}
	
	/**
	 * Hands the pager the fragment instances created in onCreate, so pages keep their fields
	 * across page changes.
	 */
	public class FragmentAdapter extends FragmentPagerAdapter{
		public FragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}		
	}
		

	// 상단바 메뉴 리스너
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			cancelStep();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed(){
		setPrevStep();
	}

	public void setNeconAP(ScanResult result){
		mNeconAP = result;
	}

	public ScanResult getNeconAP(){
		return mNeconAP;
	}
	
	public void setInstallResult(int result){
		mInstallResult = result;
	}
	
	public int getInstallResult(){
		return mInstallResult;
	}
	
	public void setRouterInfo(String ssid, String pw, String ip, String port, String gateway, String subnet, String dns){
		mRouterSSID=ssid;
		mRouterPW=pw;
		mRouterIP=ip;
		mRouterPort=port;
		mRouterGateWay=gateway;
		mRouterSubnetMask=subnet;
		mRouterDNS1=dns;
		
		// The password is stored but left out of the log line.
		MLog.d("setRouterInfo:"+mRouterSSID, mRouterIP,mRouterPort,mRouterGateWay,mRouterSubnetMask,mRouterDNS1);		
	}

	public void setRouterSSID(String ssid){
		mRouterSSID=ssid;
	}

	public String getRouterSSID(){
		return mRouterSSID;
	}

	public void setRouterPW(String pw){
		mRouterPW=pw;
	}

	public String getRouterPW(){
		return mRouterPW;
	}

	public void setRouterCapabilities(String capabilites){
		mCapabilities=capabilites;
	}

	public String getRouterCapabilities(){
		return mCapabilities;
	}
	
	/**
	 * Returns the port passed to setRouterInfo, which is the only place this field is set.
	 */
	public String getExternalPort(){
		return mRouterPort;
	}
	
	public String getSubnetMask(){
		return mRouterSubnetMask;
	}

	public void setSubnetMask(String subnetMask){
		mRouterSubnetMask=subnetMask;
	}
	
	public String getGateWay(){
		return mRouterGateWay;
	}

	public void setGateWay(String gateWay){
		mRouterGateWay=gateWay;
	}
	
	public String getRouterIP(){
		return mRouterIP;
	}

	public void setRouterIP(String ip){
		mRouterIP=ip;
	}
	
	public String getRouterDNS(){
		return mRouterDNS1;
	}

	public void setRouterDNS(String dns){
		mRouterDNS1=dns;
	}
	
	/**
	 * Only SSID, gateway, subnet mask and DNS are refreshed here; password, IP and port keep
	 * whatever was set before.
	 */
	public void updateRouterInfo(){
		DhcpInfo d = app().wifi().getWIFIManager().getDhcpInfo();  
		int dns1 = d.dns1;
		int gateway = d.gateway;
		int netmask = d.netmask;
		MLog.d("dns:"+dns1,"gateway:"+gateway, "netmask:"+netmask);
		 
		MLog.d("dns:"+intToIp(dns1), "gateway:"+intToIp(gateway), "netmask:"+intToIp(netmask));
		String ssid = app().wifi().getSSID();
		// The SSID may be wrapped in double quotes, as in "\"HomeNet\"", which becomes HomeNet. An
		// empty SSID string would throw on this substring.
		if(ssid.substring(0, 1).equals("\"")){
			ssid = ssid.substring(1);
		}
		if(ssid.substring(ssid.length()-1, ssid.length()).equals("\"")){
			ssid = ssid.substring(0, ssid.length()-1);
		}
		mRouterSSID = ssid;
		mRouterGateWay = intToIp(gateway);
		mRouterSubnetMask = intToIp(netmask);
		mRouterDNS1 = intToIp(dns1);
	}
	
	private String intToIp(int i) {
	   
	   if(ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
	     i = Integer.reverseBytes(i);
	   }
	    
	   return ((i >> 24 ) & 0xFF ) + "." +
	          ((i >> 16 ) & 0xFF) + "." +
	          ((i >> 8 ) & 0xFF) + "." +
	          ( i & 0xFF) ;
	}

}
