/*
 * Settings screen for one sensor kind. After the parent's setup it sets a layout. The initView
 * override then puts an icon on the title, wires the notification checkbox and the type button,
 * and shows the stored notification type.
 */
package com.teltevex.necon.sensor;

import android.os.Bundle;
import android.widget.CheckBox;

import com.teltevex.necon.R;
import com.teltevex.necon.views.ComponentButtonStyle1;

public class SensorSettingZigbeeIR extends SensorSettingAbstract {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		self = this;
		
		setLayout(R.layout.sensor_setting_door);
		
	}
	
	@Override
	protected void initView() {
		super.initView();
		
		mTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.se_icon_door, 0, 0, 0);
		
		
		//알림 설정
		mSNotiCheck = (CheckBox) findViewById(R.id.sensor_setting_noti_check);
		// The checkbox has to be looked up first, because the listener is attached to mSNotiCheck.
		setSNotiCheckOnCheckedChangeListener(mPushCheckListener);
		
		mNotificationType = (ComponentButtonStyle1) findViewById(R.id.sensor_setting_noti_type);
		mNotificationType.setOnClickListener(notitypeListener);
		// The label comes from the saved notification info for this UID, SID and sensor ID, read
		// with a trailing argument of 1.
		setNotificationTypeString(app().prefs().getNotificationInfo(mUID, mSID, mSensor.getID(), 1));
		
		mAdapter = new CommonDialogListAdapter();
		
	}

}
