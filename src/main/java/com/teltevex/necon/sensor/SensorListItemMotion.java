/*
 * Motion sensor row that reuses SensorListItemAbstract unchanged. Each constructor passes its
 * arguments up and setSensor calls the base, so the row sets its label, hides flagged icons and
 * takes its opacity from status.
 */
package com.teltevex.necon.sensor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

public class SensorListItemMotion extends SensorListItemAbstract {

	public SensorListItemMotion(Context context) {
		super(context);
	}
	
	public SensorListItemMotion(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SensorListItemMotion(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressLint("NewApi")
	public SensorListItemMotion(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	@Override
	public void setSensor (Sensor sensor) {
		super.setSensor(sensor);
		
	}
}
