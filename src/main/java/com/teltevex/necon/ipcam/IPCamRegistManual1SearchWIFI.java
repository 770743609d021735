/*
 * Lists nearby WIFI networks, lets the user pick one, and connects the device to it before the
 * wizard moves on. startScan registers mScanReceiver, starts a scan and shows a progress dialog.
 * When results arrive, the receiver unregisters itself, and getWIFIScanResult rebuilds
 * mScanResults, which WIFIAdapter renders. A tap advances at once if the device is already on that
 * SSID. Otherwise it registers apConnectReceiver and connects using a saved configuration or a
 * typed password. On CONNECTED to that SSID, the receiver unregisters and the wizard advances five
 * seconds later. Receivers and pending callbacks are cleared on destroy, and the connect receiver
 * is also cleared when the page is hidden.
 */
package com.teltevex.necon.ipcam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.views.MDialogEditText;

import java.util.ArrayList;

public class IPCamRegistManual1SearchWIFI extends AbstractFragment implements OnClickListener {

	/**
	 * Shared with WIFIAdapter, which reads it directly; rebuilt in place by getWIFIScanResult.
	 */
	private ArrayList<ScanResult> mScanResults;

	private WIFIAdapter mAdapter;
	private ListView mListView;
	/**
	 * The network picked by the user; it is set before apConnectReceiver is registered because
	 * that receiver reads its SSID.
	 */
	private ScanResult mWIFIAP;
	/**
	 * Posts the delayed steps after connecting; onDestroy clears it so they cannot run after the
	 * fragment is gone.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Receives the finished WIFI AP scan.
	 */
	private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				MLog.i("WIFI AP \uc2a4\uce94 \uc644\ub8cc");

				try {
					// Unregisters itself so later scan broadcasts do not rebuild the list;
					// startScan registers it again on refresh. A failure, such as the receiver
					// already being gone, is only logged.
					getActivity().unregisterReceiver(mScanReceiver);
				} catch (Exception e) {					
					MLog.w(Log.getStackTraceString(e));
				}
				getWIFIScanResult();

