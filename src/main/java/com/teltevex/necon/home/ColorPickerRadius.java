/*
 * Color-wheel picker view that keeps its cursor on a circle around the center and reads the color
 * under it. Each down or move touch goes to updateEvent, which takes the touch angle from the
 * center, places the cursor on the circle at that angle, samples the color through
 * ColorPickerUtil.findColor and redraws; onDraw then centers the cursor image on that point.
 * dataInit sets the circle radius, so until it runs the radius is 0 and every touch puts the
 * cursor at the center.
 */
package com.teltevex.necon.home;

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

public class ColorPickerRadius extends ColorPickerImageView {

    /**
     * Set on the first handled touch so the cursor image is decoded only once.
     */
    private boolean mIsTouched = false;

    private Bitmap mBitmap;
    private int mBitmapOffset;

    private int mColorWheelRadius;
    private float mAngle;

    public ColorPickerRadius(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A 1x1 bitmap with offset 0 gives onDraw something to draw before any touch.
        mBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
        mBitmapOffset = 0;
    }

    public void dataInit() {
        super.dataInit();

        // The radius is 40% of the width, e.g. a width of 500 gives 200.
        mColorWheelRadius = (int) (mWidth / 2.5);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawBitmap(mBitmap, mPoint.getX() - mBitmapOffset, mPoint.getY() - mBitmapOffset, new Paint());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                updateEvent(event);
                break;
        }
        // Returning true for every action keeps the rest of the gesture coming to this view;
        // actions other than down and move change nothing.
        return true;
    }

    protected boolean updateEvent(MotionEvent event) {
        // swap the 1x1 placeholder for the cursor image on first touch
        if (mIsTouched == false) {
            mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.m_color_cursor);
            mBitmapOffset = mBitmap.getWidth() / 2;
            mIsTouched = true;
        }

        try {
            int x = (int) event.getX() - mCenterX;
            int y = (int) event.getY() - mCenterY;

            // Only the angle of the touch matters, not its distance: on a 500x500 view a touch
            // right of center gives angle 0, offset (200, 0) and the cursor at (450, 250).
            mAngle = (float) Math.atan2(y, x);
            float[] result = calculatePointerPosition(mAngle);

            mPoint.setX((int) result[0] + mWidth / 2);
            mPoint.setY((int) result[1] + mHeight / 2);

            mColor = ColorPickerUtil.findColor(this, mPoint.getX(), mPoint.getY());

            invalidate();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // When findColor or anything before it throws, the cursor may already have moved, but
            // the color is unchanged, no redraw is requested and false is returned.
            return false;
        }
    }

    private float[] calculatePointerPosition(float angle) {
        float x = (float) (mColorWheelRadius * Math.cos(angle));
        float y = (float) (mColorWheelRadius * Math.sin(angle));
        return new float[]{x, y};
    }

}
