/*
 * Hosts a two-page password change: page 0 checks the current password and page 1 sets a new one.
 * Pages are switched from code by moveNext and movePrev, and SettingPWCheckFragment calls moveNext
 * after a successful check. setPageEnable(false) is applied to the pager.
 */
package com.teltevex.necon.setting;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.MenuItem;

import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.views.ViewPagerHoldDelay;

public class SettingPWChangeActivity extends AbstractActivity {

	private ViewPagerHoldDelay mViewPager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_account_pw_change);
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		getActionBar().setTitle(getString(R.string.change_password));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setIcon(android.R.color.transparent);
		
		mViewPager = (ViewPagerHoldDelay) findViewById(R.id.setting_account_change_pw_vp);
		mViewPager.setPageEnable(false);
		mViewPager.setAdapter(new ViewpagerAdapter(getSupportFragmentManager()));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	
	public class ViewpagerAdapter extends FragmentPagerAdapter {
		public ViewpagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position) {
			// Position 0 gives the check page. Every other position, which given getCount is only
			// 1, gives the set page.
			switch( position )
			{
			case 0: return new SettingPWCheckFragment();
			}
			
			return new SettingPWSetFragment();
		}
		

		@Override
		public int getCount() {
			
			return 2;
		}
	}
	
	public void moveNext() {
		// Switches pages without the slide animation, as does movePrev.
		mViewPager.setCurrentItem(1, false);
	}
	
	public void movePrev() {
		mViewPager.setCurrentItem(0, false);
	}
	
}
