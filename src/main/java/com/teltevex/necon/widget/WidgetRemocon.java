/*
 * Remote-control fragment for the widget. It reuses Remocon but skips connecting, and inflates its
 * own layout with a tabbed pager over a RemoconAdapter.
 */
package com.teltevex.necon.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltevex.necon.R;
import com.teltevex.necon.remocon.Remocon;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.PagerSlidingTabStrip;
import com.teltevex.necon.views.LongPressHoldViewPager;

public class WidgetRemocon extends Remocon {

    /**
     * connect() does nothing here.
     */
    @Override
    protected void connect() {
        // NOP
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is built but not returned. The root, adapter, pager and tabs are all
        // reassigned from the widget layout.
        super.onCreateView(inflater, container, savedInstanceState);
        mRootView = inflater.inflate(R.layout.widget_remocon, container, false);
        mRemoconAdapter = new RemoconAdapter(getChildFragmentManager());
        mViewPager = (LongPressHoldViewPager) mRootView.findViewById(R.id.remocon_viewpager);
        mViewPager.setAdapter(mRemoconAdapter);
        mTabs = (PagerSlidingTabStrip) mRootView.findViewById(R.id.remocon_main_tab);
        mTabs.setViewPager(mViewPager);
        mTabs.setOnTabListener(this);
        // mCursor comes from the parent and must be set by now. With zero rows the tab strip is
        // hidden.
        if((mCursor.getCount() == 0)) { //원격 없는 경우에는 인디게이터 안보이도록
            mTabs.setVisibility(View.GONE);
        }

        MLog.i("리모콘 "+mRemoconAdapter.getCount()+"개");
        return mRootView;
    }

}
