/*
 * Detects shakes from accelerometer readings and reports a count to one listener.
 * ShakeDetecterStart registers at game rate and returns false when there is no accelerometer.
 * ShakeDetecterStop unregisters, and setDetecter pauses detection without unregistering. A shake
 * is a total acceleration, in g, above a threshold read from preferences.
 */
package com.teltevex.necon.speechrecognition;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.teltevex.necon.util.Prefs;

public class ShakeDetecter implements SensorEventListener{
	
	private Context mContext;
	
	private SensorManager sensorManager;
	private Sensor accelerormeterSensor;
	private OnShakeListener mListener;
	private boolean mPermit = true;
	
	private long mShakeTime = 0;
	private static final int SHAKE_SKIP_TIME = 3000;
	private int mShakeCount = 0;
	public static final String PRE_SHAKE_GRAVITY = "PRE_SHKE_GRAVITY";
	
	public ShakeDetecter(Context context){
		mContext = context;
		sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		accelerormeterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}
	
	public interface OnShakeListener{
		public void onShake(int count);
	}
	
	public void setOnShakeListener(OnShakeListener onShakeListener){
		mListener = onShakeListener;
	}
	
	public boolean ShakeDetecterStart(){
		boolean detecterStart = false;
		if(accelerormeterSensor != null){
			sensorManager.registerListener(this, accelerormeterSensor, SensorManager.SENSOR_DELAY_GAME);
			detecterStart = true;
		}
		return detecterStart;
	}
	
	public void ShakeDetecterStop(){
		if(sensorManager != null) sensorManager.unregisterListener(this);
	}
	
	public void setDetecter(boolean run){
		mPermit = run;
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
			// The result is in units of g: a device at rest reads about 1.0, so the default 2.7
			// needs a sharp jerk.
			float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
			float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
			float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
			float gForce = (float) Math.sqrt(gX * gX + gY * gY + gZ * gZ);
			
			// The threshold is read as a string from preferences on every event, with 2.7 as the
			// default.
			float pre_gravity = Float.parseFloat(Prefs.getInstance().get(PRE_SHAKE_GRAVITY, "2.7"));
			
			if(mPermit && gForce > pre_gravity){
				long currentTime = System.currentTimeMillis();
				// Example: shake at t=0 gives count 1, at t=2000 it is ignored, and at t=3500 the
				// count resets and becomes 1 again. mListener must be set before events arrive,
				// because it is called without a null check.
				if(mShakeTime + SHAKE_SKIP_TIME > currentTime) return;
				if(mShakeTime + SHAKE_SKIP_TIME < currentTime) mShakeCount = 0;
				mShakeTime = currentTime;
				
				mShakeCount++;
				mListener.onShake(mShakeCount);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

}
