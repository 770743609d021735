/*
 * Firebase messaging service whose message callback only delegates to the base class.
 */
package com.teltevex.necon;

import android.support.annotation.WorkerThread;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMService  extends FirebaseMessagingService {
	private static final String LOG_TAG = "FCMService";
	/**
	 * The annotation marks that this callback runs off the main thread.
	 */
	@WorkerThread
	@Override
	public void onMessageReceived(RemoteMessage message) {
		super.onMessageReceived(message);
	}
}
