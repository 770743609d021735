/*
 * Adapter items are measured once into mItemWidths, and each layout pass walks those widths to
 * place only the items that overlap the window from mCurrentX to mCurrentX plus the list width.
 * Drags, flings and scrollTo only write mNextX or start mFlingTracker, then request a layout.
 * onLayout reads the scroller, clamps the position to 0..getMaxX() and commits it to mCurrentX.
 * While the scroller is still running, each layout posts mRequestLayout, so layouts repeat until
 * the animation ends; a data change or a new list width makes the next layout measure every item
 * again.
 */
package com.teltevex.necon.util.timeline;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * List that lays its adapter's views out left to right and scrolls sideways by drag, fling or
 * scrollTo(x). mCurrentX is the scroll position (content x at the view's left edge); every scroll
 * step runs a layout pass, so a subclass's onLayout sees each new mCurrentX (TimeLineListView turns
 * it into the time under the centre). The scroll state goes to OnScrollStateChangedListener; it is
 * back at SCROLL_STATE_IDLE (ordinal 0) when a drag or fling has ended. Items are measured at the
 * list's width unless their layout params give a width; setAdapter starts again at x 0.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    public interface OnScrollStateChangedListener {
        enum ScrollState {
            SCROLL_STATE_IDLE,
            SCROLL_STATE_TOUCH_SCROLL,
            SCROLL_STATE_FLING
        }

        /**
         * Called only when the state really changes, since setScrollState drops repeats.
         */
        void onScrollStateChanged(ScrollState scrollState);
    }

    private ListAdapter mAdapter;
    /** Scroll position used by the last layout. */
    protected int mCurrentX;
    /** Scroll position the next layout moves to. */
    private int mNextX;
    /**
     * Runs both flings and scrollTo animations; onLayout reads its position on each pass.
     */
    private final Scroller mFlingTracker;
    private final GestureDetector mGestureDetector;
    private OnScrollStateChangedListener mScrollStateListener;
    private OnScrollStateChangedListener.ScrollState mScrollState =
            OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE;
    /** Item widths at the current list width; null until measured. */
    private int[] mItemWidths;
    /**
     * List width that mItemWidths was measured at; onLayout measures again when getWidth() differs
     * from it.
     */
    private int mMeasuredForWidth = -1;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Widths are dropped rather than updated, so the next layout measures every item anew.
            mItemWidths = null;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    /**
     * Posted from onLayout while mFlingTracker runs, so another layout pass follows and the
     * animation advances.
     */
    private final Runnable mRequestLayout = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFlingTracker = new Scroller(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling or scrollTo so the touch catches the content where it is;
                // returning true lets the detector go on to deliver onScroll and onFling.
                mFlingTracker.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_TOUCH_SCROLL);
                // distanceX is the previous x minus the current x, so a finger moving from 300 to
                // 280 gives 20 and the content moves 20 px further left; going past either end is
                // clamped in onLayout.
                mNextX += (int) distanceX;
                requestLayout();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // velocityX is negated because swiping left gives a negative velocity but must
                // raise the scroll position; the fling is bounded to 0..getMaxX() from the current
                // widths.
                mFlingTracker.fling(mNextX, 0, (int) -velocityX, 0, 0, getMaxX(), 0, 0);
                setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_FLING);
                requestLayout();
                return true;
            }
        });
    }

    public void setOnScrollStateChangedListener(OnScrollStateChangedListener listener) {
        mScrollStateListener = listener;
    }

    private void setScrollState(OnScrollStateChangedListener.ScrollState state) {
        // Skipping repeats means a drag reports TOUCH_SCROLL once, not once per move event.
        if (state != mScrollState) {
            mScrollState = state;
            if (mScrollStateListener != null) {
                mScrollStateListener.onScrollStateChanged(state);
            }
        }
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The observer moves from the old adapter to the new one; then any animation stops, the
        // position goes to 0 and old widths and children are dropped, so nothing of the old data
        // is laid out.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataObserver);
        }
        mFlingTracker.forceFinished(true);
        mCurrentX = mNextX = 0;
        mItemWidths = null;
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        // Sums the widths of the items before position: widths 100, 150, 200 and position 2 give x
        // 250. Before the first measure mItemWidths is null and x stays 0; a position past the end
        // sums all widths and onLayout clamps the result.
        int x = 0;
        for (int i = 0; mItemWidths != null && i < position && i < mItemWidths.length; i++) {
            x += mItemWidths[i];
        }
        scrollTo(x);
    }

    /** Scrolls smoothly so that content x is at the left edge. */
    public void scrollTo(int x) {
        // Animates from mNextX, not mCurrentX, so a call during a drag or fling starts from the
        // latest target; the FLING state lets onLayout report IDLE when it ends.
        mFlingTracker.startScroll(mNextX, 0, x - mNextX, 0);
        setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_FLING);
        requestLayout();
    }

    private View obtainView(int position, View convertView) {
        View child = mAdapter.getView(position, convertView, this);
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        // A positive width is exact, MATCH_PARENT (also the default for a child without params) is
        // exactly the list width, and anything else, such as WRAP_CONTENT, is unconstrained with
        // the list width as hint. Height is always exact: the given size or the list height.
        int widthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : params.width == LayoutParams.MATCH_PARENT ? MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.UNSPECIFIED);
        int heightSpec = params.height > 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
        child.measure(widthSpec, heightSpec);
        // Views handed back from onLayout's pool were detached first, so they are attached again
        // here; a convertView that is still attached is not added twice.
        if (child.getParent() == null) {
            addViewInLayout(child, -1, params, true);
        }
        return child;
    }

    private void measureItemWidths() {
        // Every item is created and measured once without a convertView, then detached; the cost
        // grows with the adapter's count.
        int count = mAdapter.getCount();
        mItemWidths = new int[count];
        for (int i = 0; i < count; i++) {
            View child = obtainView(i, null);
            mItemWidths[i] = child.getMeasuredWidth();
            removeViewInLayout(child);
        }
        mMeasuredForWidth = getWidth();
    }

    private int getMaxX() {
        int total = 0;
        for (int i = 0; mItemWidths != null && i < mItemWidths.length; i++) {
            total += mItemWidths[i];
        }
        // Total content width minus view width: widths totalling 1200 in a 480-wide list give 720;
        // content narrower than the list gives 0.
        return Math.max(0, total - getWidth());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Nothing can be placed without an adapter or before the view has a width.
        if (mAdapter == null || getWidth() == 0) {
            return;
        }
        if (mItemWidths == null || mMeasuredForWidth != getWidth()) {
            // Children are removed before measuring, so on this pass the reuse pool below is
            // empty.
            removeAllViewsInLayout();
            measureItemWidths();
        }
        // computeScrollOffset advances the scroller to the current time and returns true while it
        // is still running.
        if (mFlingTracker.computeScrollOffset()) {
            mNextX = mFlingTracker.getCurrX();
        }
        int maxX = getMaxX();
        if (mNextX < 0 || mNextX > maxX) {
            // Clamps drags and animations to the content: with maxX 720 a target of 800 becomes
            // 720, and the scroller stops so it does not keep pushing past the end.
            mNextX = Math.max(0, Math.min(maxX, mNextX));
            mFlingTracker.forceFinished(true);
        }
        mCurrentX = mNextX;

        // Lay out the visible items again, reusing the views already shown.
        View[] old = new View[getChildCount()];
        // Old children are detached in order and handed back to the adapter as convertViews for
        // whichever items are visible now, regardless of which item they showed before.
        for (int i = 0; i < old.length; i++) {
            old[i] = getChildAt(i);
        }
        removeAllViewsInLayout();
        int x = 0;
        int reuse = 0;
        // An item is placed when its right edge passes mCurrentX, and the walk stops once x
        // reaches the right edge. Example: widths of 200, mCurrentX 350, list width 480: item 0
        // ends at 200 and is skipped, items 1 to 4 go at -150, 50, 250 and 450, and item 5 at x
        // 1000 ends the loop.
        for (int i = 0; i < mItemWidths.length && x < mCurrentX + getWidth(); i++) {
            if (x + mItemWidths[i] > mCurrentX) {
                View child = obtainView(i, reuse < old.length ? old[reuse++] : null);
                int childLeft = x - mCurrentX;
                child.layout(childLeft, 0, childLeft + child.getMeasuredWidth(), child.getMeasuredHeight());
            }
            x += mItemWidths[i];
        }

        // A finished fling or scrollTo reports IDLE here; a drag's TOUCH_SCROLL is ended by
        // onTouchEvent instead.
        if (!mFlingTracker.isFinished()) {
            post(mRequestLayout);
        } else if (mScrollState == OnScrollStateChangedListener.ScrollState.SCROLL_STATE_FLING) {
            setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = mGestureDetector.onTouchEvent(ev);
        int action = ev.getActionMasked();
        // On release with no animation running the gesture is over; if this release started a
        // fling, onLayout reports IDLE when it finishes.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mFlingTracker.isFinished()) {
            setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE);
        }
        return handled || super.onTouchEvent(ev);
    }
}
