/*
 * Fragment that plays an RTSP camera stream, live or as recorded playback, inside a scroll view
 * that scrolls both ways. onResume starts the stream with the URL, skip time, credentials and
 * playback flag, and onPause stops it. Failed results restart the stream up to RETRY_TIMES times.
 * After that, a toast is shown and the host IPCamActivity is asked to switch to MJPEG. In playback
 * mode, the view's elapsed-time callbacks become a clock time of start time plus elapsed
 * milliseconds, which is shown on screen and passed to an optional listener. The end of a
 * recording asks the host for the next one. The display-change methods work as in the MJPEG
 * fragment, without a Matrix overload.
 */
package com.teltevex.necon.ipcam;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.MToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class IPCamViewRTSP extends AbstractFragment implements IIPCamView.IIPCamCallback {

	/**
	 * Restarts allowed after failed results before switching to MJPEG.
	 */
	public static final int RETRY_TIMES = 2;

	private VHScrollView mVHScrollView;
	private RTSPView mVideo;
	private TextView mPlaybackTimeTextView;

	private LinearLayout mBG;

	/**
	 * Recording start time, the base of the playback clock; the live constructor leaves it null,
	 * and it is read only in playback mode.
	 */
	private Calendar mStartTime;
	/**
	 * Passed to the view on every start and restart.
	 */
	private int mSkipTime;
	/**
	 * Chooses playback mode: changes the loading screen and enables the time and end-of-stream
	 * callbacks.
	 */
	private boolean mIsPlayback;
	private int mRetry = 0;

	/**
	 * Set by the orientation overload of setDisplayChange; gates the size-only overload.
	 */
	private boolean displayChangeMode = false;
	/**
	 * Last size applied in change mode, read back through getOldDisplayXY.
	 */
	private int oldDisplayX=0;
	private int oldDisplayY=0;

	private Button mStreamButton;
	private Button mMicButton;

	private String mVideoURL;
	private String mModel;
	private String mLoginId;
	private String mPassword;

	public IPCamViewRTSP(String videoURL, Calendar startTime, int skipTime, String model, String loginId, String password, boolean isPlayback) {
		mVideoURL = videoURL;
		mStartTime = startTime;
		mSkipTime = skipTime;
		mIsPlayback = isPlayback;

		mModel = model;
		mLoginId = loginId;
		mPassword = password;
	}
	
	public VHScrollView getVHScrollView(){
		return mVHScrollView;
	}

	// mVideoURL,mModel,mLoginId,mPassword
	public IPCamViewRTSP(String videoURL, String model, String loginId, String password) {
		// Live stream: no start time, skip time 0, playback off.
		this(videoURL, null, 0, model, loginId, password, false);
	}

	/**
	 * Receives each computed playback time; null means no one is notified.
	 */
	public OnRTSPViewListener mStreamListener;

	public void setOnRTSPViewListener(OnRTSPViewListener l) {
		mStreamListener = l;
	}

	public static interface OnRTSPViewListener {
		void setPlayBackTime(Calendar mTime);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ipcam_fragment_rtsp, container, false);

		mVHScrollView = (VHScrollView) view.findViewById(R.id.ipcam_activity_rtspview_scrollview);
		
		// Only in playback mode is mPlaybackTimeTextView looked up; in live mode it stays null,
		// and onTimeChanged does not touch it then.
		if (mIsPlayback) {
			view.findViewById(R.id.ipcam_activity_rtspview_hd).setVisibility(View.INVISIBLE);

			TextView t = (TextView) view.findViewById(R.id.ipcam_activity_rtspview_loading_text);
			t.setText(getString(R.string.record_playback));
			
			mPlaybackTimeTextView = (TextView) view.findViewById(R.id.ipcam_activity_rtspview_playback_time);
			mPlaybackTimeTextView.setVisibility(View.VISIBLE);
		}

		FrameLayout inviewFrame = (FrameLayout) ((LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.ipcam_fragment_in_view_rtsp, null);
		mVHScrollView.addHScrollView(inviewFrame);
		mVideo = (RTSPView) inviewFrame.findViewById(R.id.ipcam_activity_rtspview);
		mVideo.registerIPCamCallback(this);
		
		mBG = (LinearLayout) view.findViewById(R.id.ipcam_activity_rtspview_loading_bg);

		// After layout, a video whose fixed size is smaller than the loading background in both
		// dimensions is stretched to fill it.
		mBG.post(new Runnable() {

			@Override
			public void run() {
				try {
					int bW = mBG.getWidth();
					int bH = mBG.getHeight();

					if (mVideo.getFixWidth() < bW && mVideo.getFixHeight() < bH) {
						mVideo.setSize(bW, bH);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// In debug builds only, tapping the HD view shows the stream URL as a toast.
		if (ApplicationClass.DEBUG) {
			view.findViewById(R.id.ipcam_activity_rtspview_hd).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MToast.show(getActivity(), mVideoURL, false);
				}
			});
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fresh retry budget each time the fragment comes back; the unregister first avoids
		// registering twice after onCreateView.
		mRetry = 0;
		mVideo.unRegisterIPCamCallback(this);
		mVideo.registerIPCamCallback(this);
		// The skip time and playback flag are passed on every start, so a resumed playback starts
		// again at mSkipTime.
		mVideo.startStream(mVideoURL, mSkipTime, mModel, mLoginId, mPassword, mIsPlayback);

	}

	@Override
	public void onPause() {
		super.onPause();
		mVideo.unRegisterIPCamCallback(this);
		mVideo.stopStream();
	}

	@Override
	public void onDestroy() {
		MLog.i("System GC");
		System.gc();
		mVideo = null;
		super.onDestroy();
	}

	// 버튼 활성화 함수

	public void buttondisable(boolean activate) {
		// Buttons belong to the host activity; they are looked up on first use and then cached.
		if (mStreamButton == null || mMicButton == null) {
			mStreamButton = (Button) getActivity().findViewById(R.id.ipcam_btn_stream_mode);
			mMicButton = (Button) getActivity().findViewById(R.id.ipcam_btn_mic);
		}

		if (activate) {
			mStreamButton.setEnabled(true);
			mStreamButton.setAlpha(1.0f);
			mMicButton.setEnabled(true);
			mMicButton.setAlpha(1.0f);
		} else {
			mStreamButton.setEnabled(false);
			mStreamButton.setAlpha(0.5f);
			mMicButton.setEnabled(false);
			mMicButton.setAlpha(0.5f);
		}
	}

	@Override
	public void onIPCamResult(boolean result) {
		IPCamActivity ia = new IPCamActivity();
		if (!result) {
			// On failure the loading background covers the video again.
			mBG.setVisibility(View.VISIBLE);
			// 2회 재시도 후 MJPEG로 전환
			if (mRetry < RETRY_TIMES) {
				mRetry++;
				MLog.d("RTSP 재시도 " + mRetry + " / " + RETRY_TIMES + " -result: false");
				mVideo.stopStream();
				// A retry is a full stop and restart with the same parameters; buttons stay
				// disabled meanwhile.
				mVideo.startStream(mVideoURL, mSkipTime, mModel, mLoginId, mPassword, mIsPlayback);
				buttondisable(false);
			} else {
				// Setting 1 rather than 0 leaves only one more retry: the next failure retries
				// with mRetry at 2, and the one after switches again.
				mRetry = 1;
				// The host activity must be an IPCamActivity, since the cast and startMJpegStream
				// call follow this toast.
				app().showToast(getActivity(), R.string.the_camera_does_not_respond);
				((IPCamActivity) getActivity()).startMJpegStream();
			}

		} else {
			// Success restores the full retry budget and enables the buttons.
			mRetry = 0;			
			mBG.setVisibility(View.GONE);
			buttondisable(true);
		}
	}

	@Override
	public void onEndReached() {
		// In playback mode the host moves on to the next recording; live streams ignore the end.
		if (mIsPlayback) {
			((IPCamActivity) getActivity()).findNextPlayback();
		}
	}

	@Override
	public void onTimeChanged(long mtime) {
		if (mIsPlayback) {
			// The start time is cloned so repeated callbacks don't accumulate. Example: start
			// 10:00:00 and mtime 90500 show 10:01:30.
			Calendar calendar = (Calendar) mStartTime.clone();

			calendar.add(Calendar.MILLISECOND, (int) mtime);

			// Locale.US keeps the digits and separators fixed whatever the device language.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US);
			mPlaybackTimeTextView.setText(sdf.format(calendar.getTime()));

			if (mStreamListener != null) {
				mStreamListener.setPlayBackTime(calendar);
			}
		}
	}

	/**
	 * Landscape enables follow-up resizing, portrait disables it, other values keep the setting; the
	 * size is always applied and exceptions are swallowed.
	 */
	public void setDisplayChange(int orientation, int sizex, int sizey) {
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			displayChangeMode = true;
		else if (orientation == Configuration.ORIENTATION_PORTRAIT)
			displayChangeMode = false;

		try {
			mVideo.setSize(sizex, sizey);
		} catch (Exception e) {
		}
	}

	/**
	 * Acts only in change mode; the size is saved only if setSize does not throw.
	 */
	public void setDisplayChange(int sizex, int sizey) {
		if (displayChangeMode) {
			try {				
				mVideo.setSize(sizex, sizey);
				saveDisplaySize(sizex, sizey);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the current video size as a new [width, height] array.
	 */
	public int[] getDisplaySize() {
		int[] displaySize = new int[2];

		displaySize[0] = mVideo.getSizeWidth();
		displaySize[1] = mVideo.getSizeHeight();

		return displaySize;
	}

	/**
	 * Returns the last saved [x, y], or [0, 0] before any save.
	 */
	public int[] getOldDisplayXY() {		
		int[] displayXY = new int[2];
		
		displayXY[0] = oldDisplayX;
		displayXY[1] = oldDisplayY;
		
		return displayXY;
	}
	
	public void saveDisplaySize(int x,int y){
		oldDisplayX = x;
		oldDisplayY = y;
	}

	public void setScrollTo(final int x, final int y) {
		// Posted so the scroll runs on the UI thread after work already queued, such as layout.
		mVHScrollView.post(new Runnable() {

			@Override
			public void run() {
				mVHScrollView.setScrollTo(x, y);
			}
		});
	}

	public void pauseResumeStream() {
			// Does nothing once onDestroy has cleared mVideo.
			if(mVideo!=null){
			mVideo.pauseResumeStream();
			}
	}
}
