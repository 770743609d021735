/*
 * Opens a remote-control screen for the station whose SID arrives in the launching intent's
 * extras. onCreate reads the SID, then getNeconStationInfo posts an encrypted request to
 * get_station_info.php and uses the reply's port to choose between connectMQTT and connectNecon.
 * It then places the WidgetRemocon fragment in the container with the same SID. Each failure path
 * here shows a toast and finishes, and onPause disconnects and finishes, so the session lasts only
 * while the screen is in the foreground.
 */
package com.teltevex.necon.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Window;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

// NOTE : 위젯으로 실행한다. 리모콘 필요하다.
public class WidgetRemoconActivity extends AbstractActivity {
	
	/**
	 * Station SID from the intent extra "SID"; it is null when the key or the whole extras bundle
	 * is missing, and null makes onCreate finish at once.
	 */
	private String mWidgetSID;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.widget_remocon_container);
		
		try {
			mWidgetSID = getIntent().getExtras().getString("SID", null);
		} catch (Exception e) {
			mWidgetSID = null;
		}
		
		MLog.i("widgetSID : " + mWidgetSID);
		
		if (mWidgetSID == null) {
			app().showToast(WidgetRemoconActivity.this, R.string.error_has_occurred_desc);
			finish();
		}
		else {
			getNeconStationInfo();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Leaving the screen tears down the connection and ends the activity, so a return needs a
		// fresh launch.
		app().disconnectNecon();
		finish();
	}
	
	private void getNeconStationInfo() {
		app().showProgressDialog(WidgetRemoconActivity.this, null, false);

		// 서버통신으로 정보 얻어오고, 접속하고, 실행.
		String StationInfoURL = app().serverURL() + "get_station_info.php";
		StringRequest informationList = new StringRequest(Request.Method.POST, StationInfoURL, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				MLog.i("get_station_info.php:" + response);
				
				try {
					JSONObject jsonObj = new JSONObject(response.toString());
					// Any rcode other than the string "0" counts as failure, and the data object
					// is read only after this check passes.
					if (!jsonObj.getString("rcode").equals("0")) {
						app().showToast(WidgetRemoconActivity.this, R.string.error_has_occurred_desc);
						app().dismissDialog();
						finish();
						return;
					}
					JSONObject jsonStation = jsonObj.getJSONObject("data");
					String internalIp = jsonStation.getString("internal_ip");
					String routerMac = jsonStation.getString("router_mac");
					String external_ip = jsonStation.getString("ip");
					// The port arrives as a string; a non-numeric value throws, and the outer
					// catch toasts and finishes.
					int port = Integer.valueOf(jsonStation.getString("port"));
					
					// Drops any existing connection before the transport flag is reset and a new
					// link is opened.
					app().disconnectNecon();
					
					// 1883이면 MQTT로 접속
					try {
						if (port == ApplicationClass.MQTT_PORT)
							app().setIsMQTT(true);
						else app().setIsMQTT(false);
					}
					catch(Exception e) {
						app().showToast(WidgetRemoconActivity.this, R.string.connect_fail);
						return;
					}

					// NECON MQTT에서 1883 오면, router mac address 불필요. 접속후 바로 호출.
					if (app().getIsMQTT()) {
						// connectMQTT takes no arguments, so the SID is put in the
						// latest_necon_sid preference before the call.
						app().prefs().put("latest_necon_sid", mWidgetSID);
						app().connectMQTT();
					}
					else {
						app().connectNecon(WidgetRemoconActivity.this, mWidgetSID, routerMac, internalIp, external_ip, port);
					}
				} catch (Exception e) {
					e.printStackTrace();
					app().showToast(WidgetRemoconActivity.this, R.string.error_has_occurred_desc);
					app().dismissDialog();
					finish();
					return;
				}

				try {
					// The fragment is loaded by class name and built reflectively; a missing class
					// or unusable constructor is caught below and ends the activity.
					Class<?> fragClass = Class.forName("com.teltevex.necon.widget.WidgetRemocon");

					Fragment fragPass = (Fragment)fragClass.newInstance();
					Bundle bd = new Bundle();
					bd.putString("SID", mWidgetSID);
					fragPass.setArguments(bd);
					
					// commitAllowingStateLoss lets the swap go through even if the network reply
					// lands after the activity state was saved, where commit would throw.
					getSupportFragmentManager().beginTransaction().replace(R.id.widget_remocon_container, fragPass, "REMOCON").commitAllowingStateLoss();
				} catch (Exception e) {
					e.printStackTrace();
					app().showToast(WidgetRemoconActivity.this, R.string.error_has_occurred_desc);
					app().dismissDialog();
					finish();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				MLog.e("Error: " + error.getMessage());
				
				app().dismissDialog();
				app().showToast(WidgetRemoconActivity.this, R.string.error_has_occurred_desc);
				finish();
			}
		}
		) {
			@Override
			protected Map<String, String> getParams()
			{
				// Builds for example "uid=U&sid=S", encrypts it with the app key, and sends it as
				// the single POST field p.
				String cmd = String.format(Locale.US, "uid=%s&sid=%s", mUID, mWidgetSID);
				Map<String, String> param = new HashMap<String, String>();
				param.put("p", Utils.encrypt(cmd, app().encryptKey()));
				return param;
			}
		};
		
		app().addToRequestQueue(informationList, "get_station_info.php");
	}
}
