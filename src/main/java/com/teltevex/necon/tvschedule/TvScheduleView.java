/*
 * Draws an EPG grid from TvScheduleData and turns touches into scrolling and tap callbacks.
 * setEPGData stores the data and "now" without drawing; recalculateAndRedraw must follow to
 * compute mTimeStart and mTimeEnd, which timeToX, the scroll limits, hit testing and drawing all
 * depend on. Scrolling is kept in mScrollX and mScrollY, changed by drags directly and by flings
 * through the OverScroller in computeScroll, and always clamped by scrollToPosition. onDraw paints
 * layers in order: programmes and the now line, the time bar, the channel column, then the reset
 * button. If the view has no size yet, the recalculation waits for onSizeChanged.
 */
package com.teltevex.necon.tvschedule;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Programme guide grid: one row per channel (number, name and a favourite star in a fixed left
 * column), programmes as boxes along a time axis (fixed time bar on top, half-hour marks), a line
 * at "now" and a round reset button at the bottom right. It scrolls both ways by drag and fling.
 * Taps report the channel, the programme or the reset button to TvScheduleClickListener.
 * recalculateAndRedraw works out the time span of the data and scrolls so that "now" is in the
 * middle; redraw only repaints (e.g. after a favourite flag changed). Channel logos are not
 * loaded; the channel number and name are drawn instead.
 */
public class TvScheduleView extends View {
    /**
     * The grid step: marks are drawn every half hour, span edges are rounded to it, and data
     * without programmes gets one on each side of "now".
     */
    private static final long HALF_HOUR = 30 * 60 * 1000L;

    private final float mDensity;
    private final int mChannelWidth;
    private final int mRowHeight;
    private final int mTimeBarHeight;
    private final int mResetSize;
    /**
     * At density 2 an hour is 400 px, so one pixel is 9000 ms.
     */
    private final float mMillisPerPixel;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    private final OverScroller mScroller;
    private final GestureDetector mGestureDetector;
    private final RectF mRect = new RectF();

    private TvScheduleClickListener mClickListener;
    private TvScheduleData mData;
    private long mNow;
    private long mTimeStart;
    private long mTimeEnd;
    /**
     * Offsets of the programme area in content pixels, kept here instead of the View's own scroll,
     * so the time bar and channel column stay fixed.
     */
    private int mScrollX;
    private int mScrollY;
    /**
     * Set when a recalculation was asked for before layout; onSizeChanged runs it once the width
     * is known.
     */
    private boolean mRecalculatePending;

