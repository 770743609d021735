/*
 * Fragment that plays an MJPEG camera stream inside a scroll view that scrolls both ways, starting
 * the stream on resume and stopping it on pause. The MjpegView reports each connection result to
 * onIPCamResult. A failed result restarts the stream with the stored URL and credentials up to
 * RETRY_TIMES times, greying out the host activity's stream and mic buttons meanwhile. After that,
 * an alert whose OK button finishes the activity is shown. The host sizes, transforms and scrolls
 * the video through the setDisplayChange overloads and setScrollTo. The orientation overload
 * decides whether the size-only and Matrix overloads take effect.
 */
package com.teltevex.necon.ipcam;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.MToast;
import com.teltevex.necon.views.MDialogAlert;

@SuppressLint("ValidFragment")
public class IPCamViewMJPEG extends AbstractFragment implements IIPCamView.IIPCamCallback {

	/**
	 * Restarts allowed after failed results before giving up: with 2, failures one and two restart
	 * the stream and the third shows the alert.
	 */
	public static final int RETRY_TIMES = 2;

	/**
	 * Static, so it is shared by all instances; it is set only by the static method of the same
	 * name further down.
	 */
	static Context context;

	private VHScrollView mVHScrollView;

	private MjpegView mVideo;

	private String mVideoURL = null;
	private String mModel = null;
	private String mLoginId = null;
	private String mPassword = null;

	/**
	 * Consecutive failed results so far; reset to 0 in onResume and by any successful result.
	 */
	private int mRetry = 0;
	/**
	 * Kept so onDestroy can dismiss the alert if it is still showing.
	 */
	private MDialogAlert mAlert;

	/**
	 * Set true by a landscape call and false by a portrait call to the orientation overload; gates
	 * the size-only and Matrix overloads of setDisplayChange.
	 */
	private boolean displayChangeMode = false;

	/**
	 * Last size applied by setDisplayChange(int, int) in change mode, read back through
	 * getOldDisplayXY; both stay 0 until then.
	 */
	private int oldDisplayX=0;
	private int oldDisplayY=0;

	private LinearLayout mBG;

	private Button mStreamButton;
	private Button mMicButton;

	// mVideoURL,mModel,mLoginId,mPassword
	public IPCamViewMJPEG(String mVideoURL, String mModel, String mLoginId, String mPassword) {
		// Values are only stored here; the stream first starts in onResume.
		this.mVideoURL = mVideoURL;
		this.mModel = mModel;
		this.mLoginId = mLoginId;
		this.mPassword = mPassword;
	}
	
	public VHScrollView getVHScrollView(){
		return mVHScrollView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ipcam_fragment_mjpeg, container, false);

