/*
 * Row view for door sensors that relies entirely on SensorListItemAbstract. Constructors pass
 * straight through, and setSensor defers to the base for name, icons, opacity and clicks; pushes
 * reach the base getSensorPush.
 */
package com.teltevex.necon.sensor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

public class SensorListItemDoor extends SensorListItemAbstract {

	public SensorListItemDoor(Context context) {
		super(context);
	}
	
	public SensorListItemDoor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SensorListItemDoor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@SuppressLint("NewApi")
	public SensorListItemDoor(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	@Override
	public void setSensor (Sensor sensor) {
		super.setSensor(sensor);
	}

}
