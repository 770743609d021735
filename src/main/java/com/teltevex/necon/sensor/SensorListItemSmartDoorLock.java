/*
 * Sensor row for a door lock that, on each setSensor, shows a locked label in white for value "0"
 * or an unlocked label in red for anything else. It also builds a static TimerHandler that refers
 * to the view weakly. It clears and posts message 0 on each setSensor and removes pending messages
 * when detached.
 */
package com.teltevex.necon.sensor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.TextView;

import com.teltevex.necon.R;

import java.lang.ref.WeakReference;

public class SensorListItemSmartDoorLock extends SensorListItemAbstract {

	private TextView mDoorState;
	private TimerHandler mDoorHandler;

	public SensorListItemSmartDoorLock(Context context) {
		super(context);
		init(context);
	}
	
	public SensorListItemSmartDoorLock(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);		
	}
	
	public SensorListItemSmartDoorLock(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	@SuppressLint("NewApi")
	public SensorListItemSmartDoorLock(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		init(context);
	}

	@Override
	protected void init (Context context) {
		super.init(context);
		mDoorHandler = new TimerHandler(this);
	}
	@Override
	public void setSensor (Sensor sensor) {
		super.setSensor(sensor);
		

		// Looked up on each setSensor, so setLockState depends on this running first.
		mDoorState = (TextView) findViewById(R.id.sensor_door_state_text);
		setLockState(sensor.getValue());

		mDoorHandler.removeMessages(0);
		mDoorHandler.sendEmptyMessage(0);
	}
	/**
	 * Labels come from string resources, so they follow the app's locale; a null value throws
	 * NullPointerException at equals.
	 */
	private void setLockState (String door_status) {	
		if(door_status.equals("0")) {
			mDoorState.setText(getResources().getString(R.string.doorlock_locked));
			mDoorState.setTextColor(Color.WHITE);
		} else {
			mDoorState.setText(getResources().getString(R.string.doorlock_unlocked));
			mDoorState.setTextColor(Color.RED);
		}
	}
	
	@Override
	protected void onDetachedFromWindow () {
		super.onDetachedFromWindow();
		mDoorHandler.removeMessages(0);
	}
	/**
	 * Static with a weak reference so a queued message cannot keep the view from being collected.
	 */
	private static class TimerHandler extends Handler {
	    private final WeakReference<SensorListItemSmartDoorLock> mDoor;
	    public TimerHandler(SensorListItemSmartDoorLock context)
	    {
	        mDoor = new WeakReference<SensorListItemSmartDoorLock>(context);
	    }

	    @Override
	    public void handleMessage(Message msg)
	    {
	    	
	    	SensorListItemSmartDoorLock door= mDoor.get();
	    }
	}

	@Override
	protected void getSensorPush (String value) {
	}

}
