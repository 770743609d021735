/*
 * Hosts the four-page WPS registration wizard in a ViewPager and moves between pages only through
 * the step methods its fragments call. It keeps the current step index and the chosen install
 * result, and saves both across recreation. Back steps one page back or leaves at the first page,
 * and Home always leaves; both finish with RESULT_FIRST_USER. completeStep finishes with
 * RESULT_CANCELED.
 */
package com.teltevex.necon.necon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.MenuItem;

import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.views.ViewPagerHoldDelay;
import com.viewpagerindicator.LinePageIndicator;

import java.util.List;
import java.util.Vector;

public class NeconRegistWPS0Activity extends AbstractActivity {
	/**
	 * Result codes stored by the choice page and read by the finish page. The value 0 means none
	 * has been set yet.
	 */
	public static final int INSTALL_RESULT_AP_CONNECT_FAIL = 1;
	public static final int INSTALL_RESULT_UPNP = 2;
	public static final int INSTALL_RESULT_SERVER_CONNECT_FAIL = 3;
	public static final int INSTALL_RESULT_REGISTERED = 4;
	public static final int INSTALL_RESULT_LOCAL = 5;
	public static final int INSTALL_RESULT_SUCCESS = 6;

	private ViewPagerHoldDelay mPager;
	private LinePageIndicator mIndicator;
	private List<Fragment> mFragments;
	private FragmentAdapter mAdapter;
	private int mCurrentStep, mInstallResult;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setTitle(getString(R.string.add_new_necon_station));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setIcon(R.drawable.gnb_icon_station_on);
		setContentView(R.layout.necon_regist_activity);
		
		app().wifi().setEnableWIFI();
		
		// The order of these adds fixes the page indexes from 0 to 3. setLatestStep depends on
		// index 3 being the finish page.
		mFragments = new Vector<Fragment>();
		mFragments.add(Fragment.instantiate(this, NeconRegistWPS1Reset.class.getName()));
		mFragments.add(Fragment.instantiate(this, NeconRegistWPS2ChoiceResult.class.getName()));
		mFragments.add(Fragment.instantiate(this, NeconRegistWPS3Finding.class.getName()));
		mFragments.add(Fragment.instantiate(this, NeconRegistWPS4Finish.class.getName()));
		
		mAdapter = new FragmentAdapter(getSupportFragmentManager());
		mPager = (ViewPagerHoldDelay)findViewById(R.id.necon_regist_auto_pager);
		mPager.setPageEnable(false);
		mPager.setAdapter(mAdapter);
		
		mIndicator = (LinePageIndicator)findViewById(R.id.necon_regist_auto_indicator);
		mIndicator.setViewPager(mPager);
		
		// A fresh start, with no saved bundle, begins at step 0 with result 0.
		mCurrentStep = savedInstanceState != null ? savedInstanceState.getInt("currentStep", 0) : 0;
		mInstallResult = savedInstanceState != null ? savedInstanceState.getInt("installResult", 0) : 0;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currentStep", mCurrentStep);
		outState.putInt("installResult", mInstallResult);
	}
	
	public void setNextStep() {
		// The step is clamped at the last index: with four fragments, a call at step 3 stays on 3.
		mCurrentStep = mCurrentStep < mFragments.size() - 1 ? mCurrentStep + 1 : mCurrentStep;
		mPager.setCurrentItem(mCurrentStep);
	}
	
	public void setPrevStep() {
		// Back on the first page leaves the wizard with RESULT_FIRST_USER. Otherwise it moves one
		// page back.
		if (mCurrentStep == 0) {
			setResult(RESULT_FIRST_USER);
			finish();
		} else {
			mCurrentStep--;
			mPager.setCurrentItem(mCurrentStep);
		}
	}
	
	public void setLatestStep() {
		// Jumps straight to index 3, the finish page, and skips the finding page.
		mCurrentStep = 3;
		mPager.setCurrentItem(mCurrentStep);
	}
	
	public void completeStep() {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Home finishes at once from any step, unlike back, which walks one page at a time.
		if (menuItem.getItemId() == android.R.id.home) {
			setResult(RESULT_FIRST_USER);
			finish();
		}
		return super.onOptionsItemSelected(menuItem);
	}
	
	@Override
	public void onBackPressed() {
		setPrevStep();
	}
	
	/**
	 * Serves pages straight from mFragments, so the page count and order always match that list.
	 */
	public class FragmentAdapter extends FragmentPagerAdapter {
		public FragmentAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public int getCount() {
			return mFragments.size();
		}
		
		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}
	}
	
	public void setInstallResult(int installResult) {
		mInstallResult = installResult;
	}
	
	public int getInstallResult() {
		return mInstallResult;
	}
}