		mVHScrollView = (VHScrollView) view.findViewById(R.id.ipcam_activity_mjpegview_scrollview);
		// The frame holding the MjpegView is inflated on its own, without a parent, and handed to
		// the scroll view through addHScrollView.
		FrameLayout inviewFrame = (FrameLayout) ((LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.ipcam_fragment_in_view_mjpeg, null);
		mVHScrollView.addHScrollView(inviewFrame);

		mVideo = (MjpegView) inviewFrame.findViewById(R.id.ipcam_activity_mjpegview);
		// Registration makes the view's connection results arrive in onIPCamResult.
		mVideo.registerIPCamCallback(this);

		mBG = (LinearLayout) view.findViewById(R.id.ipcam_activity_mjpegview_logding_bg);

		// Runs once the loading background has been laid out and has a real size. If the video's
		// fixed size is smaller in both dimensions, the video is stretched to the background: a
		// fixed 640x360 in a 1080x1700 background becomes setSize(1080, 1700). If either dimension
		// is already large enough, nothing changes.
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

		// In debug builds only, tapping the HD view shows the current stream URL as a toast.
		if (ApplicationClass.DEBUG) {
			view.findViewById(R.id.ipcam_activity_mjpegview_hd).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MToast.show(getActivity(), mVideoURL, false);
				}
			});
		}

		View v = inflater.inflate(R.layout.ipcam_activity, container, false);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each return to the foreground gets a fresh retry budget.
		mRetry = 0;
		// Restores the registration that onPause removed; the unregister first matters on the
		// first resume, after onCreateView has already registered.
		mVideo.unRegisterIPCamCallback(this);
		mVideo.registerIPCamCallback(this);
		startStream();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Video View 일시 정지
		mVideo.unRegisterIPCamCallback(this);
		mVideo.stopStream();
	}

	@Override
	public void onDestroy() {
		MLog.i("System GC");
		System.gc();
		// The view reference is dropped before the superclass teardown; an alert still on screen
		// is dismissed after it.
		mVideo = null;
		super.onDestroy();

		if (mAlert != null) mAlert.dismiss();
	}

	/**
	 * 스트림 재생
	 */
	public void startStream() {
		// Does nothing until a URL is known; model, login and password are passed as stored, even
		// if null.
		if (mVideoURL != null)
			mVideo.startStream(mVideoURL, mModel, mLoginId, mPassword);
	}

	/**
	 * Replaces all four stream values before starting, so later retries and resumes use the new
	 * ones.
	 */
	public void startStream(String videoURL, String model, String loginId, String password)

	{
		mVideoURL = videoURL;
		mModel = model;
		mLoginId = loginId;
		mPassword = password;
		startStream();
	}

	/**
	 * Static method that shares the class name; it only stores the given context in the static
	 * field.
	 */
	public static void IPCamViewMJPEG(Context ia) {
		context = ia;
	}

	// 버튼 활성화 함수

	public void buttondisable(boolean activate) {

		// The buttons belong to the host activity and are looked up on first use, then cached.
		if (mStreamButton == null || mMicButton == null) {
			mStreamButton = (Button) getActivity()
					.findViewById(R.id.ipcam_btn_stream_mode);
			mMicButton = (Button) getActivity()
					.findViewById(R.id.ipcam_btn_mic);

		}

		// Needs the fragment attached, since the buttons are found through getActivity(); disabled
		// buttons are also faded to half opacity.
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

		// On failure the loading background is shown again over the video.
		if (!result) {
			mBG.setVisibility(View.VISIBLE);

			// 2회 재시도 후 종료

			if (mRetry < RETRY_TIMES) {
				mRetry++;
				MLog.d("MJPEG 재시도 " + mRetry + "/" + RETRY_TIMES);
				// A retry is a full stop and restart with the same URL and credentials.
				mVideo.stopStream();
				mVideo.startStream(mVideoURL, mModel, mLoginId, mPassword);

				buttondisable(false);

			} else {
				// The retry budget is spent: the alert is kept in mAlert for onDestroy, its OK
				// closes the host activity, and the stream is stopped.
				mAlert = app().showAlert(this.getActivity(), R.string.alert, R.string.the_camera_does_not_respond).setOnClickOk(new MDialogAlert.IMDialogAlertListener() {

					@Override
					public void onClickOk() {
						IPCamViewMJPEG.this.getActivity().finish();
					}
				});

				mVideo.stopStream();

			}

		} else {
			// Success restores the full retry budget for any later failure.
			mRetry = 0;
			mBG.setVisibility(View.GONE);

			buttondisable(true);
		}
	}

	/**
	 * Landscape enables the follow-up resizing done by the other overloads, portrait disables it, any
	 * other value keeps the current setting; the size is applied in every case and exceptions are
	 * swallowed.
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
	 * Acts only in change mode. The size is saved only after setSize succeeds, because an
	 * exception skips saveDisplaySize.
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
	 * The Matrix is applied only in change mode; any exception is ignored.
	 */
	public void setDisplayChange(Matrix m) {
		if (displayChangeMode) {
			try {
				mVideo.setMatrix(m);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the video's current size as a new [width, height] array on each call.
	 */
	public int[] getDisplaySize() {
		int[] displaySize = new int[2];

		displaySize[0] = mVideo.getSizeWidth();
		displaySize[1] = mVideo.getSizeHeight();

		return displaySize;
	}

	/**
	 * Returns [x, y] as last saved, or [0, 0] if nothing was saved.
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

	/**
	 * The scroll is posted to the scroll view's queue, so it runs on the UI thread after work
	 * already queued there.
	 */
	public void setScrollTo(final int x, final int y) {
		mVHScrollView.post(new Runnable() {

			@Override
			public void run() {
				mVHScrollView.setScrollTo(x, y);
			}
		});
	}

	/**
	 * Both callbacks are left empty; this fragment acts only on connection results.
	 */
	@Override
	public void onTimeChanged(long mtime) {
	}

	@Override
	public void onEndReached() {
	}
}
