/*
 * Lets the user pick a colour by touching the image. The first pre-draw caches the measured size.
 * Each touch down or move clamps the point, samples the bitmap there through
 * ColorPickerUtil.findColor and stores the result in mColor. The getters return mColor as an int,
 * as nine decimal digits or as six hex digits.
 */
package com.teltevex.necon.util.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.util.Locale;

public class ColorPickerImageView extends ImageView
{
    /**
     * Last sampled colour; it keeps its previous value, 0 at first, until a sample succeeds.
     */
    public int mColor;

    public Point mPoint = new Point();

    public Paint mPaint = new Paint();

    public int mWidth, mHeight, mCenterX, mCenterY;

    public ColorPickerImageView self = this;

    public ColorPickerImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        ViewTreeObserver vto = self.getViewTreeObserver();
        // Measured size is only known once layout has run, so it is read at the first pre-draw.
        // The listener then removes itself so it runs once, and returning true lets that frame
        // draw.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw()
            {
                dataInit();
                self.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });

    }
    
    public void dataInit(){
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();

        mCenterX = mWidth / 2;
        mCenterY = mHeight / 2;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        mPaint.setColor(mColor);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                updateEvent(event);
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                updateEvent(event);
                break;
            default:
                break;
        }
        // Returning true for every action keeps this view receiving the rest of the gesture, so
        // ACTION_MOVE drags keep updating the colour.
        return true;
    }

    protected boolean updateEvent(MotionEvent event)
    {
        // Any failure in findColor, such as a drawable that is not a BitmapDrawable, leaves mColor
        // unchanged and returns false.
        try{
            mPoint.setX((int)event.getX());
            mPoint.setY((int)event.getY());
            mColor = ColorPickerUtil.findColor(this,
                mPoint.getX(), mPoint.getY()) ;
            invalidate();
            return true;
        }catch(Exception e){
        	e.printStackTrace();
            return false;
        }
    }

    public String get255Color()
    {
        // Three decimal digits per channel, with alpha dropped: 0xFF0A80FF gives "010128255".
        int red = ((mColor >> 16) & 0xff);
        int green = ((mColor >> 8) & 0xff);
        int blue = ((mColor >> 0) & 0xff);
        return String.format(Locale.US, "%03d%03d%03d", red, green, blue);
    }

    public String getHexColor()
    {
        int red = Color.red(mColor);
        int grenn = Color.green(mColor);
        int blue = Color.blue(mColor);
        // beautyHexString pads single digits, so red 10 becomes "0a" and the result is six
        // lowercase hex characters.
        String rgb = ColorPickerUtil.beautyHexString(Integer.toHexString(red)).concat(
        		ColorPickerUtil.beautyHexString(Integer.toHexString(grenn))
                ).concat(ColorPickerUtil.beautyHexString(Integer.toHexString(blue)));

        return rgb;

    }

    public int getColor(){
        return mColor;
    }

    public class Point
    {

        int mX = 0, mY = 0;

        public void setX(int x) {
            mX = x;
        }

        public void setY(int y) {
            mY = y;
        }

        public int getX() {
            // Clamps into 1..mWidth and stores the result back: with mWidth 200, x -5 becomes 1
            // and x 250 becomes 200.
            mX = mX >= 1 ? mX : 1;
            mX = mX > mWidth ? mWidth : mX;
            return mX;
        }

        public int getY() {
            mY = mY >= 1 ? mY : 1;
            mY = mY > mHeight ? mHeight : mY;
            return mY;
        }
    }
}
