/*
 * Shows one DVR channel's live video, lets the user switch between two stream qualities, play back
 * recordings for a chosen time range, and zoom with gestures in landscape. onCreateView inflates
 * the layout and, when logged in, posts previewSetting to attach the HIKVisionSurfaceView and
 * start the stream; otherwise it returns at once. The activity's three buttons reach
 * onButtonClick, where the left button's current label decides between pause/resume and a quality
 * toggle. LastStream holds the current quality, so onResume and the return from playback restart
 * the same stream. Failures reported by the surface view stop the preview and go back to the first
 * fragment.
 */
package com.teltevex.necon.dvr;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.teltevex.necon.R;
import com.teltevex.necon.ipcam.VHScrollView;
import com.teltevex.necon.views.MDialogDVRWDateTimePicker;
import com.hikvision.util.OtherFunction;

public class HIKVisionOneFragment extends HIKVISION implements HIKVisionSurfaceView.OnFailMessageListener, DVRAllChannelActivity.onButtonClickListener {

    private VHScrollView mVHScrollView;
    private FrameSurfaceLayout mFSLayout;
    private HIKVisionSurfaceView mPlayView;
    private View v;
    private MDialogDVRWDateTimePicker mPlayBackDialog;
    private LinearLayout mBG;
    /**
     * Channel number used for preview, FindFile and playback; it is one more than the index passed
     * to the constructor, so index 0 gives channel 1.
     */
    private int mStartChannel = 0;

    /**
     * Quality last passed to startPreview; 0 goes with the low label and icon, 1 with the high
     * ones.
     */
    private int LastStream = 1;
    /**
     * Set by onResume when a play view already exists; previewSetting starts stream 0 only while
     * this is false, so a stream onResume started is not started a second time.
     */
    private boolean resumeStop = false;
    /**
     * Portrait height as a fraction of width: a width of 1000 gives a height of 580.
     */
    private float portScreenY = 0.58f;
    /**
     * defaultW/defaultH hold the landscape size from onDisplayRotate and bound zooming to 1x–3x;
     * isDisplayW/isDisplayH hold the zoomed size being computed.
     */
    private int defaultW = 0, defaultH = 0, isDisplayW = 0, isDisplayH = 0;
    /**
     * Zoomed size after the previous zoom step; both start at 0.
     */
    private int oldDisplayX = 0, oldDisplayY = 0;


    public HIKVisionOneFragment(DVR dvr, int channelStartIndex) {
        setDVR(dvr);
        mStartChannel = channelStartIndex+1;
        setStartChan(channelStartIndex);
    }

    public HIKVisionOneFragment(DVR dvr, int channelStartIndex, int loginID) {
        setDVR(dvr);
        // Unlike the other constructor, this one also stores the login ID used for preview,
        // FindFile and playback.
        setLogID(loginID);
        mStartChannel = channelStartIndex+1;
        setStartChan(channelStartIndex);
    }

    public VHScrollView getVHScrollView(){ return mVHScrollView;}

