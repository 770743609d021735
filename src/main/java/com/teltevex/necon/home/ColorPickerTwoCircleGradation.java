/*
 * Image view that overlays two circles, each a radial gradient from one chosen color to
 * transparent, centered a third of the radius beyond the left and right edges at a third of the
 * height. Sizes come from init, which a pre-draw listener runs once after layout; the circles stay
 * invisible until updateColor gives them a color, and calls made before init are ignored.
 */
package com.teltevex.necon.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

public class ColorPickerTwoCircleGradation extends ImageView {

    /**
     * Lets the anonymous listener reach the view, since this inside the listener refers to the
     * listener.
     */
    private ColorPickerTwoCircleGradation self;

    private int mWidth;
    private int mHeight;

    private Paint mCirclePaint1;
    private Paint mCirclePaint2;

    private int mRadius;
    private int mOffset;

    private int mCircle1X;
    private int mCircle2X;
    private int mCircleY;

    public ColorPickerTwoCircleGradation(Context context, AttributeSet attrs) {
        super(context, attrs);

        mCirclePaint1 = new Paint();
        mCirclePaint1.setAntiAlias(true);

        mCirclePaint2 = new Paint();
        mCirclePaint2.setAntiAlias(true);

        self = this;

        // measure once the view has its size, then stop listening
        self.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                init();
                self.getViewTreeObserver().removeOnPreDrawListener(this);
                // Returning true lets the current frame draw.
                return true;
            }
        });
    }

    private void init() {
        mWidth = getWidth();
        mHeight = getHeight();
        // Example: width 300 and height 600 give radius 150, offset 50, and centers at (-50, 200)
        // and (350, 200), so only inner halves show.
        mRadius = mWidth / 2;
        mOffset = mRadius / 3;

        mCircle1X = -mOffset;
        mCircle2X = mWidth + mOffset;
        mCircleY = mHeight / 3;

        // Alpha 0 hides both circles until updateColor supplies a color.
        mCirclePaint1.setAlpha(0);
        mCirclePaint2.setAlpha(0);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawCircle(mCircle1X, mCircleY, mRadius, mCirclePaint1);
        canvas.drawCircle(mCircle2X, mCircleY, mRadius, mCirclePaint2);
    }

    public void updateColor(int color) {
        // A zero radius means init has not run yet, so there is no geometry to build the gradients
        // from.
        if (mRadius == 0) return;
        mCirclePaint1.setAlpha(255);
        mCirclePaint2.setAlpha(255);
        mCirclePaint1.setShader(new RadialGradient(mCircle1X, mCircleY, mRadius, color, Color.TRANSPARENT, Shader.TileMode.CLAMP));
        mCirclePaint2.setShader(new RadialGradient(mCircle2X, mCircleY, mRadius, color, Color.TRANSPARENT, Shader.TileMode.CLAMP));
        invalidate();
    }

}
