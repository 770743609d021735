/*
 * Children keep their index as their cell: onMeasure sizes equal cells from the largest child, and
 * onLayout centres child i in column i % mColumns, row i / mColumns. Every touch goes to
 * onTouchEvent, which finds the touched cell through indexAt and posts mLongPressRunnable. A drag
 * only sets translation on the lifted child; drop reorders the child list itself, so the next
 * layout puts each child in its new cell. Vertical scrolling uses the view's own scrollY, clamped
 * by maxScrollY.
 */
package com.teltevex.necon.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * Grid of children in equal cells (the custom remote's buttons) that the user can reorder. A tap
 * reports OnItemClickListener. A long press reports OnItemLongClickListener and, unless that
 * returns true, picks the child up so it follows the finger. On release OnRearrangeListener gets
 * the child's index and the index of the cell it was dropped on (-1 off the grid); when they
 * differ the child has already been moved there, the others shifting by one. The grid scrolls
 * vertically when its rows are taller than the view. The parent passed to the item listeners is
 * null.
 */
public class DraggableGridView extends ViewGroup {

    public interface OnRearrangeListener {
        void onRearrange(int oldIndex, int newIndex);
    }

    /**
     * Distance a finger may travel before the touch counts as a move instead of a tap or a hold.
     */
    private final int mTouchSlop;
    /**
     * 8 dp in pixels, e.g. 16 px at density 2.
     */
    private final int mCellPadding;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener;
    private OnRearrangeListener mOnRearrangeListener;
    private int mColumns = 1;
    private int mCellWidth;
    private int mCellHeight;
    /**
     * Where the touch began; mLastY feeds the scroll deltas and mDownScrollY is the scroll offset
     * at that moment.
     */
    private float mDownX, mDownY, mLastY;
    private int mDownScrollY;
    /**
     * Index under ACTION_DOWN, -1 if no child was hit.
     */
    private int mPressed = -1;
    /**
     * Index of the lifted child, -1 when none; getChildDrawingOrder and drop read it.
     */
    private int mDragged = -1;
    private boolean mMoved;
    private boolean mLongPressed;

    /**
     * Posted on ACTION_DOWN and removed on movement past the slop, release or cancel, so it runs
     * only for a finger held still.
     */
    private final Runnable mLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            mLongPressed = true;
            View child = mPressed != -1 ? getChildAt(mPressed) : null;
            // The listener gets the index as both position and id.
            boolean consumed = child != null && mOnItemLongClickListener != null
                    && mOnItemLongClickListener.onItemLongClick(null, child, mPressed, mPressed);
            // When the listener consumes the press, mLongPressed still stays true, so the release
            // reports no click.
            if (!consumed && child != null) {
                mDragged = mPressed;
                child.setScaleX(1.2f);
                child.setScaleY(1.2f);
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                invalidate();
            }
        }
    };

    public DraggableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mCellPadding = (int) (8 * getResources().getDisplayMetrics().density);
        // Without this the framework does not call getChildDrawingOrder.
        setChildrenDrawingOrderEnabled(true);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }

    public void setOnRearrangeListener(OnRearrangeListener listener) {
        mOnRearrangeListener = listener;
    }

    /** Cells are as large as the largest child plus padding; as many columns as fit. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured with no limit, so each takes its own size.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int maxWidth = 0, maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(unspecified, unspecified);
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        // An unspecified width lays all children in one row; otherwise the offered width is used.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (maxWidth + mCellPadding) * Math.max(1, getChildCount())
                : MeasureSpec.getSize(widthMeasureSpec);
        // Example: width 1080, widest child 200 and padding 16 give 5 columns of 216 px; 7
        // children then need (7 + 4) / 5 = 2 rows.
        mColumns = Math.max(1, width / (maxWidth + mCellPadding));
        mCellWidth = width / mColumns;
        mCellHeight = maxHeight + mCellPadding;
        int rows = (getChildCount() + mColumns - 1) / mColumns;
        setMeasuredDimension(width, resolveSize(rows * mCellHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Example with 5 columns: child 6 goes to column 1, row 1, centred in its cell.
            int left = (i % mColumns) * mCellWidth + (mCellWidth - child.getMeasuredWidth()) / 2;
            int top = (i / mColumns) * mCellHeight + (mCellHeight - child.getMeasuredHeight()) / 2;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
        // Keeps the scroll offset valid when there are fewer rows than before.
        scrollTo(0, Math.min(getScrollY(), maxScrollY()));
    }

    private int maxScrollY() {
        int rows = (getChildCount() + mColumns - 1) / mColumns;
        return Math.max(0, rows * mCellHeight - getHeight());
    }

    /** Index of the cell under the view point (x, y), or -1 if there is no child there. */
    private int indexAt(float x, float y) {
        // Content y adds the scroll offset; x needs none since only vertical scrolling happens.
        // Example: cells 216 by 120, scrollY 100 and a touch at (300, 50) give content y 150, row
        // 1, column 1 and index 6 with 5 columns; an empty cell at the end of the last row gives
        // -1.
        float contentY = y + getScrollY();
        if (x < 0 || x >= mCellWidth * mColumns || contentY < 0 || mCellWidth == 0 || mCellHeight == 0) {
            return -1;
        }
        int index = ((int) contentY / mCellHeight) * mColumns + (int) x / mCellWidth;
        return index < getChildCount() ? index : -1;
    }

    /** The dragged child is drawn last, above the others. */
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // The dragged child moves to the end and later ones step back one: with 4 children and
        // mDragged 1 the order is 0, 2, 3, 1.
        if (mDragged == -1 || mDragged >= childCount) {
            return i;
        }
        if (i == childCount - 1) {
            return mDragged;
        }
        return i >= mDragged ? i + 1 : i;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every touch is handled here, so taps, long presses and drags work on any child.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            // Starts a fresh gesture; the parent is told not to intercept, so it cannot take the
            // drag or scroll away.
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = mLastY = y;
                mDownScrollY = getScrollY();
                mPressed = indexAt(x, y);
                mMoved = false;
                mLongPressed = false;
                mDragged = -1;
                postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Past the slop the press can no longer become a long press, unless it already
                // did, in which case a lifted child goes on being dragged.
                if (!mMoved && Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
                    mMoved = true;
                    if (!mLongPressed) {
                        removeCallbacks(mLongPressRunnable);
                    }
                }
                if (mDragged != -1) {
                    View child = getChildAt(mDragged);
                    // The translation follows the finger's offset from the down point, plus any
                    // scroll change since then.
                    child.setTranslationX(x - mDownX);
                    child.setTranslationY(y - mDownY + getScrollY() - mDownScrollY);
                } else if (mMoved && !mLongPressed) {
                    // Moving the finger up lowers y and raises scrollY; the result stays within
                    // 0..maxScrollY().
                    scrollTo(0, Math.max(0, Math.min(maxScrollY(), getScrollY() + (int) (mLastY - y))));
                }
                mLastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(mLongPressRunnable);
                if (mDragged != -1) {
                    // indexAt gives -1 off the grid or on an empty cell, and drop then puts the
                    // child back.
                    drop(indexAt(x, y));
                } else if (!mMoved && !mLongPressed && mPressed != -1 && mOnItemClickListener != null) {
                    playSoundEffect(SoundEffectConstants.CLICK);
                    mOnItemClickListener.onItemClick(null, getChildAt(mPressed), mPressed, mPressed);
                }
                mPressed = -1;
                return true;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(mLongPressRunnable);
                if (mDragged != -1) {
                    // A cancelled drag puts the child back in place.
                    drop(-1);
                }
                mPressed = -1;
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void drop(int target) {
        // Example: children A B C D E, dragging B (1) onto cell 3: removing gives A C D E,
        // inserting at 3 gives A C D B E, so C and D shift back one. mDragged is cleared first, so
        // the drawing order is normal again.
        int from = mDragged;
        mDragged = -1;
        View child = getChildAt(from);
        child.setTranslationX(0);
        child.setTranslationY(0);
        child.setScaleX(1f);
        child.setScaleY(1f);
        if (target != -1 && target != from) {
            removeViewAt(from);
            addView(child, target);
        }
        invalidate();
        // The listener hears of every drop, also when target is -1 or equals the old index and
        // nothing moved.
        if (mOnRearrangeListener != null) {
            mOnRearrangeListener.onRearrange(from, target);
        }
    }
}
