/*
 * Sets up an audio remote pad with twelve button ids built through onSetButtonsView. The button
 * tagged AUDIO_PLAY gets its own listener, which calls this class's View overload of
 * onClickRemoconButton. That overload turns the play tag into alternating play and pause codes
 * before sending.
 */
package com.teltevex.necon.remocon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;

import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;

public class RemoconPad4Audio extends RemoconPad {
	private final boolean PLAY = true;
	private final boolean PAUSE = false;
	/**
	 * Starts as PAUSE, so the first accepted press while connected sends AUDIO_PLAY. The flag
	 * flips only in the app's memory and is not read back from the device.
	 */
	private boolean mCurrentState = PAUSE;

	public static RemoconPad4Audio newInstance(int rid, String name, int type) {
		RemoconPad4Audio f = new RemoconPad4Audio();

		Bundle args = new Bundle();
		args.putInt("RID", rid);
		args.putString("NAME", name);
		args.putInt("RDID", type);
		f.setArguments(args);

		return f;
	}

	public static RemoconPad4Audio newInstance(int rid, String name, int type, String sid) {
		RemoconPad4Audio f = new RemoconPad4Audio();

		Bundle args = new Bundle();
		args.putInt("RID", rid);
		args.putString("NAME", name);
		args.putInt("RDID", type);
		args.putString("SID", sid);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BUTTONS = new int[] {
				R.id.remocon_audio_button_1, R.id.remocon_audio_button_2, R.id.remocon_audio_button_3,
				R.id.remocon_audio_button_4, R.id.remocon_audio_button_5, R.id.remocon_audio_button_6,
				R.id.remocon_audio_button_7, R.id.remocon_audio_button_8, R.id.remocon_audio_button_9,
				R.id.remocon_audio_button_10, R.id.remocon_audio_button_11, R.id.remocon_audio_button_12,
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		onSetButtonsView(inflater, container, savedInstanceState, R.layout.remocon_4_audio);
		// Only the view tagged AUDIO_PLAY is wired here, to the overload defined below.
		mButtons.findViewWithTag("AUDIO_PLAY").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickRemoconButton(v);
			}
		});
		return mRootView;
	}

	/**
	 * Ignores dimmed buttons and presses while mClickable is false. mClickRunnable is posted
	 * 100 ms after each accepted press, connected or not.
	 */
	public void onClickRemoconButton(View v) {
		if (v.getAlpha() == BUTTON_DISABLE_ALPHA || !mClickable)
			return;

		// Cleared before the connection branch, so further presses are dropped until
		// mClickRunnable runs in either branch.
		mClickable = false;
		if (app().isConnected()) {
			v.playSoundEffect(SoundEffectConstants.CLICK);

			MLog.i("REMOCON NAME=" + mRname + " TAG=" + v.getTag());
			// The view tag is the code name; only AUDIO_PLAY is rewritten.
			String codeName = (String) v.getTag();
			if (codeName.equals("AUDIO_PLAY")) {
				// Press one gives PLAY, so AUDIO_PLAY is sent; press two gives PAUSE, so
				// AUDIO_PAUSE is sent.
				mCurrentState = !mCurrentState;
				codeName = mCurrentState == PLAY ? "AUDIO_PLAY" : "AUDIO_PAUSE";
			}

			// Looks up the IR code by mUID, mSID, mRname and the code name.
			String code = app().remoconManager().getIrCode(mUID, mSID, mRname, codeName);
			app().vibrator().vibrate(VIBRATE_DELAY);
			// The code is wrapped, passed through neconJNI().iR and then sent.
			app().send(app().neconJNI().iR(wrapIR(code)));
			mClickableHandler.postDelayed(mClickRunnable, mCLICK_DELAY);
		} else {
			// When not connected, it starts a connection, sends nothing and leaves mCurrentState
			// unchanged.
			app().connectNecon(getActivity());
			mClickableHandler.postDelayed(mClickRunnable, mCLICK_DELAY);
		}
	}
}
