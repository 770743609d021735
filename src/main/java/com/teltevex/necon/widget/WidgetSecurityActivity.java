/*
 * Toggles a station's security mode from a widget tap and then closes. onResume registers a
 * receiver and asks get_station_secu_mode.php for the current mode; on success getNeconStationInfo
 * fetches connection details and opens an MQTT or direct link. The ACTION_CONNECTED broadcast
 * triggers toggleSecurityMode, which sends the opposite command and arms a ten-second timeout. The
 * ACTION_SECURITY_ON or OFF reply cancels the timeout, stores the new mode in preferences and
 * finishes. onPause cancels tagged requests and asks the Widget4x1 widgets to update.
 */
package com.teltevex.necon.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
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
import com.teltevex.necon.views.ToastPush;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetSecurityActivity extends AbstractActivity {
	/**
	 * Mode string from the server's secu_mode field; it is set before any connection is opened, so
	 * toggleSecurityMode can read it.
	 */
	protected String mCurrentSecurityMode;
	
	protected final String SECURITY_ON = "on";
	protected final String SECURITY_OFF = "off";
	/**
	 * This at-home value and SECURITY_ON both count as armed, so either one makes
	 * toggleSecurityMode send the OFF command.
	 */
	protected final String SECURITY_ON_ATHOME = "3";
	
	private String mWidgetSID;
	/**
	 * Runs the timeout runnable when no ON/OFF reply arrives in time; created in onCreate and
	 * cleared in each callback and in onPause.
	 */
	private Handler mSecurityModeTimeoutHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		try {
			// A missing "SID" key yields "0", but a missing extras bundle throws and ends the
			// activity here.
			mWidgetSID = getIntent().getExtras().getString("SID", "0");
		} catch (Exception e) {
			app().showToast(WidgetSecurityActivity.this, R.string.error_has_occurred_desc);
			finish();
			return;
		}
		
		// Starts from a disconnected state, since getNeconStationInfo below opens a new link
		// without disconnecting first.
		if (app().isConnected()) app().disconnectNecon();
		mSecurityModeTimeoutHandler = new Handler();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.teltevex.necon.ACTION_CONNECTED");
		filter.addAction("com.teltevex.necon.ACTION_SECURITY_ON");
		filter.addAction("com.teltevex.necon.ACTION_SECURITY_OFF");
		
		// Registered here and unregistered in onPause; the two must stay paired, because
		// unregistering a receiver that is not registered throws.
		registerReceiver(mSecurityReceive, filter);
		
		// 현재 보안모드 상태를 가져온다.
		getSecurityMode();
		
		// 현재 보안 모드를 받아올 때까지 잠시 대기, 바깥은 터치가 안되게...
		app().showProgressDialog(WidgetSecurityActivity.this, null, true);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// 혹시 시간 지역으로 인해서 타이머가 돌고 있다면 취소
		app().cancelPendingRequests("get_station_secu_mode.php");
		app().cancelPendingRequests("set_station_secu_mode.php");
		// Cancels by the same tags passed to addToRequestQueue, so replies arriving after the
		// pause are never delivered to this screen.
		app().cancelPendingRequests("get_station_info.php");
		
		unregisterReceiver(mSecurityReceive);
		// Removes the pending timeout so it cannot show an alert after the screen is gone.
		mSecurityModeTimeoutHandler.removeCallbacks(mSecurityModeTimeOutRunnalbe);
	
		Intent intent = new Intent(WidgetSecurityActivity.this, Widget4x1.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// Collects every placed Widget4x1 id so the update broadcast reaches all instances, not
		// just one.
		int[] ids = AppWidgetManager.getInstance(WidgetSecurityActivity.this).getAppWidgetIds(new ComponentName(WidgetSecurityActivity.this, Widget4x1.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		sendBroadcast(intent);
	}
	
	/**
	* 보안 모드를 가져온다.
	*/
	private void getSecurityMode() {
		String StationInfoURL = app().serverURL() + "get_station_secu_mode.php";
		StringRequest getter = new StringRequest(Request.Method.POST, StationInfoURL, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				MLog.i(response);
				
				try {
					JSONObject jsonObj = new JSONObject(response);
					String rcode = jsonObj.getString("rcode");
					if (rcode.equals("0")) {
						JSONObject jsonStation = jsonObj.getJSONObject("data");
						// Stored before getNeconStationInfo so the mode is known by the time the
						// connection broadcast calls toggleSecurityMode.
						mCurrentSecurityMode = jsonStation.getString("secu_mode");
						getNeconStationInfo();
					}
					else {
						// A non-zero rcode ends the flow without any message to the user.
						app().dismissDialog();
						finish();
					}
				}
				catch(JSONException ignored) {
					ignored.printStackTrace();
					app().dismissDialog();
					finish();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				MLog.d("Error: " + error.getMessage());
				app().dismissDialog();
				finish();
			}
		}
		){
			@Override
			protected Map<String, String> getParams()
			{
				// Same encryption as the other requests, but here sid comes first, for example
				// "sid=S&uid=U".
				String cmd = String.format(Locale.US, "sid=%s&uid=%s", mWidgetSID, mUID);
				MLog.i(cmd);
				Map<String, String> param = new HashMap<>();
				param.put("p", Utils.encrypt(cmd, app().encryptKey()));
				return param;
			}
		};
		
		app().addToRequestQueue(getter, "get_station_secu_mode.php");
	}
	
	///////////////////////////////////////////////////////////
	// Receiver
	///////////////////////////////////////////////////////////
	private BroadcastReceiver mSecurityReceive = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Bundle bundle = intent.getExtras();
			if (intent.getAction().equals("com.teltevex.necon.ACTION_CONNECTED")) {
				// getBoolean returns false when CONNECT_RESULT is absent, which takes the failure
				// branch.
				boolean connectResult = intent.getExtras().getBoolean("CONNECT_RESULT");
				if (connectResult) {
					toggleSecurityMode();
				}
				else {
					// 접속 실패하면 알림하고 종료
					app().showToast(WidgetSecurityActivity.this, R.string.connect_fail);
					finish();
				}
			}
			else if (intent.getAction().equals("com.teltevex.necon.ACTION_SECURITY_ON")) {
				onSecurityON(bundle);
			}
			else if (intent.getAction().equals("com.teltevex.necon.ACTION_SECURITY_OFF")) {
				onSecurityOFF(bundle);
			}
		}
	};
	
	///////////////////////////////////////////////////////////
	// Callback
	///////////////////////////////////////////////////////////
	protected void onSecurityON(Bundle bundle) {
		// Cancelled first so a reply near the deadline does not also trigger the timeout alert.
		mSecurityModeTimeoutHandler.removeCallbacks(mSecurityModeTimeOutRunnalbe);

		String result = bundle.getString("RESULT");
		// "00" is success, "08" passes the SENSORS extra to the door-sensor hook, and any other
		// code shows an alert; each path then dismisses and finishes.
		if (result.equals("00")) {
			MLog.i("보안모드 설정 성공");
			
			// Key is "secuMode" followed by the SID, for example SID "12" gives "secuMode12".
			app().prefs().put("secuMode" + mWidgetSID, SECURITY_ON);
		}
		else if (result.equals("08")) {
			onDoorSensorOpenWhenSecurityON(bundle.getString("SENSORS"));// 위젯에서는 알리지 않는다.
		}
		else {
			MLog.i("보안모드 설정 실패");
			app().showAlert(WidgetSecurityActivity.this, R.string.alert, R.string.the_task_failed_desc);
		}
		
		app().dismissDialog();
		finish();
	}
	
	/**
	 * Hook that only logs in this class; being protected, it can be overridden by a subclass.
	 */
	protected void onDoorSensorOpenWhenSecurityON(String data) {
		MLog.i("도어센서 열려있음");
	}
	
	protected void onSecurityOFF(Bundle bundle) {
		mSecurityModeTimeoutHandler.removeCallbacks(mSecurityModeTimeOutRunnalbe);
		String result = bundle.getString("RESULT");
		if (result.equals("00")) {
			MLog.i("보안모드 해제 성공");
			app().prefs().put("secuMode" + mWidgetSID, SECURITY_OFF);
		}
		else {
			MLog.i("보안모드 해제 실패");
			app().showAlert(WidgetSecurityActivity.this, R.string.alert, R.string.the_task_failed_desc);
		}
		
		app().dismissDialog();
		finish();
	}
	
	///////////////////////////////////////////////////////////
	// Function
	///////////////////////////////////////////////////////////
	private void toggleSecurityMode() {
		MLog.i("@@@ toggle Security Mode");
		try {
			/* NECON MQTT PROTOCOL */
			if (mCurrentSecurityMode.equals(SECURITY_ON) || mCurrentSecurityMode.equals(SECURITY_ON_ATHOME)) {
				app().send(app().neconJNI().setSecurityOFF(mUID));
			}
			else {
				app().send(app().neconJNI().setSecurityON(mUID));
			}

			mSecurityModeTimeoutHandler.removeCallbacks(mSecurityModeTimeOutRunnalbe);
			// Arms a single timeout of 1000 * 10 ms, ten seconds; the removeCallbacks just before
			// keeps repeated toggles from stacking runnables.
			mSecurityModeTimeoutHandler.postDelayed(mSecurityModeTimeOutRunnalbe, 1000 * 10);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	///////////////////////////////////////////////////////////
	// Runnable
	///////////////////////////////////////////////////////////
	private Runnable mSecurityModeTimeOutRunnalbe = new Runnable(){
		// Fires when no ON/OFF reply came within the window: alerts, dismisses the dialog and
		// finishes.
		@Override
		public void run() {
			app().showAlert(WidgetSecurityActivity.this, R.string.alert, R.string.error_has_occurred_desc);
			app().dismissDialog();
			finish();
		}
	};
	
	/**
	 * No progress dialog is shown here, since onResume already showed one that stays up until a
	 * reply or failure dismisses it.
	 */
	private void getNeconStationInfo() {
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
					if (!jsonObj.getString("rcode").equals("0")) {
						app().showToast(WidgetSecurityActivity.this, R.string.error_has_occurred_desc);
						app().dismissDialog();
						finish();
						return;
					}
					JSONObject jsonStation = jsonObj.getJSONObject("data");
					String internalIp = jsonStation.getString("internal_ip");
					String routerMac = jsonStation.getString("router_mac");
					String external_ip = jsonStation.getString("ip");
					int port = Integer.valueOf(jsonStation.getString("port"));
					
					try {
						if (port == ApplicationClass.MQTT_PORT)
							app().setIsMQTT(true);
						else app().setIsMQTT(false);
					}
					catch(Exception e) {
						app().showToast(WidgetSecurityActivity.this, R.string.connect_fail);
						return;
					}
					
					// NECON MQTT에서 1883 오면, router mac address 불필요. 접속후 바로 호출.
					if (app().getIsMQTT()) {
						// connectMQTT takes no arguments, so the SID is handed over through the
						// latest_necon_sid preference first.
						app().prefs().put("latest_necon_sid", mWidgetSID);
						app().connectMQTT();
					}
					else {
						app().connectNecon(WidgetSecurityActivity.this, mWidgetSID, routerMac, internalIp, external_ip, port);
					}
				}
				catch(JSONException ignored) {
					ignored.printStackTrace();
					app().showToast(WidgetSecurityActivity.this, R.string.error_has_occurred_desc);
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
				app().showToast(WidgetSecurityActivity.this, R.string.error_has_occurred_desc);
				finish();
			}
		}
		) {
			@Override
			protected Map<String, String> getParams()
			{
				String cmd = String.format(Locale.US, "uid=%s&sid=%s", mUID, mWidgetSID);
				Map<String, String> param = new HashMap<String, String>();
				param.put("p", Utils.encrypt(cmd, app().encryptKey()));
				return param;
			}
		};
		
		app().addToRequestQueue(informationList, "get_station_info.php");
	}
	
	
	/* ----------------- */
	/* 보안모드 문열림제한 유저에게 알림 */
	/* ----------------- */
	/**
	* 보안 모드에서 문열림 제한시간 지났을시 푸시알림
	* @param sensors 센서데이터
	*/
	protected void showOpendDoorList(String sensors) {
		// sensors is a two-digit count followed by that many 10-character ids; "02" + "AAAAAAAAAA"
		// + "BBBBBBBBBB" gives len 2 and the query "AAAAAAAAAA,BBBBBBBBBB". At least one id is
		// always read, so input shorter than 2 + 10 × max(count, 1) characters throws.
		int len = 0;
		
		len = Integer.valueOf(sensors.substring(0, 2));
		
		String buff = sensors.substring(2);
		
		String query = buff.substring(0, 10);
		for (int i = 1; i < len; ++i) {
			int offset = i * 10;
			query += "," + buff.substring(offset, offset + 10);
		}
		
		// Final copy so the anonymous getParams below can capture the joined id list.
		final String sensor_id = query;
		
		app().showProgressDialog(WidgetSecurityActivity.this, null, true);

        // sensor_id로 이름 얻기
		String url = app().serverURL() + "get_sensor_name_list.php";
		StringRequest sRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				MLog.i(response);
				
				try {
					
					JSONObject jsonObj = new JSONObject(response.toString());
					String rcode      = jsonObj.getString("rcode");
                    if (rcode.equals("0")) {
						JSONArray jsonArray = jsonObj.getJSONArray("data");
						int count = jsonArray.length();
						// The first entry is read without a length check; an empty data array
						// throws JSONException, which is caught and still finishes.
						JSONObject data = jsonArray.getJSONObject(0);
						
						// 이름을 구성한다.
						String sensorNames = "\"" + data.getString("name") + "\"";
						for (int i = 1; i < count; ++i) {
							data = jsonArray.getJSONObject(i);
							sensorNames += ",\"" + data.getString("name") + "\"";
						}
						
						String message = getString(R.string.door_open_when_security_on, sensorNames);
						showOpendDoorListAlert(message);
					}
				}
				catch(JSONException ignored) {
					ignored.printStackTrace();
				}
				
				// Runs after success, non-zero rcode and parse failure alike, so the activity
				// always closes once the response is handled.
				app().dismissDialog();
				finish();
			}
		}, new Response.ErrorListener()
		{
            @Override
            public void onErrorResponse(VolleyError e) {
				e.printStackTrace();
				app().dismissDialog();
				finish();
			}
		}
		) {
			@Override
			protected Map<String, String> getParams()
			{
				// Sends the comma-joined id list, for example "sensor_id=AAAAAAAAAA,BBBBBBBBBB",
				// encrypted into field p.
				String cmd = String.format(Locale.US, "sensor_id=%s", sensor_id);
				MLog.i(cmd);
				Map<String, String> p = new HashMap<String, String>();
				p.put("p", Utils.encrypt(cmd, app().encryptKey()));
				return p;
			}
		};
		
		app().addToRequestQueue(sRequest, "get_sensor_name_list.php");
	}
	
	protected void showOpendDoorListAlert(String message) {
		ToastPush.show(WidgetSecurityActivity.this, R.drawable.c_notice_door, getString(R.string.alert), message, "noti", "noti");
	}
}
