/*
 * Walks the user through joining a Necon access point and handing it the router settings held by
 * the parent activity, as one page of a multi-step activity. A scan fills a list with 2.4 GHz
 * access points whose SSID carries either Necon prefix. Tapping one stores it in the parent and
 * starts a timer-driven loop that asks the Wi-Fi helper to join it. Each later stage is driven by
 * a broadcast receiver that unregisters itself and registers the next: Necon network connected,
 * socket connected, configuration result, then any Wi-Fi connection after the Necon networks are
 * forgotten, which advances the parent to its next step. Two retry counters, reset whenever the
 * page is shown, bound the join and socket attempts. Hiding the page tears down every receiver,
 * pending message and dialog.
 */
package com.teltevex.necon.necon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class NeconRegistManual6SearchNecon extends AbstractFragment implements View.OnClickListener {

	Button					btnScanStart;
	Button					btnScanStop;

	private WIFIAdapter			mAdapter;
	/**
	 * Filtered scan results, shared by the adapter and the click listener, which both index it by
	 * row position, so every change is followed by notifyDataSetChanged.
	 */
	private ArrayList<ScanResult>	mScanResult;
	private NeconRegistManual0Activity mParent;

	private ListView		mListView;
	/**
	 * Socket failures since the page was last shown; checked in mConnectedReceiver.
	 */
	private int				mNeconSocketConnectCount;
	/**
	 * Firings of connectNeconWIFI since the page was last shown.
	 */
	private int				mNeconWiFiConnectCount;

	/**
	 * Runs mTimeOutRunnable after the configuration command is sent; cleared when a result arrives
	 * or the page hides.
	 */
	private Handler			mTimeOutHandler;

	/**
	 * Holds the fragment weakly so a queued retry does not keep a destroyed fragment alive; any
	 * message calls connectNeconWIFI, and only what 0 is ever sent, so removeMessages(0) cancels a
	 * pending retry.
	 */
	private static class TimerHandler extends Handler {

		private final WeakReference<NeconRegistManual6SearchNecon> mSelf;

		public TimerHandler(NeconRegistManual6SearchNecon fragment) {
			mSelf= new WeakReference<NeconRegistManual6SearchNecon>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			NeconRegistManual6SearchNecon	me= mSelf.get();
			if ( me != null )			me.connectNeconWIFI();
		}
	}

	private TimerHandler mWifiConnectTimerHandler;

	/**
	 * Failure limits: socket retries before giving up, and join attempts by the timer loop.
	 */
	private final int NECON_SOCKET_CONNECT_COUNT= 15;
	private final int NECON_WIFI_CONNECT_COUNT	= 10;
	private final int NECON_PORT				= 7001;
	/**
	 * Passphrase handed to connectSelectWifi when joining the chosen AP.
	 */
	private final String NECON_PASSWORD			= "12345678";

	String result = "";


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView= inflater.inflate(R.layout.necon_regist_ap_3_search_necon, container, false);

		mScanResult= new ArrayList<ScanResult>();

		mWifiConnectTimerHandler= new TimerHandler(this);

		mAdapter= new WIFIAdapter();
		mParent	= (NeconRegistManual0Activity)getActivity();

		mTimeOutHandler = new Handler();

		mListView		= (ListView)rootView.findViewById(R.id.necon_regist_ap_3_list);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
				mParent.setNeconAP(mScanResult.get(which));
				// The station ID is the SSID with both prefixes stripped in turn; the second call
				// reads back the value the first one stored.
				mParent.setNeconStationID(mScanResult.get(which).SSID.replace(getString(R.string.necon_ssid_prefix), ""));
				mParent.setNeconStationID(mParent.getNeconStationID().replace(getString(R.string.necon_ssid_prefix_haan), ""));
				connectNecon();
			}
		});
		((Button)rootView.findViewById(R.id.necon_regist_ap_3_cancel)).setOnClickListener(this);
		((Button)rootView.findViewById(R.id.necon_regist_ap_3_referesh)).setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.necon_regist_ap_3_cancel:
				mParent.setPrevStep();				// Cancel
			break;
			case R.id.necon_regist_ap_3_referesh:
				startScan();	// WIFI reScan
			break;
		}
	}

	@Override
	public void setUserVisibleHint(boolean visible) {
		super.setUserVisibleHint(visible);

		// setUserVisibleHint can arrive before the view exists, when the handlers and parent are
		// still null; isVisible makes both branches do nothing then.
		if( isVisible() ) {
			if ( visible ) {	// Show Page

				startScan();

				// Reset on each show so a later visit gets the full number of attempts.
				mNeconSocketConnectCount = 0;
				mNeconWiFiConnectCount = 0;
			} else {
				// Hide Page

				unRegistMyReceiver(mConnectivityReceiver);
				// unRegistMyReceiver ignores receivers that are not registered, so all five can be
				// cleared whatever stage was reached.
				unRegistMyReceiver(mConnectedReceiver);
				unRegistMyReceiver(mExpertConnectReceiver);
				unRegistMyReceiver(mApConnectedReceiver);
				unRegistMyReceiver(mScanReceiver);
				mWifiConnectTimerHandler.removeMessages(0);
				mTimeOutHandler.removeCallbacks(mTimeOutRunnable);
				app().dismissDialog();
			}
		}
	}

	/**
	 * Registers mScanReceiver before starting the scan so the results broadcast cannot be missed;
	 * the receiver unregisters itself on the first result.
	 */
	public void startScan() {
		MLog.i("START WIFI SCAN");
		mAdapter.notifyDataSetChanged();
		app().showProgressDialog(getActivity(), null, true);
		getActivity().registerReceiver(mScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		app().wifi().startScan();
	}

	public void updateWIFIList() {
		mScanResult.clear();
		// The adapter reads the field on every call, so assigning a new list is picked up by the
		// notify below.
		mScanResult= new ArrayList<ScanResult>( app().wifi().getScanResult() );
		for (int i= 0; i < mScanResult.size(); ) {
			ScanResult	scan= mScanResult.get(i);
			// Keeps an entry only if its SSID contains either prefix and its frequency lies from
			// 2300 to 2600 MHz; a prefixed SSID at 2437 stays, the same SSID at 5180 is removed.
			// The index advances only when nothing is removed, because removal shifts the next
			// item into slot i.
			if (scan.SSID.toString().contains(getString(R.string.necon_ssid_prefix)) == false
					&& scan.SSID.contains(getString(R.string.necon_ssid_prefix_haan)) == false
					|| scan.frequency > 2600
					|| scan.frequency < 2300) {
				mScanResult.remove(i);
			} else {
				i++;
			}
		}
		mAdapter.notifyDataSetChanged();
		app().dismissDialog();
	}

	/**
	 * Rows show each SSID with a station icon; recycled rows reuse the TextView found once and
	 * kept in the view tag.
	 */
	public class WIFIAdapter extends BaseAdapter {

		private LayoutInflater	mInflater;
		public WIFIAdapter() {
			mInflater	= LayoutInflater.from(getActivity());
		}

		private class ViewHolder {
			TextView	textView;
		}

		@Override
		public int getCount() {
			return mScanResult.size();
		}

		@Override
		public Object getItem(int position) {
			return mScanResult.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder	holder;
			if (convertView == null) {
				convertView= mInflater.inflate(R.layout.necon_regist_wps_3_select_necon_row, parent, false);
				holder= new ViewHolder();
				holder.textView	= (TextView)convertView.findViewById(R.id.necon_regist_auto_3_select_necon_row_text);
				convertView.setTag(holder);
			} else {
				holder	= (ViewHolder)convertView.getTag();
			}

			holder.textView.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(getActivity(), R.drawable.gnb_icon_station_off), null, null, null);
			holder.textView.setText(mScanResult.get(position).SSID.toString());
			return convertView;
		}
	}

	/**
	 * Registers for connectivity changes, then fires the join timer at once; removing message 0
	 * first leaves a single retry pending.
	 */
	private void connectNecon() {
		app().showProgressDialog(getActivity(), null, true);
		registMyReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		ScanResult scan= mParent.getNeconAP();
		MLog.d("연결 스타트 : " + scan.SSID, scan.capabilities );
		mWifiConnectTimerHandler.removeMessages(0);
		mWifiConnectTimerHandler.sendEmptyMessage(0);
	}

	private String ipToHex(String ip) {
		try {
			String[] parts = ip.split("\\.");
			// convert to hex
			int first = Integer.valueOf(parts[0]);
			int second = Integer.valueOf(parts[1]);
			int third = Integer.valueOf(parts[2]);
			int fourth = Integer.valueOf(parts[3]);
			
			return String.format("%02X", first) + String.format("%02X", second) + String.format("%02X", third) + String.format("%02X", fourth);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Proceeds only once connected to an SSID with a Necon prefix, then cancels the join timer,
	 * swaps to mConnectedReceiver and opens the socket; connectNeconWIFI takes the same path
	 * itself when it finds the phone already on a Necon SSID.
	 */
	private BroadcastReceiver	mConnectivityReceiver= new BroadcastReceiver() {				// WIFI CONNECTION CHANGE

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				NetworkInfo	info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				if (info == null)						return;
				if (info.getState() != NetworkInfo.State.CONNECTED)	return;		// Not Wi-Fi Change Event

				String	ssid	= app().wifi().getSSID();
				if (ssid.contains(getString(R.string.necon_ssid_prefix)) == false
						&& ssid.contains(getString(R.string.necon_ssid_prefix_haan)) == false)	return;		// Not Necon AP

				mWifiConnectTimerHandler.removeMessages(0);
				MLog.i("1. 네콘 AP 접속 완료 SSID:" + ssid);			// NECON AP 접속

				unRegistMyReceiver(mConnectivityReceiver);

				registMyReceiver(mConnectedReceiver, new IntentFilter("com.teltevex.necon.ACTION_CONNECTED"));
				app().connectNecon(app().wifi().getHostIP(), NECON_PORT);
				app().showProgressDialog(getActivity(), R.string.connecting_with_the_necon, true);
			}
		}
	};

	private BroadcastReceiver	mConnectedReceiver= new BroadcastReceiver() {					// NECON CONNECTED

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.teltevex.necon.ACTION_CONNECTED")) {
				app().dismissDialog();
				boolean result	= intent.getExtras().getBoolean("CONNECT_RESULT");
				if ( result == true ) {
					MLog.i("2. 네콘 소켓 연결 성공 SSID PW전달");		// Socket Connect Success

					unRegistMyReceiver(mConnectedReceiver);

					registMyReceiver(mExpertConnectReceiver, new IntentFilter("com.teltevex.necon.ACTION_WIFI_EXPERT_CONNECT"));
					// The buyer code resource goes through Utils.decToHex before being sent.
					final String	hexCode= Utils.decToHex(getString(R.string.buyer_code));
					MLog.i("hex buyer Code : " + hexCode);
					String			routerId= mParent.getRouterSSID();
					String			routerPw= mParent.getRouterPW();
					String			routerIp = mParent.getRouterIP();
					String			externalPort = mParent.getExternalPort();
					String			subnetMask = mParent.getSubnetMask();
					String			gateway = mParent.getGateWay();
					String			dns = mParent.getRouterDNS();
					MLog.d(externalPort, subnetMask, gateway, dns);

					// Address fields are sent as hex: each IPv4 value through ipToHex and the port
					// as four uppercase hex digits, so 8080 becomes 1F90.
					routerIp = ipToHex(routerIp);
					externalPort = String.format("%04X", Integer.valueOf(externalPort));
					subnetMask = ipToHex(subnetMask);
					gateway = ipToHex(gateway);
					dns = ipToHex(dns);
					MLog.d(externalPort, subnetMask, gateway, dns);

					app().send(app().neconJNI().wifiExpertConnect(routerId, routerPw, mUID, hexCode, routerIp, externalPort, subnetMask, gateway, dns));

					mTimeOutHandler.postDelayed(mTimeOutRunnable, 2000);		// N초 후에도 응답이 없으면 수동으로 설정된 걸로 처리한다.
				} else {
					MLog.i("2. 네콘 소켓 연결 실패");
					// The post-increment compares the count before adding one, so with a limit of
					// 15 the first sixteen failures retry and the seventeenth gives up.
					if ( mNeconSocketConnectCount++ > NECON_SOCKET_CONNECT_COUNT ) {
						app().showToast(getActivity(), R.string.connect_fail);					// 재시도 횟수 초과시 다시 시도 할 것 없이 에러 처리
						unRegistMyReceiver(mConnectedReceiver);
						mParent.setPrevStep();		// 실패
					} else {
						// If the phone has left the Necon AP, the retry goes back to the join loop
						// instead of reopening the socket.
						if (app().wifi().getSSID().contains(getString(R.string.necon_ssid_prefix)) == false
								&& app().wifi().getSSID().contains(getString(R.string.necon_ssid_prefix_haan)) == false ) {
							MLog.i("2-1. 만약 네콘이 아니면 다시 네콘 WIFI 연결");		// Necon AP Connect
							unRegistMyReceiver(mConnectedReceiver);
							registMyReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
							mWifiConnectTimerHandler.removeMessages(0);
							mWifiConnectTimerHandler.sendEmptyMessage(0);						// Timer에 의한 접속
						} else {
							MLog.i("2-2. 연결 재시도 " + mNeconSocketConnectCount);		// Retry
							try {
								app().showProgressDialog(getActivity(), R.string.connecting_with_the_necon, true);
								// The 500 ms pause runs on the thread delivering the broadcast,
								// before the next connect.
								Thread.sleep(500);
							} catch (Exception e){};
							app().connectNecon(app().wifi().getHostIP(), NECON_PORT);
						}
					}
				}
			}
		}
	};

	/**
	 * Handles both a real reply and the one from mTimeOutRunnable; cancelling the runnable first
	 * stops a second result arriving after a real one. The socket is closed whatever the code, and
	 * on any code but "00" the receiver stays registered.
	 */
	private BroadcastReceiver	mExpertConnectReceiver= new BroadcastReceiver() {				// EXPERT CONNECT RESULT

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.teltevex.necon.ACTION_WIFI_EXPERT_CONNECT")) {
				mTimeOutHandler.removeCallbacks(mTimeOutRunnable);
				app().disconnectNecon();

				String result= intent.getExtras().getString("WIFI_EXPERT_CONNECT");
				MLog.i("4. SET WIFI CONNECT RESULT : " + result);
				if (result.equals("00")) {

					unRegistMyReceiver(mExpertConnectReceiver);

					registMyReceiver(mApConnectedReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
					// Forgets the networks matching both prefixes through the helper before
					// waiting for the next connection.
					app().wifi().removeSpecificWifi( getString(R.string.necon_ssid_prefix));
					app().wifi().removeSpecificWifi( getString(R.string.necon_ssid_prefix_haan));
				} else if (result.equals("07")) {
					app().showAlert(getActivity(), R.string.alert, R.string.sensor_pairing_miss_match);
				} else {
					MLog.e("ERROR:" + result);
					app().showAlert(getActivity(), R.string.alert, "ERROR_CODE : (" + result + ")");
				}
			}
		}
	};

	/**
	 * Any CONNECTED event with a non-null SSID counts as success; which network it is is not
	 * checked.
	 */
	private BroadcastReceiver	mApConnectedReceiver= new BroadcastReceiver() {				// AP CONNECT CHANGE

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				NetworkInfo	info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				if (info == null)						return;
				if (info.getState() != NetworkInfo.State.CONNECTED)	return;		// Not Wi-Fi Change Event

				if ( app().wifi().getSSID() == null )		return;

				getActivity().unregisterReceiver(mApConnectedReceiver);

				MLog.i("5. AP에 성공적으로 접속 완료");		// AP ReConnected Success
				mParent.setNextStep();
			}
		}
	};

	/**
	 * Each firing counts one attempt, and the eleventh exceeds the limit of 10 and returns to the
	 * previous step. If already on a Necon SSID it goes straight to the socket stage. Otherwise it
	 * asks to join the stored AP and rearms itself for five seconds later, so attempts continue
	 * until mConnectivityReceiver cancels message 0 or the limit is hit.
	 */
	private void connectNeconWIFI() {			// Timer에 의한 호출
		mNeconWiFiConnectCount++;
		app().dismissDialog();

		if ( NECON_WIFI_CONNECT_COUNT < mNeconWiFiConnectCount ) {
			app().showToast(getActivity(), R.string.connect_fail);					// 재시도 횟수 초과시 다시 시도 할 것 없이 에러 처리
			unRegistMyReceiver(mConnectivityReceiver);
			mParent.setPrevStep();		// 실패
			return;
		}

		if ( app().wifi().isWIFIConnected() == true ) {
			String	ssid	= app().wifi().getSSID();
			if (ssid.contains(getString(R.string.necon_ssid_prefix)) == true
					|| ssid.contains(getString(R.string.necon_ssid_prefix_haan)) == true )	{
				MLog.i("1. 네콘 AP 접속 완료 SSID:" + ssid);			// NECON AP 접속
				unRegistMyReceiver(mConnectivityReceiver);
				registMyReceiver(mConnectedReceiver, new IntentFilter("com.teltevex.necon.ACTION_CONNECTED"));
				app().connectNecon(app().wifi().getHostIP(), NECON_PORT);
				app().showProgressDialog(getActivity(), R.string.connecting_with_the_necon, true);
				return;
			}
		}
		ScanResult scan= mParent.getNeconAP();
		app().wifi().connectSelectWifi(scan, NECON_PASSWORD);
		mWifiConnectTimerHandler.removeMessages(0);
		mWifiConnectTimerHandler.sendEmptyMessageDelayed(0, 5000);		// N초 내로 접속이 안되면 다시 시도 한다.
		app().showProgressDialog(getActivity(), R.string.connecting_with_the_necon, true);		
	}

	private BroadcastReceiver mScanReceiver= new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				MLog.i("1. WIFI AP 스캔 완료");
				// Unregisters before updating so later scan broadcasts do not rebuild the list.
				getActivity().unregisterReceiver(mScanReceiver);
				updateWIFIList();
			}
		}
	};

	private void unRegistMyReceiver(BroadcastReceiver receiver) {
		// Unregistering a receiver that is not registered throws IllegalArgumentException;
		// swallowing it lets callers unregister without tracking which stage is active.
		try {getActivity().unregisterReceiver(receiver);} catch (Exception e) {};	// 예외처리 안할시 프로그램 죽을때가 있음
	}
	private void registMyReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// On TIRAMISU and later the receiver is registered as not exported, so only this app and
		// the system can deliver to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(receiver, filter);
		}
	}

	/**
	 * Broadcasts the same action and extra a real reply uses, with code "00", so
	 * mExpertConnectReceiver takes its success path.
	 */
	private Runnable mTimeOutRunnable = new Runnable() {

		@Override
		public void run() {
			Intent intent = new Intent("com.teltevex.necon.ACTION_WIFI_EXPERT_CONNECT");
			intent.putExtra("WIFI_EXPERT_CONNECT", "00");
			getActivity().sendBroadcast(intent);
		}
	};
}
