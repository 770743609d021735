/*
 * Wires a ViewPager to a row of generated tab views and keeps the two in step. setViewPager
 * registers an adapter observer and a page listener, then builds the tabs through
 * notifyDataSetChanged; until it is called, notifyDataSetChanged does nothing. The page listener
 * writes mCurrentPosition and mPositionOffset as the pager scrolls, and onDraw reads them to place
 * the underline, so the bar slides between tabs. Selection changes only restyle the titles, while
 * adapter changes rebuild every tab.
 */
package com.teltevex.necon.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab row over a ViewPager: one tab per page with the adapter's page title, scrolling sideways
 * when the tabs are wider than the view, and an underline that follows the pager. Tapping a tab
 * shows its page and reports onTabClick; a long press reports onTabLongClick. The tabs are rebuilt
 * by notifyDataSetChanged, which also runs when the adapter reports a change.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /** Tab tap callbacks (the name's spelling is the one the callers use). */
    public interface OnTabLisrener {
        void onTabClick(int position);

        void onTabLongClick(int position);
    }

    /**
     * Holds one TextView per adapter page, so child index equals page position; updateTabStyles
     * and scrollToTab rely on that match.
     */
    private final LinearLayout mTabsContainer;
    private final Paint mIndicatorPaint = new Paint();
    private final int mIndicatorHeight;
    private final int mTabPadding;
    private ViewPager mPager;
    private PagerAdapter mAdapter;
    private OnTabLisrener mTabListener;
    private int mTextColor = 0xFF666666;
    /**
     * Page that the pager is scrolling from, shared between the page listener,
     * notifyDataSetChanged and onDraw.
     */
    private int mCurrentPosition;
    /**
     * Fraction from 0 up to 1 of the way toward the next page; 0 means the underline sits fully
     * under mCurrentPosition.
     */
    private float mPositionOffset;

    private final DataSetObserver mAdapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    };

    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mCurrentPosition = position;
            mPositionOffset = positionOffset;
            scrollToTab(position, positionOffset);
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            updateTabStyles();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // After a swipe or fling settles, the strip scrolls again with offset 0, so it rests
            // centred on the final page.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                scrollToTab(mPager.getCurrentItem(), 0);
            }
        }
    };

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        setWillNotDraw(false);
        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        float density = getResources().getDisplayMetrics().density;
        // Pixel sizes from dp: at density 2 the underline is 6 px high and tabs get 32 px side
        // padding; the cast truncates fractions.
        mIndicatorHeight = (int) (3 * density);
        mTabPadding = (int) (16 * density);
    }

    /** The pager must already have its adapter. */
    public void setViewPager(ViewPager pager) {
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        // Detaching from the previous pager and adapter keeps an old pager from moving this strip
        // and an old adapter from rebuilding its tabs.
        if (mPager != null) {
            mPager.removeOnPageChangeListener(mPageListener);
        }
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mAdapterObserver);
        }
        mPager = pager;
        mAdapter = pager.getAdapter();
        mAdapter.registerDataSetObserver(mAdapterObserver);
        pager.addOnPageChangeListener(mPageListener);
        notifyDataSetChanged();
    }

    public void setOnTabListener(OnTabLisrener listener) {
        mTabListener = listener;
    }

    /** Colour of the tab titles and of the underline. */
    public void setTextColor(int color) {
        mTextColor = color;
        updateTabStyles();
        invalidate();
    }

    public void notifyDataSetChanged() {
        // Without a pager there is no adapter to read titles from.
        if (mPager == null) {
            return;
        }
        mTabsContainer.removeAllViews();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            // Each click listener captures its own copy of the loop index.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(mAdapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setPadding(mTabPadding, 0, mTabPadding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(position);
                    if (mTabListener != null) {
                        mTabListener.onTabClick(position);
                    }
                }
            });
            tab.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mTabListener != null) {
                        mTabListener.onTabLongClick(position);
                    }
                    // Returning true consumes the long press, so the tap handler does not also
                    // run.
                    return true;
                }
            });
            // Weight 1 spreads a few tabs over the whole width; many tabs scroll.
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT, 1f));
        }
        mCurrentPosition = mPager.getCurrentItem();
        mPositionOffset = 0;
        updateTabStyles();
        // Posted because tab positions and widths are still zero until the new tabs are laid out.
        post(new Runnable() {
            @Override
            public void run() {
                scrollToTab(mCurrentPosition, 0);
            }
        });
        invalidate();
    }

    /** The selected page's title in full colour, the others dimmed. */
    private void updateTabStyles() {
        int selected = mPager != null ? mPager.getCurrentItem() : 0;
        // Alpha is scaled to three fifths and the colour kept, e.g. alpha 255 becomes 153.
        int dimmed = Color.argb(Color.alpha(mTextColor) * 3 / 5, Color.red(mTextColor),
                Color.green(mTextColor), Color.blue(mTextColor));
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) mTabsContainer.getChildAt(i);
            tab.setTextColor(i == selected ? mTextColor : dimmed);
            tab.setSelected(i == selected);
        }
    }

    /** Keeps the tab being shown in the middle of the strip. */
    private void scrollToTab(int position, float offset) {
        View tab = mTabsContainer.getChildAt(position);
        if (tab == null) {
            return;
        }
        // Centres the point offset of the way across the tab: left 400, width 200, strip width 600
        // and offset 0.5 give 400 + 100 - 200 = 300. Math.max keeps the first tabs from asking for
        // a negative scroll.
        int x = tab.getLeft() + (int) (offset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2;
        scrollTo(Math.max(0, x), 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Null when there are no tabs or the position is past the last one, so nothing is drawn.
        View current = mTabsContainer.getChildAt(mCurrentPosition);
        if (isInEditMode() || current == null) {
            return;
        }
        float left = current.getLeft();
        float right = current.getRight();
        View next = mTabsContainer.getChildAt(mCurrentPosition + 1);
        // The bar moves toward the next tab in proportion to the offset: current 0 to 100, next
        // 100 to 250 and offset 0.4 give a bar from 40 to 160.
        if (mPositionOffset > 0f && next != null) {
            left += (next.getLeft() - left) * mPositionOffset;
            right += (next.getRight() - right) * mPositionOffset;
        }
        mIndicatorPaint.setColor(mTextColor);
        // Drawn along the bottom edge, mIndicatorHeight pixels tall, in the title colour.
        canvas.drawRect(left, getHeight() - mIndicatorHeight, right, getHeight(), mIndicatorPaint);
    }
}
