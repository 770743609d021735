/*
 * Circular colour-wheel picker built on ColorPickerImageView, whose point, size, centre and colour
 * fields it reuses. Each touch down or move converts the finger position to an offset from the
 * centre, pulls it back onto the wheel edge when it lies outside, samples the colour there and
 * redraws. onDraw paints a cursor image centred on the point and a small dot filled with the
 * sampled colour; the cursor image is loaded and the dot made opaque on the first touch.
 */
package com.teltevex.necon.led;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.teltevex.necon.R;
import com.teltevex.necon.util.colorpicker.ColorPickerImageView;
import com.teltevex.necon.util.colorpicker.ColorPickerUtil;

public class LEDNormalColorPickerCircle extends ColorPickerImageView {
    /**
     * Radius in pixels the point may not leave, set in dataInit as width / 2.2, so a 440 px wide
     * view gives 200; before dataInit it is 0 and every touch is pulled to the centre.
     */
    private int mColorWheelRadius;

    private float mAngle;
    private Paint mPaint;
    private Bitmap mBitmap;
    private int mBitmapOffset = 0;
    private boolean mIsTouched = false;

    public LEDNormalColorPickerCircle(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A 1x1 placeholder lets onDraw call drawBitmap before the real cursor image is decoded on
        // the first touch.
        mBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        // Alpha 0 hides the colour dot until the first touch.
        mPaint.setAlpha(0);
    }

    @Override
    public void dataInit() {
        super.dataInit();
        mColorWheelRadius = (int) (mWidth / 2.2);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawBitmap(mBitmap, mPoint.getX() - mBitmapOffset, mPoint.getY() - mBitmapOffset, null);
        canvas.drawCircle(mPoint.getX(), mPoint.getY(), 20, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                updateEvent(ev);
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                updateEvent(ev);
                break;
        }
        return true;
    }

    @Override
    protected boolean updateEvent(MotionEvent ev) {
        if (!mIsTouched) {
            // The cursor drawable is decoded once, on the first touch; its half-width is used as
            // the offset in both axes to centre it on the point.
            mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lamp_color_cursor);
            mBitmapOffset = mBitmap.getWidth() / 2;

            mPaint.setAlpha(255);

            mIsTouched = true;
        }

        return update(((int) ev.getX() - mCenterX), ((int) ev.getY() - mCenterY));
    }

    private boolean update(int x, int y) {
        try {
            // atan2 of the centre-relative offset gives the ray from the centre through the touch;
            // calculatePointerPosition returns where that ray meets the wheel edge.
            mAngle = (float) Math.atan2(y, x);
            float[] pointerPos = calculatePointerPosition(mAngle);

            // keep the pointer inside the colour wheel radius
            if (x >= 0) {
                // With radius 200, a touch 300 px right of centre gives angle 0 and edge point
                // (200, 0), so x becomes 200; a touch at (100, 50) lies inside its edge point of
                // about (179, 89) and is kept.
                if (x >= pointerPos[0])
                    x = (int) pointerPos[0];
            } else {
                if (x <= pointerPos[0])
                    x = (int) pointerPos[0];
            }
            if (y >= 0) {
                if (y >= pointerPos[1])
                    y = (int) pointerPos[1];
            } else {
                if (y <= pointerPos[1])
                    y = (int) pointerPos[1];
            }

            // centre-relative offset back to view coordinates
            mPoint.setX(x + mWidth / 2);
            mPoint.setY(y + mHeight / 2);

            // Sampling uses the clamped view position; mColor also fills the dot drawn in onDraw.
            mColor = ColorPickerUtil.findColor(this, mPoint.getX(), mPoint.getY());

            // setColor also takes its alpha from mColor, replacing the alpha set on the first
            // touch.
            mPaint.setColor(mColor);

            invalidate();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public int[] getPoint() {
        // Returns a new array on each call, in view coordinates.
        return new int[]{mPoint.getX(), mPoint.getY()};
    }

    private float[] calculatePointerPosition(float angle) {
        float x = (float) (mColorWheelRadius * Math.cos(angle));
        float y = (float) (mColorWheelRadius * Math.sin(angle));

        return new float[]{x, y};
    }
}
