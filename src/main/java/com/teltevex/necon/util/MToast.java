/*
 * Shows a custom-layout toast, centered vertically, on the main thread. It optionally plays the
 * default notification sound and vibrates for 100 ms. The message is logged first, even when no
 * toast can be shown. One shared Toast is reused, so each call replaces the view of the same toast
 * object.
 */
package com.teltevex.necon.util;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.R;

/**
 * 토스트 셋업
 */
public class MToast {

	/**
	 * Created on first use with that call's context and reused by every later call.
	 */
	public static Toast T;

	public static void show(Context context, String text) {
		show(context, text, Toast.LENGTH_SHORT, true);
	}

	public static void show(Context context, String text, boolean beep) {
		show(context, text, Toast.LENGTH_SHORT, beep);
	}

	public static void show (final Context context , final String message, int duration) {
		show(context, message, duration, true);
	}

	public static void show (final Context context, final String message, final int duration, final boolean beep) {
		MLog.d(message);

		// With a null context the message is only logged.
		if(context == null) {
			return;
		}

		// Posting to the main looper lets callers use this from any thread.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {

				if(T == null) {
					T = new Toast(context);
				}

				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.toast, null);
				TextView tv = (TextView) layout.findViewById(R.id.toast_text);
				tv.setText(message);

				try {
					if (beep) {
						Ringtone r = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
						r.play();
					}
					// Vibration runs whether or not beep is set. Sound or vibration failures are
					// caught, so the toast is still shown.
					ApplicationClass.getInstance().vibrator().vibrate(100);
				} catch (Exception e) {
					e.printStackTrace();
				}

				T.setView(layout);
				T.setGravity(Gravity.CENTER_VERTICAL,0,0);
				T.setDuration(duration);
				T.show();
			}
		});
	}
}
