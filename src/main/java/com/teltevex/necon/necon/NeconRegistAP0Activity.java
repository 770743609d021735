/*
 * Runs the AP registration wizard as seven fragment pages in a pager, which the activity moves
 * itself through setNextStep, setPrevStep and setLastStep. It opens on the second page, keeps the
 * screen on and enables Wi-Fi. It clears ApplicationClass.sAutoConnectNecon until onDestroy sets
 * it back to true. Getters and setters hold state kept for the whole wizard: the station ID, the
 * chosen AP scan result and an install result code. It finishes with result 1 when cancelled and 0
 * when completed.
 */
package com.teltevex.necon.necon;

import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.MenuItem;
import android.view.WindowManager;

import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.R;
import com.teltevex.necon.views.ViewPagerHoldDelay;
import com.viewpagerindicator.LinePageIndicator;

import java.util.List;
import java.util.Vector;

/**
 * NECON 등록(AP) 액티비티
 */
public class NeconRegistAP0Activity extends AbstractActivity {

    /**
     * Codes for setInstallResult; mInstallResult starts at 0, which matches none of them.
     */
    public static final int INSTALL_RESULT_AP_CONNECT_FAIL = 1;
    public static final int INSTALL_RESULT_UPNP = 2;
    public static final int INSTALL_RESULT_SERVER_CONNECT_FAIL = 3;
    public static final int INSTALL_RESULT_REGISTERED = 4;
    public static final int INSTALL_RESULT_LOCAL = 5;
    public static final int INSTALL_RESULT_SUCCESS = 6;

    private ViewPagerHoldDelay mPager;
    private List<Fragment> mFragments;
    private FragmentAdapter mAdapter;
    /**
     * An index into mFragments, from 0 to 6, which the step methods keep equal to the pager's
     * current page.
     */
    private int mCurrentStep;
    private String mNeconStationID;
    private LinePageIndicator mIndicator;
    private ScanResult mNeconAP;
    private int mInstallResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getActionBar().setTitle(getString(R.string.add_new_necon_station));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        getActionBar().setIcon(R.drawable.gnb_icon_station_on);

        setContentView(R.layout.necon_regist_activity);

        app().wifi().setEnableWIFI();

        mFragments = new Vector<Fragment>();
        // Pages are built once here, in order, so each step number is a position in this list;
        // adding or reordering entries shifts the numbers that the step methods and setLastStep
        // rely on.
        mFragments.add(Fragment.instantiate(NeconRegistAP0Activity.this, NeconRegistAP1Reset.class.getName()));         // 네콘 리셋
        mFragments.add(Fragment.instantiate(NeconRegistAP0Activity.this, NeconRegistAP2isBlue.class.getName()));        // 파란불 확인
        mFragments.add(Fragment.instantiate(NeconRegistAP0Activity.this, NeconRegistAP3SearchNecon.class.getName()));    // 네콘 검색
        mFragments.add(Fragment.instantiate(NeconRegistAP0Activity.this, NeconRegistAP4SearchWIFI.class.getName()));     // WIFI 검색
        mFragments.add(Fragment.instantiate(NeconRegistAP0Activity.this, NeconRegistAP5Connecting.class.getName()));     // 연결 중
        mFragments.add(Fragment.instantiate(NeconRegistAP0Activity.this, NeconRegistAP6ChoiceError.class.getName()));    // 오류
        mFragments.add(Fragment.instantiate(NeconRegistAP0Activity.this, NeconRegistAP7Finish.class.getName()));         // 완료

        mAdapter = new FragmentAdapter(getSupportFragmentManager());
        mPager = (ViewPagerHoldDelay) findViewById(R.id.necon_regist_auto_pager);
        mPager.setPageEnable(false);
        mPager.setAdapter(mAdapter);

        mIndicator = (LinePageIndicator) findViewById(R.id.necon_regist_auto_indicator);
        mIndicator.setViewPager(mPager);

        // Opens at index 1, the blue-light check, so the reset page at index 0 is reached only by
        // going back.
        mCurrentStep = 1;
        mPager.setCurrentItem(mCurrentStep);

        ApplicationClass.sAutoConnectNecon = false;
    }

    @Override
    protected void onDestroy() {
        ApplicationClass.sAutoConnectNecon = true;

        super.onDestroy();
    }

    /**
     * 다음 단계로 진행하게 한다.
     */
    public void setNextStep() {
        // Clamped at the last index, so calling this on page 6 just selects page 6 again.
        if (mCurrentStep < mFragments.size() - 1) {
            mCurrentStep++;
        }

        mPager.setCurrentItem(mCurrentStep);
    }

    /**
     * 이전 단계로 돌아가게 한다.
     * 만일 처음이면 종료
     */
    public void setPrevStep() {
        // Back on page 0 cancels the whole registration; from the starting page 1, one back press
        // shows the reset page and a second ends the activity.
        if (mCurrentStep == 0) {
            cancelStep();

        } else {
            mCurrentStep--;
            mPager.setCurrentItem(mCurrentStep);
        }
    }

    /**
     * 마지막 step 으로 이동한다.
     */
    public void setLastStep() {
        // Jumps straight to index 6, the finish page, skipping any pages in between.
        mCurrentStep = mFragments.size() - 1;
        mPager.setCurrentItem(mCurrentStep);
    }

    /**
     * 네콘 스테이션 아이디를 반환한다.
     */
    public String getNeconStationID() {
        return mNeconStationID;
    }

    /**
     * 네콘 스테이션 아이디를 설정한다.
     *
     * @param mNeconStationID
     */
    public void setNeconStationID(String mNeconStationID) {
        this.mNeconStationID = mNeconStationID;
    }

    public class FragmentAdapter extends FragmentPagerAdapter {

        public FragmentAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instances built in onCreate rather than new ones, so any state kept in a
            // page lasts as long as this activity.
            return mFragments.get(position);
        }
    }

    /**
     * 등록을 취소하고 종료한다.
     */
    public void cancelStep() {
        setResult(1);
        finish();
    }

    /**
     * 등록을 마치고 종료한다.
     */
    public void completeStep() {
        // Completion returns 0 and cancelStep returns 1; 0 is also the value of
        // Activity.RESULT_CANCELED.
        setResult(0);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up in the action bar cancels the registration, and super still runs afterwards.
        if (id == android.R.id.home) {
            cancelStep();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the pages instead of closing the activity directly.
        setPrevStep();
    }

    public void setNeconAP(ScanResult mNeconAP) {
        this.mNeconAP = mNeconAP;
    }

    public ScanResult getNeconAP() {
        return this.mNeconAP;
    }

    /**
     * 설치 결과 값을 저장한다.
     *
     * @param result
     */
    public void setInstallResult(int result) {
        this.mInstallResult = result;
    }

    /**
     * 설치 결과 값을 가져온다.
     */
    public int getInstallResult() {
        return mInstallResult;
    }
}
