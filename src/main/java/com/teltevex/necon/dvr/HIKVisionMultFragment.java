/*
 * Shows every channel of the logged-in DVR as a grid of HIKVisionSurfaceView tiles inside a
 * FrameSurfaceLayout held by a VHScrollView. onCreateView relies on the login made by the base
 * onCreate, allocates the per-channel arrays and posts previewSetting. previewSetting chooses the
 * column count, creates and positions the tiles with margins, starts each stream and sizes the
 * scroll view and the activity's container. onResume restarts streams for tiles that already exist
 * and onPause stops them, while onDisplayRotate lays the grid out again for the new orientation.
 * Tapping a tile asks the activity to switch to that channel, and the same failure message
 * arriving twice in a row finishes with FAIL.
 */
package com.teltevex.necon.dvr;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltevex.necon.R;
import com.teltevex.necon.ipcam.VHScrollView;
import com.teltevex.necon.util.MLog;

public class HIKVisionMultFragment extends HIKVISION implements HIKVisionSurfaceView.OnFailMessageListener {

    private View v;

    private VHScrollView mVHScrollView;
    private FrameSurfaceLayout mFSLayout;

    public HIKVisionSurfaceView[] mPlayView;
    private FrameLayout[] mSurfaceTextLayout;
    private TextView[] mCamName;

    private LinearLayout mBG;

    private int mHDivision = 1;

    /**
     * True when onResume has already restarted every existing tile, so previewSetting does not
     * start the streams a second time.
     */
    private boolean resumeStop = false;

    /**
     * The last failure message seen; onFailMessage compares each new one against it.
     */
    private String oldMsg = "";

    public HIKVisionMultFragment(DVR DVR) {
        setDVR(DVR);
    }

    /**
     * Reuses an existing session: with logID of 0 or more, loginCheck finds the handle set and
     * skips logging in, and the start channel is fixed at 1.
     */
    public HIKVisionMultFragment(DVR DVR, int ncChlNum, int logID) {
        setDVR(DVR);
        if (logID > -1) {
            setLogID(logID);
            setChanNum(ncChlNum);
            setStartChan(1);
        }
    }

    public VHScrollView getVHScrollView() {
        return mVHScrollView;
    }


    public FrameSurfaceLayout getFSLayout() {
        return mFSLayout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.dvr_fragment, container, false);

        mVHScrollView = (VHScrollView) v.findViewById(R.id.dvr_activity_scrollview);

        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFSLayout = (FrameSurfaceLayout) vi.inflate(R.layout.dvr_fragment_in_view, null);
        mVHScrollView.addHScrollView(mFSLayout);

