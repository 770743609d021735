/*
 * Sensor row for a temperature sensor whose value is humidity and temperature joined by a colon.
 * setSensor writes both into text views found in onFinishInflate and shows the regular icon. When
 * the value cannot be split, it hides the readings and shows a second icon instead.
 */
package com.teltevex.necon.sensor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltevex.necon.R;

public class SensorListItemTemp extends SensorListItemAbstract {

	private LinearLayout mContent;
	private TextView mTemView;
	private TextView mHumView;
	private String mTem;
	private String mHum;
	
	public SensorListItemTemp(Context context) {
		super(context);
	}
	
	public SensorListItemTemp(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SensorListItemTemp(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@SuppressLint("NewApi")
	public SensorListItemTemp(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	@Override
	protected void onFinishInflate () {
		super.onFinishInflate();
		mContent = (LinearLayout) findViewById(R.id.sensor_row_content);
		mTemView = (TextView) findViewById(R.id.sensor_row_temp);
		mHumView = (TextView) findViewById(R.id.sensor_row_hum);
	}


	@Override
	public void setSensor (Sensor sensor) {
		super.setSensor(sensor);

		try {
    		mContent.setVisibility(View.VISIBLE);
    		// Field 0 is humidity and field 1 is temperature, with any "+" turned into a space;
    		// e.g. "45:+21" shows "45%" and " 21℃".
    		String[] data = mSensor.getValue().split(":");
			mTem = data[1].replace("+", " ")+ "\u2103";
			mHum = data[0] + "%";
    		mTemView.setText(mTem);
    		mHumView.setText(mHum);

    		mButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sensor_btn_temp, 0, 0);
    	} catch (Exception e) {
    		mContent.setVisibility(View.GONE);
    		mButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sensor_btn_temp02, 0, 0);
    	}
	}


}