    public FrameSurfaceLayout getFSLayout(){ return mFSLayout;}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.dvr_fragment, container, false);

        mVHScrollView = (VHScrollView) v.findViewById(R.id.dvr_activity_scrollview);

        // Inflated with no parent and then added to the scroll view, so its layout params come
        // from the scroll view.
        mFSLayout = (FrameSurfaceLayout) ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dvr_fragment_in_view, null);

        // Adds both side margins back into the width before the margin is zeroed, so the surface
        // spans the full width: a view width of 960 with margin 20 gives 1000 x 580.
        int width = mFSLayout.getSViewWidth() + mFSLayout.getSViewMargin() * 2;
        mFSLayout.setSViewMargin(0);
        mFSLayout.setSurfaceViewSize(width, (int) (width * portScreenY));

        mVHScrollView.addHScrollView(mFSLayout);

        mBG = (LinearLayout) v.findViewById(R.id.dvr_fragment_logding_bg);
        // The loading overlay covers exactly the video area; tapping it hides it.
        mBG.setLayoutParams(new RelativeLayout.LayoutParams(width, (int) (width * portScreenY)));
        mBG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBG.setVisibility(View.GONE);
            }
        });

        // Registered before the preview starts, so button presses reach onButtonClick.
        mAct.setOnButtonClickListener(this);

        if(mLogin) {
            mPlayView = new HIKVisionSurfaceView(getActivity());
            mPlayView.setOnFailMessageListener(this);
            // Posting defers previewSetting to a later main-thread message, after this view has
            // been returned and attached, so mFSLayout.getWidth() is read after inflation.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    previewSetting();
                    mBG.setVisibility(View.GONE);
                }
            });

        } else {
            // Without a login no play view is created; mPlayView stays null, which onResume,
            // stopPreview, onBack and onFailMessage check for.
            onBack();
        }
        return v;
    }


    @Override
    public void onButtonClick(View view, final Button left, final Button middle, final Button right) {
        // The left button's text selects the mode: the play label resumes with playBackPause(0),
        // the pause label pauses with playBackPause(1), and any quality label means live view.
        // Labels change only when the call returns true.
        if(view == left) {
            if(left.getText().equals(getString(R.string.dvr_play))) {
                if(mPlayView.playBackPause(0)) {
                    left.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ca_icon_stop01), null, null, null);
                    left.setText(getString(R.string.dvr_pause));
                }
            } else if(left.getText().equals(getString(R.string.dvr_pause))) {
                if(mPlayView.playBackPause(1)) {
                    left.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ca_icon_play01), null, null, null);
                    left.setText(getString(R.string.dvr_play));
                }
            } else {
                // Locks the button and dims the overlay for 1.5 s so quality switches cannot be
                // stacked.
                backGroundProgress(1500, left);
                mPlayView.stopPreview();
                // Toggles quality: 0 switches to 1 and anything else to 0, and the label is
                // updated to match.
                if (LastStream == 0) {
                    startPreview(1);
                    left.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ca_icon_high), null, null, null);
                    left.setText(getString(R.string.dvr_quality_high));
                } else {
                    startPreview(0);
                    left.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ca_icon_low), null, null, null);
                    left.setText(getString(R.string.dvr_quality_low));
                }
            }
        } else if(view == middle) {
            // A new picker is built on each press. FindFile returns 1 when recordings exist, 0
            // when none do and -1 when the DVR cannot be reached; any other value does nothing.
            mPlayBackDialog = new MDialogDVRWDateTimePicker(getActivity());
            mPlayBackDialog.setTitle(getString(R.string.record_playback));
            mPlayBackDialog.setOnClickOk(new MDialogDVRWDateTimePicker.IMDialogWheelDatePickerListener() {
                @Override
                public void onClickOk(int year, int month, int day, int hour, int minute, int second, int endyear, int endmonth, int endday, int endhour, int endminute, int endsecond) {
                    backGroundProgress(500);

                    int ret = OtherFunction.FindFile(getLogID(), mStartChannel, year, month, day, hour, minute, second, endyear, endmonth, endday, endhour, endminute, endsecond);
                    if (ret == 1) {
                        mPlayView.stopPreview();
                        mPlayView.playBack(getLogID(), mStartChannel, year, month, day, hour, minute, second, endyear, endmonth, endday, endhour, endminute, endsecond);
                        // A hidden right button means live mode, so labels, title and remote bar
                        // change only on entering playback; a further search while in playback
                        // just replaces the stream.
                        if (right.getVisibility() == View.GONE) {
                            right.setVisibility(View.VISIBLE);
                            left.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ca_icon_stop01), null, null, null);
                            left.setText(getString(R.string.dvr_pause));

                            // replaceAll treats its first argument as a regular expression.
                            String title = mAct.getActionBarTitle().replaceAll(getString(R.string.live), getString(R.string.record_playback));
                            mAct.setActionBarTitle(title);
                            mAct.setRemoconBarOn(false);
                        }
                    } else if(ret == 0) {
                        app().showToast(getActivity(), R.string.no_record_file);
                    } else if(ret == -1) {
                        app().showToast(getActivity(), R.string.failed_to_connect_to_dvr);
                    }
                }
            });
            mPlayBackDialog.show();
        } else if(view == right) {
            // The right button is shown only in playback. It stops playback and restarts live view
            // at LastStream, which playback does not change, then restores the matching label,
            // title and remote bar.
            if(right.getVisibility() == View.VISIBLE) {
                backGroundProgress(500);
                right.setVisibility(View.GONE);

                mPlayView.playBackStop();
                startPreview(LastStream);

                int string=0, drawable=0;
                if(LastStream == 0) {
                    string = R.string.dvr_quality_low;
                    drawable = R.drawable.ca_icon_low;
                } else {
                    string = R.string.dvr_quality_high;
                    drawable = R.drawable.ca_icon_high;
                }
                left.setText(getString(string));
                left.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(drawable), null, null, null);

                String title = mAct.getActionBarTitle().replaceAll(getString(R.string.record_playback), getString(R.string.live));
                mAct.setActionBarTitle(title);
                mAct.setRemoconBarOn(true);
            }
        }
    }

    /**
     * Shows the overlay at half alpha and disables the button for ms milliseconds, then restores
     * both.
     */
    private void backGroundProgress(int ms, final Button btn) {
        mBG.setAlpha(0.5f);
        mBG.setVisibility(View.VISIBLE);
        btn.setEnabled(false);
        btn.setAlpha(0.5f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                btn.setAlpha(1.0f);
                btn.setEnabled(true);
                mBG.setVisibility(View.GONE);
                mBG.setAlpha(1.0f);
            }
        }, ms);
    }

    /**
     * Shows the overlay alone for ms milliseconds, leaving the buttons usable.
     */
    private void backGroundProgress(int ms) {
        mBG.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mBG.setVisibility(View.GONE);
            }
        }, ms);
    }

    /**
     * Sizes the play view to the laid-out width at the portrait ratio, places it below the top
     * margin and starts stream 0 unless onResume already did. It then fits the scroll view and the
     * activity container to the video height plus both margins.
     */
    private void previewSetting() {
        int width = mFSLayout.getWidth();
        mPlayView.setParam(width, (int) (width * portScreenY));

        FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frame.topMargin = mFSLayout.getSViewMargin();
        mPlayView.setLayoutParams(frame);
        mFSLayout.addView(mPlayView);

        if(!resumeStop)
            startPreview(0);

        int mHeight = mFSLayout.getSViewMargin() * 2 + mPlayView.getCurHeight();
        ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeight);
        mVHScrollView.setLayoutParams(layoutParams);
        mAct.setContainerSize(mHeight);
    }

    /**
     * Every stream change goes through here, so LastStream always names the quality last
     * requested.
     */
    private void startPreview(int quality) {
        mPlayView.startPreview(1, getLogID(), mStartChannel, quality);
        LastStream = quality;
    }


    /**
     * Restarts the last quality when the play view exists; otherwise it clears resumeStop so the
     * posted previewSetting starts stream 0 itself.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumeStop = true;
        if (mPlayView != null) {
            startPreview(LastStream);
        } else {
            resumeStop = false;
        }
    }

    @Override
    public void stopPreview() {
        if(mPlayView != null) {
            // The view's stopPreview runs only while getPort() is above -1.
            if(mPlayView.getPort() > -1) {
                mPlayView.stopPreview();
            }
        }
        super.stopPreview();
    }

    @Override
    public void onPause() {
        // The stream is stopped before the fragment pauses; onResume starts it again.
        stopPreview();
        super.onPause();
    }

    /**
     * Stops any playback, resets the activity's playback buttons, collapses the container to 0 and
     * shows the first fragment under the "HIKVISION" tag.
     */
    @Override
    public void onBack() {
        super.onBack();
        if (mPlayView != null) {
            mPlayView.playBackStop();
        }
        mAct.setPlayBackButtonDefault();
        mAct.setContainerSize(0);
        selectFragment(DVRAllChannelActivity.farstFragment);
    }

    private void selectFragment(int position) {
        mAct.setfragmentSelect(position, "HIKVISION");
    }

    /**
     * Landscape closes the date picker, fills the given size, records it as the zoom base and
     * turns gesture zoom on. Portrait restores the width × 0.58 size and removes the zoom
     * listener.
     */
    @Override
    public void onDisplayRotate(int code, int width, int height) {
        super.onDisplayRotate(code, width, height);
        // 2: landscape, 1: portrait
        if(code == Configuration.ORIENTATION_LANDSCAPE) {
            try {
                if(mPlayBackDialog != null) {
                    if(mPlayBackDialog.isShowing())
                        mPlayBackDialog.dismiss();
                } else {
                    // With no picker yet, one is created but not shown.
                    mPlayBackDialog = new MDialogDVRWDateTimePicker(getActivity());
                }
            } catch (NullPointerException e) { e.printStackTrace(); }
            mFSLayout.setSurfaceViewSize(width, height);
            mPlayView.setParam(width, height);
            defaultW = width;
            defaultH = height;

            DigitalZoomListener();
        } else if(code == Configuration.ORIENTATION_PORTRAIT) {
            mPlayView.setParam(width, (int) (width * portScreenY));
            mFSLayout.setSurfaceViewSize(width, mPlayView.getCurHeight());
            mVHScrollView.setOnDisplayChangeListener(null);
        }
    }

    /**
     * Puts the scroll view in touch-moving mode and handles double taps and pinch-style moving
     * changes; the other two callbacks do nothing.
     */
    private void DigitalZoomListener(){
        mVHScrollView.touchMovingMode();
        mVHScrollView.setOnDisplayChangeListener(new VHScrollView.OnDisplayChangeListener() {
            @Override
            public void onDisplayChange(int PointerCount, float FirstX, float FirstY, float DistanceX, float DistanceY) {
            }


            @Override
            public void onDisplayDoubleClick(long time) {
                // A double tap resets the size to the landscape base and scrolls back to the
                // origin.
                mFSLayout.setSurfaceViewSize(defaultW, defaultH);
                mPlayView.setParam(defaultW, defaultH);
                mPlayView.setSize(defaultW, defaultH);
                mVHScrollView.setScrollTo(0, 0);
            }

            @Override
            public void onDisplayMovingChange(int contract, float distance) {
                // The new height is the current height plus distance × contract, the width follows
                // the base aspect ratio, and both are clamped to 1x–3x of the base. With a base of
                // 1920x1080, height 1080 and distance 120.7 at contract 1, the height becomes 1200
                // and the width 2133.
                int defaultFitX = defaultW/2, defaultFitY = defaultH/2;
                isDisplayW = mPlayView.getFixWidth();
                isDisplayH = mPlayView.getFixHeight();
                // The cast applies to distance alone, so 120.7 is cut to 120 before it is
                // multiplied by contract.
                int scaleIndex = (contract == 0) ? 0 : (int) distance * contract;
                isDisplayH += scaleIndex;
                isDisplayW = isDisplayH * defaultW / defaultH;
                if(isDisplayW < defaultW || isDisplayH < defaultH) {
                    isDisplayW = defaultW;
                    isDisplayH = defaultH;
                }
                if(isDisplayW > defaultW * 3 || isDisplayH > defaultH*3) {
                    isDisplayW = defaultW * 3;
                    isDisplayH = defaultH * 3;
                }

                // Size from the previous zoom step, used to rescale the view centre.
                int lastDisplayPointX = oldDisplayX, lastDisplayPointY = oldDisplayY;
                int currentScrollToX = mVHScrollView.getScrollXY()[0];
                int currentScrollToY = mVHScrollView.getScrollXY()[1];

                int npw = (isDisplayW - defaultW) / 2;
                int nph = (isDisplayH - defaultH) / 2;

                // Fit Point by New Size=========================
                currentScrollToX = currentScrollToX + defaultFitX;
                int lastFixPointX = lastDisplayPointX / 2;
                int maxFixPointX = isDisplayW / 2;

                // How far the view centre lies from the middle of the previous size.
                int fitComputePointX = Math.abs(lastFixPointX - currentScrollToX);

                // The fractions reduce to offset × newWidth / oldWidth, so the centre offset grows
                // in step with the zoom: old 2000, new 2400, offset 100 gives 120.
                double percentFixRate = ((fitComputePointX / (double) defaultW) * (isDisplayW / (double) defaultW)) /
                        (lastDisplayPointX / (double) defaultW);

                double distanceOfNewFitX = percentFixRate * defaultW;

                // Places the centre on the same side of the new middle as it was before.
                if (currentScrollToX < maxFixPointX) {
                    fitComputePointX = (int) (maxFixPointX - distanceOfNewFitX);
                } else if (currentScrollToX > maxFixPointX) {
                    fitComputePointX = (int) (maxFixPointX + distanceOfNewFitX);
                }
                // Converts the centre back into a left-edge scroll position.
                currentScrollToX = fitComputePointX - defaultFitX;
                // Fit Point by New Size=========================

                // Fit Point by New Size=========================
                currentScrollToY = currentScrollToY + defaultFitY;
                // The same rescaling as for X, using heights.
                int lastFixPointY = lastDisplayPointY / 2;
                int maxFixPointY = isDisplayH / 2;

                int fitComputePointY = Math.abs(lastFixPointY - currentScrollToY);

                percentFixRate = ((fitComputePointY / (double) defaultH) * (isDisplayH / (double) defaultH)) /
                        (lastDisplayPointY / (double) defaultH);

                double distanceOfNewFitY = percentFixRate * defaultH;

                if (currentScrollToY < maxFixPointY) {
                    fitComputePointY = (int) (maxFixPointY - distanceOfNewFitY);
                } else if (currentScrollToY > maxFixPointY) {
                    fitComputePointY = (int) (maxFixPointY + distanceOfNewFitY);
                }
                currentScrollToY = fitComputePointY - defaultFitY;
                // Fit Point by New Size=========================
                if (currentScrollToX < 0) currentScrollToX = 0;
                // Keeps the scroll within 0 to (zoomed size − base size) on each axis.
                if (currentScrollToX > isDisplayW - defaultW) currentScrollToX = isDisplayW - defaultW;
                if (currentScrollToY < 0) currentScrollToY = 0;
                if (currentScrollToY > isDisplayH - defaultH) currentScrollToY = isDisplayH - defaultH;

                // Applies the new size to both the frame and the play view.
                mFSLayout.setSurfaceViewSize(isDisplayW, isDisplayH);
                mPlayView.setParam(isDisplayW, isDisplayH);
                mPlayView.setSize(isDisplayW, isDisplayH);

                // The size just applied becomes the base for the next zoom step.
                oldDisplayX = isDisplayW;
                oldDisplayY = isDisplayH;

                // The values are copied into locals so the runnable can capture them.
                int fx = currentScrollToX, fy = currentScrollToY;
                // Posted so the scroll is applied after the resized views have been laid out.
                mVHScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        mVHScrollView.setScrollTo(fx, fy);
                    }
                });
            }


            @Override
            public void onDisplayScaleChange(float currentX, float currentY, float scale) {

            }
        });
    }

    /**
     * Any exception from stopping is ignored, and onBack runs whether or not stopping succeeded.
     */
    @Override
    public void onFailMessage(int error_code, String message) {
        try {
            stopPreview();
        } catch (Exception e) {
        } finally {
            onBack();
        }
    }

}
