/*
 * Screen for at-home mode. It loads this mSID's sensors from the server and lets the user toggle
 * each sensor's at-home alert, start at-home mode, and manage scheduled alarms and their
 * notification type. Toggles and the start command go out through app().send, and their replies
 * arrive as broadcasts handled by mReceiver, which is registered only between onResume and
 * onPause. mSecurityMode comes from the server list or from a successful start, and it decides
 * both whether start is refused and whether the sensor checkboxes are enabled. Alarms are stored
 * through app().secuAlarm(), and referesh rebuilds their rows after each change.
 */
package com.teltevex.htc.athome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.htc.R;
import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.alarm.SecurityAlarmVO;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.ComponentButtonStyle1;
import com.teltevex.necon.views.MDialog;
import com.teltevex.necon.views.MDialogList;
import com.teltevex.necon.views.MDialogListAdapter;
import com.teltevex.necon.views.ToastPush;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NSOKAthome extends AbstractActivity {
	/**
	 * Sensor rows built from the server response; they are used for the any-checked test and for
	 * enabling or disabling the checkboxes.
	 */
	private ArrayList<NSOKAthomeSensorItem> mItems;
	
	private LinearLayout mSensorsListLayout;
	private ComponentButtonStyle1 mAlarmType;
	private Button mAthomeAlarmSetBtn;
	private Button mAthomeStartBtn;
	private LinearLayout mAlarmListLayout;
	
	private ArrayList<SecurityAlarmVO> mAlarms;
	/**
	 * Checkbox of the most recent sensor toggle; a failed on/off reply reverts this one, so only
	 * the latest pending toggle is tracked.
	 */
	private CompoundButton mButtonView;
	/**
	 * Stays empty until the sensor list arrives; the values acted on are "on", "off" and "3".
	 */
	private String mSecurityMode = "";

	/**
	 * Lets anonymous listeners reach the activity, where this would mean the listener.
	 */
	private NSOKAthome self;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nsok_athom);
		self = this;

		getActionBar().setDisplayHomeAsUpEnabled(true);
		mItems = new ArrayList<NSOKAthomeSensorItem>();
		mAthomeStartBtn = (Button) findViewById(R.id.nsok_athome_start);
		mAthomeStartBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MLog.d("secumode:" + mSecurityMode);
				// Mode "3" is set after a successful at-home start, so a second start is refused
				// the same way as security mode.
				if(mSecurityMode.equals("on") || mSecurityMode.equals("3")) {	//보안모드 일때는.
					app().showToast(NSOKAthome.this, R.string.nsok_athome_do_after_security_off);
				} else {
					// At least one sensor must have its alert checked before at-home mode can
					// start.
					boolean tmpChecked = false;
					for(NSOKAthomeSensorItem k:mItems) {
						if(k.isChecked()) {
							tmpChecked = true;
							break;
						}
					}
					
					if(tmpChecked == false) {
						app().showToast(NSOKAthome.this, R.string.nsok_athome_sensor_all_off);
						return;
					}

					// When not connected, only a connection attempt is made and the start command
					// is not sent in this branch.
					if(app().isConnected()) {
						app().send(app().neconJNI().athomeStart(mUID));
						// The progress dialog is closed by mReceiver when the reply broadcast
						// arrives.
						app().showProgressDialog(NSOKAthome.this, null, true);
					} else {
						app().connectNecon(NSOKAthome.this);
					}
				}
			}
		});

		mSensorsListLayout = (LinearLayout) findViewById(R.id.nsok_athome_sensor_list);

		// The request is asynchronous, so mItems stays empty until the response arrives, and
		// pressing start before then shows the all-off toast.
		getSensorAlertListAthome();
		
		mAthomeAlarmSetBtn = (Button) findViewById(R.id.nsok_athome_alarm_set);
		mAthomeAlarmSetBtn.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View view) {
				// The count is checked before adding: with 5 stored alarms a sixth can still be
				// added, and from 6 on the button is refused.
				if(app().secuAlarm().getAlarmLength(mUID, mSID) > 5) {
					app().showAlert(NSOKAthome.this, R.string.alert, R.string.nsok_schedule_alarm_max);
					return;
				}
				
				new NSOKAthomeAlarmSettingDialog(self).setSID(mSID).setAthomeAlarmListener(
					new NSOKAthomeAlarmSettingDialog.IMDialogAthomeAlarmListener() {
						@Override
						public void onClickOk(SecurityAlarmVO vo) {
							MLog.d("Alarm Set : " + mUID, mSID, vo.Id, vo.Enable, vo.Times, vo.Type);
							// The dialog's result is given mSID before saving, so the new alarm is
							// stored under this screen's sensor group.
							vo.SID = mSID;
							app().secuAlarm().set(mUID, mSID, vo);
							referesh();
						}
					}
				).show();
			}
		});
		
		mAlarmType = (ComponentButtonStyle1) findViewById(R.id.nsok_athome_alarm_type);
		mAlarmType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String title = getString(R.string.notification_type);
				// The list order fixes the positions 0 to 3 that are stored in prefs and read back
				// by setNotificationTypeString.
				ArrayList<String> items = new ArrayList<>();
				items.add(getString(R.string.silent));
				items.add(getString(R.string.sound));
				items.add(getString(R.string.vibration));
				items.add(getString(R.string.sound_vibration));
				
				MDialogListAdapter adapter = new MDialogListAdapter(self, items);
				MDialogList dialog = new MDialogList(self);
				dialog.setTitle(title).setAdapter(adapter).setMSelectedListener(
					new MDialogList.IMDialogListListener() {
						@Override
						public void onSelectedItem(View v, int position, String title) {
							app().prefs().setNotificationInfo(mUID, mSID, "SECURITY_ALARM_NOTIFICATION_TYPE", position);
							MLog.d("UID:" +mUID, "SID:" + mSID, "AID:SECURITY_ALARM_NOTIFICATION_TYPE", position);
							setNotificationTypeString(position);				
						}
					}
				).show();
			}
		});

		// Defaults to 1 (sound) when no type has been stored.
		int alarmType = app().prefs().getNotificationInfo(mUID, mSID, "SECURITY_ALARM_NOTIFICATION_TYPE", 1);
		setNotificationTypeString(alarmType);

		mAlarmListLayout = (LinearLayout) findViewById(R.id.nsok_athome_alarm_list);
		
		referesh();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				finish();
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Any position outside 0 to 3 keeps the sound text that is set before the switch.
	 */
	protected void setNotificationTypeString(int position) {
		String tmp = getString(R.string.sound);
		switch(position) {
		case 0:
			tmp = getString(R.string.silent);
			break;
		case 1:
			tmp = getString(R.string.sound);
			break;
		case 2:
			tmp = getString(R.string.vibration);
			break;
		case 3:
			tmp = getString(R.string.sound_vibration);
			break;
		}
		
		mAlarmType.setText(tmp);
	}

	/**
	 * Rebuilds one NSOKAthomeAlarmItem row per stored alarm; it is called after every add, edit or
	 * delete.
	 */
	private void referesh() {
		Utils.recursiveRecycle(mAlarmListLayout);

		mAlarms = app().secuAlarm().getAll(mUID, mSID);
		int len = mAlarms.size();

		for(int i=0;i < len;i++) {
			NSOKAthomeAlarmItem item = new NSOKAthomeAlarmItem(this, mAlarms.get(i), new NSOKAthomeAlarmItem.IAthomeAlarmItemCheckListener() {
				@Override
				public void onClick(View view, final SecurityAlarmVO vo) {
					new NSOKAthomeAlarmSettingDialog(self).setVO(vo).setAthomeAlarmListener(
						new NSOKAthomeAlarmSettingDialog.IMDialogAthomeAlarmListener() {
							@Override
							public void onClickOk(SecurityAlarmVO vo2) {
								MLog.d("Alarm Set : " + mUID, mSID, vo2.Id, vo2.Enable, vo2.Times, vo2.Type);
								app().secuAlarm().set(mUID, mSID, vo2);
								referesh();
							}
						}
					).show();
				}

				@Override
				public void onLongClicked(View view, final SecurityAlarmVO vo) {
					String title = getString(R.string.alert);
					String description = getString(R.string.security_alarm_delete);

					new MDialog(self).setTitle(title).setDescription(description).setOnClickOk(
						new MDialog.IMDialogListener() {
							@Override
							public void onClickOk() {
								// Deletes by alarm Id alone, then rebuilds the rows.
								app().secuAlarm().del(vo.Id);
								referesh();
							}
						}
					).show();
				} 
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked, SecurityAlarmVO vo) {
					// A toggle saves the changed alarm without a rebuild, because the row already
					// shows its new state.
					app().secuAlarm().set(mUID, mSID, vo);
				}
			});
			
			mAlarmListLayout.addView(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.teltevex.necon.ACTION_ATHOME_START");
		filter.addAction("com.teltevex.necon.ACTION_ATHOME_SENSOR_ON");
		filter.addAction("com.teltevex.necon.ACTION_ATHOME_SENSOR_OFF");
		// From API 33 the exported flag can be given; RECEIVER_NOT_EXPORTED accepts only
		// broadcasts sent by this app.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with registration in onResume, so replies that arrive while the screen is paused
		// are not handled here.
		unregisterReceiver(mReceiver);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle bundle = intent.getExtras();
			// With no extras, the progress dialog is closed and nothing else changes.
			if(bundle == null) {
				app().dismissDialog();
				return;
			}
			// "00" means success for all three actions; a missing RESULT becomes "" and is treated
			// as a failure.
			String result = bundle.getString("RESULT", "");
			
			if(action.equals("com.teltevex.necon.ACTION_ATHOME_START")) {
				if(result.equals("00")) {
					MLog.d("재택모드 설정 성공");
					// Marking the mode "3" disables the sensor checkboxes and blocks another
					// start.
					mSecurityMode = "3";
					setViewEnable();
				} else if(result.equals("08")) { // open door
					MLog.d("재택모드 설정 실패 - 문열림");
					showOpendDoorList(bundle.getString("SENSORS"));
				} else { // fail
					MLog.d("재택모드 설정 실패");
				}
			} else if(action.equals("com.teltevex.necon.ACTION_ATHOME_SENSOR_ON")) {
				if(result.equals("00")) {
					MLog.d("재택 센서 알림 ON 성공");
				} else {
					MLog.d("재택 센서 알림 ON 실패");
					// The checkbox's grandparent view is taken to be its NSOKAthomeSensorItem row;
					// on failure the box is set back to its state before the toggle.
					NSOKAthomeSensorItem item = (NSOKAthomeSensorItem) mButtonView.getParent().getParent();
					item.setCheckBox(false);
				}
			} else if(action.equals("com.teltevex.necon.ACTION_ATHOME_SENSOR_OFF")) {
				if(result.equals("00")) {
					MLog.d("재택 센서 알림 OFF 성공");
				} else {
					MLog.d("재택 센서 알림 OFF 실패");
					NSOKAthomeSensorItem item = (NSOKAthomeSensorItem) mButtonView.getParent().getParent();
					item.setCheckBox(true);
				}
			}
			
			// Runs for every handled action, success or failure, closing the dialog opened by the
			// matching send.
			app().dismissDialog();
		}
	};
	
	/**
	 * "off" enables the checkboxes, "on" and "3" disable them, and any other value, including ""
	 * before the list loads, leaves them unchanged.
	 */
	private void setViewEnable() {
		if(mSecurityMode.equals("on")) {
			for(NSOKAthomeSensorItem item:mItems) {
				item.setCheckboxEnabled(false);
			}
		} else if(mSecurityMode.equals("off")) {
			for(NSOKAthomeSensorItem item:mItems) {
				item.setCheckboxEnabled(true);
			}
		} else if(mSecurityMode.equals("3")) {
			for(NSOKAthomeSensorItem item:mItems) {
				item.setCheckboxEnabled(false);
			}
		}
	}

	/**
	 * Posts the encrypted sid and expects JSON with rcode, secu_mode and a data array of objects
	 * holding name, sensor_id and alert.
	 */
	private void getSensorAlertListAthome() {
		app().showProgressDialog(this, null, true);
		
		String url = app().serverURL() + "get_sensor_alert_list_athome.php";

		StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				MLog.i(response);
				try {
					JSONObject jObj = new JSONObject(response.toString());
					String rcode = jObj.getString("rcode");
					
					if(rcode.equals("0")) {
						mItems.clear(); 
						
						JSONArray event = jObj.getJSONArray("data");
						mSecurityMode = jObj.getString("secu_mode");
						
						int len = event.length();
						for(int i = 0;i < len;i++) {
							JSONObject obj = event.getJSONObject(i);
							String name = obj.getString("name");
							String senId = obj.getString("sensor_id");
							String alert = obj.getString("alert");
							
							final NSOKAthomeSensorItem item = new NSOKAthomeSensorItem(self);
							item.setTitle(name);
							item.setSensorID(senId);
							// Only an alert value of "on" checks the box; any other value leaves
							// it unchecked.
							item.setCheckBox(alert.equals("on")?true:false);
							item.addListener(new NSOKAthomeSensorItem.IAthomeItemCheckListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked, String sensorId) {
									if(app().isConnected()) {
										if(isChecked) {
											app().send(app().neconJNI().athomeSensorON(sensorId, mUID));
										} else {
											app().send(app().neconJNI().athomeSensorOFF(sensorId, mUID));
										}

										// Saved so that mReceiver can revert this checkbox if the
										// server rejects the change.
										mButtonView = buttonView;
										app().showProgressDialog(NSOKAthome.this, null, true);
									} else {
										app().connectNecon(NSOKAthome.this);
									}
								}
							});
							
							// The first row gets the top shape, the last gets the bottom shape,
							// and the rest get the middle shape; with 3 rows that gives upside,
							// middle, bottomside, and a single row gets upside because i == 0 is
							// tested first.
							int background;
							if(i == 0) {
								background = R.drawable.gnb_button_upside;
							} else if(i == len - 1) {
								background = R.drawable.gnb_button_bottomside;
							} else {
								background = R.drawable.gnb_button_middle;
							}
							
							item.setItemBackground(background);
							mItems.add(item);
							mSensorsListLayout.addView(item);

							// Called inside the loop, so after the last row it has applied the
							// mode to every row.
							setViewEnable();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Reached after a JSON error too, so the dialog always closes and any rows added
				// before the error remain.
				app().dismissDialog();
			}
		},
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MLog.d("Error: " + error.getMessage());
				app().dismissDialog();
			}
		}) {
			@Override
			protected java.util.Map<String,String> getParams() { 
				String query = String.format(Locale.US, "sid=%s", mSID);

				MLog.i(query);
				java.util.Map<String,String> params = new HashMap<String, String>();
				// The query is encrypted with the app key and sent as the single parameter "p".
				params.put("p", Utils.encrypt(query, app().encryptKey()));
				return params;
			}
		};
		
		app().addToRequestQueue(strReq, "get_sensor_alert_list_athome.php");
	}
	
	@SuppressWarnings("boxing")
	protected void showOpendDoorList(String sensors) {
		// SENSORS holds a two-digit count followed by 10-character ids; for example "02" plus two
		// ids of ten chars each becomes "id1,id2". The first id is always read, so the string must
		// hold at least max(count,1)×10 characters after the count, and it must not be null.
		int cnt = Integer.valueOf(sensors.substring(0, 2));
		sensors = sensors.substring(2);
		String sensorIds = sensors.substring(0, 10);
		for(int i=1;i<cnt;i++) {
			int offset = i*10;
			sensorIds += "," + sensors.substring(offset, offset+10);
		}
		
		app().showProgressDialog(this, null, true);
		
		String url = app().serverURL() + "get_sensor_name_list.php";
		final String sensor_id = sensorIds;

		StringRequest strReq = new StringRequest(Request.Method.POST,
		url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				MLog.i(response);
				try {
					JSONObject jObj = new JSONObject(response.toString());
					String rcode = jObj.getString("rcode");
					
					if(rcode.equals("0")) {
						JSONArray event = jObj.getJSONArray("data");

						int len = event.length();
						// An empty data array makes getJSONObject(0) throw JSONException, which is
						// caught, so no alert is shown and the dialog still closes.
						JSONObject obj = event.getJSONObject(0);
						// Each name is quoted and the names are joined with commas, for example
						// "Front","Back", then put into the door-open message.
						String name = "\"" + obj.getString("name") + "\"";

						for(int i = 1;i < len;i++) {
							obj = event.getJSONObject(i);
							name += ",\"" + obj.getString("name") + "\"";
						}

						String message = getString(R.string.door_open_when_security_on, name);
						showOpendDoorListAlert(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				app().dismissDialog();
			}
		},
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MLog.d("Error: " + error.getMessage());
				app().dismissDialog();
			}
		}) {
			@Override
			protected java.util.Map<String,String> getParams() {
				String query = String.format(Locale.US, "sensor_id=%s", sensor_id);

				MLog.i(query);
				java.util.Map<String,String> params = new HashMap<String, String>();
				params.put("p", Utils.encrypt(query, app().encryptKey()));
				return params;
			}
		};

		app().addToRequestQueue(strReq, "get_sensor_name_list.php");
	}

	protected void showOpendDoorListAlert(String message) {
		// "noti" is passed for both sid and seid.
		ToastPush.show(this, R.drawable.c_notice_door, getString(R.string.alert), message, "noti", "noti");
	}
}
