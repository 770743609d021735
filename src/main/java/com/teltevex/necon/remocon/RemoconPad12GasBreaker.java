/*
 * Drives a gas circuit breaker from a remote pad. Controls can only lengthen or shorten the open
 * valve's shut-off timer, or open the detail screen. State comes from two places: the server
 * endpoint fetched in getSensorInfo, and broadcasts handled by mGasReceiver. Both write mStatus
 * and mGASRemainTime and then redraw through setRemainTime. While the pad is resumed, TimerHandler
 * ticks once a second into updateSecond, which fetches again whenever the shown minute count
 * changes. onResume and onPause register and release the receiver and the tick chain as a pair,
 * only for device IDs above 100000.
 */
package com.teltevex.necon.remocon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.R;
import com.teltevex.necon.sensor.Sensor;
import com.teltevex.necon.sensor.SensorSettingGasCircuitBreakerActivity;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.MToast;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.MDialogWheel;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoconPad12GasBreaker extends RemoconPad implements View.OnClickListener, View.OnLongClickListener{

	/**
	 * Absolute shut-off deadline as a decimal string of UTC epoch seconds; "0" or anything
	 * unparseable means closed.
	 */
	private String mGASRemainTime;

	private TextView mStateText;

	private Button mTimeUP, mTimeDOWN;
	private Button mGasDetail;

	/**
	 * Set false by sensorNormalCheck; while false, setRemainTime never switches the pad to the
	 * open look.
	 */
	private boolean mStateNormal = true;

	/**
	 * "1" means the valve is open; timer controls act only then.
	 */
	private String mStatus;
	private String mSensorID, mBattery, mSet_temp, mGcb_temp, mTimer;

	/**
	 * Deadline computed when a timer command is sent, adopted into mGASRemainTime only after a
	 * "00" timer reply.
	 */
	private String mGASSAVERemainTime;

	/**
	 * Minute count seen on the previous tick; starting at -1 makes the first tick refetch.
	 */
	private int mTimerUptateCheckMin = -1;

	private TimerHandler mGasTimerHandler;

	/**
	 * Set when a push for this sensor arrives, so the next successful close reply doesn't
	 * overwrite the pushed values with "0:0".
	 */
	private boolean sensorPush = false;


	public static RemoconPad12GasBreaker newInstance(int remoteId, String remoteName, int remoteDeviceID) {
		RemoconPad12GasBreaker instance = new RemoconPad12GasBreaker();
		Bundle arguments = new Bundle();
		arguments.putInt("RID", remoteId);
		arguments.putString("NAME", remoteName);
		arguments.putInt("RDID", remoteDeviceID);
		instance.setArguments(arguments);
		return instance;
	}

	public static RemoconPad12GasBreaker newInstance(int remoteId, String remoteName, int remoteDeviceID, String sensorID) {
		RemoconPad12GasBreaker instance = new RemoconPad12GasBreaker();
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
		// Single valve button handed to the RemoconPad setup; sensorNormalCheck dims it with the
		// other controls.
		BUTTONS = new int[] { R.id.remocon_gas_button_1 };
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// IDs above 100000 mark a sensor-backed remote, the only case with a sensor ID to query or
		// match pushes against.
		if(mDID>100000) {
			setSensorID(app().remoconManager().getSensorRemoteTag(mRID));

		}
		onSetButtonsView(inflater, container, savedInstanceState, R.layout.remocon_12_gas_circuit_breaker);

		return mRootView;
	}

	private void setSensorID(String sensorID) {
		mSensorID = sensorID;
	}

	@Override
	protected void addButtonAction() {
		super.addButtonAction();

		mStateText = (TextView) mRootView.findViewById(R.id.remocon_gas_text_state);
		mStateText.setOnClickListener(this);
		mTimeUP = (Button) mRootView.findViewById(R.id.remocon_gas_button_up);
		mTimeUP.setOnClickListener(this);
		mTimeUP.setOnLongClickListener(this);
		mTimeDOWN = (Button) mRootView.findViewById(R.id.remocon_gas_button_down);
		mTimeDOWN.setOnClickListener(this);
		mTimeDOWN.setOnLongClickListener(this);
		mGasDetail = (Button) mRootView.findViewById(R.id.remocon_gas_button_state);
		mGasDetail.setOnClickListener(this);

		sensorNormalCheck();
	}

	/**
	 * Reads the per-sensor preference, defaulting to "0". On "0", every control is dimmed, its
	 * listeners are detached, and the state text and unit are cleared.
	 */
	private boolean sensorNormalCheck() {

		String normal = app().prefs().get("REMOTE_SENSOR_" + mSensorID, "0");
		if(normal.equals("0")) {
			mStateNormal = false;
			mTimeUP.setAlpha(BUTTON_DISABLE_ALPHA);
			mTimeUP.setOnClickListener(null);
			mTimeUP.setOnLongClickListener(null);

			mTimeDOWN.setAlpha(BUTTON_DISABLE_ALPHA);
			mTimeDOWN.setOnClickListener(null);
			mTimeDOWN.setOnLongClickListener(null);

			mGasDetail.setAlpha(BUTTON_DISABLE_ALPHA);
			mGasDetail.setOnClickListener(null);

			mStateText.setText("");
			mStateText.setOnClickListener(null);
			TextView unitText = (TextView) mRootView.findViewById(R.id.remocon_gas_text_state_unit);
			unitText.setVisibility(View.GONE);

			for (int bid : BUTTONS) {
				((Button) mRootView.findViewById(bid)).setAlpha(BUTTON_DISABLE_ALPHA);
				((Button) mRootView.findViewById(bid)).setOnClickListener(null);
			}
		}

		return mStateNormal;
	}

	@Override
	protected void sensorDataSend(String state) {

		// Without a connection, nothing is sent and a connection attempt starts instead. The
		// progress dialog shown here is dismissed when the close reply broadcast arrives.
		if(app().isConnected()) {
			app().showProgressDialog(getActivity(), null, true);
			app().send(app().neconJNI().gasCircuitBreaker(mSensorID, mUID));
		} else {
			app().connectNecon(getActivity());
		}
	}

	private void sensorDataSendTimer(int min) {

		if(app().isConnected()) {
			app().showProgressDialog(getActivity(), null, true);
			// Example: with min 3 the saved deadline is now + 180 seconds, in the same
			// epoch-second form the server returns in "timer".
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			long now = calendar.getTimeInMillis()/1000;
			mGASSAVERemainTime = String.valueOf(now + (min * 60));
			app().send(app().neconJNI().gasCircuitBreakerTimer(mSensorID, mUID, String.valueOf(min)));
		} else {
			app().connectNecon(getActivity());
		}
	}


	@Override
	public void onClick(View v) {

		if (v == mGasDetail) {
			Intent intent_setting = new Intent(getActivity(), SensorSettingGasCircuitBreakerActivity.class);
			intent_setting.putExtra(Sensor.ID, mSensorID);
			intent_setting.putExtra(Sensor.TYPE, Sensor.TYPE_GAS_BREAKER);
			intent_setting.putExtra(Sensor.NAME, mRname);
			// Packs the values colon-separated: status, then gcb_temp, then timer.
			intent_setting.putExtra(Sensor.VALUE, mStatus + ":" + mGcb_temp + ":" + mTimer);
			intent_setting.putExtra(Sensor.BATTERY, mBattery);
			startActivity(intent_setting);
		} else {

			if("1".equals(mStatus)) {
				int min = getRemainMinutes();
				if (v == mTimeUP) {
					sensorDataSendTimer(min + 1);
				} else if (v == mTimeDOWN) {
					// Guard keeps a single press from sending less than one minute; at 1 minute
					// the press does nothing.
					if (min > 1) {
						sensorDataSendTimer(min - 1);
					}
				} else if (v == mStateText) {
					String unit = getString(R.string.minutes);
					String title = getString(R.string.pet_feeder_time_setting);
					// The wheel's index is zero-based over 1..300 minutes, so current is min-1 and
					// the chosen index is sent as index+1. Example: 12 minutes left preselects
					// index 11.
					int current = min > 0 ? min-1 : 0;
					MDialogWheel wheel = new MDialogWheel(getActivity());
					wheel.setTitle(title)
							.setLimit(1, 300, "%d"+unit)
							.setCurrent(current)
							.setOnClickOk(new MDialogWheel.IMDialogWheelListener() {
								@Override
								public void onClickOk(int index) {
									sensorDataSendTimer(index+1);
								}
							})
							.show();
				}
			} else {
				MToast.show(getActivity(), getString(R.string.gas_valve_desc_close));
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if("1".equals(mStatus)) {
			int min = getRemainMinutes();
			if (v == mTimeUP) {
				sensorDataSendTimer(min + 5);
			} else if (v == mTimeDOWN) {
				// Example: 12 minutes left sends 7. With 10 or fewer left, the result is not above
				// 5 and nothing is sent.
				min = min - 5;
				if (min > 5) {
					sensorDataSendTimer(min);
				}
			}
		} else {
			MToast.show(getActivity(), getString(R.string.gas_valve_desc_close));
		}
		// Returning true consumes the long press, so no onClick follows it on release.
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mDID > 100000) {
			getSensorInfo();

			mGasTimerHandler = new TimerHandler(this);

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.teltevex.necon.ACTION_GAS_CIRCUIT_BREAKER");
			intentFilter.addAction("com.teltevex.necon.ACTION_GAS_CIRCUIT_BREAKER_TEMP");
			intentFilter.addAction("com.teltevex.necon.ACTION_GAS_CIRCUIT_BREAKER_TIMER");
			intentFilter.addAction("com.teltevex.necon.ACTION_SENSOR_PUSH");
			// Pushes are also accepted under the bare action "1", handled identically to
			// ACTION_SENSOR_PUSH.
			intentFilter.addAction("1");

			// From API 33 the not-exported flag is passed, so only broadcasts sent by this app
			// reach the receiver.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				getActivity().registerReceiver(mGasReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				getActivity().registerReceiver(mGasReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mDID > 100000) {
			// Mirrors the registration in onResume under the same ID check. Removing message 0
			// stops the one-second tick chain.
			getActivity().unregisterReceiver(mGasReceiver);

			mGasTimerHandler.removeMessages(0);
		}

	}

	/**
	 * Posts an encrypted query for this sensor. On rcode "0" it stores all five fields, then takes
	 * the server's timer as the new deadline and redraws. It then restarts the tick chain.
	 */
	private void getSensorInfo() {
		app().showProgressDialog(getActivity(), null, true);
		String url = app().serverURL() + "get_sensor_info_gcb.php";

		StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				MLog.i("get_sensor_info_gcb.php:" + response);
				try {

					JSONObject rcontent = new JSONObject(response);
					String rcode = rcontent.getString("rcode");
					if (rcode.equals("0")) {
						JSONObject data = rcontent.getJSONObject("data");
						mStatus = data.getString("status");
						mBattery = data.getString("battery");
						mSet_temp = data.getString("set_temp");
						mGcb_temp = data.getString("gcb_temp");
						mTimer = data.getString("timer");

						mGASRemainTime = mTimer;
						setRemainTime();

						// Clears any pending tick so only one one-second chain runs. A paused pad
						// starts it again from onResume.
						mGasTimerHandler.removeMessages(0);
						if (isResumed()) mGasTimerHandler.sendEmptyMessage(0);

					} else {
						app().showToast(getActivity(), R.string.error_has_occurred_desc);
					}

				} catch (JSONException e) {
					MLog.w(Log.getStackTraceString(e));
				}
				app().dismissDialog();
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

				// The plain query string is encrypted with the app key and sent as the single form
				// field "p".
				String postStr = String.format(Locale.US, "uid=%s&sid=%s&sensor_id=%s", mUID, mSID, mSensorID);
				MLog.i(postStr);

				Map<String, String> params = new HashMap<String, String>();
				params.put("p", Utils.encrypt(postStr, app().encryptKey()));
				return params;
			}
		};

		app().addToRequestQueue(postRequest, url);
	}



	protected BroadcastReceiver mGasReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.teltevex.necon.ACTION_GAS_CIRCUIT_BREAKER")) {
				app().dismissDialog();
				Bundle dataBundle = intent.getExtras();
				String rcode = dataBundle.getString("RESULT");
				// "00" is success and "04" means the device is busy with another task. Any other
				// code raises an alert.
				if (rcode.equals("00")) {
					MLog.i("가스벨브 닫기 성공");
					if(!sensorPush) {
						updateView("0:0");
					}
					sensorPush = false;
				} else if (rcode.equals("04")) {
					app().showToast(getActivity(), R.string.necon_is_working_in_other_taks);
				} else {
					MLog.i("가스벨브 닫기 실패");
					app().showAlert(getActivity(), R.string.alert, R.string.error_has_occurred_desc);
				}

			} else if (action.equals("com.teltevex.necon.ACTION_GAS_CIRCUIT_BREAKER_TIMER")) {
				Bundle dataBundle = intent.getExtras();
				String rcode = dataBundle.getString("RESULT");
				if (rcode.equals("00")) {
					MLog.i("타이머설정 성공");
					mGASRemainTime = mGASSAVERemainTime;

					setRemainTime();
				} else if (rcode.equals("04")) {
					app().showToast(getActivity(), R.string.necon_is_working_in_other_taks);
				} else {
					MLog.i("타이머설정 실패");
					app().showAlert(getActivity(), R.string.alert, R.string.error_has_occurred_desc);
				}
			}

			// A separate if rather than an else-if, but the actions are distinct, so only one
			// branch matches per broadcast. Pushes for other sensor IDs are ignored.
			if(action.equals("com.teltevex.necon.ACTION_SENSOR_PUSH") || action.equals("1")) {
				Bundle dataBundle = intent.getExtras();
				String sid = dataBundle.getString("SEID");
				String value = dataBundle.getString("VALUE");

				if(mSensorID.equals(sid)) {
					sensorPush = true;
					getSensorPush(value);

				}
			}
		}
	};

	protected void getSensorPush(String value) {
		updateView(value);
	}


	/**
	 * Expects at least three colon-separated fields: field 0 is the status and field 2 the
	 * deadline. Any parse failure yields "0"/"0" and the closed view. Example: "0:0" has only two
	 * fields, so index 2 throws and closed is shown.
	 */
	private void updateView(String value) {

		try {
			String[] arrayData = value.split(":");
			mStatus = arrayData[0];
			mGASRemainTime = arrayData[2];
		} catch (Exception e) {
			mStatus = "0";
			mGASRemainTime = "0";
		}

		setRemainTime();
	}

	/**
	 * Reschedules itself every second while the minute count is unchanged. When it changes, it
	 * refetches instead, and the fetch's response restarts the chain.
	 */
	private void updateSecond() {

		int min = getRemainMinutes();

		if(mTimerUptateCheckMin == min) {

			mGasTimerHandler.sendEmptyMessageDelayed(0, 1000);

		} else {
			getSensorInfo();
		}
		mTimerUptateCheckMin = min;
	}

	private void setRemainTime() {

		int min = getRemainMinutes();

		try {
			// Closed visuals are drawn even when mStateNormal is false; only the open branch
			// checks it.
			if (min == 0) {
				TextView view = (Button) mRootView.findViewById(R.id.remocon_gas_button_1);
				view.setBackgroundResource(R.drawable.remocon_gas_valve_close);
				view = (TextView) mRootView.findViewById(R.id.remocon_gas_text_state_unit);
				view.setVisibility(View.GONE);

				mStateText = (TextView) mRootView.findViewById(R.id.remocon_gas_text_state);
				mStateText.setText(getString(R.string.closed));

				mTimeUP.setAlpha(BUTTON_DISABLE_ALPHA);
				mTimeDOWN.setAlpha(BUTTON_DISABLE_ALPHA);
			} else {
				if (mStateNormal) {
					TextView view = (Button) mRootView.findViewById(R.id.remocon_gas_button_1);
					view.setBackgroundResource(R.drawable.remocon_gas_valve_open);
					view = (TextView) mRootView.findViewById(R.id.remocon_gas_text_state_unit);
					view.setVisibility(View.VISIBLE);

					// Pads single digits to two: 7 shows "07", 12 shows "12".
					mStateText.setText((min < 10 ? "0" + min : min).toString());
					mTimeUP.setAlpha(BUTTON_ENABLE_ALPHA);
					mTimeDOWN.setAlpha(BUTTON_ENABLE_ALPHA);
				}
			}

		}catch(IllegalStateException e) {
			MLog.e(e);
		}

	}

	/**
	 * Rounds the seconds left up to whole minutes and never returns a negative count. Example: 61
	 * s gives 1 + 1 = 2, 120 s gives 2, and a past deadline gives 0. An unparseable deadline
	 * leaves remainTime 0, so the count is 0.
	 */
	private int getRemainMinutes() {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		long now = calendar.getTimeInMillis()/1000;
		long remainTime = 0;
		try {
			remainTime = Long.valueOf(mGASRemainTime);
		}catch(Exception e) {
		}

		// The int cast holds while the deadline is near the current time.
		int seconds = (int) (remainTime - now);

		if (seconds < 0) {
			seconds = 0;
		}

		int min = seconds / 60;

		// a partly elapsed minute counts as a whole one
		if(seconds % 60 != 0) {
			min = min + 1;
		}

		return min;
	}

	/**
	 * Holds the pad weakly so queued ticks don't keep a discarded fragment alive; once it is
	 * collected, ticks stop.
	 */
	private static class TimerHandler extends Handler
	{
		private final WeakReference<RemoconPad12GasBreaker> mGAS;

		public TimerHandler(RemoconPad12GasBreaker GAS)
		{
			mGAS = new WeakReference<RemoconPad12GasBreaker>(GAS);
		}

		@Override
		public void handleMessage(Message msg)
		{
			RemoconPad12GasBreaker GAS = mGAS.get();
			if (GAS != null)
			{
				GAS.updateSecond();
			}
		}
	}
}