				app().dismissDialog();
			}
		}
	};

	/**
	 * Waits until the device is connected to the selected AP, then moves to the next step.
	 */
	private BroadcastReceiver apConnectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) == false)
				return;

			NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			// Connectivity broadcasts without network info are ignored.
			if (info == null) {
				return;

			} else if (info.getState() == NetworkInfo.State.CONNECTED) {
				String ssid = app().wifi().getSSID();

				// Accepts the current SSID with or without surrounding double quotes, so "Home"
				// and Home both match a picked network named Home.
				if (ssid != null && (ssid.equals("\"" + mWIFIAP.SSID + "\"") || ssid.equals(mWIFIAP.SSID))) {
					MLog.i("CAM\uc774 \uc5f0\uacb0\ub418\uc5b4 \uc788\ub294 AP \uc811\uc18d \uc644\ub8cc SSID:" + ssid);
					// Unregistered first so later connectivity broadcasts cannot schedule a second
					// advance.
					unRegistAllReceivers(apConnectReceiver);
					
					// Shows the dialog at 0.5 s; the runnable below dismisses it at 5 s and
					// advances, so the dialog stays up for about 4.5 s.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							app().showProgressDialog(getActivity(), null, false);
						}
					}, 500L);
					
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							MLog.d("\ub2eb\ud798");
							app().dismissDialog();
							
							((IPCamRegistManual0Activity) getActivity()).setNextStep();
						}
					}, 5000L);
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View root = inflater.inflate(R.layout.ipcam_regist_lan_2_search_wifi, container, false);

		mAdapter = new WIFIAdapter();
		// Created before setAdapter and startScan, because the adapter's getCount and the scan
		// receiver both use it.
		mScanResults = new ArrayList<ScanResult>();
		
		mListView = (ListView) root.findViewById(R.id.ipcam_regist_lan_2_list);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				app().showProgressDialog(getActivity(), null, false);
				MLog.i("\ud604\uc7ac \uc5f0\uacb0 SSID:" + app().wifi().getSSID(), "\uc120\ud0dd\ud55c SSID:" + mScanResults.get(position).SSID);
				final String ssid = mScanResults.get(position).SSID;
				
				// Uses the same quoted or bare SSID match as apConnectReceiver; the else branch
				// advances without any connection attempt.
				if (!app().wifi().getSSID().equals("\"" + ssid + "\"") && !app().wifi().getSSID().equals(ssid)) {
					MLog.i("\ud574\ub2f9 \uacf5\uc720\uae30\uc5d0 \uc548\ubd99\uc5b4 \uc788\uc74c");
					mWIFIAP = mScanResults.get(position);
					// Registered before the connect call so that the CONNECTED broadcast the call
					// may trigger is not missed.
					getActivity().registerReceiver(apConnectReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
					
					// A false result means no saved configuration was used, so the progress dialog
					// is closed and the user is asked for a password.
					if (app().wifi().connectExistAP(ssid) == false) {						
						app().dismissDialog();
						MLog.i("\uc720\uc800\uc758WIFI \ub9ac\uc2a4\ud2b8\uc5d0 \uc5c6\ub2e4\uba74 \ud328\uc2a4\uc6cc\ub4dc \ubc1b\uc740\ub4a4 \uc811\uc18d");
						final String wifiTitle = mScanResults.get(position).SSID;
						final String msg = getString(R.string.input_password);
						new MDialogEditText(getActivity()).setTitle(wifiTitle).setDescription(msg).setOnClickOk(new MDialogEditText.IMDialogEditTextListener() {
							@Override
							public void onClickOk(String value) {
								app().showProgressDialog(getActivity(), null, false);
								app().wifi().connectSelectWifi(mScanResults.get(position), value);
							}
						}).show();
					} else {
						app().showProgressDialog(getActivity(), null, false);
						MLog.i("\uc720\uc800\uc758 WIFI\ub9ac\uc2a4\ud2b8\uc5d0 \uc774\ubbf8 \uc800\uc7a5\ub418\uc5b4 \uc788\ub2e4\uba74 \uc811\uc18d");
					}
				} else {
					MLog.i("\ud574\ub2f9 \uacf5\uc720\uae30\uc5d0 \ubd99\uc5b4 \uc788\uc74c");
					((IPCamRegistManual0Activity) getActivity()).setNextStep();
				}
			}
		});
		
		Button btnBack = (Button) root.findViewById(R.id.ipcam_regist_lan_2_back);
		btnBack.setOnClickListener(this);
		Button btnRefresh = (Button) root.findViewById(R.id.ipcam_regist_lan_2_referesh);
		btnRefresh.setOnClickListener(this);

		// Scans as soon as the view exists, so the list fills on first display.
		startScan();

		return root;
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		// Both receivers are unregistered through the helper, which ignores receivers that are not
		// registered.
		unRegistAllReceivers(mScanReceiver);
		unRegistAllReceivers(apConnectReceiver);
		super.onDestroy();
	}

	/**
	 * Starts a WIFI AP scan.
	 */
	public void startScan() {
		MLog.i("START WIFI SCAN");
		getActivity().registerReceiver(mScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		app().wifi().startScan();
		app().showProgressDialog(getActivity(), null, true);
	}

	/**
	 * Loads the scanned WIFI APs into the list.
	 */
	public void getWIFIScanResult() {
		// Clears the list before refilling it, so each scan replaces the previous one and does not
		// add to it.
		mScanResults.clear();
		ArrayList<ScanResult> results = app().wifi().getScanResult();
		
		// The first result always stays at the top of the list
		if (!results.isEmpty())
			mScanResults.add(results.get(0));	
		
		// Starts at 1 because the first result was added above; the SSID filter below applies only
		// to the later results.
		for (int i = 1; i < results.size(); i++) {
			ScanResult res = results.get(i);

			// Skip camera APs and networks without an SSID
			if (res.SSID.contains(getString(R.string.necon_ssid_prefix)) 
					|| res.SSID.contains(getString(R.string.necon_ssid_prefix_haan))
					|| res.SSID.isEmpty() == true)
				continue;

			// Levels are negative dBm values, so a higher number means a stronger signal.
			int level = res.level;			
			int size = mScanResults.size();

			// Insert sorted by signal strength
			for (int j = 0; j < size; j++) {
				if (mScanResults.get(j).level < level) {
					mScanResults.add(j, res);
					break;
				} else if (j == size - 1) {
					mScanResults.add(res);
				}
			}
		}

		// Needed because the adapter reads mScanResults directly and does not learn of changes
		// otherwise.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ipcam_regist_lan_2_back:
			((IPCamRegistManual0Activity) getActivity()).setPrevStep();
			break;
		case R.id.ipcam_regist_lan_2_referesh:
			// Refresh registers the scan receiver again and starts a new scan.
			startScan();
			break;
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Acts only once the view is showing; before onCreateView, the hint change does nothing.
		if (isVisible()) {
			if (isVisibleToUser) {
				startScan();
			} else {
				// Leaving the page drops the connect receiver, so a connection made later cannot
				// advance the wizard from another page.
				unRegistAllReceivers(apConnectReceiver);
				app().dismissDialog();
			}
		}
	}

	/**
	 * unregisterReceiver throws for a receiver that is not registered; swallowing that lets
	 * callers run this for either receiver at any time.
	 */
	private void unRegistAllReceivers(BroadcastReceiver receiver) {
		try {
			getActivity().unregisterReceiver(receiver);
		} catch (Exception e) {
		}
	}

	public class WIFIAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public WIFIAdapter() {
			// Built in onCreateView, so the activity is attached when the inflater is fetched.
			mInflater = LayoutInflater.from(getActivity());
		}

		public int getCount() {
			return mScanResults.size();
		}

		public Object getItem(int position) {
			return mScanResults.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Reuses the row and its ViewHolder when the list recycles a view, and inflates only
			// for new rows.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.necon_regist_ap_3_select_wifi_row, parent, false);
				holder = new ViewHolder();

				holder.title = (TextView) convertView.findViewById(R.id.necon_regist_manual_4_select_wifi_title);
				holder.text = (TextView) convertView.findViewById(R.id.necon_regist_manual_4_select_wifi_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ScanResult result = mScanResults.get(position);
			String scanSSID = result.SSID.toString();
			String scanCap = result.capabilities;
			int level = result.level;
			// Signal strength in percent: -100 dBm or less is 0, -50 dBm or more is 100
			int str = 0;
			if (level <= -100) {
				str = 0;
			} else if (level >= -50) {
				str = 100;
			} else {
				// Linear between the two limits, for example -65 dBm gives (-65 + 100) * 2 = 70,
				// shown as " (70%)".
				str = (level + 100) * 2;
			}

			String strStr = " (" + str + "%)";

			// The network the device is on now is shown in bold, matched in quoted or bare form.
			if (app().wifi().getSSID().equals("\"" + scanSSID + "\"") || app().wifi().getSSID().equals(scanSSID)) {
				holder.title.setText(Html.fromHtml("<b>" + scanSSID + "     " + strStr + "</b>"));
				holder.text.setText(Html.fromHtml("<b>" + scanCap + "</b>"));
			} else {
				holder.title.setText(scanSSID + strStr);
				holder.text.setText(scanCap);
			}

			return convertView;
		}

		private class ViewHolder {
			TextView title;
			TextView text;
		}
	}
}
