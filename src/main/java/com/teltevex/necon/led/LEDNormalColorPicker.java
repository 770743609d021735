/*
 * Image view that lets the user pick one or two colours by touching an image. Each touch down or
 * move places a marker, samples the pixel colour under it through ColorPickerUtil.findColor,
 * redraws, and reports the colour or pair of colours to the registered listener. In single mode
 * only the first marker moves; in double mode whichever marker is nearer the touch moves. onDraw
 * paints each active marker as a filled circle with a white and a black outline, reading the
 * colours back from the same RalColor objects the touch handler writes.
 */
package com.teltevex.necon.led;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.teltevex.necon.util.colorpicker.ColorPickerUtil;
import com.teltevex.necon.util.colorpicker.RalColor;

public class LEDNormalColorPicker extends ImageView {

    /**
     * Values passed to setColorPickerMode; any other value makes onDraw show only the first marker
     * and makes updateEvent move nothing while still returning true.
     */
    public static int MODE_SINGLE = 0;
    public static int MODE_DOUBLE = 1;
    private int mCurrentMode = MODE_SINGLE;

    private Paint mPaintBlack, mPaintWhite, mPaint1, mPaint2;
    /**
     * Marker positions in view pixels; both start at (300, 300) until touched.
     */
    private Point mPoint1, mPoint2;
    private RalColor mRalColor1, mRalColor2;
    private ColorPickerImageListener mListener;

    public interface ColorPickerImageListener {
        void colorChanged(int color, String hexColor);

        void colorsChanged(int color1, String hexColor1, int color2, String hexColor2);
    }

    /**
     * Stores raw touch coordinates but reads them back clamped to at least 1, so a touch at x = -5
     * is drawn and sampled at x = 1 while the setter keeps -5.
     */
    class Point {
        int mX = 300;
        int mY = 300;

        public void setX(int x) {
            this.mX = x;
        }

        public void setY(int y) {
            this.mY = y;
        }

        public int getX() {
            return mX >= 1 ? mX : 1;
        }

        public int getY() {
            return mY >= 1 ? mY : 1;
        }
    }

    public LEDNormalColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaintBlack = new Paint();
        mPaintBlack.setColor(Color.BLACK);
        mPaintBlack.setStyle(Paint.Style.STROKE);
        mPaintBlack.setStrokeWidth(2);
        mPaintBlack.setAntiAlias(true);

        mPaintWhite = new Paint();
        mPaintWhite.setColor(Color.WHITE);
        mPaintWhite.setStyle(Paint.Style.STROKE);
        mPaintWhite.setStrokeWidth(2);
        mPaintWhite.setAntiAlias(true);

        mPoint1 = new Point();
        mPoint2 = new Point();

        mRalColor1 = new RalColor();
        mRalColor2 = new RalColor();
        mPaint1 = new Paint();
        mPaint2 = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The fill colour is re-read from the sampled RalColor on every draw, so an invalidate()
        // after setColor is enough to repaint the marker.
        mPaint1.setColor(mRalColor1.getColor());
        canvas.drawCircle(mPoint1.getX(), mPoint1.getY(), 50, mPaint1);
        // A white ring at radius 50 plus a black ring at 52 outline the fill so the marker stays
        // visible on both light and dark parts of the image.
        canvas.drawCircle(mPoint1.getX(), mPoint1.getY(), 50, mPaintWhite);
        canvas.drawCircle(mPoint1.getX(), mPoint1.getY(), 52, mPaintBlack);

        if (mCurrentMode == MODE_DOUBLE) {
            mPaint2.setColor(mRalColor2.getColor());
            canvas.drawCircle(mPoint2.getX(), mPoint2.getY(), 50, mPaint2);
            canvas.drawCircle(mPoint2.getX(), mPoint2.getY(), 50, mPaintWhite);
            canvas.drawCircle(mPoint2.getX(), mPoint2.getY(), 52, mPaintBlack);
        }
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
        // Returning true for every action keeps this view receiving the rest of the gesture;
        // ACTION_UP does nothing, so the markers stay where the finger left them.
        return true;
    }

    protected boolean updateEvent(MotionEvent ev) {
        try {
            if (mCurrentMode == MODE_SINGLE) {
                mPoint1.setX((int) ev.getX());
                mPoint1.setY((int) ev.getY());

                // Colour is sampled from this view at the clamped marker position, and the view
                // redraws before the listener is told.
                mRalColor1.setColor(ColorPickerUtil.findColor(this, mPoint1.getX(), mPoint1.getY()));
                invalidate();

                // The listener must be set through setColorPickerImageListener before the first
                // touch; without it this call throws, the exception is printed and updateEvent
                // returns false.
                mListener.colorChanged(mRalColor1.getColor(), mRalColor1.getHexColor());
            } else if (mCurrentMode == MODE_DOUBLE) {

                // Distance is Manhattan distance to the clamped marker positions; on a tie point 2
                // moves, so with both markers still at the default (300, 300) the first touch
                // moves point 2.
                int x = (int) ev.getX();
                int y = (int) ev.getY();

                // move whichever point is closer to the touch
                if (Math.abs(mPoint1.getX() - x) + Math.abs(mPoint1.getY() - y) < Math.abs(mPoint2.getX() - x) + Math.abs(mPoint2.getY() - y)) {
                    mPoint1.setX((int) ev.getX());
                    mPoint1.setY((int) ev.getY());

                    mRalColor1.setColor(ColorPickerUtil.findColor(this, mPoint1.getX(), mPoint1.getY()));
                } else {
                    mPoint2.setX((int) ev.getX());
                    mPoint2.setY((int) ev.getY());

                    mRalColor2.setColor(ColorPickerUtil.findColor(this, mPoint2.getX(), mPoint2.getY()));
                }
                invalidate();

                // Both colours are reported on every update, even though only one marker changed.
                mListener.colorsChanged(mRalColor1.getColor(), mRalColor1.getHexColor(), mRalColor2.getColor(), mRalColor2.getHexColor());
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Takes effect on the next draw and touch; marker positions and colours are kept across mode
     * changes.
     */
    public void setColorPickerMode(int mode) {
        mCurrentMode = mode;
        invalidate();
    }

    public void setColorPickerImageListener(ColorPickerImageListener listener) {
        this.mListener = listener;
    }
}
