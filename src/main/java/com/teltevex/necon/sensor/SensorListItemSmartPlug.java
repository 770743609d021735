/*
 * Smart plug row with no extra fields or views. Constructors forward to SensorListItemAbstract and
 * setSensor defers to it, so binding, click forwarding and receiver registration on attach all
 * follow the base class.
 */
package com.teltevex.necon.sensor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

public class SensorListItemSmartPlug extends SensorListItemAbstract {

	public SensorListItemSmartPlug(Context context) {
		super(context);
	}

	public SensorListItemSmartPlug(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SensorListItemSmartPlug(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@SuppressLint("NewApi")
	public SensorListItemSmartPlug(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}
	
	@Override
	public void setSensor (Sensor sensor) {
		super.setSensor(sensor);
		
	}


}
