/*
 * Generic settings screen for sensors without a dedicated one. It reuses the pet feeder layout,
 * takes its title icon from the intent, and hides the separator line and battery row.
 */
package com.teltevex.necon.sensor;

import android.os.Bundle;
import android.view.View;

import com.teltevex.necon.R;

/**
 * Default sensor settings screen
 */
public class SensorSettingDefault extends SensorSettingAbstract{
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	self = this;
    	setLayout(R.layout.sensor_setting_zb_pet_feeder);
    	
	}

	@Override
	protected void initView(){
		super.initView();
		
		// A missing TITLE_IMG extra yields 0, which leaves the title without a left icon.
		int iconImg = getIntent().getIntExtra(Sensor.TITLE_IMG, 0);
		mTitle.setCompoundDrawablesWithIntrinsicBounds(iconImg, 0, 0, 0);
		
		findViewById(R.id.sensor_setting_id_layout).setBackgroundResource(R.drawable.gnb_button_round);
		
		findViewById(R.id.sensor_setting_line).setVisibility(View.GONE);
		findViewById(R.id.sensor_setting_battery_layout).setVisibility(View.GONE);
		
	}
	@Override
	protected void loadSensorInfo(){
		getSensorInfo(null);
	}
}
