/*
 * Redirects each received intent to the GCMIntentService class in the app's own package, queues it
 * with NotificationJobService and reports RESULT_OK.
 */
package com.teltevex.necon;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver_temp extends BroadcastReceiver {
	public final static String GCMIntentServiceName = "GCMIntentService";

	@Override
	public void onReceive(Context context, Intent intent) {

		try {

			String packageName = context.getPackageName();

			// Class.forName throws if no such class exists in this package; the catch prints it,
			// and the result code is then not set.
			Class<?> serviceClass = Class.forName(packageName+".GCMIntentService");

			intent.setComponent(new ComponentName(packageName, serviceClass.getName()));

			NotificationJobService.enqueueWork(context, intent);

			setResultCode(Activity.RESULT_OK);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
