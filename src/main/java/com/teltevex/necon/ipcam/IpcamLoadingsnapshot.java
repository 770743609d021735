/*
 * ProgressBar subclass whose constructors and onMeasure only delegate to ProgressBar, so it adds
 * no behaviour of its own.
 */
package com.teltevex.necon.ipcam;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class IpcamLoadingsnapshot extends ProgressBar  {

	public IpcamLoadingsnapshot(Context context) {
		super(context);
		
	}

	public IpcamLoadingsnapshot(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	
	}

	public IpcamLoadingsnapshot(Context context, AttributeSet attrs) {
		super(context, attrs);
	
	}



	/**
	 * Measures exactly as ProgressBar does.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	 
	}



	

}
