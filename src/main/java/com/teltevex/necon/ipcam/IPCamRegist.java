/*
 * Base activity for camera-registration wizards: a subclass fills mFragments and sets mPager, and
 * its pages call the step methods to move through them. mCurrentStep is the shown page index.
 * Moving forward stops at the last page, moving back from the first finishes with RESULT_CANCEL,
 * and completeStep finishes with RESULT_SUCCESS. The content view is set here, so subclasses can
 * look up pager views right after super.onCreate.
 */
package com.teltevex.necon.ipcam;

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

public class IPCamRegist extends AbstractActivity {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_CANCEL = 1;
    
    public static final String REGIST_MODE = "MODE";
    public static final String REGIST_MODE_XCAM_AUTO = "AUTO";
    public static final String REGIST_MODE_WPS = "WPS";
    public static final String REGIST_MODE_LAN = "LAN";
    public static final String REGIST_MODE_MANUAL = "MANUAL";
    
    public static final int RESULT_MESSAGE_WAY_LAN = 0;
    public static final int RESULT_MESSAGE_WAY_MANUAL = 1;
    
    public static final String SERVER_CALLBACK_SUCCESS = "0";    //성공
    public static final String SERVER_CALLBACK_ALREADY = "1";    //기등록카메라
    public static final String SERVER_CALLBACK_NOCAM = "2";    //등록된 카메라 없음
    public static final String SERVER_CALLBACK_SIX_LIMIT = "3";    //6대 초과
    public static final String SERVER_CALLBACK_PORTFOWARDING_FAIL = "4";    //포트포워딩실패
    
    
    /**
     * Null until a subclass's onCreate assigns it; the adapter and the step methods that move
     * forward read it.
     */
    public List<Fragment> mFragments;
    public ViewPagerHoldDelay mPager;
    public FragmentAdapter mAdapter;
    public LinePageIndicator mIndicator;
    /**
     * Index of the shown page, starting at 0; each step method changes it and then moves the pager
     * to match.
     */
    public int mCurrentStep;
    
    public String mNeconStationID;
    
    public class FragmentAdapter extends FragmentPagerAdapter
    {
        public FragmentAdapter(FragmentManager fm)
        {
            super(fm);
        }
        
        @Override
        public Fragment getItem(int position)
        {
            return mFragments.get(position);
        }
        
        @Override
        public int getCount()
        {
            return mFragments.size();
        }
        
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        getActionBar().setTitle(getString(R.string.add_new_camera));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setIcon(R.drawable.gnb_icon_camera_on);
        
        
        setContentView(R.layout.necon_regist_activity);
        
        // Called on every create, before any subclass builds its pages.
        app().wifi().setEnableWIFI();
        
    }
    
    public String getNeconStationID()
    {
        return mNeconStationID;
    }
    
    public void setNeconStationID(String neconID)
    {
        mNeconStationID = neconID;
    }
    
    public void setNextStep()
    {
        // Stops at the last page: with two pages, a call at step 1 leaves the step at 1 and
        // reshows that page.
        if (mCurrentStep < mFragments.size() - 1)
        {
            mCurrentStep++;
        }

        mPager.setCurrentItem(mCurrentStep);
    }
    
    public void setStep(int step)
    {
        mCurrentStep = step;
        mPager.setCurrentItem(mCurrentStep);
    }
    
    public void setPrevStep()
    {
        // Going back from the first page leaves the wizard as a cancellation.
        if (mCurrentStep == 0)
        {
            setResult(RESULT_CANCEL);
            finish();
            
        }
        else
        {
            mCurrentStep--;
            mPager.setCurrentItem(mCurrentStep);
        }
    }
    
    public void setFirstStep()
    {
        mCurrentStep = 0;
        mPager.setCurrentItem(mCurrentStep);
    }
    
    public void cancelStep()
    {
        setResult(RESULT_CANCEL);
        finish();
    }
    
    public void completeStep()
    {
        setResult(RESULT_SUCCESS);
        finish();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Up cancels the whole wizard at any step, whereas back moves one page back.
            case android.R.id.home:
                cancelStep();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onBackPressed()
    {
        // mCurrentStep starts at 0 and setPrevStep never moves it below 0, so back goes one page
        // back or cancels.
        if(mCurrentStep >= 0)
        {
            setPrevStep();
        }
    }
}
