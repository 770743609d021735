/*
 * Sensor row for the CherishDoorLock type that adds no behaviour. Each constructor forwards to the
 * base one and setSensor only calls the base, so inflation lookups, click wiring and push handling
 * all come from SensorListItemAbstract.
 */
package com.teltevex.necon.sensor;

import android.content.Context;
import android.util.AttributeSet;

public class SensorListItemCherishDoorLock extends SensorListItemAbstract {

	public SensorListItemCherishDoorLock(Context context) {
		super(context);
	}
	
	public SensorListItemCherishDoorLock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SensorListItemCherishDoorLock(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public SensorListItemCherishDoorLock(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	@Override
	public void setSensor (Sensor sensor) {
		super.setSensor(sensor);
	}

}
