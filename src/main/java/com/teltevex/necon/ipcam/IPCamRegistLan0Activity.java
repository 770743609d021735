/*
 * Hosts a four-step registration flow. onCreate reads the MODE intent extra, creates the start,
 * Wi-Fi search, camera finding and finish fragments in that order, and attaches them to a pager
 * with a line indicator. It also carries the camera ID, internal IP and install result as plain
 * fields that the steps can set and read; each is null until set.
 */
package com.teltevex.necon.ipcam;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.teltevex.necon.R;
import com.teltevex.necon.views.ViewPagerHoldDelay;
import com.viewpagerindicator.LinePageIndicator;

import java.util.Vector;

public class IPCamRegistLan0Activity extends IPCamRegist {
    /**
     * Taken from the MODE intent extra, so it is null when the extra is absent.
     * IPCamRegistLan1Start reads it through getCurrentMode.
     */
    private String mRegistMode;

    public String getCurrentMode(){
        return mRegistMode;
    }

    private String mNeconCamID;
    private String mNeconCamInternalIP;
    private String mNeconCamInstallResult;

    // ================================================
    // CALLBACK
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        mRegistMode = getIntent().getStringExtra("MODE");

        // List order is page order, so mCurrentStep = 0 refers to the IPCamRegistLan1Start page.
        mFragments = new Vector<>();
        mFragments.add(Fragment.instantiate(this, IPCamRegistLan1Start.class.getName()));
        mFragments.add(Fragment.instantiate(this, IPCamRegistLan2SearchWIFI.class.getName()));
        mFragments.add(Fragment.instantiate(this, IPCamRegistLan3FindingIPCam.class.getName()));
        mFragments.add(Fragment.instantiate(this, IPCamRegistLan4Finish.class.getName()));

        mAdapter = new FragmentAdapter(getSupportFragmentManager());
        mPager = (ViewPagerHoldDelay)findViewById(R.id.necon_regist_auto_pager);
        mPager.setPageEnable(false);
        mPager.setAdapter(mAdapter);

        // The indicator follows mPager and is made non-clickable.
        mIndicator = (LinePageIndicator)findViewById(R.id.necon_regist_auto_indicator);
        mIndicator.setViewPager(mPager);
        mIndicator.setClickable(false);

        mCurrentStep = 0;
    }

    public String getNeconCamID() {
        return mNeconCamID;
    }

    public void setNeconCamID(String neconCamID) {
        this.mNeconCamID = neconCamID;
    }

    public String getNeconCamInternalIP() {
        return mNeconCamInternalIP;
    }

    public void setNeconCamInternalIP(String neconCamInternalIP) {
        this.mNeconCamInternalIP = neconCamInternalIP;
    }

    public String getNeconCamInstallResult() {
        return mNeconCamInstallResult;
    }

    public void setNeconCamInstallResult(String neconCamInstallResult) {
        this.mNeconCamInstallResult = neconCamInstallResult;
    }

}
