/*
 * Image view that draws a translucent colored ring over its image. Its center and radius are taken
 * once, at the first pre-draw, from half the width and height. Before then the radius is 0 and
 * updateColor does nothing. Each updateColor builds a radial gradient with a clear center, a thin
 * band of the given color near the edge and a fade back to clear.
 */
package com.teltevex.necon.led;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.teltevex.necon.util.MLog;

public class LEDWeatherBG extends ImageView {
	
	private int mWidth,mHeight;
	private int mCircleX,mCircleY,mRadius;
	private Paint mCirclePaint;
	private LEDWeatherBG self;
	
	public LEDWeatherBG(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCirclePaint = new Paint();
		mCirclePaint.setAntiAlias(true);
		mCirclePaint.setDither(true);
		
		self = this;
		// The listener removes itself after its first call, so the geometry is based on the size
		// the view had when it was first drawn.
		self.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				init();
				self.getViewTreeObserver().removeOnPreDrawListener(this);
				return true;
			}
		});
	
	}
	
	private void init(){
	
		mWidth = getWidth();
		mHeight = getHeight();
		// The radius is half the width, so the ring fits the view's width around its center.
		mRadius = mWidth/2;
		mCircleX = mWidth/2;
		mCircleY = mHeight/2;
		
		// With alpha 0 and no shader, onDraw paints nothing visible until updateColor is called.
		mCirclePaint.setAlpha(0);
	}
	
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawCircle(mCircleX, mCircleY, mRadius, mCirclePaint);
		
	}
	
	
	public void updateColor(int color){
		MLog.d("color="+color,"mRadius="+mRadius);
	
		// Skips the call when init has not run yet, since a gradient with radius 0 cannot be
		// built.
		if(mRadius == 0)
			return;
		
		int colors[] = new int[]{Color.TRANSPARENT,Color.TRANSPARENT,color, Color.TRANSPARENT};
		// For a radius of 200 px the area up to 150 px stays clear, the color starts at 152 px and
		// fades to clear at 200 px.
		float position[] = new float[]{0f,0.75f,0.76f,1f};
		
		// Alpha 160 of 255 makes the whole ring partly see-through.
		mCirclePaint.setAlpha(160);
		RadialGradient rg = new RadialGradient(mCircleX, mCircleY, mRadius,colors,position, Shader.TileMode.CLAMP);
		mCirclePaint.setShader(rg);
		
		invalidate();
	}

}
