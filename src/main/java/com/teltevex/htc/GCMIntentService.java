/*
 * Handles incoming push messages for this app by extending the shared push service, passing a
 * fixed project id to the parent constructor. setToast maps the push type to a notification icon
 * and sends door and motion alerts to NSOKToastPush, and every other type to ToastPush.
 * sensorAlert opens a full-screen alert screen, NSOKSensorAlertActivity for door and motion and
 * the shared SensorAlertActivity for every other type.
 */
package com.teltevex.htc;

import android.content.Context;
import android.content.Intent;

import com.teltevex.htc.sensor.NSOKSensorAlertActivity;
import com.teltevex.htc.views.NSOKToastPush;
import com.teltevex.necon.sensor.Sensor;
import com.teltevex.necon.sensor.SensorAlertActivity;
import com.teltevex.necon.views.ToastPush;

public class GCMIntentService extends com.teltevex.necon.GCMIntentService {
	public static final String PROJECT_ID = "necon-htc";
	
	public GCMIntentService() {
		super(PROJECT_ID);
	}

	@Override
	protected void setToast(Context context, String action, String type, String title, String msg, String sid, String seid) {
		// The arrow icon stays when type is null or matches none of the listed values; ToastPush
		// then shows it.
		int cicon = R.drawable.c_icon_arrow;
		
		if(type != null) {
			if(type.equals(Sensor.VALUE_PUSH_ON)) {
				cicon = R.drawable.c_notice_security_on;
			} else if(type.equals(Sensor.VALUE_PUSH_OFF)) {
				cicon = R.drawable.c_notice_security_off;
			} else if(type.equals(Sensor.TYPE_MOTION)) {
				cicon = R.drawable.c_notice_motion;
			} else if(type.equals(Sensor.TYPE_DOOR)) {
				cicon = R.drawable.c_notice_door;
			} else if(type.equals(Sensor.TYPE_FIRE)) {
				cicon = R.drawable.c_notice_fire;
			} else if(type.equals(Sensor.TYPE_TEMP)) {
				cicon = R.drawable.c_notice_temperature;
			} else if(type.equals(Sensor.TYPE_GAS_BREAKER)) {
				cicon = R.drawable.c_notice_gas_open;
			} else if(type.equals(Sensor.TYPE_SMART_PLUG)) {
				cicon = R.drawable.c_notice_plug_on;
			}
		}

		// Door and motion alerts go to NSOKToastPush, whose call takes no action, so action is
		// dropped for those two types.
		if(cicon == R.drawable.c_notice_door || cicon == R.drawable.c_notice_motion) {
			NSOKToastPush.show(context, cicon, title, msg, sid, seid);
		} else {
			ToastPush.show(context, action, cicon, title, msg, sid, seid);
		}
	}

	@Override
	protected void sensorAlert(String sid, String type,	String title, String msg, String value, String seid) {
		// Runs under the lock held by the parent service, and starts an activity only while
		// sAppContext is null.
		synchronized (CURRENT_ACTIVIY_LOCK) {
			if (sAppContext == null) {
				Intent intent = null;
				
				// Unlike setToast, this method has no null check, so callers must pass a non-null
				// type.
				if(type.equals(Sensor.TYPE_DOOR) || type.equals(Sensor.TYPE_MOTION)) {
					intent = new Intent(getBaseContext(), NSOKSensorAlertActivity.class);
				} else {
					intent = new Intent(getBaseContext(), SensorAlertActivity.class);
				}

				intent.putExtra("SID", sid);
				intent.putExtra("SEID", seid);
				intent.putExtra("TYPE", type);
				intent.putExtra("TITLE", title);
				intent.putExtra("ALERT", msg);
				intent.putExtra("VALUE", value);
				// FLAG_ACTIVITY_NEW_TASK is required to start an activity from the application
				// context; with FLAG_ACTIVITY_CLEAR_TASK, any existing task is cleared so the
				// alert becomes its root.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplication().startActivity(intent);
			} 
		}
	}
}
