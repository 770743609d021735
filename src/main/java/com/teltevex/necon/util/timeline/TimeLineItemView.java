/*
 * Draws one timeline row. It draws a ruler of evenly spaced ticks with a label under every sixth
 * tick, and translucent red bars for each recorded interval that reaches into the row's time span.
 * Bar positions come from dividing each interval's offset in seconds from the row start by the
 * row's seconds per pixel. The HOUR_24 and HOUR_6 branches compute the bars identically and differ
 * only in how the label index is written. The view takes whatever size its parent offers.
 */
package com.teltevex.necon.util.timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.teltevex.necon.util.MLog;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class TimeLineItemView extends View {
    private Paint mPaint;
    private float mTextSize;
    private int mShortLinesWidth;
    private int mLongLinesWidth;
    private int mTotalLinesCount;

    /**
     * Shared by every instance. The tick total is fixed from it in the constructor, but onDraw
     * reads its current value, so changing it after construction shifts which ticks are long.
     */
    public static int sLongLinesCount = 6;

    private TimeLineListView.TimeLineType mType;
    private TimeLineItemData mItemData;
    private ArrayList<TimeLineRecordTime> mRecordTimeList;

    public TimeLineItemView(Context context, TimeLineListView.TimeLineType timeLineType,
                            ArrayList<TimeLineRecordTime> recordTimeList,
                            TimeLineItemData itemData) {
        super(context);
        mTextSize = 30;
        mShortLinesWidth = 1;
        mLongLinesWidth = 3;
        // With the default of 6 this gives 36 ticks.
        mTotalLinesCount = sLongLinesCount * 6;
        mType = timeLineType;
        mRecordTimeList = recordTimeList;
        mItemData = itemData;
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(mTextSize);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = this.getMeasuredWidth();
        int height = this.getMeasuredHeight();

        // Ticks start at x = 0, and the last one sits one interval short of the right edge.
        float intervalBetweenLines = ((float) width) / mTotalLinesCount;
        // Vertical layout, for a height of 300: bars span 100 to 200, long ticks run from 150 to
        // the baseline at 200, short ticks from 175, and labels sit at 240.
        float lineTopY = height / 3.0f;
        float longLineBottomY = lineTopY + lineTopY / 2;
        float shortLineBottomY = longLineBottomY + lineTopY / 4;
        float lineY = lineTopY * 2;
        float textY = lineY + mTextSize + 10;

        // draw tick lines and labels
        mPaint.setColor(Color.BLACK);
        for (int i = 0; i < mTotalLinesCount; i++) {
            float lineX = intervalBetweenLines * i;
            float bottomY = 0;
            // Long ticks fall at i = 3, 9, 15, 21, 27 and 33; for i below 3 Java's remainder is
            // negative, so those ticks stay short.
            if ((i - 3) % sLongLinesCount == 0) {
                // At i = 3, 9, …, 33 both (i - 3) / 6 and i / 6 give indices 0 to 5, so the label
                // list needs six entries. Any other type draws the long tick without a label.
                if (mType == TimeLineListView.TimeLineType.HOUR_24)

                    canvas.drawText(mItemData.mTimeTextList.get((i - 3) / sLongLinesCount), lineX, textY, mPaint);
                else if (mType == TimeLineListView.TimeLineType.HOUR_6)
                    canvas.drawText(mItemData.mTimeTextList.get(i / sLongLinesCount), lineX, textY, mPaint);
                bottomY = longLineBottomY;
                // Stroke width is set on every tick because the paint is shared between long and
                // short ticks.
                mPaint.setStrokeWidth(mLongLinesWidth);
            } else {
                bottomY = shortLineBottomY;
                mPaint.setStrokeWidth(mShortLinesWidth);
            }
            canvas.drawLine(lineX, bottomY, lineX, lineY, mPaint);
        }

        // draw rect
        mPaint.setColor(Color.argb(128, 255, 0, 0));
        if (mType == TimeLineListView.TimeLineType.HOUR_24) {
            MLog.i("type24");
            long diff = mItemData.mEndTime.getTimeInMillis() - mItemData.mStartTime.getTimeInMillis();
            long diffInSeconds = TimeUnit.SECONDS.convert(diff, TimeUnit.MILLISECONDS);
            // Offsets are truncated to whole seconds. For example, a 24-hour row of 86400 s over
            // 1080 px gives 80 s per pixel.
            float secondsPerPixel = (float)diffInSeconds/getWidth();

            for (TimeLineRecordTime recordTime : mRecordTimeList) {
                // Record starts inside or after the row: the bar runs from its start offset to its
                // end offset. For example, 02:00–03:00 in a row starting at 00:00 at 80 s/px spans
                // 90 to 135 px. Only the end is clamped to the width.
                if (mItemData.mStartTime.getTimeInMillis() <= recordTime.mStartTime.getTimeInMillis()) {
                    diff = recordTime.mStartTime.getTimeInMillis() - mItemData.mStartTime.getTimeInMillis();
                    long diffInSeconds1 = TimeUnit.SECONDS.convert(diff, TimeUnit.MILLISECONDS);

                    diff = recordTime.mEndTime.getTimeInMillis() - mItemData.mStartTime.getTimeInMillis();
                    long diffInSeconds2 = TimeUnit.SECONDS.convert(diff, TimeUnit.MILLISECONDS);

                    float startX = diffInSeconds1/secondsPerPixel;
                    float endX = diffInSeconds2/secondsPerPixel;
                    // clamp end to view width
                    if (endX > getWidth())
                        endX = getWidth();
                    canvas.drawRect(startX, lineTopY, endX, lineY, mPaint);
                    continue;
                }
                // Record began before the row but ends after its start: the bar runs from the left
                // edge. Records ending at or before the row start draw nothing.
                if (recordTime.mEndTime.getTimeInMillis() > mItemData.mStartTime.getTimeInMillis()) {
                    diff = recordTime.mEndTime.getTimeInMillis() - mItemData.mStartTime.getTimeInMillis();
                    long diffInSeconds1 = TimeUnit.SECONDS.convert(diff, TimeUnit.MILLISECONDS);

                    float endX = diffInSeconds1/secondsPerPixel;
                    // clamp end to view width
                    if (endX > getWidth())
                        endX = getWidth();

                    canvas.drawRect(0, lineTopY, endX, lineY, mPaint);
                }
            }

        }
        else if (mType == TimeLineListView.TimeLineType.HOUR_6) {
            MLog.i("type6");

            // Same scaling as above; a 6-hour row of 21600 s over 1080 px gives 20 s per pixel.
            long diff = mItemData.mEndTime.getTimeInMillis() - mItemData.mStartTime.getTimeInMillis();
            long diffInSeconds = TimeUnit.SECONDS.convert(diff, TimeUnit.MILLISECONDS);
            float secondsPerPixel = (float)diffInSeconds/getWidth();

            for (TimeLineRecordTime recordTime : mRecordTimeList) {
                if (mItemData.mStartTime.getTimeInMillis() <= recordTime.mStartTime.getTimeInMillis()) {

                    diff = recordTime.mStartTime.getTimeInMillis() - mItemData.mStartTime.getTimeInMillis();
                    long diffInSeconds1 = TimeUnit.SECONDS.convert(diff, TimeUnit.MILLISECONDS);

                    diff = recordTime.mEndTime.getTimeInMillis() - mItemData.mStartTime.getTimeInMillis();
                    long diffInSeconds2 = TimeUnit.SECONDS.convert(diff, TimeUnit.MILLISECONDS);

                    float startX = diffInSeconds1/secondsPerPixel;
                    float endX = diffInSeconds2/secondsPerPixel;
                    // clamp end to view width
                    if (endX > getWidth())
                        endX = getWidth();
                    canvas.drawRect(startX, lineTopY, endX, lineY, mPaint);
                    continue;
                }
                if (recordTime.mEndTime.getTimeInMillis() > mItemData.mStartTime.getTimeInMillis()) {
                    diff = recordTime.mEndTime.getTimeInMillis() - mItemData.mStartTime.getTimeInMillis();
                    long diffInSeconds1 = TimeUnit.SECONDS.convert(diff, TimeUnit.MILLISECONDS);

                    float endX = diffInSeconds1/secondsPerPixel;
                    // clamp end to view width
                    if (endX > getWidth())
                        endX = getWidth();

                    canvas.drawRect(0, lineTopY, endX, lineY, mPaint);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Takes the spec sizes whatever their mode, so wrap_content still fills the space offered,
        // and an unspecified spec may yield 0.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
