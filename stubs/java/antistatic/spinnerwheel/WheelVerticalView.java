/*
 * Stand-in for android-spinnerwheel (antistatic.spinnerwheel.WheelVerticalView): a vertical
 * wheel. It draws the current item in the middle between two lines, with its neighbours above
 * and below fading out, and scrolls up and down. Declared in layouts by this class name.
 */
package antistatic.spinnerwheel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;

public class WheelVerticalView extends AbstractWheel {
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint();
    private final float mDefaultTextSize;

    public WheelVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        mTextPaint.setColor(color);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mLinePaint.setColor(color);
        mLinePaint.setAlpha(96);
        mLinePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
        mDefaultTextSize = 24 * getResources().getDisplayMetrics().scaledDensity;
    }

    private float getTextSize() {
        return mViewAdapter != null ? mViewAdapter.getTextSize() : mDefaultTextSize;
    }

    @Override
    protected int getItemDimension() {
        return Math.max(1, (int) (getTextSize() * 1.7f));
    }

    @Override
    protected int getBaseDimension() {
        return getHeight();
    }

    @Override
    protected float getMotionEventPosition(MotionEvent event) {
        return event.getY();
    }

    @Override
    protected float getVelocity(VelocityTracker tracker) {
        return tracker.getYVelocity();
    }

    /** wrap_content: as tall as getVisibleItems() items, as wide as the widest end item. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mTextPaint.setTextSize(getTextSize());
        float textWidth = 0;
        int count = getItemsCount();
        if (count > 0) {
            textWidth = Math.max(measure(getItemText(0)), measure(getItemText(count - 1)));
        }
        int width = (int) textWidth + getItemDimension() + getPaddingLeft() + getPaddingRight();
        int height = getItemDimension() * Math.max(1, mVisibleItems) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    private float measure(CharSequence text) {
        return text == null ? 0 : mTextPaint.measureText(text.toString());
    }

    /**
     * In this stub the adapter's items are drawn as plain text on the canvas. The library's wheel
     * instead lays out the item views its adapter returns.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int itemHeight = getItemDimension();
        float center = getHeight() / 2f;
        float x = getWidth() / 2f;
        mTextPaint.setTextSize(getTextSize());
        float baselineShift = -(mTextPaint.ascent() + mTextPaint.descent()) / 2;
        int range = getHeight() / (2 * itemHeight) + 2;
        for (int i = -range; i <= range; i++) {
            CharSequence text = getItemText(mCurrentItem + i);
            if (text == null) {
                continue;
            }
            float y = center + mScrollingOffset + i * itemHeight;
            float distance = Math.min(1f, Math.abs(y - center) / Math.max(1f, center));
            mTextPaint.setAlpha((int) (255 * (1f - 0.75f * distance)));
            canvas.drawText(text.toString(), x, y + baselineShift, mTextPaint);
        }
        canvas.drawLine(0, center - itemHeight / 2f, getWidth(), center - itemHeight / 2f, mLinePaint);
        canvas.drawLine(0, center + itemHeight / 2f, getWidth(), center + itemHeight / 2f, mLinePaint);
    }
}
