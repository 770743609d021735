/*
 * A vertical ScrollView wraps one horizontal scroll child built in init, so content added through
 * addHScrollView can move on both axes, while this view consumes every touch itself. Each touch
 * goes first to the optional raw-touch listener, then to the double-tap counter, then to either
 * the pan handler (MJPEG mode) or the scroll handler (other streams), and last to a
 * ScaleGestureDetector whose ScaleListener handles pinches. The pan and pinch paths share
 * mScaleFactor, mTouchX and mTouchY and report them to OnDisplayChangeListener instead of drawing
 * anything; the other-stream path scrolls both containers directly.
 */
package com.teltevex.necon.ipcam;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.teltevex.necon.util.MLog;

/**
 * 이중구조의 ScrollView의 HorizontalScrollView부분을 직접 핸들링하여 displyachange코드를 호출하도록 수정하였다.
 * 
 */

public class VHScrollView extends ScrollView {

    /**
     * Receives every raw MotionEvent before this view's own gesture handling; null unless
     * setOnVHScrollTouchListener was called.
     */
    public OnVHScrollTouchListener mVHScrollTouchListener;
    private Context mContext;

    /**
     * Sole child of this ScrollView, created in init; getScrollXY reads the horizontal offset from
     * it and the vertical offset from this view.
     */
    private HScrollView mHScrollView;
    public OnDisplayChangeListener mDisplayListener = null;

    /**
     * Finger position at ACTION_DOWN in pan mode; each move offset is measured from it, not from
     * the previous event.
     */
    private float mTouchDownX = 0;
    private float mTouchDownY = 0;
    /**
     * Current focus point handed to the listener; starts at the screen centre through
     * setScaleReset and is moved by panning and pinching.
     */
    private float mTouchX = 0;
    private float mTouchY = 0;
    /**
     * Copy of mTouchX/mTouchY taken at ACTION_DOWN; every move in the same pan recomputes the
     * focus from this copy.
     */
    private float mTouchBackupX = 0;
    private float mTouchBackupY = 0;
    /**
     * Last finger position in the other-stream path; each ACTION_MOVE scrolls by the difference
     * and then overwrites it.
     */
    private float mX = 0, mY = 0;
    /**
     * Set to "Pan" on a single-finger down and back to "None" on up or when a pinch begins; only "Pan" lets a move shift
     * the focus point.
     */
    private String mode = "None";
    /**
     * startTime is stamped on each ACTION_DOWN; duration sums the down-to-up press lengths of the
     * taps counted in clickCount.
     */
    private long startTime = 0, duration = 0;
    private int clickCount = 0;
    /**
     * Limit in milliseconds for the summed press time of two taps; the gap between the taps is not
     * measured.
     */
    private int MAX_DURATION = 300;

    /**
     * Picks the gesture path in onTouchEvent and in ScaleListener.onScale; true by default.
     */
    private boolean STREAM_MJPEG = true;
    /**
     * Gates onScale; set at pinch begin and cleared at pinch end, and also written by
     * movingActionEvent on down, move and up.
     */
    private boolean zoomMode = false;

    private ScaleGestureDetector mScaleDetector;
    /**
     * Accumulated zoom, multiplied by each pinch step and clamped in onScale.
     */
    private float mScaleFactor = 1.f;

    public VHScrollView (Context context) {
        super(context);
        init(context);
    }

    public VHScrollView (Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VHScrollView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Children go into the inner horizontal view, since a ScrollView hosts only one direct child.
     */
    public void addHScrollView (View v) {
        mHScrollView.addView(v);
    }

    /**
     * Passes the same coordinates to both containers; getScrollXY reads x back from the inner view
     * and y from this one.
     */
    public void setScrollTo (int x, int y) {
        scrollTo(x, y);
        mHScrollView.scrollTo(x, y);
    }

    public int[] getScrollXY () {
        int ext[] = new int[2];
        ext[0] = mHScrollView.getScrollX();
        ext[1] = getScrollY();

        return ext;
    }

    /**
     * @param stream_mode
     *        True : MJPEG
     *        False : other streams
     */
    public void setStreamMode (boolean stream_mode) {
        this.STREAM_MJPEG = stream_mode;
    }

    /**
     * Same as setStreamMode(true): touches pan the focus point and pinches change the zoom.
     */
    public void touchScaleMode () {
        this.STREAM_MJPEG = true;
    }

    /**
     * Same as setStreamMode(false): touches scroll the containers and pinches report span changes.
     */
    public void touchMovingMode () {
        this.STREAM_MJPEG = false;
    }

    /**
     * Puts the focus at the screen centre using integer division, e.g. a 1080x1920 display gives
     * (540, 960).
     */
    public void setScaleReset () {
        mScaleFactor = 1.0f;
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        mTouchX = dm.widthPixels / 2;
        mTouchY = dm.heightPixels / 2;

    }

    /**
     * Overwrites the shared zoom and focus without notifying the listener; the next pan or pinch
     * continues from these values.
     */
    public void setScale (float factor, float x, float y) {
        mScaleFactor = factor;
        mTouchX = x;
        mTouchY = y;
    }

    /**
     * 초기화 메서드
     *
     * @param context {@link Context}
     */
    private void init (Context context) {

        // Kept for setScaleReset, which reads the display size from its resources.
        mContext = context;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        setVerticalFadingEdgeEnabled(false);
        setVerticalScrollBarEnabled(false);


        mHScrollView = new HScrollView(context);
        addView(mHScrollView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                                                           FrameLayout.LayoutParams.FILL_PARENT));
        // The detector drives ScaleListener, which reads and updates the same mode, zoom and focus
        // fields as the touch handlers.
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        setFocusable(true);
        // Seeds zoom 1 and a centred focus so the first pan or pinch starts from there.
        setScaleReset();
    }

