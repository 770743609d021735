/*
 * Sensor row for a gas breaker whose value holds three colon-separated fields: valve state,
 * temperature, and an end time in epoch seconds. setSensor and each matching push pass the value
 * to updateView, which shows the temperature and the open or closed state. setSensor also starts a
 * one-second loop through TimerHandler that redraws an mm:ss countdown, and detaching removes
 * pending ticks.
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
import java.util.Calendar;
import java.util.TimeZone;

public class SensorListItemGasCircuitBreaker extends SensorListItemAbstract {

	private TextView mGasTemp;
	private TextView mGasTime;
	private TextView mGasState;

	private String mGasRemainTime;
	private TimerHandler mGasTimerHandler;

	public SensorListItemGasCircuitBreaker(Context context) {
		super(context);
		init(context);
	}

	public SensorListItemGasCircuitBreaker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public SensorListItemGasCircuitBreaker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@SuppressLint("NewApi")
	public SensorListItemGasCircuitBreaker(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		init(context);
	}

	@Override
	protected void init (Context context) {
		super.init(context);
		mGasTimerHandler = new TimerHandler(this);
	}
	@Override
	public void setSensor (Sensor sensor) {
		super.setSensor(sensor);
		

		// Found here rather than in onFinishInflate, so updateView and the countdown need
		// setSensor to have run first.
		mGasTemp = (TextView) findViewById(R.id.sensor_row_gas_temp);
		mGasTime = (TextView) findViewById(R.id.sensor_row_gas_time);
		mGasState = (TextView) findViewById(R.id.sensor_row_gas_state);

		updateView(sensor.getValue());

		// Clearing queued ticks before posting keeps a single loop even when setSensor runs again
		// on the same row.
		mGasTimerHandler.removeMessages(0);
		mGasTimerHandler.sendEmptyMessage(0);
	}
	
	private void updateView (String value) {
		String valve;		
		String temp;		
		try {
			// Missing fields or a null value reset all three to "0"; e.g. "1:23" fails on data[2]
			// and shows 0°C and Close.
			String[] data = value.split(":");
			valve = data[0];
			temp = data[1];
			mGasRemainTime = data[2];
		} catch (Exception e) {
			valve = "0";
			temp = "0";
			mGasRemainTime = "0";
		}
		mGasTemp.setText(temp + "\u00b0C");
		setValveState(valve);
	}
	
	
	/**
	 * Seconds left are the end time minus the current UTC epoch second, floored at 0; e.g. 125
	 * gives min 2, sec 5 and "02:05". Minutes are not capped, so 6000 seconds shows "100:00".
	 */
	private void setRemainTime () {
		long now  = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;
		int remainSeconds = (int) (Long.valueOf(mGasRemainTime) - now);
		if (remainSeconds < 0)
			remainSeconds = 0;
				
		int min = remainSeconds / 60;
		int sec = remainSeconds % 60;

		String time = (min < 10 ? "0" + min : min) +":"+ (sec < 10 ? "0" + sec : sec);
		mGasTime.setText(time);
	}

	/**
	 * Only "0" shows the close icon and a white "Close"; any other value shows the open icon and a
	 * red "Open".
	 */
	private void setValveState (String value) {	
		if(value.equals("0")) {
			mButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sensor_btn_gas_close, 0, 0);
			mGasState.setText("Close");
			mGasState.setTextColor(Color.WHITE);
		} else {
			mButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sensor_btn_gas_open, 0, 0);
			mGasState.setText("Open");
			mGasState.setTextColor(Color.RED);

		}
	}

	/**
	 * Each tick redraws the countdown and queues the next one a second later, until
	 * removeMessages(0) clears the queue.
	 */
	private void updateSecond () {
		setRemainTime();
		mGasTimerHandler.sendEmptyMessageDelayed(0, 1000);
	}

	@Override
	protected void getSensorPush (String value) {
		updateView(value);
	}


	@Override
	protected void onDetachedFromWindow () {
		super.onDetachedFromWindow();
		mGasTimerHandler.removeMessages(0);
	}
	/**
	 * Holds the view weakly so queued ticks cannot keep it from being collected; once the view is
	 * gone, a tick queues nothing more and the loop ends.
	 */
	private static class TimerHandler extends Handler {
	    private final WeakReference<SensorListItemGasCircuitBreaker> mGAS;
	    public TimerHandler(SensorListItemGasCircuitBreaker context)
	    {
	        mGAS = new WeakReference<SensorListItemGasCircuitBreaker>(context);
	    }

	    @Override
	    public void handleMessage(Message msg)
	    {
	    	
	    	SensorListItemGasCircuitBreaker gas = mGAS.get();
	        if(gas != null) {
	        	gas.updateSecond();
	        }
	    }
	}
}