        // The loading background is sized 4:3 from the container width, e.g. 800 wide gives 800 by
        // 600.
        int w = container.getWidth();
        mBG = (LinearLayout) v.findViewById(R.id.dvr_fragment_logding_bg);
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(w, w * 3 / 4);
        int sViewMargin = mFSLayout.getSViewMargin();
        layoutParam.setMargins(sViewMargin, sViewMargin, sViewMargin, sViewMargin);
        mBG.setLayoutParams(layoutParam);
        mBG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBG.setVisibility(View.GONE);
            }
        });

        // mLogin was set by Loding in the base onCreate, which runs before onCreateView.
        if (mLogin) {
            MLog.d("채널 갯수 : " + getChanNum());
            // With a channel count of 0 the arrays get 16 slots, but every loop is bounded by
            // getChanNum(), so no tiles are created.
            if (getChanNum() != 0) {
                mPlayView = new HIKVisionSurfaceView[getChanNum()];
                mSurfaceTextLayout = new FrameLayout[getChanNum()];
                mCamName = new TextView[getChanNum()];
            } else {
                mPlayView = new HIKVisionSurfaceView[16];
                mSurfaceTextLayout = new FrameLayout[16];
                mCamName = new TextView[16];
            }

            // Deferred to a later main-thread message so that it runs after this view has been
            // returned; mFSLayout.getWidth() is 0 until the view is laid out.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    previewSetting();
                    mBG.setVisibility(View.GONE);
                }
            });
        } else {
            resultFinish(FAIL);
        }
        return v;
    }

    private void previewSetting() {
        // Column count by channel count: 10 to 16 gives 4; 5, 6, 8 and 9 give 3; 2 to 4 give 2; 1
        // gives 1; anything else, including 0, 7 and more than 16, gives 2.
        switch (getChanNum()) {
            case 16:
            case 15:
            case 14:
            case 13:
            case 12:
            case 11:
            case 10:
                mHDivision = 4;
                break;
            case 9:
            case 8:
            case 6:
            case 5:
                mHDivision = 3;
                break;
            case 4:
            case 3:
            case 2:
                mHDivision = 2;
                break;
            case 1:
                mHDivision = 1;
                break;
            default:
                mHDivision = 2;
                break;
        }

        int vParam = mFSLayout.getWidth();

        for (int i = 0; i < getChanNum(); i++) {
            // Tiles are created only once; on later calls the loop only restarts streams.
            if (mPlayView[i] == null) {
                mPlayView[i] = new HIKVisionSurfaceView(getActivity());
                mPlayView[i].setOnFailMessageListener(this);
                mPlayView[i].setParam(vParam / mHDivision);

                mSurfaceTextLayout[i] = new FrameLayout(getActivity());
                playerParamSetting(mHDivision, i, mPlayView[i], mSurfaceTextLayout[i]);

                mSurfaceTextLayout[i].addView(mPlayView[i]);

                mFSLayout.addView(mSurfaceTextLayout[i]);

                final int cnt = i;
                mPlayView[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The container size is reported as 0 before the activity switches to the
                        // single-channel view.
                        mAct.setContainerSize(0);
                        selectFragment(cnt);
                    }
                });
            }

            if (!resumeStop)
                startMultiPreview(i);
        }

        // Total grid height is the number of rows, (n-1)/columns + 1, times the tile height; e.g.
        // 9 channels in 3 columns at 200 high give 2*200+200 = 600. With no channels, rH is 0, so
        // mH is 0.
        int rH = getChanNum() > 0 ? mPlayView[getChanNum() - 1].getCurHeight() : 0;
        int mH = (getChanNum() - 1) / mHDivision * rH + rH;

        if (mHDivision > 1) {
            mFSLayout.setSurfaceViewSize(-1, mH);
        }

        // The scroll view gets the grid height plus a margin above and below, and the same value
        // is reported to the activity.
        int hsvH = mH + mFSLayout.getSViewMargin() * 2;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, hsvH);
        mVHScrollView.setLayoutParams(params);

        mAct.setContainerSize(hsvH);
    }

    private void startMultiPreview(int i) {
        // Tile i plays channel getStartChan()+i on the shared login handle, e.g. start 1 gives
        // channels 1 to n.
        mPlayView[i].startPreview(i, getLogID(), getStartChan() + i, 1);
    }

    private void playerParamSetting(int hDivision, int count, HIKVisionSurfaceView pv, FrameLayout tv) {
        FrameLayout.LayoutParams playViewParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Tiles are placed in row-major order: row = count/hDivision and column = count%hDivision.
        // For example, tile 5 with 3 columns sits in row 1, column 2, so it gets one tile height
        // plus the margin on top and two tile widths on the left.
        playViewParam.topMargin = (count / hDivision) * pv.getCurHeight() + mFSLayout.getSViewMargin();
        playViewParam.leftMargin = (count % hDivision) * pv.getCurWidth();
        tv.setLayoutParams(playViewParam);
    }

    private void textViewSetting(TextView tv) {
        FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Stretches a caption across the full width and pins it to the bottom centre of its
        // parent.
        layoutParam.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        tv.setLayoutParams(layoutParam);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assumes every tile exists; at the first missing tile the flag drops to false so that
        // previewSetting starts the streams itself.
        resumeStop = true;
        for (int i = 0; i < getChanNum(); i++) {
            if (mPlayView[i] == null) {
                resumeStop = false;
                break;
            }
            startMultiPreview(i);
        }
    }

    @Override
    public void stopPreview() {
        for (int i = 0; i < getChanNum(); i++) {
            // Only tiles whose port is -1 or above are stopped; the others are skipped.
            if (mPlayView[i] != null && mPlayView[i].getPort() > -1)
                mPlayView[i].stopPreview();
        }
        super.stopPreview();
    }

    @Override
    public void onPause() {
        stopPreview();
        super.onPause();
    }

    @Override
    public void onBack() {
        super.onBack();
        // Leaving with back reports RESULT_OK; resultFinish also cleans up the SDK.
        resultFinish(Activity.RESULT_OK);
    }

    private void selectFragment(int id) {
        mAct.setfragmentSelect(id, "HIKVISION");
    }

    @Override
    public void onDisplayRotate(int state, int width, int height) {
        super.onDisplayRotate(state, width, height);

        if (state == Configuration.ORIENTATION_LANDSCAPE) {
            mFSLayout.setSViewMargin(0);
            mFSLayout.setSurfaceViewSize(width, height);

            // In landscape the grid fills the given size with no margin. The row count is the
            // smallest i for which columns*i covers all channels, and the tile height is height/i;
            // e.g. 10 channels, 4 columns and 1920x1080 give i = 3, so tiles are 480 by 360.
            int w = width / mHDivision;
            int h = 1;
            for (int i = 1; i < getChanNum() + 1; i++) {
                if (mHDivision * i >= getChanNum()) {
                    h = height / i;
                    break;
                }
            }

            for (int i = 0; i < getChanNum(); i++) {
                mPlayView[i].setParam(w, h);
                playerParamSetting(mHDivision, i, mPlayView[i], mSurfaceTextLayout[i]);
            }
        } else if (state == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait the 20-pixel margin returns, each tile derives its height from
            // width/columns, and the grid height is recomputed as in previewSetting.
            mFSLayout.setSViewMargin(20);
            mFSLayout.setSurfaceViewSize(width, height);

            int w = width / mHDivision;
            for (int i = 0; i < getChanNum(); i++) {
                mPlayView[i].setParam(w);
                playerParamSetting(mHDivision, i, mPlayView[i], mSurfaceTextLayout[i]);
            }

            int rH = getChanNum() > 0 ? mPlayView[getChanNum() - 1].getCurHeight() : 0;
            int mH = (getChanNum() - 1) / mHDivision * rH + rH;
            if (mHDivision > 1) {
                mFSLayout.setSurfaceViewSize(-1, mH);
            }
        }
    }

    @Override
    public void onFailMessage(int errorCode, String message) {
        // A message is only stored the first time it arrives; the fragment finishes with FAIL only
        // when the same message arrives twice in a row, and a different message replaces the
        // stored one.
        if (oldMsg.equals(message)) {
            oldMsg = "";
            resultFinish(FAIL);
        } else {
            oldMsg = message;
        }
    }
}