    public void setOnDisplayChangeListener (OnDisplayChangeListener listener) {
        mDisplayListener = listener;
    }

    public void setOnVHScrollTouchListener (OnVHScrollTouchListener listener) {
        mVHScrollTouchListener = listener;
    }

    public static interface OnDisplayChangeListener {
        public void onDisplayChange (int state, float rate, float sf, float x, float y);

        public void onDisplayScaleChange (float sf, float x, float y);

        public void onDisplayMovingChange (int state, float rate);

        public void onDisplayDoubleClick (long diff);
    }

    public static interface OnVHScrollTouchListener {
        public void onVHScrollTouchEvent (MotionEvent event);
    }

    @Override
    public boolean onTouchEvent (MotionEvent ev) {
        if (mVHScrollTouchListener != null) {
            mVHScrollTouchListener.onVHScrollTouchEvent(ev);
        }
        doubleClickActionEvent(ev);

        if (STREAM_MJPEG) {
            scaleActionEvent(ev);
        } else {
            movingActionEvent(ev);
        }
        // A NullPointerException from the detector is logged and swallowed; the event still counts
        // as consumed.
        try {
            mScaleDetector.onTouchEvent(ev);
        } catch (NullPointerException e) {
            MLog.w("mScaleDetector.onTouchEvent " + Log.getStackTraceString(e));
        }
        return true;
    }

