/*
 * Sets up the motion sensor settings screen. It loads its layout, sets the motion icon, and wires
 * the notification checkbox and the notification-type button to the base screen's listeners. It
 * shows the stored notification setting, looks up the auto-action checkbox and creates the list
 * adapter the base screen uses.
 */
package com.teltevex.necon.sensor;

import android.os.Bundle;
import android.widget.CheckBox;

import com.teltevex.necon.R;
import com.teltevex.necon.views.ComponentButtonStyle1;

public class SensorSettingMotion extends SensorSettingAbstract {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		setLayout(R.layout.sensor_setting_motion);
	}

	@Override
	protected void initView() {
		super.initView();

		mTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.se_icon_motion, 0, 0, 0);

		mSNotiCheck = (CheckBox) findViewById(R.id.sensor_setting_noti_check);
		setSNotiCheckOnCheckedChangeListener(mNotiCheckListener);

		mAutoAction = (CheckBox) findViewById(R.id.sensor_setting_autoaction_check);
		mNotificationType = (ComponentButtonStyle1) findViewById(R.id.sensor_setting_noti_type);
		mNotificationType.setOnClickListener(notitypeListener);
		setNotificationTypeString(app().prefs().getNotificationInfo(mUID, mSID, mSensor.getID(), 1));

		mAdapter = new CommonDialogListAdapter();
	}
}
