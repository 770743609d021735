/*
 * Walks the user through picking a home Wi-Fi network and handing its credentials to a Necon
 * device over the device's own access point. The sorted, filtered scan list is built when the
 * fragment becomes visible, and a row tap collects SSID, capabilities and password into the mAP
 * fields before connectNecon starts the chain. Progress then moves through four broadcast
 * receivers, each registered by the previous stage and unregistered once it succeeds: join the
 * Necon AP, open the socket, await the device's Wi-Fi result, then rejoin the home network.
 * NeconConnectHandler drives timed retries of the AP join, and both retry counters are reset each
 * time the page is shown.
 */
package com.teltevex.necon.necon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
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
import com.teltevex.necon.views.MDialogAddNetwork;
import com.teltevex.necon.views.MDialogEditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class NeconRegistAP4SearchWIFI extends AbstractFragment implements View.OnClickListener {
	
	private WIFIAdapter									mAdapter;
	private ListView									mListView;

	/**
	 * Strongest-first, filtered scan results; the adapter shows one extra trailing row beyond
	 * these for adding a network by hand.
	 */
	private ArrayList<ScanResult>				mScanResults;
	
	/**
	 * The home network chosen in a dialog; these are read later when sending the wifiConnect
	 * packet and when rejoining the home network, so they must be set before connectNecon runs.
	 */
	private String												mAPSSID;
	private String												mAPCapabilities;
	private String												mAPPassword;
	
	private NeconConnectHandler						mNeconConnectHandler;
	
	private int															mNeconSocketConnectCount;
	
	private int															mNeconWiFiConnectCount;
	
	private Handler													mTimeOutHandler;
	
	/**
	 * Retry limits compared against the counters above; both counters are zeroed in
	 * setUserVisibleHint.
	 */
	private final int												NECON_SOCKET_CONNECT_COUNT = 15;
	private final int												NECON_WIFI_CONNECT_COUNT = 10;
	private final int												NECON_PORT = 7001;
	private final String											NECON_PASSWORD = "12345678";

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		mAdapter = new WIFIAdapter();
		
		mScanResults = new ArrayList<ScanResult>();
		
		mNeconConnectHandler = new NeconConnectHandler(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		
		View v = inflater.inflate(R.layout.necon_regist_ap_4_search_wifi, container, false);
		
		mListView = (ListView)v.findViewById(R.id.necon_regist_ap_4_list);
		
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				
				// Position equal to the list size is the trailing add-network row, since getCount
				// returns size + 1.
				if (mScanResults.size() == position) {
					
					String title = getString(R.string.add_network);
					new MDialogAddNetwork(getActivity())
						.setTitle(title)	
						.setOnAddNetworkOk(new MDialogAddNetwork.IMDialogAddNetworkListener() {
							
							@Override
							public void onAddNetworkOk(String ssid, String capabilities,String password) {
								
								mAPSSID							= ssid;
								mAPCapabilities			= capabilities;
								mAPPassword					= password;

								connectNecon();
							}
						})
						.show();
					
				} else {
					
					String ssid = mScanResults.get(position).SSID;
					String description = getString(R.string.input_wifi_password);
					
					new MDialogEditText(getActivity())
						.setTitle(ssid)
						.setDescription(description)
						.setOnClickOk(new MDialogEditText.IMDialogEditTextListener() {
							
							@Override
							public void onClickOk(String message) {
								
								// The list is read again when OK is pressed, so a rescan in
								// between could change which entry this position refers to.
								mAPSSID				= mScanResults.get(position).SSID;
								mAPCapabilities		= mScanResults.get(position).capabilities;	
								mAPPassword			= message;
								
								connectNecon();
							}
						})
						.show();
				}
			}
			
		});	
		
		((Button)v.findViewById(R.id.necon_regist_ap_4_back)).setOnClickListener(this);
		((Button)v.findViewById(R.id.necon_regist_ap_4_exit)).setOnClickListener(this);
		
		mTimeOutHandler = new Handler();
		
		return v;
	}
	
	@Override
	public void onDestroy() {
		
		unRegistMyReceiver(connectNeconApReceiver);
		unRegistMyReceiver(neconConnectedReceiver);
		unRegistMyReceiver(wifiConnectResultReceiver);
		unRegistMyReceiver(homeWifiConnectReceiver);
		
		// Message 0 is the only message used; removing it stops pending AP-join retries after the
		// fragment is gone.
		mNeconConnectHandler.removeMessages(0);
		
		if (mTimeOutHandler != null) {
			mTimeOutHandler.removeCallbacks(timeOutRunnable);
		}
		
		super.onDestroy();
	}

	

	/**
	 * Rebuilds mScanResults by insertion-sorting the raw scan on level, then dropping entries, and
	 * always notifies the adapter even when the scan is empty.
	 */
	public void getWIFIScanResult() throws Exception {
		 
		mScanResults.clear();
		 
		ArrayList<ScanResult> scanResults = app().wifi().getScanResult();
		
		ScanResult temp;
		
		 if (scanResults.isEmpty()) {
			 mAdapter.notifyDataSetChanged();
			 return;
		 }
		 
		 // Seeds the sorted list so the inner loop has at least one element to compare against.
		 mScanResults.add(scanResults.get(0));
		 
		 // sort by signal level, strongest first
		 for(int i=1;i<scanResults.size();i++) {
			 
			 temp = scanResults.get(i);
			 int sign = temp.level;
			 int size = mScanResults.size();
			 
			 // Inserts before the first weaker entry, otherwise appends at the end; equal levels
			 // go after existing ones, so levels -60, -40, -60 end up as -40, -60, -60.
			 for (int j=0;j<size;j++) {
				 
				 int level = mScanResults.get(j).level;
				 
				 if (level < sign) {
					 mScanResults.add(j, temp);
					 break;
				 }
				 
				 if (j == (size- 1)) {
					 mScanResults.add(temp);
				 }
			 }
		 }
		 
			// keep only named 2.4GHz networks that are not Necon APs
			for (int i = 0; i < mScanResults.size();) {
				
				ScanResult result = mScanResults.get(i);
				String SSID = result.SSID.toString();
				
				// Removes hidden SSIDs, any Necon AP by either prefix, and anything outside 2300
				// to 2600 MHz; the index only advances when nothing was removed, because remove
				// shifts the next item into slot i.
				if (SSID.isEmpty() 
						|| SSID.contains(getString(R.string.necon_ssid_prefix))
						|| SSID.contains(getString(R.string.necon_ssid_prefix_haan))
						|| (result.frequency > 2600 || result.frequency < 2300)){
					mScanResults.remove(i);
				} else {
					++i;
				}
			}
		
		 mAdapter.notifyDataSetChanged();
	 }

	 @Override
	public void onClick(View v) {
		
		final int id = v.getId();
		
		if (id == R.id.necon_regist_ap_4_back) {

			((NeconRegistAP0Activity)getActivity()).setPrevStep();

		} else if (id == R.id.necon_regist_ap_4_exit) {

			((NeconRegistAP0Activity)getActivity()).cancelStep();
		}	
	}
	 
	private void connectNecon() {
	
		registMyReceiver(connectNeconApReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		
		ScanResult necon = ((NeconRegistAP0Activity)getActivity()).getNeconAP();
		// Forgets any saved configuration for the device's AP before joining it, so the join in
		// connectNeconWIFI starts from a fresh configuration.
		app().wifi().removeSpecificWifi(necon.SSID);
		
		MLog.d("연결 스타트 : " + necon.SSID, necon.capabilities);
		
		mNeconConnectHandler.removeMessages(0);
		// Runs the first join attempt immediately; later attempts come from the 6000 ms delayed
		// message in connectNeconWIFI.
		mNeconConnectHandler.sendEmptyMessage(0);
	}
	
	
	public class WIFIAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		
		public WIFIAdapter() {
			
			mInflater = LayoutInflater.from(getActivity());
		}

		@Override
		public int getCount() {
			
			// One more than the results, for the add-network row that getItem returns as a string.
			return mScanResults.size() + 1;
		}
	
		@Override
		public Object getItem(int position) {
			
			if (position == getCount() - 1) {
				
				return getString(R.string.add_network);
				
			} else {	
				
				return mScanResults.get(position);
			}
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			
			if (convertView == null) {
				
				convertView = mInflater.inflate(R.layout.necon_regist_ap_3_select_wifi_row, parent, false);
				
				holder = new ViewHolder();
				
				holder.title				= (TextView)convertView.findViewById(R.id.necon_regist_manual_4_select_wifi_title);
				holder.text					= (TextView)convertView.findViewById(R.id.necon_regist_manual_4_select_wifi_text);
			
				convertView.setTag(holder);
				
			} else {
				
				holder = (ViewHolder)convertView.getTag();
			}
			
			ScanResult result;
			
			// For the last row getItem returns a String, so the ScanResult cast throws and the
			// catch fills the row with the add-network title and description instead.
			try {
			
				result = (ScanResult)getItem(position);
				
			} catch (Exception e) {
				
				// last row is the "add network" entry
				try {
				
					String title					= (String)getItem(position);
					
						holder.title.setText(title);
						holder.text.setText(getString(R.string.add_network_desc));
						
				} catch (Exception e2) {}
				
				return convertView;
			}
				
			String SSID =  result.SSID.toString();
			String capabilities = result.capabilities;
			
			int level = result.level;
			int percent = 0;
			
			// Maps dBm linearly onto 0 to 100 percent, clamped at both ends; for example -75 gives
			// (−75 + 100) × 2 = 50.
			if (level <= -100) {
				percent = 0;	
			} else if (level >= -50) {
				percent = 100;
			} else {
				percent = (level + 100) * 2;
			}
			
			SSID = SSID + " (" + percent + "%)";
			
			holder.title.setText(SSID);		
			holder.text.setText(capabilities);
			
			return convertView;
		}
		
		private class ViewHolder {
			
			TextView													title;
			TextView													text;
		}
	}
	
	
	/**
	 * Holds the fragment weakly so a pending delayed message does not keep it alive; each message
	 * triggers one connectNeconWIFI attempt.
	 */
	private static class NeconConnectHandler extends Handler {

		private final WeakReference<NeconRegistAP4SearchWIFI> mSelf;

		public NeconConnectHandler(NeconRegistAP4SearchWIFI self) {
			mSelf = new WeakReference<NeconRegistAP4SearchWIFI>(self);
		}

		@Override
		public void handleMessage(Message msg) {
			NeconRegistAP4SearchWIFI self = mSelf.get();
			
			if (self != null) {
				MLog.i("Timeout Retry");
				self.connectNeconWIFI();
			}
		}
	}
	
	/**
	 * 네콘 Wifi AP 에 연결, 네콘소켓 접속
	 */
	private BroadcastReceiver			connectNeconApReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			if(intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
	    	  
				NetworkInfo netInfo = intent.getParcelableExtra("networkInfo");
				
				if(netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
					
					String currentSSID = app().wifi().getSSID();
					MLog.d("ssid:" + currentSSID);
					
					// Only a connection whose SSID matches one of the Necon prefixes advances the
					// flow; other connectivity changes are ignored while retries continue.
					if (currentSSID.contains(getString(R.string.necon_ssid_prefix)) || currentSSID.contains(getString(R.string.necon_ssid_prefix_haan))) {
					
						// Cancels the scheduled retry so connectNeconWIFI does not start a second
						// join after the AP is reached.
						mNeconConnectHandler.removeMessages(0);
						
						MLog.i("1. 네콘 AP 접속 완료 SSID:" + currentSSID);
						
						unRegistMyReceiver(connectNeconApReceiver);
						
						registMyReceiver(neconConnectedReceiver, new IntentFilter("com.teltevex.necon.ACTION_CONNECTED"));
						app().connectNecon(app().wifi().getHostIP(), NECON_PORT);
						app().showProgressDialog(getActivity(), R.string.connecting_with_the_necon, true);
					}
				}
			}
		}
	};
	
	
	/**
	 * 네콘 소켓 연결 결과
	 */
	private BroadcastReceiver			neconConnectedReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent.getAction().equals("com.teltevex.necon.ACTION_CONNECTED")) {
				
				app().dismissDialog();
				
				Bundle bundle = intent.getExtras();
				
				boolean result = bundle.getBoolean("CONNECT_RESULT");
				
				if (result) {
					
					MLog.i("2. 네콘 소켓 연결 성공 SSID PW전달");
					
					unRegistMyReceiver(neconConnectedReceiver);
					registMyReceiver(wifiConnectResultReceiver, new IntentFilter("com.teltevex.necon.ACTION_WIFI_CONNECT"));
					
					// The buyer code resource is converted to hex before being packed with the
					// home SSID, password and mUID into the packet sent to the device.
					String buyerCode = Utils.decToHex(getString(R.string.buyer_code));
					MLog.i("hex buyer Code : " + buyerCode);
					app().send(app().neconJNI().wifiConnect(mAPSSID, mAPPassword, mUID, buyerCode));
					

					// If no result broadcast arrives within 2000 ms, timeOutRunnable sends a
					// result of 00, so the flow proceeds as if the device accepted the
					// credentials.
					mTimeOutHandler.postDelayed(timeOutRunnable, 2000);
					
				} else {
					
					MLog.i("2. 네콘 소켓 연결 실패");
					
					// Post-increment compares the old count, so with a limit of 15 the 17th
					// consecutive failure gives up and returns to the previous step.
					if (mNeconSocketConnectCount++ > NECON_SOCKET_CONNECT_COUNT) {
						
						app().showToast(getActivity(), R.string.connect_fail);
						unRegistMyReceiver(neconConnectedReceiver);
						
						((NeconRegistAP0Activity)getActivity()).setPrevStep();
						
					} else {
						
						// Still on the device's AP, so only the socket is retried after a 500 ms
						// pause; otherwise the AP join is restarted from the first stage.
						if (app().wifi().getSSID().contains(getString(R.string.necon_ssid_prefix))
								|| app().wifi().getSSID().contains(getString(R.string.necon_ssid_prefix_haan))) {
							
							MLog.i("2-2. 연결 재시도 " + mNeconSocketConnectCount);
							
							try {
								app().showProgressDialog(getActivity(), R.string.connecting_with_the_necon, true);
								Thread.sleep(500);
							} catch (Exception e) {}
							
							app().connectNecon(app().wifi().getHostIP(), NECON_PORT);
							
						} else {
							
							MLog.i("2-1. 만약 네콘이 아니면 다시 네콘 WIFI 연결");
							
							// Goes back to the first stage: swaps receivers and restarts the join
							// loop at once.
							unRegistMyReceiver(neconConnectedReceiver);
							registMyReceiver(connectNeconApReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
							
							mNeconConnectHandler.removeMessages(0);
							mNeconConnectHandler.sendEmptyMessage(0);
						}
					}
				}
			}
		}
	};
	
	
	/**
	 * 네콘 결과 수신 대기
	 */
	private BroadcastReceiver			wifiConnectResultReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(intent.getAction().equals("com.teltevex.necon.ACTION_WIFI_CONNECT")) {
				
				// A real result cancels the fallback that would otherwise broadcast 00.
				mTimeOutHandler.removeCallbacks(timeOutRunnable);
				
				app().disconnectNecon();
				
				Bundle bundle = intent.getExtras();
				
				String result = bundle.getString("WIFI_CONNECT");
				MLog.i("4. SET WIFI CONNECT RESULT : " + result);
			
				/**
				 * WIFI 접속 결과 Result code
				 *	00 : 접속성공
				 *	07 : 센서 페어링번호 매칭 실패
				 */
				
				
				if (result.equals("00")) {
				
					unRegistMyReceiver(wifiConnectResultReceiver);
					registMyReceiver(homeWifiConnectReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
					
					// On success the phone joins the home network and drops the saved
					// configurations for both Necon prefixes; progress continues in
					// homeWifiConnectReceiver on the next connectivity change.
					app().wifi().connectSelectWifi(mAPSSID, mAPCapabilities, mAPPassword);
					
					app().wifi().removeSpecificWifi(getString(R.string.necon_ssid_prefix));
					app().wifi().removeSpecificWifi(getString(R.string.necon_ssid_prefix_haan));
					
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
	 * 5. Home Wifi AP 에 연결
	 */
	private BroadcastReceiver			homeWifiConnectReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			if(intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
	    	  
				NetworkInfo netInfo = intent.getParcelableExtra("networkInfo");
				if(netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
					
					// A connection with no readable SSID is ignored, leaving the receiver
					// registered for the next change.
					if (app().wifi().getSSID() == null) {
						return ;
					}
					
					getActivity().unregisterReceiver(homeWifiConnectReceiver);
					
					MLog.i("5. AP에 성공적으로 접속 완료");
					((NeconRegistAP0Activity) getActivity()).setNextStep();
				}
			}
		}
	};
	
	
	private void connectNeconWIFI() {

		// Counted before the check, so with a limit of 10 the 11th attempt fails and returns to
		// the previous step.
		mNeconWiFiConnectCount++;
		
		app().dismissDialog();
		
		if (mNeconWiFiConnectCount > NECON_WIFI_CONNECT_COUNT) {
			
			app().showToast(getActivity(), R.string.connect_fail);
			unRegistMyReceiver(connectNeconApReceiver);
			
			try {
				((NeconRegistAP0Activity)getActivity()).setPrevStep();
			} catch (Exception e) {}
			return;
		}
		
		boolean retrySocketConnect = false;
		
		// If the phone is already on the device's AP, this skips joining and goes straight to the
		// socket stage, the same way connectNeconApReceiver does.
		if (app().wifi().isWIFIConnected()) {
			
			String currentSSID = app().wifi().getSSID();
			
			if (currentSSID.contains(getString(R.string.necon_ssid_prefix)) || currentSSID.contains(getString(R.string.necon_ssid_prefix_haan))) {
							
				MLog.i("1. 네콘 AP 접속 완료 SSID:" + currentSSID);
				
				unRegistMyReceiver(connectNeconApReceiver);
				registMyReceiver(neconConnectedReceiver, new IntentFilter("com.teltevex.necon.ACTION_CONNECTED"));
				
				app().connectNecon(app().wifi().getHostIP(), NECON_PORT);
				app().showProgressDialog(getActivity(), R.string.connecting_with_the_necon, true);
				retrySocketConnect = true;
			}
		} 
		
		// Otherwise joins the device's AP with the fixed password and schedules another attempt in
		// 6000 ms, which connectNeconApReceiver cancels once the AP is reached.
		if (retrySocketConnect == false) {
			app().wifi().connectSelectWifi(((NeconRegistAP0Activity)getActivity()).getNeconAP(), NECON_PASSWORD);
			mNeconConnectHandler.removeMessages(0);
			mNeconConnectHandler.sendEmptyMessageDelayed(0, 6000);
			app().showProgressDialog(getActivity(), R.string.connecting_with_the_necon, true);
		}
	}
	

	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		// Acts only while the fragment's view is shown; hiding unregisters every stage's receiver
		// and closes the dialog, showing rescans networks.
		if (isVisible()) {
			
			if (!isVisibleToUser) {
				
				unRegistMyReceiver(connectNeconApReceiver);
				unRegistMyReceiver(neconConnectedReceiver);
				unRegistMyReceiver(wifiConnectResultReceiver);
				unRegistMyReceiver(homeWifiConnectReceiver);
				
				app().dismissDialog();
				
			} else {
				
				try {
					getWIFIScanResult();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Each new visit gets the full retry budget for both the socket and the AP join.
				mNeconSocketConnectCount = 0;
				mNeconWiFiConnectCount = 0;
			}
		}
	}
	
	
	/**
	 * Fallback result used when the device does not answer in time; it goes through the same
	 * broadcast path as a real result.
	 */
	private Runnable timeOutRunnable = new Runnable() {

		@Override
		public void run() {
			
			Intent intent = new Intent("com.teltevex.necon.ACTION_WIFI_CONNECT");
			intent.putExtra("WIFI_CONNECT", "00");
			getActivity().sendBroadcast(intent);
		}
	};
	
	
	/**
	 * Exceptions are swallowed so any receiver can be unregistered whether or not its stage is
	 * currently registered, as onDestroy and setUserVisibleHint do for all four.
	 */
	private void unRegistMyReceiver(BroadcastReceiver receiver) {

		try {
			
			getActivity().unregisterReceiver(receiver);
			
		} catch (Exception e) {}
	}
	
	private void registMyReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		
		getActivity().registerReceiver(receiver, filter);
	}
	
}
