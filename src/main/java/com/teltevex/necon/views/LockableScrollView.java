package com.teltevex.necon.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view whose touch scrolling can be switched off, e.g. the sensor pairing guide,
 * which moves between its step images only through smoothScrollTo. Scrolling from code always
 * works.
 */
public class LockableScrollView extends HorizontalScrollView {
    private boolean mScrollingEnabled = true;

    public LockableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollingEnabled(boolean enabled) {
        mScrollingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mScrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While locked, touches are left to the children and to the views behind.
        return mScrollingEnabled && super.onTouchEvent(ev);
    }
}
