/*
 * Base view for one sensor row in a list. onFinishInflate finds the battery and notification icons
 * and the button. setSensor then fills them from a Sensor and forwards button clicks to a single
 * ISensorListItemListener. While attached to a window, the row listens for ACTION_SENSOR_PUSH.
 * When the SEID extra matches its sensor's ID, it passes the VALUE extra to getSensorPush, which
 * subclasses override to show pushed state.
 */
package com.teltevex.necon.sensor;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltevex.necon.R;

public class SensorListItemAbstract extends RelativeLayout {
	protected Context mContext;
	protected SensorListItemAbstract self;
	protected Sensor mSensor;
	protected ImageView mBattery;
	protected ImageView mNotification;
	protected Button mButton;

	/**
	 * Reads mSensor, so setSensor must have bound a sensor before a push arrives while the row is
	 * attached.
	 */
	protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.teltevex.necon.ACTION_SENSOR_PUSH")) {
				String sensorID = intent.getExtras().getString("SEID");
				String value = intent.getExtras().getString("VALUE");

				if (mSensor.getID().equals(sensorID)) {
					getSensorPush(value);
				}
			}
		}
	};


	public interface ISensorListItemListener {
		public void onClickEvent(Sensor sensor);
		public void onLongClickEvent(Sensor sensor);
	}

	/**
	 * Only one listener is kept: addListener replaces any earlier one, and with none set, clicks
	 * are ignored.
	 */
	public ISensorListItemListener mListener;
	public void addListener (ISensorListItemListener l) {
		mListener = l;
	}
	
	public SensorListItemAbstract(Context context) {
		super(context);
		init(context);
	}
	
	public SensorListItemAbstract(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public SensorListItemAbstract(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	@SuppressLint("NewApi")
	public SensorListItemAbstract(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		init(context);
	}
	
	/**
	 * Every constructor calls this, so a subclass override runs inside the base constructor,
	 * before the subclass constructor body.
	 */
	protected void init (Context c) {
		mContext = c;
		self = this;
	}
	
	@Override
	protected void onFinishInflate () {
		super.onFinishInflate();
		mBattery = (ImageView) findViewById(R.id.sensor_row_battery);
		mNotification = (ImageView) findViewById(R.id.sensor_row_noti);
		mButton = (Button) findViewById(R.id.sensor_row_btn);
	}

	@Override
	protected void onAttachedToWindow () {
		super.onAttachedToWindow();
		// Registered here and unregistered in onDetachedFromWindow, so each attach is paired
		// with one detach. From API 33 RECEIVER_NOT_EXPORTED limits delivery to this app's own
		// broadcasts.
		IntentFilter pushFilter = new IntentFilter("com.teltevex.necon.ACTION_SENSOR_PUSH");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(mReceiver, pushFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(mReceiver, pushFilter);
		}
	}
	public void setSensor (Sensor sensor) {
		// Notification
		mSensor = sensor;
		// Only an alert of exactly "off" hides the notification icon, and only when the layout
		// provides that view.
		if(mSensor.getAlert().equals("off")) {
			int visible = View.VISIBLE;
			if(mNotification != null) {
				visible = View.INVISIBLE;
			}
			if(mNotification != null) {
				mNotification.setVisibility(visible);
			}
		}

		mButton.setText(mSensor.getName());
		
		// Battery
		if(mSensor.getBattery().equals("0")) {
			// Reached only for a battery value of "0", which hides the battery icon when the
			// layout has one; any other value leaves the icon as it was.
			int visible = View.VISIBLE;
			if(mBattery != null) {
				visible = View.INVISIBLE;
			}
			if(mBattery != null) {
				mBattery.setVisibility(visible);
			}
			
		}

		// Status "1" draws the row opaque and forwards clicks; any other status dims it to half
		// opacity and leaves the click listener as it was.
		if (mSensor.getStatus().equals("1")) {
			self.setAlpha(1f);
			mButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mListener != null)
						mListener.onClickEvent(mSensor);
				}
			});
		} else {
			self.setAlpha(0.5f);
		}
		// Long clicks are forwarded whatever the status. Returning true consumes the event.
		mButton.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View view) {
				if (mListener != null)
					mListener.onLongClickEvent(mSensor);
				return true;
			}
		});
	}
	/**
	 * Called by mReceiver with the pushed VALUE for this row's sensor; this base version takes no
	 * action.
	 */
	protected void getSensorPush (String value) {

	}
	
	@Override
	protected void onDetachedFromWindow () {
		super.onDetachedFromWindow();
		// Must stay paired with the registration in onAttachedToWindow, because unregistering a
		// receiver that is not registered throws IllegalArgumentException.
		mContext.unregisterReceiver(mReceiver);
	}

}
