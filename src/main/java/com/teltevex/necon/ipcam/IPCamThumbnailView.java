/*
 * A Volley network image view for thumbnails that keeps the width it is given and sets its height
 * to 65 percent of that width, so a width of 400 gives a height of 260.
 */
package com.teltevex.necon.ipcam;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class IPCamThumbnailView extends NetworkImageView {

	public IPCamThumbnailView(Context context) {
		super(context);
	}

	/**
	 * @param context
	 * @param attrs
	 */
	public IPCamThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public IPCamThumbnailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/* (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int width = getMeasuredWidth();

		// The cast truncates, so a width of 101 gives 65.65 and a height of 65.
		setMeasuredDimension(width, (int) (width * 0.65d));
	}
}
