/*
 * Row view for a light switch with no state display of its own. Its four constructors mirror the
 * base ones, and setSensor hands the sensor to SensorListItemAbstract, which sets the label,
 * icons, opacity and click listeners.
 */
package com.teltevex.necon.sensor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

public class SensorListItemLightSwitch extends SensorListItemAbstract {

	public SensorListItemLightSwitch(Context context) {
		super(context);
	}

	public SensorListItemLightSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SensorListItemLightSwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@SuppressLint("NewApi")
	public SensorListItemLightSwitch(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}
	
	@Override
	public void setSensor (Sensor sensor) {
		super.setSensor(sensor);
		
	}
}