    private void movingActionEvent (MotionEvent ev) {

        // The action is compared unmasked, so a second finger's down or up matches no case, while
        // two-finger moves still scroll.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                zoomMode = false;
                mX = ev.getX();
                mY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                zoomMode = true;
                float x = ev.getX();
                float y = ev.getY();

                // Scrolls opposite to the finger delta so the content follows the finger, e.g.
                // moving from x=200 to x=150 scrolls by +50; each container gets both deltas.
                this.scrollBy((int) (mX - x), (int) (mY - y));
                mHScrollView.scrollBy((int) (mX - x), (int) (mY - y));

                // Saving the new position makes the next move incremental.
                mX = x;
                mY = y;
                break;
            case MotionEvent.ACTION_UP:
                zoomMode = false;
                x = ev.getX();
                y = ev.getY();
                break;
        }

    }

    /**
     * Skipped while a pinch is in progress, so pan moves do not overwrite the pinch's focus
     * updates.
     */
    private void scaleActionEvent (MotionEvent ev) {
        if (!mScaleDetector.isInProgress()) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    MLog.d("Touch down event");
                    mTouchDownX = ev.getX();
                    mTouchDownY = ev.getY();
                    mTouchBackupX = mTouchX;
                    mTouchBackupY = mTouchY;
                    mode = "Pan";
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == "Pan") {
                        MLog.d("Touch move event");
                        float touchMoveX = ev.getX();
                        float touchMoveY = ev.getY();
                        float touchMoveXOffset = touchMoveX - mTouchDownX;
                        float touchMoveYOffset = touchMoveY - mTouchDownY;
                        // e.g. backup 540, down at x=100 and a move to x=160 give mTouchX 600.
                        mTouchX = mTouchBackupX + touchMoveXOffset;
                        mTouchY = mTouchBackupY + touchMoveYOffset;
                        // Offset -1 cannot come from onScale, whose offset is an absolute span
                        // difference.
                        setDisplayChange(0, -1);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    mode = "None";
                    break;
            }
        }

    }

    /**
     * At the second up, fires when the two presses total at most MAX_DURATION, e.g. presses of 120
     * and 150 ms give 270 and fire.
     */
    private void doubleClickActionEvent (MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startTime = System.currentTimeMillis();
                // Only unmasked first-finger downs reach this case, so only they are counted.
                clickCount++;
                break;
            case MotionEvent.ACTION_UP:
                long time = System.currentTimeMillis() - startTime;
                duration = duration + time;
                if (clickCount == 2) {
                    if (duration <= MAX_DURATION) {
                        MLog.i(" DoubleClick!! ");

                        try {
                            if (mDisplayListener != null) {
                                // Called with every value -1 before onDisplayDoubleClick receives
                                // the summed press time.
                                mDisplayListener.onDisplayChange(0, -1, -1, -1, -1);
                            }
                            mDisplayListener.onDisplayDoubleClick(duration);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reset happens whether or not the pair qualified, so a slow pair starts a
                    // fresh count.
                    clickCount = 0;
                    duration = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Inner Class
     * 확대 / 축소를 위한 이벤트 핸들러
     *
     * @see {@link SimpleOnScaleGestureListener}
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Pinch focus at onScaleBegin; onScale measures how far the focus has drifted from it.
         */
        float mFocusStartX;
        float mFocusStartY;
        /**
         * mTouchX/mTouchY at pinch start; each onScale recomputes the focus from these.
         */
        float mZoomBackupX;
        float mZoomBackupY;

        public ScaleListener () {
            super();
        }

        @Override
        public boolean onScaleBegin (ScaleGestureDetector detector) {
            // Enables onScale and stops panning for the rest of this gesture until the next down.
            zoomMode = true;
            mode = "None";
            mFocusStartX = detector.getFocusX();
            mFocusStartY = detector.getFocusY();
            mZoomBackupX = mTouchX;
            mZoomBackupY = mTouchY;
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd (ScaleGestureDetector detector) {
            zoomMode = false;
            super.onScaleEnd(detector);
        }

        @Override
        public boolean onScale (ScaleGestureDetector detector) {
            // In the other-stream path, movingActionEvent sets zoomMode true on the same
            // ACTION_MOVE before the detector runs, so steps pass there too.
            if (!zoomMode) {
                return true;
            }
            int scalestate = 0;
            float previousSpan = 0;
            float currentSpan = 0;
            if (STREAM_MJPEG) {
                float prev = detector.getScaleFactor();
                // Zoom is cumulative: 1.0 with steps 1.1 and 1.2 gives 1.32, and 4.8 times a step
                // of 1.1 is clamped to 5.0.
                mScaleFactor = mScaleFactor * prev;
                // ratio 조절 0.1 ~ 5
                mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f));

                float focus_x = detector.getFocusX();
                float focus_y = detector.getFocusY();
                float touchZoomXOffset = focus_x - mFocusStartX;
                float touchZoomYOffset = focus_y - mFocusStartY;
                // Drift is scaled by this step's factor only, e.g. backup 540, focus moved 20 px
                // and step 1.05 give 561.
                mTouchX = mZoomBackupX + touchZoomXOffset * prev;
                mTouchY = mZoomBackupY + touchZoomYOffset * prev;
                if (mDisplayListener != null) {
                    mDisplayListener.onDisplayScaleChange(mScaleFactor, mTouchX, mTouchY);
                }

            } else {
                // Span is the finger distance; only its direction and size of change are reported,
                // not a zoom factor.
                currentSpan = detector.getCurrentSpan();
                previousSpan = detector.getPreviousSpan();

                if (previousSpan > currentSpan) {
                    scalestate = -1;        // zoom out
                } else if (previousSpan < currentSpan) {
                    scalestate = 1;        // zoom in
                } else {
                    scalestate = 0;        // nothing change
                }
                // e.g. previous span 300 and current 320 give state 1 and offset 20.
                float offset = Math.abs(previousSpan - currentSpan);
                if (mDisplayListener != null) {
                    mDisplayListener.onDisplayMovingChange(scalestate, offset);
                }
            }
            // Also runs in the MJPEG path, where both spans stay 0, so it reports state 0 and
            // offset 0 with the updated zoom and focus.
            setDisplayChange(scalestate, Math.abs(previousSpan - currentSpan));
            return true;
        }

    }

    /**
     * Reports the shared zoom and focus with the given state and offset; a NullPointerException
     * from the listener is swallowed.
     */
    private void setDisplayChange (int scalestate, float offset) {
        try {
            if (mDisplayListener != null) {
                mDisplayListener.onDisplayChange(scalestate, offset, mScaleFactor, mTouchX,
                                                 mTouchY);
            }
        } catch (NullPointerException e) {
        }
        // Runs even when no listener is set.
        invalidate();
    }


    /**
     * Inner horizontal container; it is scrolled only through setScrollTo and movingActionEvent.
     */
    private class HScrollView extends HorizontalScrollView {

        public HScrollView(Context context) {
            super(context);
            setVerticalFadingEdgeEnabled(false);
            setVerticalScrollBarEnabled(false);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Returning false hands every touch back to the outer view's onTouchEvent.
            return false;
        }
    }

}
