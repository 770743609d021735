/*
 * Sizes and zooms the live camera view for portrait and landscape, and fades the four PTZ arrow
 * buttons. displaySize picks the target size for the orientation, resizes the RTSP or MJPEG
 * fragment, and re-registers a VHScrollView listener through displaySizeListenerChange. In RTSP or
 * playback mode the listener resizes the view and keeps the scroll position centred. In MJPEG mode
 * it builds a scale matrix instead. In both modes zoom is limited to between 1x and 3x. mMatrix
 * and the default sizes are shared between displaySize and that listener.
 */
package com.teltevex.necon.ipcam;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;

public class IPCamDigitalZoom extends AbstractActivity implements View.OnTouchListener {
	/**
	 * STREAM_MODE_MJPEG is true and STREAM_MODE_RTSP is false. When mIPCamPlaybackMode is true,
	 * the RTSP view path is taken whatever the stream mode.
	 */
	public boolean mIPCamStreamMode = STREAM_MODE_RTSP;
	public boolean mIPCamStreamModeBuffer = STREAM_MODE_RTSP;
	public boolean mIPCamPlaybackMode = false;

	public static final boolean STREAM_MODE_MJPEG = true;
	public static final boolean STREAM_MODE_RTSP = false;

	public Fragment mIPCamView;

	private String mCamModel = "";

	/**
	 * Full-screen landscape size, refreshed by displaySize in landscape; the zoom listener uses it
	 * as its 1x size in both stream modes.
	 */
	private int defaultW = 0;
	private int defaultH = 0;
	/**
	 * The container's size, captured on the first displaySize call while both are still 0, then
	 * reused for portrait.
	 */
	private int portAreaW = 0;
	private int portAreaH = 0;

	private Matrix	mMatrix = new Matrix();

	public int mRotate = 0;

	/**
	 * Empty hooks; onTouch forwards every arrow-button touch to onPTZButtonAction, and displaySize
	 * calls iPCamControllerStop.
	 */
	protected void startStream(boolean isLocalPlaying){}
	protected void onPTZButtonAction(MotionEvent event, View v) { }
	protected void iPCamControllerStop() { }

	///////////////	Display Setting	///////////////
	public void setDefaultW(int value){
		defaultW = value;
	}
	public void setDefaultH(int value){
		defaultH = value;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((Button)findViewById(R.id.ipcam_activity_up)).setOnTouchListener(this);
		((Button)findViewById(R.id.ipcam_activity_down)).setOnTouchListener(this);
		((Button)findViewById(R.id.ipcam_activity_left)).setOnTouchListener(this);
		((Button)findViewById(R.id.ipcam_activity_right)).setOnTouchListener(this);

		setBtnDisableAnimation((Button)findViewById(R.id.ipcam_activity_up), 3000);
		setBtnDisableAnimation((Button)findViewById(R.id.ipcam_activity_down), 3000);
		setBtnDisableAnimation((Button)findViewById(R.id.ipcam_activity_left), 3000);
		setBtnDisableAnimation((Button)findViewById(R.id.ipcam_activity_right), 3000);
		// The model arrives later through this callback; until then mCamModel is empty, so the
		// buttons are handled as for any model other than "2".
		IPCamActivity.setModelListener(new IPCamActivity.OnSetCameraModelListener() {
			@Override
			public void onCameraModel(String model) {
				mCamModel = model;
			}
		});
	}

	/**
	 * Model "2" gives GONE and any other model gives VISIBLE, but false always gives INVISIBLE.
	 * Only the VISIBLE case restarts the fade.
	 */
	private void setPTZButtonVisible(boolean isVisable){
		int visable = View.GONE;
		if(!mCamModel.equals("2")) {
			visable = View.VISIBLE;
		}

		if(!isVisable) {
			visable = View.INVISIBLE;
		}

		((Button)findViewById(R.id.ipcam_activity_up)).setVisibility(visable);
		((Button)findViewById(R.id.ipcam_activity_down)).setVisibility(visable);
		((Button)findViewById(R.id.ipcam_activity_left)).setVisibility(visable);
		((Button)findViewById(R.id.ipcam_activity_right)).setVisibility(visable);

		if(visable == View.VISIBLE) {
			setBtnDisableAnimation((Button)findViewById(R.id.ipcam_activity_up), 3000);
			setBtnDisableAnimation((Button)findViewById(R.id.ipcam_activity_down), 3000);
			setBtnDisableAnimation((Button)findViewById(R.id.ipcam_activity_left), 3000);
			setBtnDisableAnimation((Button)findViewById(R.id.ipcam_activity_right), 3000);
		}
	}

