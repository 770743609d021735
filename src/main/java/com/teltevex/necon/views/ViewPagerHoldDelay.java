/*
 * A ViewPager whose swiping can be switched off. setHoldPaging(false) blocks touches and turns
 * paging back on after a delay read from the dhvDelay attribute (1000 ms by default), while
 * setPageEnable sets the flag with no timer.
 */
package com.teltevex.necon.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.teltevex.necon.R;

public class ViewPagerHoldDelay extends ViewPager{
	private Runnable r = new Runnable() {
		@Override
		public void run() { isPagingEnabled = true; }
	};
	private Handler mHandler = new Handler();
	private int mDelay;
	private boolean isPagingEnabled = true;
	
	public ViewPagerHoldDelay(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewPagerHoldDelay);
		mDelay = a.getInteger(R.styleable.ViewPagerHoldDelay_dhvDelay, 1000);
		a.recycle();
	}

// 페이징 잠금 기능
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While disabled, touches are neither intercepted nor consumed, so swipes cannot change
		// the page.
		if (isPagingEnabled) {
			return super.onInterceptTouchEvent(ev);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isPagingEnabled) {
			return super.onTouchEvent(ev);
		}
		return false;
	}
	
    /**
     * No re-enable is scheduled here, so false stays in force until set again.
     */
    public void setPageEnable(boolean b){isPagingEnabled = b;}
    
	public void setHoldPaging(boolean pagingEnabled) {
		isPagingEnabled = pagingEnabled;
		if (!isPagingEnabled) {
			// Removing the pending task restarts the timer, so repeated holds push re-enabling
			// back by mDelay each time.
			mHandler.removeCallbacks(r);
			mHandler.postDelayed(r, mDelay);
		}
	}
	
	public void setDelay(int delay) {mDelay = delay;}
	public int getDelay() {return mDelay;}
}