    public TvScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mChannelWidth = (int) (90 * mDensity);
        mRowHeight = (int) (60 * mDensity);
        mTimeBarHeight = (int) (32 * mDensity);
        mResetSize = (int) (48 * mDensity);
        // One hour is 200 dp wide.
        mMillisPerPixel = 60 * 60 * 1000f / (200 * mDensity);
        mTextPaint.setTextSize(13 * getResources().getDisplayMetrics().scaledDensity);
        mScroller = new OverScroller(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a fling on touch; returning true is needed for the detector to get the
                // scroll, fling and tap events that follow.
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The distances are positive when the finger moves left or up, so adding them
                // moves the view forward in time or down the rows.
                scrollToPosition(mScrollX + (int) distanceX, mScrollY + (int) distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Fling velocity follows the finger, so it is negated to scroll the content the
                // other way, within 0 and the current maximums.
                mScroller.fling(mScrollX, mScrollY, (int) -velocityX, (int) -velocityY,
                        0, getMaxScrollX(), 0, getMaxScrollY());
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }
        });
    }

    public void setTvScheduleClickListener(TvScheduleClickListener listener) {
        mClickListener = listener;
    }

    /** nowMillis is the instant marked as "now" and scrolled to by recalculateAndRedraw. */
    public void setEPGData(TvScheduleData data, long nowMillis) {
        mData = data;
        mNow = nowMillis;
    }

    /** Recomputes the time span of the data and scrolls "now" to the middle, smoothly if animate. */
    public void recalculateAndRedraw(boolean animate) {
        if (getWidth() == 0) {
            // Not laid out yet: done again in onSizeChanged.
            mRecalculatePending = true;
            return;
        }
        // Start above end means no programme was seen; the next check replaces them.
        mTimeStart = Long.MAX_VALUE;
        mTimeEnd = Long.MIN_VALUE;
        if (mData != null && mData.hasData()) {
            for (int c = 0; c < mData.getChannelCount(); c++) {
                for (TvProgram program : mData.getEvents(c)) {
                    mTimeStart = Math.min(mTimeStart, program.getStart());
                    mTimeEnd = Math.max(mTimeEnd, program.getEnd());
                }
            }
        }
        // No programmes: one hour centred on "now".
        if (mTimeStart > mTimeEnd) {
            mTimeStart = mNow - HALF_HOUR;
            mTimeEnd = mNow + HALF_HOUR;
        }
        // Whole half hours, so the marks fall on :00 and :30 of the default time zone.
        long zone = TimeZone.getDefault().getOffset(mTimeStart);
        // Rounds outward in local time: a start at 10:17 moves to 10:00, an end at 11:40 to 12:00.
        // An end already on a mark still gains a full half hour, so 11:30 becomes 12:00.
        mTimeStart -= (mTimeStart + zone) % HALF_HOUR;
        mTimeEnd += HALF_HOUR - (mTimeEnd + zone) % HALF_HOUR;

        // Puts "now" in the middle of the programme area, the width left of the channel column,
        // before clamping to the scroll range.
        int targetX = timeToX(mNow) - (getWidth() - mChannelWidth) / 2;
        targetX = Math.max(0, Math.min(getMaxScrollX(), targetX));
        // The row position is kept, only clamped, because the number of channels may have changed.
        int targetY = Math.max(0, Math.min(getMaxScrollY(), mScrollY));
        mScroller.forceFinished(true);
        if (animate) {
            // 500 ms smooth scroll; computeScroll moves the view along it.
            mScroller.startScroll(mScrollX, mScrollY, targetX - mScrollX, targetY - mScrollY, 500);
            postInvalidateOnAnimation();
        } else {
            mScrollX = targetX;
            mScrollY = targetY;
            invalidate();
        }
    }

    public void redraw() {
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mRecalculatePending) {
            mRecalculatePending = false;
            recalculateAndRedraw(false);
        } else {
            // A new size changes the scroll limits, so the current position is clamped again.
            scrollToPosition(mScrollX, mScrollY);
        }
    }

    /** x of a time in content coordinates (0 = mTimeStart). */
    private int timeToX(long time) {
        // Truncates toward zero; times before mTimeStart give negative x.
        return (int) ((time - mTimeStart) / mMillisPerPixel);
    }

    private int getMaxScrollX() {
        // Zero when the whole span fits, so nothing scrolls sideways.
        return Math.max(0, timeToX(mTimeEnd) - (getWidth() - mChannelWidth));
    }

    private int getMaxScrollY() {
        int rows = mData == null ? 0 : mData.getChannelCount();
        // Zero when all rows fit under the time bar.
        return Math.max(0, rows * mRowHeight - (getHeight() - mTimeBarHeight));
    }

    private void scrollToPosition(int x, int y) {
        mScrollX = Math.max(0, Math.min(getMaxScrollX(), x));
        mScrollY = Math.max(0, Math.min(getMaxScrollY(), y));
        invalidate();
    }

    @Override
    public void computeScroll() {
        // True while a fling or smooth scroll is running; each step is clamped and another frame
        // requested.
        if (mScroller.computeScrollOffset()) {
            scrollToPosition(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector consumes every event through onDown, so the View's own handling only sees
        // what it refuses.
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private boolean hasGrid() {
        // A grid needs data and a computed span; before recalculateAndRedraw the span is empty and
        // nothing is drawn or hit.
        return mData != null && mData.hasData() && mTimeEnd > mTimeStart;
    }

    private void onTap(float x, float y) {
        if (mClickListener == null) {
            return;
        }
        // The button's circle is centred 0.75 of its size from each edge with radius 0.5, so it
        // fills the square 1.25 sizes from the corner; this square is the hit area. It is tested
        // before the grid, so it also works with no data.
        if (x >= getWidth() - mResetSize * 1.25f && y >= getHeight() - mResetSize * 1.25f) {
            mClickListener.onResetButtonClicked();
            return;
        }
        if (!hasGrid() || y < mTimeBarHeight) {
            return;
        }
        // Row from content y: with a 64 px bar, 120 px rows, y 200 and mScrollY 100, (200 - 64 +
        // 100) / 120 = 1, the second channel.
        int channel = (int) ((y - mTimeBarHeight + mScrollY) / mRowHeight);
        if (channel >= mData.getChannelCount()) {
            return;
        }
        if (x < mChannelWidth) {
            mClickListener.onChannelClicked(channel, mData.getChannel(channel));
            return;
        }
        // The inverse of timeToX for the tapped x, in milliseconds.
        long time = mTimeStart + (long) ((x - mChannelWidth + mScrollX) * mMillisPerPixel);
        List<TvProgram> events = mData.getEvents(channel);
        for (int i = 0; i < events.size(); i++) {
            TvProgram program = events.get(i);
            // Start is inclusive and end exclusive, so a tap on a boundary picks the later
            // programme; the first match wins.
            if (program.getStart() <= time && time < program.getEnd()) {
                mClickListener.onEventClicked(channel, i, program);
                return;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        canvas.drawColor(Color.rgb(0x2b, 0x2f, 0x38));
        float pad = 2 * mDensity;
        float textHeight = mTextPaint.getTextSize();

        if (hasGrid()) {
            // Visible rows only; lastRow is clamped to the last channel, and rows past the bottom
            // edge are clipped.
            int firstRow = mScrollY / mRowHeight;
            int lastRow = Math.min(mData.getChannelCount() - 1, (mScrollY + height) / mRowHeight);

            // Programmes.
            canvas.save();
            // Boxes may not cover the channel column or the time bar, both drawn later.
            canvas.clipRect(mChannelWidth, mTimeBarHeight, width, height);
            for (int c = firstRow; c <= lastRow; c++) {
                float top = mTimeBarHeight + c * mRowHeight - mScrollY;
                for (TvProgram program : mData.getEvents(c)) {
                    float left = mChannelWidth + timeToX(program.getStart()) - mScrollX;
                    float right = mChannelWidth + timeToX(program.getEnd()) - mScrollX;
                    // Boxes wholly off the screen are skipped.
                    if (right < mChannelWidth || left > width) {
                        continue;
                    }
                    // The programme airing at mNow gets the highlight colour.
                    boolean onAir = program.getStart() <= mNow && mNow < program.getEnd();
                    mPaint.setColor(onAir ? Color.rgb(0x3d, 0x6f, 0xa8) : Color.rgb(0x44, 0x4a, 0x57));
                    mRect.set(left + pad, top + pad, right - pad, top + mRowHeight - pad);
                    canvas.drawRect(mRect, mPaint);
                    // Text stays readable at the left edge while a long programme scrolls past.
                    float textLeft = Math.max(left, mChannelWidth) + 4 * pad;
                    // Width left inside the box for text; when nothing is left, no text is drawn.
                    float room = right - pad - textLeft - 2 * pad;
                    if (room > 0) {
                        mTextPaint.setColor(Color.WHITE);
                        String title = program.getTitle() == null ? "" : program.getTitle();
                        canvas.drawText(TextUtils.ellipsize(title, mTextPaint, room, TextUtils.TruncateAt.END)
                                .toString(), textLeft, top + mRowHeight / 2f - 2, mTextPaint);
                        mTextPaint.setColor(Color.LTGRAY);
                        String time = program.getTime() == null ? "" : program.getTime();
                        canvas.drawText(TextUtils.ellipsize(time, mTextPaint, room, TextUtils.TruncateAt.END)
                                .toString(), textLeft, top + mRowHeight / 2f + textHeight, mTextPaint);
                    }
                }
            }
            // "Now" line.
            float nowX = mChannelWidth + timeToX(mNow) - mScrollX;
            mPaint.setColor(Color.rgb(0xff, 0x52, 0x52));
            canvas.drawRect(nowX - pad / 2, mTimeBarHeight, nowX + pad / 2, height, mPaint);
            canvas.restore();

            // Time bar with a mark every half hour.
            mPaint.setColor(Color.rgb(0x1f, 0x22, 0x29));
            canvas.drawRect(mChannelWidth, 0, width, mTimeBarHeight, mPaint);
            canvas.save();
            canvas.clipRect(mChannelWidth, 0, width, mTimeBarHeight);
            mTextPaint.setColor(Color.WHITE);
            // One mark per half hour from start to end; both are whole half hours, so each t is a
            // mark.
            for (long t = mTimeStart; t <= mTimeEnd; t += HALF_HOUR) {
                float x = mChannelWidth + timeToX(t) - mScrollX;
                // Marks up to 100 dp left of the column are still drawn, so a label slides out
                // under the clip instead of vanishing at once.
                if (x < mChannelWidth - 100 * mDensity || x > width) {
                    continue;
                }
                // The tick uses the white text paint, since mPaint still holds the bar colour.
                canvas.drawRect(x, mTimeBarHeight - 6 * mDensity, x + mDensity, mTimeBarHeight, mTextPaint);
                canvas.drawText(mTimeFormat.format(t), x + 3 * pad, mTimeBarHeight / 2f + textHeight / 3,
                        mTextPaint);
            }
            canvas.restore();

            // Channel column: number, name and a star, filled for a favourite.
            canvas.save();
            // Rows drawn here cover only the column, below the time bar.
            canvas.clipRect(0, mTimeBarHeight, mChannelWidth, height);
            for (int c = firstRow; c <= lastRow; c++) {
                float top = mTimeBarHeight + c * mRowHeight - mScrollY;
                TvChannel channel = mData.getChannel(c);
                mPaint.setColor(Color.rgb(0x1f, 0x22, 0x29));
                canvas.drawRect(0, top + pad, mChannelWidth - pad, top + mRowHeight - pad, mPaint);
                mTextPaint.setColor("1".equals(channel.getIsLike()) ? Color.YELLOW : Color.GRAY);
                // A filled star for a favourite ("1"), otherwise an outline star.
                canvas.drawText("1".equals(channel.getIsLike()) ? "\u2605" : "\u2606", 3 * pad,
                        top + mRowHeight / 2f - 2, mTextPaint);
                mTextPaint.setColor(Color.WHITE);
                String number = channel.getChannelNumber() == null ? "" : channel.getChannelNumber();
                // The number sits right of the star, one text height wide, and is cut to the space
                // left.
                float room = mChannelWidth - textHeight - 8 * pad;
                canvas.drawText(TextUtils.ellipsize(number, mTextPaint, room, TextUtils.TruncateAt.END)
                        .toString(), 3 * pad + textHeight + pad, top + mRowHeight / 2f - 2, mTextPaint);
                String name = channel.getName() == null ? "" : channel.getName();
                canvas.drawText(TextUtils.ellipsize(name, mTextPaint, mChannelWidth - 6 * pad,
                        TextUtils.TruncateAt.END).toString(), 3 * pad, top + mRowHeight / 2f + textHeight, mTextPaint);
            }
            canvas.restore();
        }

        // Reset button: back to "now".
        float cx = width - mResetSize * 0.75f;
        float cy = height - mResetSize * 0.75f;
        mPaint.setColor(Color.argb(0xcc, 0x3d, 0x6f, 0xa8));
        canvas.drawCircle(cx, cy, mResetSize / 2f, mPaint);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * mDensity);
        canvas.drawCircle(cx, cy, mResetSize / 5f, mPaint);
        canvas.drawLine(cx, cy, cx, cy - mResetSize / 7f, mPaint);
        canvas.drawLine(cx, cy, cx + mResetSize / 9f, cy, mPaint);
        // Restores fill style, because the programme boxes and backgrounds in the next onDraw use
        // the same paint.
        mPaint.setStyle(Paint.Style.FILL);
    }
}
