/*
 * Shows a percentage that rises once per second while polling the server for the station's
 * registration status, then hands the outcome to the hosting NeconRegistAP0Activity.
 * setUserVisibleHint starts both loops through init when the page becomes visible and stops them
 * through out when it is hidden; onDestroy also calls out. The timer advances the wizard after its
 * 100th tick, about 100 seconds. The poll first fires after 12 seconds and repeats every 4 seconds
 * while the status is pending or the request fails. A definite status records the install result
 * and jumps to the last page.
 */
package com.teltevex.necon.necon;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NeconRegistAP5Connecting extends AbstractFragment{
	/**
	 * Each run adds 1 and reschedules itself one second later. Starting from 0, the 100th run
	 * shows "100 / 100%", passes the >99 test and calls setNextStep instead of posting again.
	 */
	private Runnable mTimerRunnable = new Runnable()	{
		@Override
		public void run() {
			mPercent++;
			mPercentText.setText(mPercent+" / 100%");
			if(mPercent>99){
				((NeconRegistAP0Activity)getActivity()).setNextStep();
			}else{
				mTimerHandler.postDelayed(mTimerRunnable, 1000);
			}
		}
		
	};
	/**
	 * Wraps checkInstallResult so that the same instance can be posted for later polls and removed
	 * again in out.
	 */
	private Runnable mRequestRunnable = new Runnable() {
		@Override
		public void run() {
			checkInstallResult();
		}
	};
	private Handler mTimerHandler;
	private Handler mRequestHandler;
	private int mPercent;
	private TextView mPercentText;
	/**
	 * Sent as cnt with each poll and incremented after it is formatted, so the first request sends
	 * 1, the next 2, and so on; init resets it to 1.
	 */
	private int mInstallResultCount=1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);		
		View root = inflater.inflate(R.layout.necon_regist_ap_5_connecting, container, false);
		mPercentText = (TextView)root.findViewById(R.id.necon_regist_ap_5_percent);
		return root;
	}
	
	/**
	 * Runs each time the page becomes visible, so each visit restarts the counter at 0 and the
	 * poll count at 1, and creates new Handlers on the calling thread.
	 */
	private void init(){
		mPercent = 0;
		mTimerHandler = new Handler();
		mTimerHandler.postDelayed(mTimerRunnable, 1000);
		
		mInstallResultCount = 1;
		mRequestHandler = new Handler();
		// The first status poll waits 12 seconds, while the percentage timer keeps running
		// independently.
		mRequestHandler.postDelayed(mRequestRunnable, 12000);
		
	}
	
	@Override
	public void onDestroy() {
		out();
		super.onDestroy();
	}
	
	/**
	 * Cancels any pending tick and poll, and a status request still waiting for its answer. The
	 * handlers are null until init has run, and the catch absorbs that.
	 */
	private void out(){
		try{mTimerHandler.removeCallbacks(mTimerRunnable);}catch(Exception e){}
		try{mRequestHandler.removeCallbacks(mRequestRunnable);}catch(Exception e){}
		app().cancelPendingRequests("get_station_reg_status.php");
	}
	
	
	// Polls the server for the station's registration status
	private void checkInstallResult(){
		app().showProgressDialog(getActivity(), null, false);
		String url =app().serverURL() +"get_station_reg_status.php";
		MLog.i(url);
		StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				MLog.i(response);
				try {
					JSONObject json = new JSONObject(response.toString());
					String result = json.getString("rcode");
					// An rcode of "0" carries a status to inspect, and "1" means the station is
					// already registered. Any other rcode ends polling without a retry and leaves
					// the timer to advance the wizard.
					if(result.equals("0")){
						String status = json.getJSONObject("data").getString("status");
						// A status of "0" or empty means not yet decided, so poll again in 4
						// seconds. "1", "2" and "3" map to SUCCESS, UPNP and LOCAL. Any other
						// value stops polling.
						if(status.equals("0") || status.isEmpty() || status==null){
							mRequestHandler.postDelayed(mRequestRunnable, 4*1000);
						}else if(status.equals("1")){
							((NeconRegistAP0Activity)getActivity()).setInstallResult(NeconRegistAP0Activity.INSTALL_RESULT_SUCCESS);
							((NeconRegistAP0Activity)getActivity()).setLastStep();
						}else if(status.equals("2")){
							((NeconRegistAP0Activity)getActivity()).setInstallResult(NeconRegistAP0Activity.INSTALL_RESULT_UPNP);
							((NeconRegistAP0Activity)getActivity()).setLastStep();
						}else if(status.equals("3")){
							((NeconRegistAP0Activity)getActivity()).setInstallResult(NeconRegistAP0Activity.INSTALL_RESULT_LOCAL);
							((NeconRegistAP0Activity)getActivity()).setLastStep();
						}
					}else if(result.equals("1")){
						((NeconRegistAP0Activity)getActivity()).setInstallResult(NeconRegistAP0Activity.INSTALL_RESULT_REGISTERED);
						((NeconRegistAP0Activity)getActivity()).setLastStep();
					}
				} catch (JSONException e) {
					// An unreadable body also ends polling, but the dialog below is still
					// dismissed.
					e.printStackTrace();
				}
				app().dismissDialog();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				app().dismissDialog();
				app().showToast(getActivity(), R.string.failed_to_connect_to_server);
				
				// A network or server error only shows a toast; polling goes on every 4 seconds
				// until the page is hidden or destroyed.
				mRequestHandler.postDelayed(mRequestRunnable, 4*1000);
			}
		}){
			@Override
			protected Map<String, String> getParams(){
				String stationID = ((NeconRegistAP0Activity)getActivity()).getNeconStationID();
				// The server expects the bare ID, so a prefix is stripped: "NECON_1234" becomes
				// "1234".
				if(stationID.contains("NECON")){
					stationID = stationID.replace("NECON_", "");
				}else if(stationID.contains("HAAN")){
					stationID = stationID.replace("HAAN_", "");
				}
				// With sid 1234 and the first poll this yields "uid=<uid>&sid=1234&cnt=1", and the
				// field then becomes 2.
				String data = String.format(Locale.US, "uid=%s&sid=%s&cnt=%s", mUID, stationID, mInstallResultCount++);
				Map<String, String> params = new HashMap<String, String>();
				// The whole query travels encrypted with the application key as the single POST
				// field p.
				params.put("p", Utils.encrypt(data, app().encryptKey()));
				return params;
			}
		};
		// The tag matches the one out cancels, so hiding the page drops any request still in
		// flight.
		app().addToRequestQueue(request, "get_station_reg_status.php");
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// isVisible is false until the view is attached, so hints that arrive before the page is
		// shown start nothing.
		if (this.isVisible()){
			if(isVisibleToUser){
				init();
			}else{
				out();
				// out does not close the progress dialog, so it is closed here when the page is
				// hidden mid-request.
				app().dismissDialog();
			}
		}
	}
}
