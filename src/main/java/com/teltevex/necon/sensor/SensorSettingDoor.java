/*
 * Settings screen for door sensors. After the base setup it gives the title the door icon, wires
 * the notification and auto-action check boxes and the notification-type button, and shows the
 * notification type stored for this user, station and sensor.
 */
package com.teltevex.necon.sensor;

import android.os.Bundle;
import android.widget.CheckBox;

import com.teltevex.necon.R;
import com.teltevex.necon.views.ComponentButtonStyle1;

/**
 * SensorSettingDoor
 *
 */
public class SensorSettingDoor extends SensorSettingAbstract{

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	self = this;
    	setLayout(R.layout.sensor_setting_door);
	}

	@Override
	protected void initView(){
		super.initView();
		mTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.se_icon_door, 0, 0, 0);
		
		mSNotiCheck = (CheckBox) findViewById(R.id.sensor_setting_noti_check);
    	this.setSNotiCheckOnCheckedChangeListener(mNotiCheckListener);
    	
    	mAutoAction = (CheckBox) findViewById(R.id.sensor_setting_autoaction_check);
  	    mNotificationType = (ComponentButtonStyle1) findViewById(R.id.sensor_setting_noti_type);
		mNotificationType.setOnClickListener(notitypeListener);
    	
    	// Reads the saved setting keyed by mUID, mSID and the sensor ID, so these must already be
    	// set when initView runs.
    	setNotificationTypeString(app().prefs().getNotificationInfo(mUID, mSID, mSensor.getID(), 1));
    	
    	mAdapter = new SensorSettingAbstract.CommonDialogListAdapter();
	}
}
