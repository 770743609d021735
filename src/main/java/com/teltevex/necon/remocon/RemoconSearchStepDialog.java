/*
 * Lets the user try candidate remote codes one at a time within one search round. The icon button
 * fires the current candidate's IR code at the device, OK reports that candidate's RID with the
 * round number, and cancel moves on to the next candidate. mRID and mIRCode are parallel lists
 * indexed by mCurrentProcessIndex, and the round number picks the title and test icon. The context
 * must be an AbstractActivity, and setOnClickOk must be called before any button press or back
 * press, since the callback is used without a null check.
 */
package com.teltevex.necon.remocon;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.views.MDialog;

import java.util.ArrayList;

public class RemoconSearchStepDialog extends Dialog implements android.view.View.OnClickListener {

	private ICDSearchListener mCallback = null;
	private Button mButton;
	private TextView mTitle;
	private TextView mTextView;
	private ArrayList<String> mRID;
	private ArrayList<String> mIRCode;
	private Context mContext;
	private int mCurrentStep;
	private int mDeviceID;
	private int mCurrentProcessIndex;
	private AbstractActivity mActivity;
	private LinearLayout mBody;
	private Animation slideOut;
	private Animation slideIn;

	public interface ICDSearchListener {
		public abstract void onClickOk(int step, String rid);
		public abstract void onClickCancel();
	}

	public RemoconSearchStepDialog(Context base, int deviceId, ArrayList<String> rID, ArrayList<String> IRCode, int step) {
		super(base);

		MLog.i(base.toString());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_remocon_search_step);
		setCancelable(true);
		setCanceledOnTouchOutside(false);

		mRID = rID;
		mIRCode = IRCode;
		mCurrentStep = step;
		mCurrentProcessIndex = 0;
		mDeviceID = deviceId;
		mContext = base;
		mActivity = (AbstractActivity)mContext;

		mBody = (LinearLayout) findViewById(R.id.remocon_dialog_search_body);
		mTitle = (TextView) findViewById(R.id.dialog_remocon_search_title);
		mTitle.setText(mContext.getString(R.string.search_remocon) + " " + step);

		Button exitButton = (Button) findViewById(R.id.dialog_remocon_search_exit);
		exitButton.setOnClickListener(this);
		Button okButton = (Button) findViewById(R.id.remocon_dialog_search_ok);
		okButton.setOnClickListener(this);
		Button cancelButton = (Button) findViewById(R.id.remocon_dialog_search_cancel);
		cancelButton.setOnClickListener(this);

		int resid = R.drawable.remocon_tv_power;
		mButton = (Button) findViewById(R.id.remocon_dialog_search_button_icon);
		mButton.setOnClickListener(this);

		// Round 1 tests power. Rounds 2 and 3 test a button that depends on device type, with
		// AIRCON using swing in both. Any other step keeps the power icon.
		switch (mCurrentStep) {
		case 1:

			resid = R.drawable.remocon_tv_power;
			break;

		case 2:

			if (mDeviceID == Remocon.REMOCON_AIRCON) {
				resid = R.drawable.remocon_air_swing;
			} else if (mDeviceID == Remocon.REMOCON_DVD) {
				resid = R.drawable.remocon_cd_play;
			} else {
				resid = R.drawable.remocon_cd_mute;
			}
			break;

		case 3:
			if (mDeviceID == Remocon.REMOCON_AIRCON) {
				resid = R.drawable.remocon_air_swing;
			} else if (mDeviceID == Remocon.REMOCON_DVD) {
				resid = R.drawable.remocon_cd_stop;
			} else {
				resid = R.drawable.remocon_tv_vol_up;
			}
			break;

		}
		mButton.setBackgroundResource(resid);

		mTextView = (TextView) findViewById(R.id.remocon_dialog_search_num);
		// Shows the 1-based position, e.g. "1 / 5" for the first of five candidates.
		mTextView.setText(mCurrentProcessIndex + 1 + " / " + mIRCode.size());

		slideOut = AnimationUtils.loadAnimation(mActivity, R.anim.slide_out);
		slideIn = AnimationUtils.loadAnimation(mActivity, R.anim.slide_in);

		// Chains the slides: once the body has slid out, it slides back in showing the next
		// candidate's count.
		slideOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mBody.startAnimation(slideIn);

			}
		});

		setDialogSize();

	}

	public RemoconSearchStepDialog setOnClickOk(ICDSearchListener callback) {
		mCallback = callback;
		return this;
	}

	private void setDialogSize() {
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		// Width is 7/8 of the screen, e.g. 945 px on a 1080 px wide display; the height takes the
		// full screen.
		getWindow().setLayout(dm.widthPixels * 7 / 8,  dm.heightPixels);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	}	

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.dialog_remocon_search_exit:
			mCallback.onClickCancel();
			this.dismiss();
			break;
		case R.id.remocon_dialog_search_ok:
			mCallback.onClickOk(mCurrentStep, mRID.get(mCurrentProcessIndex));
			this.dismiss();
			break;

		case R.id.remocon_dialog_search_cancel:

			// On the last candidate, cancel closes the round without calling the listener and
			// shows a completion message instead.
			if (mCurrentProcessIndex + 1 == mIRCode.size()) {
				this.dismiss();
				String title = mContext.getString(R.string.complete);
				String desc = mContext.getString(R.string.remote_control_does_not_exist);
				new MDialog(mActivity).setTitle(title).setDescription(desc).show(); 
			} else {
				mCurrentProcessIndex++;
				mTextView.setText((mCurrentProcessIndex + 1) + " / " + mIRCode.size());
				mBody.startAnimation(slideOut);
			}
			break;
		case R.id.remocon_dialog_search_button_icon:
			sendIRCode();
			
			break;
			
		}
	}
	
	/**
	 * Expects a non-empty code, since substring(0, 1) throws on an empty string. Example: "A1,2"
	 * becomes "A12", then "41012"; codes starting with any other letter only lose their commas.
	 */
	protected String wrapIR(String sourceCode) {
		// strip the commas and expand the leading type letter, e.g. A5 -> 4105
		String ir = sourceCode.replace(",", "");
		if (ir.substring(0, 1).equals("A")) {
			ir = "410" + ir.substring(1);// A -> 410
		} else if (ir.substring(0, 1).equals("B")) {
			ir = "420" + ir.substring(1);// B -> 420
		}

		return ir;
	}
	
	private void sendIRCode() {
		// When disconnected, a tap only starts a connection and the code is not sent, so the user
		// has to tap again.
		if (mActivity.app().isConnected()) {
			
			String code = mIRCode.get(mCurrentProcessIndex);
			mActivity.app().send(mActivity.app().neconJNI().iR(wrapIR(code)));
			
		} else {
			mActivity.app().connectNecon(mContext);
		}
	}

	@Override
	public void onBackPressed() {
		// Default back handling cancels the dialog because it is cancelable; the listener is then
		// told to close the search, as with the exit button.
		super.onBackPressed();
		mCallback.onClickCancel();
	}	
}
