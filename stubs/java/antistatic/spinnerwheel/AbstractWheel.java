/*
 * Stand-in for android-spinnerwheel (antistatic.spinnerwheel.AbstractWheel): the wheel model
 * (adapter, current item, visible items, cyclic, changing listeners) and scrolling along one axis
 * by drag, fling and tap, settling on the item nearest the centre. Subclasses (WheelVerticalView)
 * give the item size, the touch coordinate and the drawing. Layouts name the subclass.
 */
package antistatic.spinnerwheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import antistatic.spinnerwheel.adapters.WheelViewAdapter;

public abstract class AbstractWheel extends View {
    private static final int SETTLE_DURATION = 250;

    protected WheelViewAdapter mViewAdapter;
    protected int mCurrentItem;
    protected int mVisibleItems = 4;
    protected boolean mIsCyclic;
    /** Distance of the current item from the centre along the axis; positive means towards the end. */
    protected int mScrollingOffset;

    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<>();
    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mMinFling;
    private final int mMaxFling;
    private VelocityTracker mVelocityTracker;
    private int mLastScrollerPos;
    private float mDownPos;
    private float mLastPos;
    private boolean mDragging;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            onDataChanged();
        }

        @Override
        public void onInvalidated() {
            onDataChanged();
        }
    };

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFling = vc.getScaledMinimumFlingVelocity();
        mMaxFling = vc.getScaledMaximumFlingVelocity();
    }

    /** Size of one item along the scroll axis, in pixels. */
    protected abstract int getItemDimension();

    /** Size of the view along the scroll axis. */
    protected abstract int getBaseDimension();

    /** Touch coordinate along the scroll axis. */
    protected abstract float getMotionEventPosition(MotionEvent event);

    /** Velocity along the scroll axis, after computeCurrentVelocity. */
    protected abstract float getVelocity(VelocityTracker tracker);

    public void setViewAdapter(WheelViewAdapter adapter) {
        if (mViewAdapter != null) {
            mViewAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mViewAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataObserver);
        }
        onDataChanged();
    }

    public WheelViewAdapter getViewAdapter() {
        return mViewAdapter;
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * Moves to index at once. Out of range, a cyclic wheel wraps and any other wheel ignores the
     * call. Listeners hear of it only when the item really changes.
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!mIsCyclic) {
                return;
            }
            index = wrap(index, count);
        }
        mScroller.forceFinished(true);
        mScrollingOffset = 0;
        changeCurrentItem(index);
        invalidate();
    }

    public int getVisibleItems() {
        return mVisibleItems;
    }

    public void setVisibleItems(int count) {
        mVisibleItems = count;
        requestLayout();
        invalidate();
    }

    public boolean isCyclic() {
        return mIsCyclic;
    }

    public void setCyclic(boolean isCyclic) {
        mIsCyclic = isCyclic;
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    public void removeChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.remove(listener);
    }

    protected void notifyChangingListeners(int oldValue, int newValue) {
        for (OnWheelChangedListener listener : new ArrayList<>(mChangingListeners)) {
            listener.onChanged(this, oldValue, newValue);
        }
    }

    protected int getItemsCount() {
        return mViewAdapter == null ? 0 : mViewAdapter.getItemsCount();
    }

    /** Text of item index, wrapped on a cyclic wheel; null where there is no item. */
    protected CharSequence getItemText(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return null;
        }
        if (mIsCyclic) {
            index = wrap(index, count);
        }
        return mViewAdapter.getItemText(index);
    }

    private static int wrap(int index, int count) {
        return ((index % count) + count) % count;
    }

    private void changeCurrentItem(int index) {
        if (index != mCurrentItem) {
            int old = mCurrentItem;
            mCurrentItem = index;
            notifyChangingListeners(old, index);
        }
    }

    /** A shorter range pulls the current item inside it, without telling listeners. */
    private void onDataChanged() {
        int count = getItemsCount();
        if (count == 0) {
            mCurrentItem = 0;
        } else if (mCurrentItem >= count) {
            mCurrentItem = count - 1;
        }
        requestLayout();
        invalidate();
    }

    /** Moves the items by delta pixels; the item nearest the centre becomes current. */
    private void doScroll(int delta) {
        int itemSize = getItemDimension();
        int count = getItemsCount();
        if (itemSize <= 0 || count == 0) {
            mScrollingOffset = 0;
            return;
        }
        mScrollingOffset += delta;
        int passed = Math.round((float) mScrollingOffset / itemSize);
        int pos = mCurrentItem - passed;
        if (mIsCyclic) {
            pos = wrap(pos, count);
        } else if (pos < 0) {
            passed = mCurrentItem;
            pos = 0;
        } else if (pos >= count) {
            passed = mCurrentItem - count + 1;
            pos = count - 1;
        }
        int offset = mScrollingOffset - passed * itemSize;
        // At either end of a non-cyclic wheel the items go at most half an item past the centre.
        int half = itemSize / 2;
        mScrollingOffset = Math.max(-half, Math.min(half, offset));
        changeCurrentItem(pos);
        invalidate();
    }

    private void startScroll(int distance, int duration) {
        mLastScrollerPos = 0;
        mScroller.startScroll(0, 0, 0, distance, duration);
        invalidate();
    }

    /** Centres the current item. */
    private void settle() {
        if (mScrollingOffset != 0) {
            startScroll(-mScrollingOffset, SETTLE_DURATION);
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            int pos = mScroller.getCurrY();
            doScroll(pos - mLastScrollerPos);
            mLastScrollerPos = pos;
            if (mScroller.isFinished()) {
                settle();
            } else {
                invalidate();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        float pos = getMotionEventPosition(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                mDownPos = mLastPos = pos;
                mDragging = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(pos - mDownPos) > mTouchSlop) {
                    mDragging = true;
                    mLastPos = pos;
                }
                if (mDragging) {
                    int delta = (int) (pos - mLastPos);
                    if (delta != 0) {
                        doScroll(delta);
                        mLastPos += delta;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFling);
                    int velocity = (int) getVelocity(mVelocityTracker);
                    if (Math.abs(velocity) > mMinFling) {
                        fling(velocity);
                    } else {
                        settle();
                    }
                } else {
                    // A tap on a neighbour scrolls it to the centre.
                    int items = Math.round((pos - getBaseDimension() / 2f - mScrollingOffset)
                            / Math.max(1, getItemDimension()));
                    if (items != 0) {
                        startScroll(-items * getItemDimension() - mScrollingOffset, SETTLE_DURATION * 2);
                    } else {
                        settle();
                    }
                    performClick();
                }
                mDragging = false;
                recycleVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                recycleVelocityTracker();
                settle();
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void fling(int velocity) {
        int itemSize = getItemDimension();
        int min = -Integer.MAX_VALUE / 2;
        int max = Integer.MAX_VALUE / 2;
        if (!mIsCyclic) {
            // Room left before the first and the last item reach the centre.
            max = mCurrentItem * itemSize - mScrollingOffset;
            min = -(getItemsCount() - 1 - mCurrentItem) * itemSize - mScrollingOffset;
        }
        mLastScrollerPos = 0;
        mScroller.fling(0, 0, 0, velocity, 0, 0, min, max);
        invalidate();
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
