/*
 * A wizard step that lists nearby access points whose SSID contains either necon prefix and whose
 * frequency lies from 2300 to 2600 MHz. Tapping an entry passes its ScanResult and derived station
 * ID to the host NeconRegistAP0Activity and advances. A scan starts on the refresh button or when
 * the page becomes visible. startScan shows a progress dialog, registers a receiver and requests a
 * scan, and the receiver unregisters itself and calls updateWIFIList to filter the results,
 * refresh the adapter and dismiss the dialog. onPause, or being hidden, unregisters the receiver
 * and dismisses the dialog. mScanResult is shared by the filter, the adapter and the click
 * handler.
 */
package com.teltevex.necon.necon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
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

import java.util.ArrayList;

public class NeconRegistAP3SearchNecon extends AbstractFragment implements View.OnClickListener{

	private WIFIAdapter		mAdapter;
	private ListView		mListView;
	private ArrayList<android.net.wifi.ScanResult>		mScanResult;
			
	Button btnScanStart;
	Button btnScanStop;
	String result = "";
    
    
    @Override
    public void onPause(){
    	unRegistEvents();
    	
    	super.onPause();
    }

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
    	
    	View v = inflater.inflate(R.layout.necon_regist_ap_3_search_necon, container, false);
    	
        // Created before the adapter, whose getCount reads this list.
        mScanResult = new ArrayList<android.net.wifi.ScanResult>();
    	mAdapter = new WIFIAdapter();
    	mListView = (ListView)v.findViewById(R.id.necon_regist_ap_3_list);
    	mListView.setAdapter(mAdapter);
    	// The second setNeconStationID call replaces the first, so the stored ID is the SSID with
    	// both prefixes removed.
    	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				((NeconRegistAP0Activity)getActivity()).setNeconAP(mScanResult.get(pos));
				((NeconRegistAP0Activity)getActivity()).setNeconStationID( mScanResult.get(pos).SSID.replace(getString(R.string.necon_ssid_prefix), ""));
				((NeconRegistAP0Activity)getActivity()).setNeconStationID( mScanResult.get(pos).SSID.replace(getString(R.string.necon_ssid_prefix_haan), "").replace(getString(R.string.necon_ssid_prefix), ""));
				((NeconRegistAP0Activity)getActivity()).setNextStep();
				
			}});
    	
    	((Button)v.findViewById(R.id.necon_regist_ap_3_cancel)).setOnClickListener(this);
    	((Button)v.findViewById(R.id.necon_regist_ap_3_referesh)).setOnClickListener(this);

        return v;
    }
    
	public void startScan() {
		MLog.i("START WIFI SCAN");
        
		mAdapter.notifyDataSetChanged();
        app().showProgressDialog(getActivity(), null, true);
        // Registered before the scan is requested, so the result broadcast cannot arrive unheard.
        getActivity().registerReceiver(mScanReceiver, new IntentFilter (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        app().wifi().startScan();
	}
	
	private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            	MLog.i("1. WIFI AP 스캔 완료");
            	// One result per startScan; the later unregister in unRegistEvents then throws,
            	// and that is caught there.
            	getActivity().unregisterReceiver(mScanReceiver);
                updateWIFIList();
            }
        }
    };

    
	public void updateWIFIList() {
		mScanResult.clear();
		// The field is reassigned to a fresh copy, which the adapter sees because it reads the
		// field on each call.
		mScanResult = new ArrayList<android.net.wifi.ScanResult>(app().wifi().getScanResult());
		
		int i=0;
		// The index advances only when an entry is kept, because remove shifts later entries down;
		// 2412 MHz is kept, while 5180 MHz and 2299 MHz are removed.
		while(i<mScanResult.size()){
			ScanResult scanres = mScanResult.get(i);
			if( (!scanres.SSID.contains(getString(R.string.necon_ssid_prefix)) && !scanres.SSID.contains(getString(R.string.necon_ssid_prefix_haan)))	// 네컨이 아니거나 
					|| scanres.frequency > 2600 || scanres.frequency < 2300){																			// 2.4G 가 아님
				mScanResult.remove(i);
			}else{
				i++;
			}
		}
		mAdapter.notifyDataSetChanged();
		app().dismissDialog();
	}
	

	
    @Override 
    public void onClick(View v) {
    	int id = v.getId();
    	if (id == R.id.necon_regist_ap_3_cancel) {
    		((NeconRegistAP0Activity)getActivity()).setPrevStep();
    	} else if (id == R.id.necon_regist_ap_3_referesh) {
    		startScan();
    	}
    }

    //처음 들어왔을 때 & 뒤로갔다 왔다 할 때 가 다르다
    @Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// isVisible() is false until the view is added and shown, so a hint that arrives before
		// that starts no scan here.
		if( isVisible() ){
			if (isVisibleToUser) {
				startScan();
			}else{
				unRegistEvents();
			}
		}
	}
	
	private void unRegistEvents(){
		// Throws when the receiver is not registered, for example after a result was already
		// handled; the exception is only logged.
		try{getActivity().unregisterReceiver(mScanReceiver);}
		catch(Exception e){MLog.w(e.toString());}
        
		app().dismissDialog();
	}
		
	
	public class WIFIAdapter extends BaseAdapter{
		private LayoutInflater mInflater = null;
		public WIFIAdapter(){
			mInflater = LayoutInflater.from(getActivity());
		}
		
		@Override
		public int getCount() {
			return mScanResult.size();
		}
		@Override
		public Object getItem(int pos) {
			return mScanResult.get(pos);
		}
		@Override
		public long getItemId(int pos) {
			return pos;
		}
		@Override
		public View getView(int pos, View row, ViewGroup parent) {
			ViewHolder holder;
			// A null row is inflated and tagged with its holder, and a recycled row reuses the
			// holder from its tag.
			if(row == null){
				row = mInflater.inflate(R.layout.necon_regist_wps_3_select_necon_row, parent, false);
				holder = new ViewHolder();
				holder.textView	= (TextView)row.findViewById(R.id.necon_regist_auto_3_select_necon_row_text);  
				
				row.setTag(holder);

			} else{
				holder = (ViewHolder)row.getTag();
			}
			
			// Every row gets the same station icon, and only the SSID text differs.
			holder.textView.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(getActivity(), R.drawable.gnb_icon_station_off), null, null, null);
			holder.textView.setText(mScanResult.get(pos).SSID.toString());
			
			return row;
		}
		
		private class ViewHolder{
			public TextView	textView;
		}
	}
	

}
