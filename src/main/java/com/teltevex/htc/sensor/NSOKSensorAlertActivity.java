/*
 * Overrides the alert-view hook of the sensor alert activity so the alert uses the nsok dialog
 * layout.
 */
package com.teltevex.htc.sensor;

import android.view.View;

import com.teltevex.htc.R;
import com.teltevex.necon.sensor.SensorAlertActivity;

public class NSOKSensorAlertActivity extends SensorAlertActivity implements
		View.OnClickListener {

	@Override
	protected void setContentAlertView() {
		setContentView(R.layout.nsok_sensor_alert_dialog);
	}

}
