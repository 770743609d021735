/*
 * Keeps the remote-control rows in the local remocon manager in step with the soft-sensor remotes
 * held by the Pairing base class, and moves name changes between the two. The overridden
 * updateSensorView adds, deletes or renames DB rows, then refreshes the host activity and calls
 * the updateRemoconView hook. The sensorDID field switches between full reconciliation (the
 * isSensor marker) and only adding sensors. setRename also moves per-name preferences when a
 * non-sensor remote is renamed. getRemoconZigbeeLightSwitch fetches switch data from the server
 * and hands it to the getZigbeeLightSwitch hook.
 */
package com.teltevex.necon.remocon;

import android.os.Bundle;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.ipcam.IPCamActivity;
import com.teltevex.necon.sensor.Pairing;
import com.teltevex.necon.sensor.Sensor;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Prefs;
import com.teltevex.necon.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoconSensor extends Pairing {

	/**
	 * Starts at the isSensor marker, which makes updateSensorView reconcile fully. Any other value
	 * makes it only add sensors.
	 */
	private int sensorDID = isSensor;
	/**
	 * Offset for sensor-backed remocon DIDs: the sensor type plus this value. The value itself
	 * also marks reconciliation mode and sensor-driven renames.
	 */
	public static final int isSensor = 100000;

	/**
	 * Set only when the host activity is MainActivity and null under any other host.
	 * updateSensorView relies on the null to skip the toast and to finish the activity instead.
	 */
	public MainActivity mAct = null;

	public RemoconSensor() {

	}

	public void setSensorDID(int did) {
		sensorDID = did;
	}

	/**
	 * Returns the manager's rename result. 0 means the new name was refused, and updateSensorView
	 * then puts the DB name back on the sensor.
	 */
	public int setRename(String value, String after_value, int did) {
		
		int register = -1;
		// Rename the remocon in the manager
		register = app().remoconManager().updateRemoconNameByUIDSID(mUID, mSID, value, after_value);
		// A refused rename raises an alert only for user-started renames. A sensor-driven rename
		// (isSensor) stays silent so the caller can undo it.
		if (register == 0 && did != isSensor) {
			String s = String.format(Locale.US, getString(R.string.the_name_already_exists), after_value);
			app().showAlert(getActivity(), R.string.alert, s);
		}
		/**
		 * IPCam 을 위한 기능
		 **/
		else if (did < 100000) {
			try {
				// Per-remote prefs are keyed by uid + sid + name. After a rename, the stored rid
				// is read under the old key and rewritten under the new one.
				String key = mUID.concat(mSID).concat(value);
				String ORIGINNAL_RID = Prefs.getInstance().get("ORLGINAL_RID_" + key);
				Prefs.getInstance().prefsRemove("ORLGINAL_RID_" + key);
				String new_key = mUID.concat(mSID).concat(after_value);
				Prefs.getInstance().put("ORLGINAL_RID_" + new_key, ORIGINNAL_RID);
				MLog.w("==> IR 리모컨 이름 변경 : " + value + " ->  " + after_value);
				
				
				if(did == Remocon.REMOCON_AIRCON)
				{
					MLog.i("OldKey = "+key);
					// The five aircon settings are read with defaults (off, 22, 0, 0, 0), removed
					// under the old key and written under the new one. A remote with no saved
					// settings therefore gets the defaults stored.
					boolean air_pref_power = Prefs.getInstance().get(getString(R.string.pref_remocon_air_power).concat(key), false);
					int air_pref_temp = Prefs.getInstance().get(getString(R.string.pref_remocon_air_temp).concat(key), 22);
					int air_pref_wind_power = Prefs.getInstance().get(getString(R.string.pref_remocon_air_wind_pow).concat(key),0);
					int air_pref_wind_pos = Prefs.getInstance().get(getString(R.string.pref_remocon_air_wind_dir).concat(key),0);
					int air_pref_mode = Prefs.getInstance().get(getString(R.string.pref_remocon_air_mode).concat(key),0);
					
					
					Prefs.getInstance().prefsRemove(getString(R.string.pref_remocon_air_power).concat(key));
					Prefs.getInstance().prefsRemove(getString(R.string.pref_remocon_air_temp).concat(key));
					Prefs.getInstance().prefsRemove(getString(R.string.pref_remocon_air_wind_pow).concat(key));
					Prefs.getInstance().prefsRemove(getString(R.string.pref_remocon_air_wind_dir).concat(key));
					Prefs.getInstance().prefsRemove(getString(R.string.pref_remocon_air_mode).concat(key));
					

					
					
					MLog.i("NewKey = "+new_key);
					Prefs.getInstance().put(getString(R.string.pref_remocon_air_power).concat(new_key),air_pref_power);
					Prefs.getInstance().put(getString(R.string.pref_remocon_air_temp).concat(new_key),air_pref_temp);
					Prefs.getInstance().put(getString(R.string.pref_remocon_air_wind_pow).concat(new_key), air_pref_wind_power);
					Prefs.getInstance().put(getString(R.string.pref_remocon_air_wind_dir).concat(new_key), air_pref_wind_pos);
					Prefs.getInstance().put(getString(R.string.pref_remocon_air_mode).concat(new_key), air_pref_mode);
				}
				
				
				((MainActivity) getActivity()).refereshView();
			} catch (Exception e) {
				// Reached when the host is not MainActivity or when any earlier pref step throws.
				// An IPCamActivity host is refreshed instead, and any other host is left as it is.
				MLog.i("IPCam에서 Referesh");
				try {
					((IPCamActivity) getActivity()).refereshView();
				} catch (Exception ee) {
					MLog.i("또 실패");
				}
			}
		}
		return register;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			// Matches on the simple class name, so under any other host mAct stays null and the
			// cast is never tried.
			if (!getActivity().getClass().getSimpleName().equals("MainActivity"))
				return;
			mAct = (MainActivity) getActivity();
		} catch (ClassCastException e) {
			MLog.e("ClassCastException");
			e.printStackTrace();
		}
	}
	
	@Override
	protected void updateSensorView() {
		boolean toRefresh = false;
		int sensorSize = mSensorRemotes.size();
		MLog.d("리모컨 목록을 다시 받아옴 ==> " + sensorSize + " 개");
		// Full reconciliation. Extra sensors are added to the DB, and DB rows whose tag matches no
		// sensor are deleted.
		if (sensorDID == isSensor) {

			/******************************************************************
			 *  소프트 센서 갯수가 NeCon.DB 갯수보다 적은 경우 : 삭제 됨
			 *  반대 경우 : 추가 됨
			 ******************************************************************/
			HashMap<String, ArrayList<Object>> tagRidNameMap = app().remoconManager().getTagRidNameMap(mUID, mSID);
			// Keyed by sensor tag. Each value holds the rid at index 0 and the name at index 1.
			int dbSize = tagRidNameMap.size();
			if (sensorSize > dbSize) {
				
				// addSensorRemote walks every sensor and rewrites sensorDID for each one.
				toRefresh = addSensorRemote(sensorSize);
			} else if(sensorSize < dbSize) {
				toRefresh = false;
				Set<String> dbSet = tagRidNameMap.keySet();
				for (String dbKey : dbSet) {
					List list = tagRidNameMap.get(dbKey);
					int rid = Integer.parseInt(list.get(0).toString());
					
					boolean notExist = true;
					
					if(sensorSize > 0) {
					for (Sensor value : mSensorRemotes) {
						if(dbKey.equals(value.getID())) {
							notExist = false;
							break;
						}
					}
					}
					// A tag with no matching sensor ID has its remocon row and its REMOTE_SENSOR_
					// pref removed. When no sensors remain, every tag is removed.
					if (notExist) {
						MLog.w("삭제 = " + rid, " sensor ID = " + dbKey);
						
						app().remoconManager().removeRemoconByID(rid);

						app().prefs().prefsRemove("REMOTE_SENSOR_"+dbKey);
						toRefresh = true;
					}
				}
			}
			
			tagRidNameMap.clear();
			// Reloaded because the add or delete above may have changed the DB.
			tagRidNameMap = app().remoconManager().getTagRidNameMap(mUID, mSID);

			/******************************************************************
			 * 소프트 센서 이름과 리모컨 매니저(DB)의 이름이 다른 경우
			 * : 리모컨 매니저(DB)에 소프트 센서의 이름으로 수정을 함
			 ******************************************************************/
			
			if (sensorSize == tagRidNameMap.size()) {
				// Names are synced only when the counts match. A sensor whose tag is missing from
				// the map is skipped through the caught NullPointerException.
				for (Sensor value : mSensorRemotes) {
					String DBname;
					try {
						DBname = tagRidNameMap.get(value.getID()).get(1).toString();
					} catch (NullPointerException e) {
						e.printStackTrace();
						continue;
					}

					// Sensor name differs from name in DB
					if (!DBname.equals(value.getName())) {
						// The DB takes the sensor's name. If the manager refuses it (0), the
						// sensor is renamed back to the DB name, with a toast only on the remote
						// menu.
						int register = setRename(DBname, value.getName(), isSensor);
						// DB rename failed: restore the sensor's name from DB
						if (register == 0) {
							if (mAct != null && mAct.getCurrentMenuIndex() == MainActivity.MENU_REMOTE) {
								try {
									app().showToast(getActivity(), getActivity().getString(R.string.remote_auto_rename));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							changeSensorRemoteName(value.getID(), DBname);
						}
						toRefresh = true;
					}
				}
			}

		} else {
			// Only adds sensors. Sensors of types not listed in addSensorRemote are stored with
			// the DID given to setSensorDID.
			if(sensorSize > 0)	 toRefresh = addSensorRemote(sensorSize);
			else MLog.i("리모컨이 아님");
		}

		// 화면전환이 필요하면 화면을 Referesh해줌.
		if (toRefresh) {
			// Returns to reconciliation mode once something changed. Without mAct the refresh
			// throws, and the activity is finished instead.
			sensorDID = isSensor;
			try {
				mAct.refereshView();
			} catch (NullPointerException e) {
				getActivity().finish();
			}			
		}

		// Runs whether or not anything changed; the hook is empty here.
		updateRemoconView();
	}

	// 센서 리모컨 삭제
	public boolean deleteSensorRemote(int did) {
		// Maps the DID back to its sensor tag and deletes the first sensor with that ID. Returns
		// false when none matches.
		String sensorID = app().remoconManager().getSensorRemoteTag(did);

		for (Sensor value : mSensorRemotes) {
			if (sensorID.equals(value.getID())) {
				deleteSensor(value);
				return true;
			}
		}

		return false;
	}

	// 센서 리모컨 이름 변경
	public boolean changeSensorRemoteName(int did, String name) {
		String sensorID = app().remoconManager().getSensorRemoteTag(did);
		return changeSensorRemoteName(sensorID, name);
	}

	private boolean changeSensorRemoteName(String sensorID, String name) {
		// Renames only the first sensor whose ID equals the tag. Returns false when none matches.
		for (Sensor value : mSensorRemotes) {
			if (sensorID.equals(value.getID())) {
				changeSensorName(value, name);
				return true;
			}
		}
		return false;
	}

	// 리모컨을 DB에 추가하는 기능
	private boolean addSensorRemote(int size) {
		boolean toRefresh = false;
		for (int i = 0; i < size; i++) {
			// sensorDID is the sensor's numeric type plus 100000, so a type "12" would give
			// 100012. A type not listed here keeps the value left by the previous sensor or by
			// setSensorDID.
			if(mSensorRemotes.get(i).getType().equals(Sensor.TYPE_GAS_BREAKER)){
				sensorDID = Integer.parseInt(Sensor.TYPE_GAS_BREAKER) + 100000;
			}else if(mSensorRemotes.get(i).getType().equals(Sensor.TYPE_LIGHT_SWITCH_THREE_LINE)){			
				sensorDID = Integer.parseInt(Sensor.TYPE_LIGHT_SWITCH_THREE_LINE) + 100000;
			}else if(mSensorRemotes.get(i).getType().equals(Sensor.TYPE_ZIGBEE_PET_FEEDER)){
				sensorDID = Integer.parseInt(Sensor.TYPE_ZIGBEE_PET_FEEDER) + 100000;
			}else if(mSensorRemotes.get(i).getType().equals(Sensor.TYPE_SMART_PLUG)){
				sensorDID = Integer.parseInt(Sensor.TYPE_SMART_PLUG) + 100000;
			}else if(mSensorRemotes.get(i).getType().equals(Sensor.TYPE_CHERISH_MOTION_BED)){
				sensorDID = Integer.parseInt(Sensor.TYPE_CHERISH_MOTION_BED) + 100000;
			}else if(mSensorRemotes.get(i).getType().equals(Sensor.TYPE_DOOR_LOCK)){
				sensorDID = Integer.parseInt(Sensor.TYPE_DOOR_LOCK) + 100000;
			}else if(mSensorRemotes.get(i).getType().equals(Sensor.TYPE_SMART_DOOR_LOCK)){
				sensorDID = Integer.parseInt(Sensor.TYPE_SMART_DOOR_LOCK) + 100000;
			}else if(mSensorRemotes.get(i).getType().equals(Sensor.TYPE_RECLINER_SOFA)) {
				sensorDID = Integer.parseInt(Sensor.TYPE_RECLINER_SOFA) + 100000;
			}else if(mSensorRemotes.get(i).getType().equals(Sensor.TYPE_LIGHT_SWITCH_TWO_LINE)) {
				sensorDID = Integer.parseInt(Sensor.TYPE_LIGHT_SWITCH_TWO_LINE) + 100000;
			}

			// The method returns true if the manager reports an add for any sensor.
			if (app().remoconManager().addSensorRemote(mUID, mSID,
					mSensorRemotes.get(i).getName(), sensorDID, mSensorRemotes.get(i).getID())) {
				toRefresh = true;
			}
		}
		return toRefresh;
	}
	
	// Zigbee Light Switch
	public void getRemoconZigbeeLightSwitch(String sensor_id, String[] remocon) {
		// The progress dialog is dismissed on every response and on the error path. A JSON parse
		// failure only logs and shows no toast.
		app().showProgressDialog(getActivity(), null, true);
		String url = app().serverURL() + "get_sensor_info_ls.php";

		StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {
				MLog.i("get_sensor_info_ls.php:" + response);
				try {
					JSONObject json = new JSONObject(response);
					String rcode = json.getString("rcode");
					if (rcode.equals("0")) {
						JSONArray array = json.getJSONArray("data");
						// Only rcode "0" passes the data array and the caller's remocon array to
						// the hook.
						getZigbeeLightSwitch(array, remocon);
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
				// Built when Volley asks for the body, then encrypted and sent in the single field
				// p.
				String s = String.format(Locale.US, "uid=%s&sid=%s&sensor_id=%s", mUID, mSID, sensor_id);
				MLog.i(s);
				Map<String, String> params = new HashMap<>();
				params.put("p", Utils.encrypt(s, app().encryptKey()));
				return params;
			};
		};

		// Adding request to request queue
		app().addToRequestQueue(request, url);
	}

	/**
	 * Empty hook; nothing is redrawn here.
	 */
	protected void updateRemoconView(){ }

	/**
	 * Empty hook; the fetched array is ignored here.
	 */
	protected void getZigbeeLightSwitch(JSONArray array,String[] user_ox){ }
}
