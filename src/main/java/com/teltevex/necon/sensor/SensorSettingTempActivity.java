/*
 * Shows and edits the lower and upper alarm thresholds of a temperature-and-humidity sensor, on
 * top of the shared sensor settings screen from SensorSettingAbstract. The base class hands the
 * sensor's settings JSON to extensionSensorSetting, which fills the four threshold fields and
 * their labels. Tapping the temperature or humidity row opens a two-wheel picker seeded from those
 * fields, and confirming posts the new pair through setTemeratureAlarm. Fields and labels change
 * only after the server answers with rcode "0", so the screen keeps the last accepted values. A
 * separate button opens SensorSettingTempGraph for the same sensor.
 */
package com.teltevex.necon.sensor;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.ComponentButtonStyle1;
import com.teltevex.necon.views.MDialogWheelTwo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorSettingTempActivity extends SensorSettingAbstract {	

	/**
	 * Sent as the type parameter of the alarm request; on success setTemeratureAlarm treats any
	 * value other than TYPE_TEMP as humidity.
	 */
	public static final String TYPE_TEMP = "1";
	public static final String TYPE_HUMI = "2";
	
	/**
	 * Last thresholds read from the server or accepted by it; they seed the picker wheels, so a
	 * dialog opens at the current setting.
	 */
	private int mTempBelow, mTempAbove, mHumBelow, mHumAbove;
	private LinearLayout mTempBtn, mHumBtn;
	private TextView mTempBelowTxt, mTempAboveTxt, mHumBelowTxt, mHumAboveTxt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Gives the anonymous listeners below a Context for dialogs and intents.
		self = this;
		
		setLayout(R.layout.sensor_setting_temp);
	}
	
	@Override
	protected void initView() {
		super.initView();
		mTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.se_icon_tem, 0, 0, 0 ) ;
		mSNotiCheck = (CheckBox)this.findViewById(R.id.sensor_setting_noti_check);
		setSNotiCheckOnCheckedChangeListener(mPushCheckListener);
	
		mNotificationType = (ComponentButtonStyle1)this.findViewById(R.id.sensor_setting_noti_type);
		mNotificationType.setOnClickListener(notitypeListener);
		
		setNotificationTypeString(app().prefs().getNotificationInfo(mUID, mSID, mSensor.getID(), 1));
		
		mAdapter = new CommonDialogListAdapter();
		
		mTempBtn = (LinearLayout)this.findViewById(R.id.sensor_setting_temp_btn);
		mTempBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both wheels span 0 to 100; the first wheel is the lower threshold and the second
				// the upper, matching the (below, above) order passed back to onClickOk.
				new MDialogWheelTwo(self).setLimit1(0, 100).setLimit2(0, 100).setCurrent1(mTempBelow).setCurrent2(mTempAbove).setOnClickOk(new MDialogWheelTwo.IMDialogWheelTwoListener() {
					@Override
					public void onClickOk(int below, int above) {
						setTemeratureAlarm(TYPE_TEMP, below, above);
					}
				}).show();
			}
		});
		mHumBtn = (LinearLayout)this.findViewById(R.id.sensor_setting_hum_btn);
		mHumBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new MDialogWheelTwo(self).setLimit1(0, 100).setLimit2(0, 100).setCurrent1(mHumBelow).setCurrent2(mHumAbove).setOnClickOk(new MDialogWheelTwo.IMDialogWheelTwoListener() {
					@Override
					public void onClickOk(int below, int above) {
						setTemeratureAlarm(TYPE_HUMI, below, above);
					}
				}).show();
			}
		});
		
		mTempBelowTxt = (TextView)this.findViewById(R.id.sensor_setting_temp_below);
		mTempAboveTxt = (TextView)this.findViewById(R.id.sensor_setting_temp_above);
		mHumBelowTxt = (TextView)this.findViewById(R.id.sensor_setting_hum_below);
		mHumAboveTxt = (TextView)this.findViewById(R.id.sensor_setting_hum_above);
		
		Button btn = (Button)findViewById(R.id.sensor_setting_temp_graph_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The graph screen reads these two extras under the same keys and falls back to an
				// empty string when a key is absent.
				Intent i = new Intent(self, SensorSettingTempGraph.class);
				i.putExtra("sensor_id", mSensor.getID());
				i.putExtra("sensor_name", mSensor.getName());
				startActivity(i);
			}
		});
	}
	
	@Override
	protected void extensionSensorSetting(JSONObject jsonData) {
		// Values arrive as strings and are parsed to ints. A JSONException from a missing object
		// or key ends the block silently: fields assigned before it keep their new values, but no
		// label changes, since the labels are written only at the end.
		try {
			JSONObject j = jsonData.getJSONObject("temp");
			mTempAbove = Integer.valueOf(j.getString("above"));
			mTempBelow = Integer.valueOf(j.getString("below"));
			j = jsonData.getJSONObject("hum");
			mHumAbove = Integer.valueOf(j.getString("above"));
			mHumBelow = Integer.valueOf(j.getString("below"));
			mTempBelowTxt.setText(String.valueOf(mTempBelow));
			mTempAboveTxt.setText(String.valueOf(mTempAbove));
			mHumBelowTxt.setText(String.valueOf(mHumBelow));
			mHumAboveTxt.setText(String.valueOf(mHumAbove));
		} catch (JSONException e) {}
	}
	
	@Override
	protected void autoActionSensorSetting(JSONObject jsonData) {
	}
	
	/**
	 * Shows a progress dialog and queues a POST; the dialog is dismissed on every path: success,
	 * non-zero rcode, unparsable body or network error. below and above are final so the success
	 * handler stores exactly the pair that was sent.
	 */
	protected void setTemeratureAlarm(final String type, final int below, final int above) {
		app().showProgressDialog(this, null, true);
		final String url = app().serverURL() + "set_temperature_alarm.php";
		StringRequest request = new StringRequest(
				Request.Method.POST,
				url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						MLog.i("set_temperature_alarm.php:"+response);
						JSONObject json;
						try {
							json = new JSONObject(response.toString());
							// Only rcode "0" counts as success; any other code leaves fields and
							// labels untouched and shows a toast.
							if(json.getString("rcode").equals("0")) {
								if(type.equals(TYPE_TEMP)) {
									mTempBelow = below; mTempAbove = above;
									mTempBelowTxt.setText(String.valueOf(below));
									mTempAboveTxt.setText(String.valueOf(above));
								} else {
									mHumBelow = below; mHumAbove = above;
									mHumBelowTxt.setText(String.valueOf(below));
									mHumAboveTxt.setText(String.valueOf(above));
								}
							} else {
								app().showToast(SensorSettingTempActivity.this, R.string.error_has_occurred_desc);
							}
						} catch (JSONException e) {
							MLog.w(Log.getStackTraceString(e));
						}
						app().dismissDialog();
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						app().dismissDialog();
						app().showToast(SensorSettingTempActivity.this, R.string.error_has_occurred_desc);
						MLog.d("Error: " + error.getMessage());
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				// All arguments go into one query-style string, e.g. type=1 with above=30 and
				// below=10, which is encrypted with the app key and sent as the single form field
				// p.
				String p = String.format(Locale.US, "uid=%s&sid=%s&sensor_id=%s&type=%s&above=%d&below=%d", mUID, mSID, mSensor.getID(), type, above, below);
			
				MLog.i(p);
				
				Map<String, String> params = new HashMap<String, String>();
				params.put("p", Utils.encrypt(p, app().encryptKey()));
				return params;
			}
		};
		app().addToRequestQueue(request, "set_temperature_alarm.php");
	}
}
