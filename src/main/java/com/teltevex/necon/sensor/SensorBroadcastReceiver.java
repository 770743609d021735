/*
 * Broadcast receiver that keeps the ISensorSettingSompyBlindReceiver passed to its constructor in
 * a protected field for subclasses to use.
 */
package com.teltevex.necon.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SensorBroadcastReceiver extends BroadcastReceiver {
	protected ISensorSettingSompyBlindReceiver blind_listener;

	public SensorBroadcastReceiver(ISensorSettingSompyBlindReceiver l) {
		blind_listener = l;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

	}
}
