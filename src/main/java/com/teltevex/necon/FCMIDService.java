/*
 * Firebase instance ID service that fetches the current token on each refresh and writes it to the
 * debug log.
 */
package com.teltevex.necon;

import android.support.annotation.WorkerThread;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMIDService extends FirebaseInstanceIdService {
	private static final String LOG_TAG = "FCMIDService";

	/**
	 * The annotation marks that this callback runs off the main thread.
	 */
	@WorkerThread
	@Override
	public void onTokenRefresh() {
		super.onTokenRefresh();
		String token = FirebaseInstanceId.getInstance().getToken();
		Log.d(LOG_TAG, "token[" + token + "]");
	}


}
