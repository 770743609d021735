/*
 * Controls a smart plug from a remote pad with a single power button. While the view is set up,
 * the plug's status is fetched from the server into mPowerState, and sensorNormalCheck repaints
 * the button from that flag. A click flips the flag only when connected, then sends "1" or "0" and
 * repaints.
 */
package com.teltevex.necon.remocon;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoconPad13SmartPlug extends RemoconPad implements View.OnClickListener{

	private Button mPower;
	private String mSensorID;

	/**
	 * Local belief about the plug, set from the server's status and flipped by clicks; it starts
	 * false until the fetch answers.
	 */
	private boolean mPowerState = false;

	public static RemoconPad13SmartPlug newInstance(int remoteId, String remoteName, int remoteDeviceID) {
		RemoconPad13SmartPlug instance = new RemoconPad13SmartPlug();
		Bundle arguments = new Bundle();
		arguments.putInt("RID", remoteId);
		arguments.putString("NAME", remoteName);
		arguments.putInt("RDID", remoteDeviceID);
		instance.setArguments(arguments);
		return instance;
	}

	public static RemoconPad13SmartPlug newInstance(int remoteId, String remoteName, int remoteDeviceID, String sensorID) {
		RemoconPad13SmartPlug instance = new RemoconPad13SmartPlug();
		Bundle arguments = new Bundle();
		arguments.putInt("RID", remoteId);
		arguments.putString("NAME", remoteName);
		arguments.putInt("RDID", remoteDeviceID);
		arguments.putString("SID", sensorID);
		instance.setArguments(arguments);
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No buttons go through the shared RemoconPad button handling; the power button is wired
		// directly in addButtonAction.
		BUTTONS = new int[] { };
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// IDs above 100000 mark a sensor-backed remote; only then is a sensor ID looked up for
		// commands and the status query.
		if(mDID>100000) {
			setSensorID(app().remoconManager().getSensorRemoteTag(mRID));
		}
		onSetButtonsView(inflater, container, savedInstanceState, R.layout.remocon_13_smart_plug_temp);

		return mRootView;
	}

	private void setSensorID(String sensorID) {
		mSensorID = sensorID;
	}

	@Override
	protected void addButtonAction() {
		super.addButtonAction();
		mPower = (Button) mRootView.findViewById(R.id.remocon_smartplug_button_1);
		mPower.setOnClickListener(this);

		MLog.w("111 power ==> " + mPowerState);

		// The fetch is asynchronous, so sensorNormalCheck first paints from the current flag, and
		// the response repaints once it arrives.
		getSensorState();
		sensorNormalCheck();
	}

	@SuppressLint("NewApi")
	private void sensorNormalCheck() {
		// true selects the drawable named remocon_smart_plug_off, and false selects
		// remocon_smart_plug_on.
		if(mPowerState) {
			mPower.setBackground(getResources().getDrawable(R.drawable.remocon_smart_plug_off));
		}else {
			mPower.setBackground(getResources().getDrawable(R.drawable.remocon_smart_plug_on));
		}
	}

	@Override
	public void onClick(View v) {

		if(v == mPower) {
			// Without a connection the flag stays put, so the command call only starts a
			// connection, and the repaint shows the unchanged state.
			if(app().isConnected()) {
				mPowerState = !mPowerState;
			}
			sensorDataSend(mPowerState ? "1" : "0");
			sensorNormalCheck();
		}

	}

	@Override
	protected void sensorDataSend(String state) {

		// Sends the state string straight through as the plug command; there is no progress dialog
		// and no reply handling here.
		if(app().isConnected()) {
			app().send(app().neconJNI().smartPlug(mSensorID, mUID, state));
		} else {
			app().connectNecon(getActivity());
		}
	}


	/**
	 * 센서
	 */
	private void getSensorState() {
		app().showProgressDialog(getActivity(), null, true);
		String url = app().serverURL() + "get_sensor_info_sp.php";

		StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				MLog.i("get_sensor_info_sp.php:" + response);
				try {

					JSONObject rcontent = new JSONObject(response.toString());
					String rcode = rcontent.getString("rcode");
					// A non-"0" rcode leaves the state unchanged and only dismisses the dialog; a
					// JSON parse error additionally shows an error toast.
					if (rcode.equals("0")) {
						JSONObject data = rcontent.getJSONObject("data");
						String status = data.getString("status");
						mPowerState = status.equals("1");
						sensorNormalCheck();
					}

					app().dismissDialog();
				} catch (JSONException e) {
					e.printStackTrace();

					app().showToast(getActivity(), R.string.error_has_occurred_desc);
					app().dismissDialog();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				app().dismissDialog();
				app().showToast(getActivity(), R.string.error_has_occurred_desc);
				MLog.d("Error: " + error.getMessage());
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				// Same request shape as the other sensor queries: the plain query string is
				// encrypted with the app key and sent as the single field "p".
				String postStr = String.format(Locale.US, "uid=%s&sid=%s&sensor_id=%s", mUID, mSID, mSensorID);
				MLog.i(postStr);

				Map<String, String> params = new HashMap<String, String>();
				params.put("p", Utils.encrypt(postStr, app().encryptKey()));
				return params;
			}
		};

		app().addToRequestQueue(postRequest, "get_sensor_info_sp.php");
	}
}
