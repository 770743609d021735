/*
 * Row view for the recliner sofa type. Each constructor forwards to SensorListItemAbstract and
 * setSensor calls only the base version, so status decides opacity and click forwarding, and the
 * base receiver delivers pushes to the base getSensorPush.
 */
package com.teltevex.necon.sensor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

public class SensorListItemReclinerSofa extends SensorListItemAbstract {

	public SensorListItemReclinerSofa(Context context) {
		super(context);
	}
	
	public SensorListItemReclinerSofa(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SensorListItemReclinerSofa(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@SuppressLint("NewApi")
	public SensorListItemReclinerSofa(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	@Override
	public void setSensor (Sensor sensor) {
		super.setSensor(sensor);
	}

}
