/*
 * FrameLayout holding one RenderView that starts at the display width minus a margin on each side,
 * with a 4:3 height, pinned to the top. setSurfaceViewSize and setSurfaceViewSizeMATCH later
 * replace its layout parameters, using the current margin on all four sides.
 */
package com.teltevex.necon.dvr;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.lanvolio.drasample.RenderView;

public class FrameDRASurfaceLayout extends FrameLayout
{
	private Context mContext;
	private RenderView mSurfaceView;
	private int mWidth = 0;
	private int mHeight = 0;
	/**
	 * init reads the initial 20, because field initializers run before the constructor body;
	 * setSViewMargin only affects later resizes.
	 */
	private int mMargin = 20;

	public FrameDRASurfaceLayout(Context context)
	{
		super(context);
		init(context);
	}

	public FrameDRASurfaceLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public int getSViewWidth() {
		return mWidth;
	}

	public void setSViewWidth(int width) {
		mWidth = width;
	}

	public int getSViewHeight() {
		return mHeight;
	}

	public void setSViewHeight(int height) {
		mHeight = height;
	}

	public int getSViewMargin() {
		return mMargin;
	}

	public void setSViewMargin(int margin) {
		mMargin = margin;
	}

	public RenderView getRenderView()
	{
		return mSurfaceView;
	}
	
	private void init(Context context)
	{
		mContext = context;

		Display display = ((WindowManager)
				mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();

		display.getSize(size);

		mWidth  = size.x - (mMargin * 2);
		// Example: a 1080-pixel-wide display gives 1080 - 40 = 1040 wide and 1040 * 3 / 4 = 780
		// high.
		mHeight = (mWidth * 3) / 4;

		mSurfaceView = new RenderView(mContext);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mWidth, mHeight);

		params.bottomMargin = mMargin;
		params.leftMargin   = mMargin;
		params.rightMargin  = mMargin;
		params.topMargin    = mMargin;
		params.gravity      = Gravity.TOP;

		addView(mSurfaceView, params);
	}

	public void setSurfaceViewSize(int w, int h)
	{
		// A negative argument keeps the stored value, so setSViewWidth or setSViewHeight followed
		// by setSurfaceViewSize(-1, -1) applies them as they are. A given w is an outer width with
		// both margins removed (1280 becomes 1240), while h is used unchanged.
		if (w > -1)
		{
			mWidth = w - (mMargin * 2);
		}

		if (h > -1)
		{
			mHeight = h;
		}

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mWidth, mHeight);

		params.bottomMargin = mMargin;
		params.leftMargin   = mMargin;
		params.rightMargin  = mMargin;
		params.topMargin    = mMargin;
		params.gravity      = Gravity.TOP;

		mSurfaceView.setLayoutParams(params);
	}

	public void setSurfaceViewSizeMATCH()
	{
		// Fills the parent minus the margins without updating mWidth or mHeight, so the getters
		// still report the last fixed size.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		params.bottomMargin = mMargin;
		params.leftMargin   = mMargin;
		params.rightMargin  = mMargin;
		params.topMargin    = mMargin;
		params.gravity      = Gravity.TOP;

		mSurfaceView.setLayoutParams(params);
	}
}
