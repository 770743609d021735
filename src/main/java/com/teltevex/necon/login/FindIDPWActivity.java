/*
 * Hosts the account recovery flow as a three-page pager with paging disabled. A radio group
 * switches between the ID page at position 0 and the password page at 1. The new-password page at
 * 2 is reached only through setFragment. The activity also holds the usercode and email that
 * FindPWFragment stores after verification and that FindPWnextFragment reads back when it posts
 * the new password, so both password pages rely on being hosted here.
 */
package com.teltevex.necon.login;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.MenuItem;
import android.widget.RadioGroup;

import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.views.ViewPagerHoldDelay;

public class FindIDPWActivity extends AbstractActivity implements RadioGroup.OnCheckedChangeListener {
    private ViewPagerHoldDelay mViewPager;
    /**
     * Both fields stay null until dUsercode is called; the getters return null if read before
     * verification has finished.
     */
    private String usercode;
    private String usermail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_find_idpw);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getActionBar().setTitle(getString(R.string.find_id_pw));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setIcon(android.R.color.transparent);

        RadioGroup radio = (RadioGroup) findViewById(R.id.find_idpw_radiogroup);
        radio.setOnCheckedChangeListener(this);

        mViewPager = (ViewPagerHoldDelay) findViewById(R.id.find_idpw_viewpager);
        // With paging disabled, pages change only from code: the radio group for pages 0 and 1,
        // and setFragment for page 2.
        mViewPager.setPageEnable(false);
        PagerAdapter adapter = new ViewpagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home only finishes the activity; the call still falls through to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        if (checkedId == R.id.find_idpw_btn_id) {
            // false switches pages without the slide animation.
            mViewPager.setCurrentItem(0, false);
        } else if (checkedId == R.id.find_idpw_btn_pw) {
            mViewPager.setCurrentItem(1, false);
        }
    }

    /**
     * FindPWFragment calls this with 2 to show the new-password page; valid positions are 0 to 2,
     * matching getCount.
     */
    public void setFragment(int pos) {
        mViewPager.setCurrentItem(pos, false);
    }

    public class ViewpagerAdapter extends FragmentPagerAdapter {
        public ViewpagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            // Each call creates a fresh fragment for its position. Positions above 2 return null,
            // and a count of 3 keeps the pager from asking for them.
            if (index == 0)
                return new FindIDFragment();
            else if (index == 1)
                return new FindPWFragment();
            else if (index == 2)
                return new FindPWnextFragment();

            return null;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    /**
     * Called by FindPWFragment just before setFragment(2), so the values are in place before the
     * new-password page can send its request.
     */
    public void dUsercode(String usercode1,String usermail1){
        usercode = usercode1;
        usermail = usermail1;
    }

    public String getUsercode(){
        return usercode;
    }

    public String getUsermail(){
        return usermail;
    }

}
