/*
 * Shows a push alert as a centered custom toast, filling in its title, message and icon. It then
 * plays a notification sound, vibrates, or both, according to the alert setting stored for the
 * user, SID and SEID. The toast, context and media player are static and reused across calls. Each
 * call therefore replaces the shared toast's view and the stored context.
 */
package com.teltevex.htc.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltevex.htc.R;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.util.MLog;

public class NSOKToastPush {

	/**
	 * These are the alert modes read from preferences: sound fires for 1 and 3, vibration for 2
	 * and 3, so 3 gives both and 0 gives neither.
	 */
	public static final int ALERT_SILENT = 0;
	public static final int ALERT_SOUNT = 1;
	public static final int ALERT_VIBRATION = 2;
	public static final int ALERT_SOUND_VIBRATION = 3;

	public static Toast T;
	public static Context CONTEXT;

	public static void show(Context context, final int image_,
			final String mTitle_, final String mMsg_, final String SID_,
			final String SEID_) {

		// The context is kept statically because the posted runnable and playSound read it later.
		// A second call made before the first post runs overwrites it.
		CONTEXT = context;

		// Posting to the main looper lets callers on any thread show the toast, since view work
		// must happen on the UI thread.
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {

			@Override
			public void run() {
				View layout;

				if (T == null)
					T = new Toast(CONTEXT);

				LayoutInflater inflater = (LayoutInflater) CONTEXT
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				layout = inflater.inflate(R.layout.nsok_sensor_alert_toast,
						null);

				TextView title = (TextView) layout
						.findViewById(R.id.dialog_sensor_alert_title);

				// Null or empty text yields an empty label rather than leaving the layout's
				// default text.
				if (mTitle_ != null && !mTitle_.isEmpty()) {
					StringBuilder sb = new StringBuilder(mTitle_);
					// Replace with non-breaking space
					String txt = sb.toString().replace(" ", "\u00A0");
					title.setText(txt);
				} else {
					title.setText("");
				}

				TextView msg = (TextView) layout
						.findViewById(R.id.dialog_sensor_alert_txt);

				if (mMsg_ != null && !mMsg_.isEmpty()) {
					StringBuilder sb2 = new StringBuilder(mMsg_);
					// Replace with non-breaking space
					String txt2 = sb2.toString().replace(" ", "\u00A0");

					msg.setText(txt2);
				} else {
					msg.setText("");
				}


				ImageView img = (ImageView) layout
						.findViewById(R.id.dialog_sensor_alert_img);
				img.setImageResource(image_);

				String UID = ApplicationClass.getInstance().prefs()
						.get("uid");
				int mAlertType = ApplicationClass.getInstance().prefs()
						.getNotificationInfo(UID, SID_, SEID_, ALERT_SOUNT);

				MLog.d("UID:" + UID, "SID:" + SID_, "SEID:" + SEID_,
						mAlertType);

				if (mAlertType == ALERT_SOUNT
						|| mAlertType == ALERT_SOUND_VIBRATION) {
					Uri notification = RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					playSound(notification);
				}

				if (mAlertType == ALERT_VIBRATION
						|| mAlertType == ALERT_SOUND_VIBRATION) {
					// The vibration lasts 1000 ms, one second.
					ApplicationClass.getInstance().vibrator().vibrate(1000);
				}

				T.setView(layout);
				T.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				T.setDuration(Toast.LENGTH_SHORT);
				T.show();
			}
		});
	}

	public static MediaPlayer MEDIA_PLAYER;

	private static void playSound(Uri _uri) {
		// The player is created once, from the context stored at that moment, and reused for later
		// alerts.
		if (MEDIA_PLAYER == null) {
			MEDIA_PLAYER = MediaPlayer.create(CONTEXT, _uri);
		}

		// Any exception from starting playback is printed and not thrown, so the toast is still
		// shown.
		try {
			// A sound still playing is paused and rewound to 0, so a new alert restarts it from
			// the beginning.
			if (MEDIA_PLAYER.isPlaying()) {
				MEDIA_PLAYER.pause();
				MEDIA_PLAYER.seekTo(0);
			}
			MEDIA_PLAYER.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
