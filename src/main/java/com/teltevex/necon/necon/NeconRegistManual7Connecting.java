/*
 * Shows a progress counter that climbs once a second while polling the server for this station's
 * registration status, and moves the parent activity on when either one finishes. Each time the
 * page becomes visible, init starts both timers. The counter ticks until it passes 99 and then
 * calls setNextStep. Each poll either posts itself again after 4 seconds or records an install
 * result and jumps the activity to its last step. out stops both handlers and cancels the pending
 * request, both when the page is hidden and when it is destroyed. mInstallResultCount numbers the
 * polls sent during one visit.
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

public class NeconRegistManual7Connecting extends AbstractFragment {
	private TextView mPercentText;
	private int mPercent;
	private Handler mTimerHandler, mRequestHandler;
	
	/**
	 * Each tick posts the next one a second later, so the counter reaches 100 after about 100
	 * seconds. At that tick 100 > 99, so it calls setNextStep and stops rescheduling. This is how
	 * the step moves on when no final status ever arrives.
	 */
	private Runnable mTimerRunnable = new Runnable() { public void run() { mPercent++; mPercentText.setText(String.valueOf(mPercent) + " / " + "100%"); if (mPercent > 99) ((NeconRegistManual0Activity)getActivity()).setNextStep(); else mTimerHandler.postDelayed(mTimerRunnable, 1000L); } };
	private Runnable mRequestRunnable = new Runnable() { public void run() { checkInstallResult(); } };
	
	/**
	 * Sent as cnt with each poll and reset to 1 by init, so the first poll of every visit sends
	 * cnt=1.
	 */
	private int mInstallResultCount = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container,savedInstanceState);
		View view = inflater.inflate(R.layout.necon_regist_ap_5_connecting, container, false);
		mPercentText = (TextView)view.findViewById(R.id.necon_regist_ap_5_percent);
        return view;
    }
	
	/**
	 * The counter's first tick waits 1 second and the first status poll waits 12 seconds. The
	 * handlers are created here, so they stay null until the page has been shown once.
	 */
	private void init() {
		mPercent = 0;
		mTimerHandler = new Handler();
		mTimerHandler.postDelayed(mTimerRunnable, 1000L);
		
		mInstallResultCount = 1;
		mRequestHandler = new Handler();
		mRequestHandler.postDelayed(mRequestRunnable, 12000L);
	}
	
	@Override
	public void onDestroy() {
		out();
		super.onDestroy();
	}
	
	/**
	 * Each try/catch covers a handler that is still null because init never ran. An example is
	 * onDestroy on a page that was never shown. The cancel tag must match the one used in
	 * addToRequestQueue.
	 */
	private void out() {
		try { mTimerHandler.removeCallbacks(mTimerRunnable); } catch(Exception e) {}
		try { mRequestHandler.removeCallbacks(mRequestRunnable); } catch(Exception e) {}
		app().cancelPendingRequests("get_station_reg_status.php");
	}
	@SuppressWarnings("deprecation")
	private void checkInstallResult() {
		app().showProgressDialog(getActivity(), null, false);
		String url = app().serverURL() + "get_station_reg_status.php";
		MLog.i(url);
		StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() { 
            @Override
            public void onResponse(String response) {
                MLog.i(response);
				try {
					JSONObject responseObject = new JSONObject(response.toString());
					String rcode = responseObject.getString("rcode");
					// Only rcode "0" carries a status to read, and "1" records REGISTERED. Any
					// other rcode posts no retry, so only the counter can still move the step on.
					if (rcode.equals("0")) {
						JSONObject data = responseObject.getJSONObject("data");
						String status = data.getString("status");
						// Status "0" or empty means the server has no result yet, so the poll runs
						// again in 4 seconds. Statuses 1, 2 and 3 map to SUCCESS, UPNP and LOCAL.
						// Any other value stops polling.
						if (status.equals("0") || status.isEmpty() || status == null)
							mRequestHandler.postDelayed(mRequestRunnable, 4000L);
						else if (status.equals("1")) {
							((NeconRegistManual0Activity)getActivity()).setInstallResult(NeconRegistManual0Activity.INSTALL_RESULT_SUCCESS);
							((NeconRegistManual0Activity)getActivity()).setLastStep();
						} else if (status.equals("2")) {
							((NeconRegistManual0Activity)getActivity()).setInstallResult(NeconRegistManual0Activity.INSTALL_RESULT_UPNP);
							((NeconRegistManual0Activity)getActivity()).setLastStep();
						} else if (status.equals("3")) {
							((NeconRegistManual0Activity)getActivity()).setInstallResult(NeconRegistManual0Activity.INSTALL_RESULT_LOCAL);
							((NeconRegistManual0Activity)getActivity()).setLastStep();
						}
					} else if (rcode.equals("1")) {
						((NeconRegistManual0Activity)getActivity()).setInstallResult(NeconRegistManual0Activity.INSTALL_RESULT_REGISTERED);
						((NeconRegistManual0Activity)getActivity()).setLastStep();
					}
				} catch (JSONException e) {
					// A parse failure schedules no retry, but the dialog is still dismissed below.
					e.printStackTrace();
				}
				app().dismissDialog();
            }
        }, new Response.ErrorListener() { 
        	@Override 
        	public void onErrorResponse(VolleyError error) { 
        		// Network errors keep polling every 4 seconds until out removes the callback.
        		app().dismissDialog();
        		app().showToast(getActivity(), R.string.failed_to_connect_to_server);
        		mRequestHandler.postDelayed(mRequestRunnable, 4000L);
    		} 
    	}) {
    		@Override 
    		protected Map<String, String> getParams() {
    			String neconStationID = ((NeconRegistManual0Activity)getActivity()).getNeconStationID();
    			// Post-increment sends the current count and then raises it, so successive polls
    			// send cnt=1, 2, 3. The whole query string is encrypted with the app key and sent
    			// as the single field p.
    			String p = String.format(Locale.US, "uid=%s&sid=%s&cnt=%s", mUID, neconStationID, mInstallResultCount++);
    			Map<String, String> params = new HashMap<String,String>();
    			params.put("p", Utils.encrypt(p, app().encryptKey()));
    			return params; 
    		}
    	};
    	app().addToRequestQueue(request, "get_station_reg_status.php");
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		// The isVisible guard skips hint calls made before the view is shown. Entering the page
		// starts the timers, and leaving it stops them and closes any open progress dialog.
		if (isVisible()) {
			if (isVisibleToUser) { // In
				init();
			} else { // Out
				out();
				app().dismissDialog();
			}
		}
	}
}
