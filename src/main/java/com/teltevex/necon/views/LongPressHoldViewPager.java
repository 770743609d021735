package com.teltevex.necon.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Pager of the remote-control and TV-schedule screens. It pages like ViewPagerHoldDelay, whose
 * lock it reuses, and also holds paging during a long press: once a finger has rested on a page
 * for the long-press time without the pager taking the drag, the rest of that gesture stays with
 * the page (a held remote button keeps repeating until released) and turns no page.
 */
public class LongPressHoldViewPager extends ViewPagerHoldDelay {
    private boolean mLongPressHeld;
    private final Runnable mHoldRunnable = new Runnable() {
        @Override
        public void run() {
            mLongPressHeld = true;
        }
    };

    public LongPressHoldViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * false stops swiping between pages until true is set again. setCurrentItem still works.
     */
    public void setPagingEnable(boolean enable) {
        setPageEnable(enable);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLongPressHeld = false;
                removeCallbacks(mHoldRunnable);
                postDelayed(mHoldRunnable, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                if (mLongPressHeld) {
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(mHoldRunnable);
                mLongPressHeld = false;
                break;
        }
        boolean intercept = super.onInterceptTouchEvent(ev);
        if (intercept) {
            // The pager took the drag first, so this gesture is a swipe, not a long press.
            removeCallbacks(mHoldRunnable);
        }
        return intercept;
    }
}
