/*
 * Text view that draws a small colored dot with a thin outline at its top-right corner. The dot's
 * position comes once from the width at the first pre-draw. Both paints start fully transparent,
 * so the dot appears only after updateColor. getColor returns the fill color so that LEDWeather
 * can reuse a tile's color for the ring and for the command sent to the lamp.
 */
package com.teltevex.necon.led;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public class LEDWeatherItem extends TextView {

	private float mCircleX, mCircleY, mRadius;
	private Paint mCircleFill, mCircleStoke;
	private float mStoke;
	private LEDWeatherItem self;

	public LEDWeatherItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 12 dp converted to pixels, for example 24 px at a density of 2.
		mRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());

		mStoke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

		mCircleFill = new Paint();
		mCircleFill.setAlpha(0);
		mCircleStoke = new Paint();
		mCircleStoke.setStyle(Paint.Style.STROKE);
		mCircleStoke.setStrokeWidth(mStoke);
		mCircleStoke.setAntiAlias(true);
		mCircleStoke.setAlpha(0);

		self = this;
		// Runs once, before the first draw; the dot's position is not recomputed if the width
		// changes later.
		self.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				init();
				self.getViewTreeObserver().removeOnPreDrawListener(this);
				return true;
			}
		});

	}

	private void init() {
		int w = getWidth();
		// Setting the center one radius in from the right and top makes the dot touch both of
		// those edges.
		mCircleX = w - mRadius;
		mCircleY = mRadius;

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.drawCircle(mCircleX, mCircleY, mRadius, mCircleFill);
		canvas.drawCircle(mCircleX, mCircleY, mRadius, mCircleStoke);

	}

	public void updateColor(int color) {
		if (mRadius == 0)
			return;
		// Alpha is set before the color, and setColor replaces alpha with the color's own, so the
		// fill takes the alpha of the color passed in.
		mCircleFill.setAlpha(255);
		mCircleFill.setColor(color);
		mCircleStoke.setAlpha(255);
		// The outline always uses this one dark color, whatever the fill color is.
		mCircleStoke.setColor(0xff3e4450);
		invalidate();
	}

	/**
	 * Returns the full ARGB fill, including alpha; before the first updateColor its alpha is 0.
	 */
	public int getColor() {
		return mCircleFill.getColor();
	}

}