	/**
	 * Resets alpha to 1 and fades to 0 over defaultTime ms, skipped for model "2". Only alpha
	 * changes, so a faded button still receives touches.
	 */
	public void setBtnDisableAnimation(final View v, long defaultTime) {
		if(!mCamModel.equals("2")) {
			v.setAlpha(1.0f);
			v.animate().setDuration(defaultTime).alpha(0.f).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					v.setAlpha(0.f);
				}
			});
		}
	}

	/**
	 * The listener is re-registered first, so it captures the new rotate value.
	 */
	public void displaySize(int rotate) {
		displaySizeListenerChange(rotate);

		RelativeLayout relLayout = (RelativeLayout) findViewById(R.id.ipcam_fragment_container);

		if(portAreaW == 0 && portAreaH == 0) {
			portAreaW = relLayout.getWidth();
			portAreaH = relLayout.getHeight();
		}

		int w = 0, h = 0;
		// Any value other than landscape or portrait leaves w and h at 0. Portrait also shows the
		// arrow buttons.
		if(rotate == Configuration.ORIENTATION_LANDSCAPE) {
			int size[] = Utils.DisplayDifaultSize(this);
			defaultW = size[0];	defaultH = size[1];
			w = defaultW;h = defaultH;
		}else if(rotate == Configuration.ORIENTATION_PORTRAIT) {
			setPTZButtonVisible(true);
			w = portAreaW;h = portAreaH;
		}

		try {
			// MJPEG first clears any matrix zoom and scroll scale, then applies the new size.
			if (mIPCamStreamMode == STREAM_MODE_RTSP || mIPCamPlaybackMode) {
				((IPCamViewRTSP) mIPCamView).setDisplayChange(rotate, w, h);
			} else if (mIPCamStreamMode == STREAM_MODE_MJPEG) {
				mMatrix.reset();
				((IPCamViewMJPEG)mIPCamView).getVHScrollView().setScaleReset();
				((IPCamViewMJPEG)mIPCamView).setDisplayChange(mMatrix);

				((IPCamViewMJPEG) mIPCamView).setDisplayChange(rotate, w, h);
			}
		}catch (NullPointerException e){
			// Reached when the fragment or its scroll view is null, so a missing view is logged
			// rather than crashing.
			MLog.e("STREAM_MODE_ERROR : " + e.getStackTrace());
		}

		// Stops any PTZ action, then gives the arrows a faster 1000 ms fade.
		iPCamControllerStop();
		setBtnDisableAnimation((Button)findViewById(R.id.ipcam_activity_up), 1000);
		setBtnDisableAnimation((Button)findViewById(R.id.ipcam_activity_down), 1000);
		setBtnDisableAnimation((Button)findViewById(R.id.ipcam_activity_left), 1000);
		setBtnDisableAnimation((Button)findViewById(R.id.ipcam_activity_right), 1000);
	}

	/**
	 * Registers nothing when mIPCamView is null. rotate is returned unchanged.
	 */
	public int displaySizeListenerChange(final int rotate) {
		VHScrollView v = null;
		if(mIPCamView != null) {
			if (mIPCamStreamMode == STREAM_MODE_RTSP || mIPCamPlaybackMode) {
				v = ((IPCamViewRTSP) mIPCamView).getVHScrollView();
			    MLog.w("==> RTSP");
			} else if (mIPCamStreamMode == STREAM_MODE_MJPEG) {
				v = ((IPCamViewMJPEG) mIPCamView).getVHScrollView();
			    MLog.w("==> MJPG");
			}

			if(v != null){
				v.setStreamMode(mIPCamStreamMode);
			}
		}

		if(v != null) {
			v.setOnDisplayChangeListener(new VHScrollView.OnDisplayChangeListener() {
				@Override
				public void onDisplayScaleChange(float cScale, float cX, float cY) {}
				public void onDisplayDoubleClick(long now) {}
				public void onDisplayMovingChange(int direction, float scale) {}

				@Override
				public void onDisplayChange(int direction, float scale, float cScale, float cX, float cY) {

					// All values at -1 request a reset to the default view
					if(direction == 0 && scale == -1 && cScale == -1 && cX == -1 && cY == -1) {
						if (mIPCamStreamMode == STREAM_MODE_RTSP || mIPCamPlaybackMode) {
							((IPCamViewRTSP) mIPCamView).setDisplayChange(defaultW, defaultH);
						} else if (mIPCamStreamMode == STREAM_MODE_MJPEG) {
							mMatrix.reset();
							((IPCamViewMJPEG)mIPCamView).getVHScrollView().setScaleReset();
							((IPCamViewMJPEG)mIPCamView).setDisplayChange(mMatrix);
						}
						setPTZButtonVisible(true);
						return;
					}

					// In portrait, only the reset request is honoured; other zoom gestures are
					// ignored.
					if(rotate == Configuration.ORIENTATION_PORTRAIT) return;

					int w = defaultW, h = defaultH, dw = 0, dh = 0;
					final int halfW = w / 2;
					final int halfH = h / 2;

					setPTZButtonVisible(false);
					if (mIPCamStreamMode == STREAM_MODE_RTSP || mIPCamPlaybackMode) {
						dw = ((IPCamViewRTSP) mIPCamView).getDisplaySize()[0];
						dh = ((IPCamViewRTSP) mIPCamView).getDisplaySize()[1];
						// scale is truncated to int before it is multiplied by direction. For
						// example, dh 1080, scale 40.7 and direction 1 give 1120; then dw =
						// 1920*1120/1080 = 1991 after integer division, keeping the aspect ratio.
						dh += (direction == 0 ? 0 : (int) scale * direction);
						dw = (w * dh) / h;

						// Below 1x snaps back to the default size and shows the arrows; above 3x
						// is capped at three times the default.
						if (dw < w || dh < h) {
							dw = w;
							dh = h;
							setPTZButtonVisible(true);
						}

						if (dw > w * 3 || dh > h * 3) {
							dw = w * 3;
							dh = h * 3;
						}

						// The old content size and scroll offset locate the current view centre,
						// so it stays in place after the resize.
						final int oldW = ((IPCamViewRTSP) mIPCamView).getOldDisplayXY()[0];
						final int oldH = ((IPCamViewRTSP) mIPCamView).getOldDisplayXY()[1];
						final int oldX = ((IPCamViewRTSP) mIPCamView).getVHScrollView().getScrollXY()[0];
						final int oldY = ((IPCamViewRTSP) mIPCamView).getVHScrollView().getScrollXY()[1];
						final int addX = (dw - w) / 2;
						final int addY = (dh - h) / 2;

						int goX = oldX + halfW;
						int sX = oldW / 2;
						int eX = dw / 2;
						double psX;
						// These steps reduce to |sX - goX| * dw / oldW: the distance of the view
						// centre from the old content centre, rescaled to the new width.
						psX = Math.abs(sX - goX);
						psX = psX / w;
						psX = psX * dw / w;
						psX = psX / oldW * w;
						psX = psX * w;

						// Starting unzoomed at 1920x1080 and growing to dw 1991, goX 960 < eX 995
						// and psX 0, so goX becomes 995 and then 35 below, within the 0..71 range.
						if (goX < eX)
							goX = (int) (eX - psX);
						else if (goX > eX)
							goX = (int) (eX + psX);
						else
							goX = (int) (sX > goX ? eX - psX : eX + psX);

						// Converts the centre back into a left scroll offset.
						goX = goX - halfW;

						int goY = oldY + halfH;
						int sY = oldH / 2;
						int eY = dh / 2;
						double psY;
						// These steps reduce to |sY - goY| * dh / oldH.
						psY = Math.abs(sY - goY);
						psY = psY / w;
						psY = psY * dh / w;
						psY = psY / oldH * w;
						psY = psY * w;

						if (goY < eY)
							goY = (int) (eY - psY);
						else if (goY > eY)
							goY = (int) (eY + psY);
						else
							goY = (int) (sY > goY ? eY - psY : eY + psY);

						goY = goY - halfH;

						// Keeps the viewport inside the resized content: 0..dw-w and 0..dh-h.
						if (goX < 0) goX = 0;
						if (goX > dw - w) goX = dw - w;
						if (goY < 0) goY = 0;
						if (goY > dh - h) goY = dh - h;

						((IPCamViewRTSP) mIPCamView).setDisplayChange(dw, dh);
						((IPCamViewRTSP) mIPCamView).setScrollTo(goX, goY);
					} else if (mIPCamStreamMode == STREAM_MODE_MJPEG) {
						// Scales below 1.02 snap to 1x, centred, with the arrows shown.
						if (cScale < 1.02f) {
							cScale = 1.f;
							cX = halfW;
							cY = halfH;
							setPTZButtonVisible(true);
						}

						if (cScale > 3f) {
							cScale = 3f;
						}

						float scaledW = w * cScale;
						float scaledH = h * cScale;

						final float addCX = (scaledW - w) / 2;
						final float addCY = (scaledH - h) / 2;

						// The centre may move by at most half the extra size. At 2x on 1920 wide,
						// addCX is 960, so cX stays within 0..1920 and no blank edge shows.
						if (cX > halfW + addCX) cX = halfW + addCX;
						if (cX < halfW - addCX) cX = halfW - addCX;
						if (cY > halfH + addCY) cY = halfH + addCY;
						if (cY < halfH - addCY) cY = halfH - addCY;

						((IPCamViewMJPEG)mIPCamView).getVHScrollView().setScale(cScale, cX, cY);

						// Moves the image centre to the origin, scales it, then moves it to (cX,
						// cY), so the matrix zooms about the chosen centre.
						mMatrix.reset();
						mMatrix.postTranslate(-halfW, -halfH);
						mMatrix.postScale(cScale, cScale);
						mMatrix.postTranslate(cX, cY);

						((IPCamViewMJPEG) mIPCamView).setDisplayChange(mMatrix);
					}
				}
			});
		}
		return rotate;
	}

	/**
	 * Returns false so the touch is not consumed and the button's own handling still runs.
	 */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View view, MotionEvent event) {
		onPTZButtonAction(event, view);
		return false;
	}
}
