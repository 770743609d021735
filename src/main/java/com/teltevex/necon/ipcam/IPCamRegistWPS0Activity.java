/*
 * Hosts the three-page Wi-Fi camera registration flow: it sets up the action bar, builds the page
 * list, attaches it to a ViewPagerHoldDelay through FragmentAdapter, and links a LinePageIndicator
 * to the pager. The mFragments, mAdapter, mPager, mIndicator and mCurrentStep fields are inherited
 * from IPCamRegist.
 */
package com.teltevex.necon.ipcam;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.teltevex.necon.R;
import com.teltevex.necon.views.ViewPagerHoldDelay;
import com.viewpagerindicator.LinePageIndicator;

import java.util.Vector;

/********************************************************************************
 * 기능 : 네콘 WIFI 자동 등록
 *******************************************************************************/
public class IPCamRegistWPS0Activity extends IPCamRegist {

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setTitle(getString(R.string.add_new_camera));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setIcon(R.drawable.gnb_icon_camera_on);
		setContentView(R.layout.necon_regist_activity);
		
		// 네콘 WIFI 자동등록에 필요한 프래그먼트를 추가합니다. 등록 프로세스는 3단계입니다.
		mFragments = new Vector<Fragment>();
		// The order in which pages are added is the order in which they are shown: start, finding,
		// finish.
		mFragments.add(Fragment.instantiate(this, IPCamRegistLan1Start.class.getName()));
		mFragments.add(Fragment.instantiate(this, IPCamRegistLan3FindingIPCam.class.getName()));
		mFragments.add(Fragment.instantiate(this, IPCamRegistLan4Finish.class.getName()));

		mAdapter = new FragmentAdapter(getSupportFragmentManager());

		mPager = (ViewPagerHoldDelay) findViewById(R.id.necon_regist_auto_pager);
		mPager.setPageEnable(false);
		mPager.setAdapter(mAdapter);

		mIndicator = (LinePageIndicator) findViewById(R.id.necon_regist_auto_indicator);
		mIndicator.setViewPager(mPager);
		
		// Begins at the first page; the inherited step logic moves forward from this index.
		mCurrentStep = 0;
	}
}
