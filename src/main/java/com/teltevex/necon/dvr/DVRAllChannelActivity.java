/*
 * Shows camera video from one DVR, built from the type, name, address, port, user and password
 * intent extras, in a single swappable fragment. mChannel sets the mode: -1 is the multi-camera
 * grid with the button bar hidden, and any other value is one channel with the buttons shown.
 * Hosted fragments register back, button and rotation listeners, and the activity forwards those
 * events to them. Orientation is locked to portrait while a fragment is swapped in and released to
 * the sensor a second later. On rotation the action bar and buttons are hidden or shown, and the
 * new video area size is reported.
 */
package com.teltevex.necon.dvr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;

import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.remocon.Remocon;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;

public class DVRAllChannelActivity extends AbstractActivity
		implements View.OnClickListener {

	public interface onKeyBackPressedListener {
		public void onBack();
	}

	public interface onButtonClickListener {
		public void onButtonClick(View view, Button leftbtn, Button centerbtn,
				Button rightbtn);
	}

	public interface onDisplayRotateListener {
		void onDisplayRotate(int mode, int width, int height);
	}

	/**
	 * Channel value meaning the multi-camera view; real channels are zero-based and shown plus one
	 * in titles.
	 */
	public static final int farstFragment = -1;

	private Fragment mFragment = null;

	/**
	 * Each listener is null until a fragment registers it; until then the default applies:
	 * super.onBackPressed, clicks ignored, no size report.
	 */
	private onKeyBackPressedListener 		mOnBackListener;
	private onButtonClickListener 			mOnButtonClickListener;
	private onDisplayRotateListener 		mOnDisplayRotateListener;

	private DVR mDVR;
	private SlidingDrawer mSlidingDrawer;
	private int mChannel = -1;
	
	private Button mLeftBtn;
	private Button mRightBtn;
	private Button mCenterBtn;
	private RelativeLayout mBtnLayout;

	// 가로 세로 값을 보관
	private int portAreaW = 0;
	/**
	 * displaySize fills both from the container's first measured size and treats 0 and 0 as not
	 * yet captured.
	 */
	private int portAreaH = 0;
	
	public void setOnKeyBackPressedListener(
			onKeyBackPressedListener onBackListener) {
		this.mOnBackListener = onBackListener;
	}

	public void setOnButtonClickListener(
			onButtonClickListener onButtonClickListener) {
		mOnButtonClickListener = onButtonClickListener;
	}

	public void setOnDisplayRotateListener(
			onDisplayRotateListener onDisplayRotateListener) {
		this.mOnDisplayRotateListener = onDisplayRotateListener;
	}

	@Override
	public void onBackPressed() {

		// A registered listener replaces the default back action entirely; either way the soft
		// keyboard is then forced hidden.
		if (mOnBackListener != null)
			mOnBackListener.onBack();
		else
			super.onBackPressed();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.dvr_all_channel_activity);

		Intent intent = getIntent();
		String type = intent.getStringExtra(DVR.TYPE);
		String name = intent.getStringExtra(DVR.NAME);
		String address = intent.getStringExtra(DVR.ADDRESS);
		String port = intent.getStringExtra(DVR.PORT);
		String user = intent.getStringExtra(DVR.USER);
		String password = intent.getStringExtra(DVR.PASSWORD);

		// The port is not a constructor argument, so it is set separately.
		mDVR = new DVR(type, name, address, user, password);
		mDVR.setPort(port);

		getActionBar().setTitle(name);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setIcon(R.drawable.gnb_icon_dvr_on);
		
		mBtnLayout = (RelativeLayout) findViewById(R.id.dvr_activity_btn_layout);
		mLeftBtn = (Button) findViewById(R.id.dvr_btn_left);
		mRightBtn = (Button) findViewById(R.id.dvr_btn_right);
		mCenterBtn = (Button) findViewById(R.id.dvr_btn_center);
		
		mLeftBtn.setText(getString(R.string.dvr_quality_high));
		mCenterBtn.setText((getString(R.string.record_playback)));
		mRightBtn.setText(getString(R.string.live));
		mRightBtn.setVisibility(View.GONE);
		
		mLeftBtn.setOnClickListener(this);
		mRightBtn.setOnClickListener(this);
		mCenterBtn.setOnClickListener(this);

		mSlidingDrawer = (SlidingDrawer) findViewById(R.id.dvr_remocon_drawer);
		// The remote control drawer stays hidden when no remote is stored for the inherited mUID
		// and mSID.
		if (app().remoconManager().getRemoconLength(mUID, mSID) == 0)
			mSlidingDrawer.setVisibility(View.GONE);
		
		refereshView();
		
		// Start in the multi-camera view; "HIKVISION" is the only type selectFragment loads, and
		// any other type ends the activity.
		selectFragment(farstFragment, "HIKVISION");
	}

	public void refereshView() {
		// Each call attaches a new Remocon instance in place of the previous one, and commitNow
		// applies it synchronously.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.dvr_remocon_fragment, new Remocon()).commitNow();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// In the multi-camera view the up button finishes the activity. In a channel view it goes
		// to the back listener; without one, mChannel is reset to -1 and the method calls itself
		// once, takes the first branch and finishes.
		if (mChannel == farstFragment) {
			switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			}
			return super.onOptionsItemSelected(item);
		} else {
			if (mOnBackListener != null)
				mOnBackListener.onBack();
			else {
				mChannel = farstFragment;
				onOptionsItemSelected(item);
			}
			return true;
		}
	}

	public void setfragmentSelect(int channel, String type) {
		// Storing the channel first lets setContainerSize, setVideoRotate and
		// onOptionsItemSelected see the new mode.
		this.mChannel = channel;
		selectFragment(channel, type);
	}

	@SuppressLint("DefaultLocale")
	private void selectFragment(int channel, String type) {
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Removing the old fragment synchronously keeps at most one camera fragment in the
		// container.
		if (mFragment != null) {
			getSupportFragmentManager().beginTransaction().remove(mFragment).commitNow();
		}
		mFragment = null;

		mSlidingDrawer.close();

		try {
			if (type.equals("HIKVISION")) {
				if (channel != farstFragment) {
					// Example: channel 2 gives "Camera 03 (" plus the live string plus ")".
					setActionBarTitle("Camera "
							.concat(String.format("%02d", channel + 1).concat(" (" + getString(R.string.live) + ")")));
					mFragment = new HIKVisionOneFragment(mDVR, channel);
				} else {
					mBtnLayout.setVisibility(View.GONE);
					setActionBarTitle(mDVR.getName());
					mFragment = new HIKVisionMultFragment(mDVR);
				}
				
				//레이아웃 생성 후 프래그먼트 로드
				if(mFragment != null)
					delayFragmentLoad(mFragment, type);

			} else {
				// Unsupported types end the activity at once with RESULT_OK, through finish(type).
				finish(type);
			}
			
			// Allow rotation again once the fragment has been set up
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			}, 1000);
		} catch (Exception e) {
			MLog.e("Fragment ERROR : " + e.getMessage());
			finish(type);
		}
	}

	public void setActionBarTitle(String title) {
		getActionBar().setTitle(title);
	}
	
	public String getActionBarTitle(){
		return  getActionBar().getTitle().toString();
	}

	private void finish(String type) {
		// Result code: HIKVISION.FAIL for the HIKVISION type, RESULT_OK for any other.
		if (type.equals("HIKVISION"))
			setResult(HIKVISION.FAIL);
		else
			setResult(RESULT_OK);
		finish();
	}
	
	private void delayFragmentLoad(final Fragment fragment, final String tag)
	{
		// Posting defers the replace until the current message has finished. The type doubles as
		// the fragment tag, and errors are only logged.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				try {
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.dvr_fragment_container, fragment, tag);
					transaction.commitNow();
				} catch (Exception e) {
					MLog.e(TAG, "fragment Error : " + e);
				}
			}
		});
	}

	public void setContainerSize(int height) {
		// Height 0 counts as still loading and shows a progress dialog. Any other height dismisses
		// the dialog and becomes the container height in pixels, at full width.
		if(height == 0) 
			app().showProgressDialog(this, null, true);
		else
			app().dismissDialog();
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, height);
		findViewById(R.id.dvr_fragment_container).setLayoutParams(params);
		
		if (mChannel == farstFragment)
			mBtnLayout.setVisibility(View.GONE);
		else
			mBtnLayout.setVisibility(View.VISIBLE);
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// The action bar and buttons are adjusted before the new size is reported to the fragment.
		setVideoRotate();
		displaySize(newConfig.orientation);
	}
	
	private void setVideoRotate() {
		int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation();
		// Display rotation 90 or 270 counts as landscape, and both the action bar and the button
		// bar are hidden.
		if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
			MLog.i("LANDSCAPE");
			getActionBar().hide();
			mBtnLayout.setVisibility(View.GONE);
		} else {
			MLog.i("PORTRATE");
			getActionBar().show();
			if (mChannel == farstFragment)
				mBtnLayout.setVisibility(View.GONE);
			else
				mBtnLayout.setVisibility(View.VISIBLE);
		}

	}
	
	public void displaySize(int mode) {

		int w = 0;
		int h = 0;

		RelativeLayout viewArea = (RelativeLayout) findViewById(R.id.dvr_fragment_container);

		// Only the first call records the container size; every later portrait report reuses it,
		// whatever the container measures then.
		if (portAreaW == 0 && portAreaH == 0) {
			portAreaW = viewArea.getWidth();
			portAreaH = viewArea.getHeight();
		}

		if (mode == Configuration.ORIENTATION_LANDSCAPE) {
			// Landscape uses the first two entries from Utils.DisplayDifaultSize as width and
			// height; an orientation that is neither leaves both at 0.
			int[] size = Utils.DisplayDifaultSize(this);

			w = size[0];
			h = size[1];
		} else if (mode == Configuration.ORIENTATION_PORTRAIT) {
			w = portAreaW;
			h = portAreaH;
		}

		if (mOnDisplayRotateListener != null) {
			mOnDisplayRotateListener.onDisplayRotate(mode, w, h);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only the three bar buttons are forwarded, with all three passed so the listener can
		// relabel or hide them.
		if (v == mLeftBtn || v == mCenterBtn || v == mRightBtn) {
			if (mOnButtonClickListener != null)
				mOnButtonClickListener.onButtonClick(v, mLeftBtn, mCenterBtn, mRightBtn);
		}
	}
	
	public void setPlayBackButtonDefault() {
		// Restores the starting bar state: the live button is hidden and the left button gets back
		// its high-quality label and icon.
		if (mRightBtn.getVisibility() == View.VISIBLE)
			mRightBtn.setVisibility(View.GONE);
		mLeftBtn.setText((getString(R.string.dvr_quality_high)));
		mLeftBtn.setCompoundDrawablesWithIntrinsicBounds(getResources()
				.getDrawable(R.drawable.ca_icon_high), null, null, null);
	}
	
	public void setRemoconBarOn(boolean bool) {
		if (bool)
			mSlidingDrawer.setVisibility(View.VISIBLE);
		else
			mSlidingDrawer.setVisibility(View.GONE);
	}
}
