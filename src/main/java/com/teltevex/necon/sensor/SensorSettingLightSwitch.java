/*
 * Shows a settings screen for a multi-line light switch sensor. It loads each line's name and
 * on/off state from the server through an encrypted Volley POST and lists them as checkboxes.
 * Toggling a checkbox, or pressing all-on or all-off, sends a command through the native bridge,
 * shows a progress dialog and starts a 7-second timer. The result comes back as a broadcast. If
 * the timer fires first, it broadcasts a failure result itself. mPressIndex and mPressAction
 * record the last press, so the receiver can apply a success to every row or roll back one row on
 * failure.
 */
package com.teltevex.necon.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.MDialogEditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SensorSettingLightSwitch extends SensorSettingAbstract implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	private Button mAllTurnOff, mAllTurnOn;
	private ListView mList;
	private ArrayList<LightSwitchButton> mButtons;
	private SwitchListAdapter mAdapter;

	/**
	 * Holds this activity so anonymous listeners and the adapter can pass it as Context or
	 * listener, where `this` would mean the inner object.
	 */
	private SensorSettingLightSwitch self;
	private TimeOutHandler mTimeoutHandler;

	/**
	 * 0 means the last press was all lines; otherwise it is the 1-based line number. It is set by
	 * each press and read by the receiver.
	 */
	private int mPressIndex;
	private boolean mPressAction;
	/**
	 * Milliseconds to wait for a result broadcast before the timeout handler reports failure.
	 */
	private static int RESPONSE_DEALY = 7000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		setLayout(R.layout.sensor_setting_light_switch);

		mButtons = new ArrayList<>();
		mAdapter = new SwitchListAdapter();
		mList = (ListView) findViewById(R.id.sensor_setting_light_switch_list);
		mList.setAdapter(mAdapter);

		mAllTurnOff = (Button) findViewById(R.id.sensor_setting_light_switch_all_off);
		// The tag carries the action for onClick: false turns all lines off, true turns them on.
		mAllTurnOff.setTag(false);
		mAllTurnOff.setOnClickListener(self);
		mAllTurnOn = (Button) findViewById(R.id.sensor_setting_light_switch_all_on);
		mAllTurnOn.setTag(true);
		mAllTurnOn.setOnClickListener(self);

		mTimeoutHandler = new TimeOutHandler(self);
	}

	@Override
	protected void initView() {
		super.initView();

		mTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.se_icon_light, 0, 0, 0);
		findViewById(R.id.sensor_setting_id_layout).setBackgroundResource(R.drawable.gnb_button_round);
		findViewById(R.id.sensor_setting_line).setVisibility(View.GONE);
		findViewById(R.id.sensor_setting_battery_layout).setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is live only while the screen is resumed; onPause also cancels any pending
		// timeout, so no failure broadcast is sent after pausing.
		registerReceiver(mReceiver, new IntentFilter("com.teltevex.necon.ACTION_LIGHT_SWITCH"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
		mTimeoutHandler.removeMessages(0);
	}

	@Override
	protected void loadSensorInfo() {
		mSensorID.setText(mSensor.getID());
		getSensorInfo(app().serverURL() + "get_sensor_info_ls.php");
	}

	/**
	 * On rcode "0" the list is rebuilt from the "data" array, each entry giving a name and a
	 * status of "1" or "0". Any other rcode shows an error toast. A JSON parse error is only
	 * logged, and the dialog is still dismissed afterwards.
	 */
	@Override
	protected void getSensorInfo(String url) {
		app().showProgressDialog(this, null, true);
		StringRequest req = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						MLog.i("get_sensor_info_ls.php:" + response);
						try {
							JSONObject jobj = new JSONObject(response);
							if (jobj.getString("rcode").equals("0")) {
								// The list is cleared before refilling, so an empty "data" array
								// leaves no rows.
								mButtons.clear();
								JSONArray arr = jobj.getJSONArray("data");
								for (int i = 0, ii = arr.length(); i != ii; i++) {
									JSONObject button = arr.getJSONObject(i);
									LightSwitchButton btn = new LightSwitchButton(button.getString("name"), button.getString("status"));
									mButtons.add(btn);
								}
								mAdapter.notifyDataSetChanged();
							} else {
								app().showToast(self, R.string.error_has_occurred_desc);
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
				app().showToast(self, R.string.error_has_occurred_desc);
				MLog.d("Error: " + error.getMessage());
				//작업실패.
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				// Encrypted request parameters
				String query = String.format(Locale.US, "uid=%s&sid=%s&sensor_id=%s", mUID, mSID, mSensor.getID());
				MLog.i(query);
				Map<String, String> params = new HashMap<String, String>();
				params.put("p", Utils.encrypt(query, app().encryptKey()));

				return params;
			}
		};
		app().addToRequestQueue(req, url);
	}

	/**
	 * Posts a new name for the 1-based line `order`. On rcode "0" the whole list is reloaded from
	 * the server. rcode "1" and "2" show specific toasts, and other codes show nothing.
	 */
	protected void changeLightSwitch(String url, final int order, final String name) {
		app().showProgressDialog(this, null, true);
		StringRequest req = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						MLog.i("get_sensor_info_ls.php:" + response);
						try {
							JSONObject jobj = new JSONObject(response);
							if (jobj.getString("rcode").equals("0")) {
								loadSensorInfo();
							} else if (jobj.getString("rcode").equals("1")) {
								app().showToast(self, R.string.sensor_is_not_registered);
							} else if (jobj.getString("rcode").equals("2")) {
								app().showToast(self, R.string.administrator_only);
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
				app().showToast(self, R.string.error_has_occurred_desc);
				MLog.d("Error: " + error.getMessage());
				//작업실패.
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				// Encrypted request parameters
				String query = String.format(Locale.US, "uid=%s&sid=%s&sensor_id=%s&order=%d&name=%s", mUID, mSID, mSensor.getID(), order, name);
				MLog.i(query);
				Map<String, String> params = new HashMap<String, String>();
				params.put("p", Utils.encrypt(query, app().encryptKey()));

				return params;
			}
		};
		app().addToRequestQueue(req, url);
	}

	@Override
	public void onClick(View v) {
		// Removing the pending message first keeps only one timer running, restarted on every
		// press.
		mTimeoutHandler.removeMessages(0);
		mTimeoutHandler.sendEmptyMessageDelayed(0, RESPONSE_DEALY);

		// Index 0 pairs with line number "00", which addresses all lines of the switch at once.
		mPressIndex = 0;
		mPressAction = (Boolean) v.getTag();
		String status = (mPressAction) ? "1" : "0";

		// The native command depends on the sensor type. For any other type nothing is sent, but
		// the timer still runs, so the timeout reports a failure.
		if (mSensor.getType().equals(Sensor.TYPE_LIGHT_SWITCH_TWO_LINE)) {
			app().send(app().neconJNI().lightSwitchTwoLine(mSensor.getID(), "00", status, mUID));
		} else if (mSensor.getType().equals(Sensor.TYPE_LIGHT_SWITCH_THREE_LINE)){
			app().send(app().neconJNI().lightSwitch(mSensor.getID(), "00", status, mUID));
		}

		app().showProgressDialog(this, null, false);
		MLog.d("id:" + mSensor.getID(), "num:00", "status:" + status, "uid:" + mUID);
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		mTimeoutHandler.removeMessages(0);
		mTimeoutHandler.sendEmptyMessageDelayed(0, RESPONSE_DEALY);

		// The checkbox tag is its 0-based row, so row 2 gives mPressIndex 3 and the line number
		// "03".
		mPressIndex = (Integer) v.getTag() + 1;
		mPressAction = isChecked;
		String status = (mPressAction) ? "1" : "0";
		String num = String.format(Locale.US, "%02d", mPressIndex);
		// The row's status is changed before any result arrives; the receiver reverts it if the
		// result is a failure.
		mButtons.get(mPressIndex - 1).status = status;

		if (mSensor.getType().equals(Sensor.TYPE_LIGHT_SWITCH_TWO_LINE)) {
			app().send(app().neconJNI().lightSwitchTwoLine(mSensor.getID(), num, status, mUID));
		} else if (mSensor.getType().equals(Sensor.TYPE_LIGHT_SWITCH_THREE_LINE)){
			app().send(app().neconJNI().lightSwitch(mSensor.getID(), num, status, mUID));
		}
		app().showProgressDialog(this, null, false);
		MLog.d("id:" + mSensor.getID(), "num:" + num, "status:" + status, "uid:" + mUID);
	}

	// Reports a failed result when no response arrived in time.
	private void timeoutMessage() {
		Intent i = new Intent("com.teltevex.necon.ACTION_LIGHT_SWITCH");
		// Any result other than "00" takes the receiver's failure branch, which shows a toast and
		// rolls back a single-line press.
		i.putExtra("RESULT", "01");
		sendBroadcast(i);
	}

	protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.teltevex.necon.ACTION_LIGHT_SWITCH")) {
				// A result arrived, so the pending timeout is cancelled and the dialog closed.
				mTimeoutHandler.removeMessages(0);
				app().dismissDialog();
				String result = intent.getStringExtra("RESULT");
				if (result.equals("00")) {
					// A single-line success needs no update, because the checkbox was already
					// toggled by the user and its status set in onCheckedChanged.
					if (mPressIndex == 0) {
						for(int i = 0, ii = mButtons.size(); i != ii; i++) {
							mButtons.get(i).status = mPressAction ? "1" : "0";
							// Detaching the listener keeps the programmatic setChecked from firing
							// onCheckedChanged and sending another command.
							mButtons.get(i).checkbox.setOnCheckedChangeListener(null);
							mButtons.get(i).checkbox.setChecked(mPressAction);
							mButtons.get(i).checkbox.setOnCheckedChangeListener(self);
						}
					}
				} else {
					app().showToast(self, R.string.error_has_occurred_desc);
					try {
						MLog.d("실패 : mPressIndex:" + mPressIndex);
						// Only single-line presses are rolled back, because an all-lines press
						// changes no row before its result.
						if (mPressIndex != 0) {
							int index = mPressIndex - 1;
							// Restores the opposite of the requested state, e.g. a failed turn-on
							// sets status back to "0" and unchecks the box.
							mButtons.get(index).status = mPressAction ? "0" : "1";
							mButtons.get(index).checkbox.setOnCheckedChangeListener(null);
							mButtons.get(index).checkbox.setChecked(!mPressAction);
							mButtons.get(index).checkbox.setOnCheckedChangeListener(self);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * Binds mButtons to list rows and stores each row's checkbox back into its LightSwitchButton,
	 * so the receiver can update rows directly.
	 */
	public class SwitchListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public SwitchListAdapter() {
			mInflater = LayoutInflater.from(self);
		}

		@Override
		public int getCount() {
			return mButtons.size();
		}

		@Override
		public Object getItem(int position) {
			return mButtons.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.sensor_setting_light_switch_row, parent, false);
				holder = new ViewHolder();
				holder.textView = (TextView) convertView.findViewById(R.id.sensor_setting_light_switch_row_text);
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.sensor_setting_light_switch_row_checkbox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The first row gets a top-rounded background and the last row a bottom-rounded one; a
			// single row gets only the top one.
			if (position == 0) {
				convertView.setBackgroundResource(R.drawable.gnb_button_upside);
			} else if (position == mButtons.size() - 1) {
				convertView.setBackgroundResource(R.drawable.gnb_button_bottomside);
			}

			//set contents.
			holder.textView.setText(mButtons.get(position).name);
			// The listener is removed before restoring the checked state, so binding a row never
			// sends a command; it is reattached once binding is done.
			holder.checkbox.setOnCheckedChangeListener(null);
			holder.checkbox.setChecked(mButtons.get(position).status.equals("1"));
			// onCheckedChanged reads this position to find the line number.
			holder.checkbox.setTag(position);

			holder.textView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					String title = getString(R.string.rename);
                    String name = mButtons.get(position).name;
					new MDialogEditText(self).setTitle(title).setDescription(name).setOnClickOk(new MDialogEditText.IMDialogEditTextListener() {
						@Override
						public void onClickOk(String result) {
							// position + 1 converts the row to the 1-based line order the server
							// expects.
							changeLightSwitch(app().serverURL() + "change_sensor_name_ls.php", position + 1, result);
						}
					}).show();
					// Returning false leaves the long click unconsumed.
					return false;
				}
			});
			holder.checkbox.setOnCheckedChangeListener(self);

			mButtons.get(position).checkbox = holder.checkbox;
			return convertView;
		}

		private class ViewHolder {
			TextView textView;
			CheckBox checkbox;
		}
	}

	/**
	 * Holds the activity weakly so a pending delayed message does not keep a finished screen
	 * alive; if the activity is gone, the message is ignored.
	 */
	private static class TimeOutHandler extends Handler {
		private final WeakReference<SensorSettingLightSwitch> mLightSwitch;

		public TimeOutHandler(SensorSettingLightSwitch ls){
			mLightSwitch = new WeakReference<>(ls);
		}

		@Override
		public void handleMessage(Message msg) {
			SensorSettingLightSwitch sl = mLightSwitch.get();
			if (sl != null) {
				sl.timeoutMessage();
			}
		}
	}
}
