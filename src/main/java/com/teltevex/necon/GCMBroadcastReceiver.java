/*
 * Wakeful broadcast receiver with an empty onReceive, plus a constant naming the GCM intent
 * service.
 */
package com.teltevex.necon;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {
	public final static String GCMIntentServiceName = "GCMIntentService";

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
