package com.teltevex.necon;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

/**
 * Base of the app's activities. onCreate sets no content view, so subclasses may still call
 * requestWindowFeature after super.onCreate.
 */
public abstract class AbstractActivity extends FragmentActivity {
    protected final String TAG = getClass().getSimpleName();

    protected Context mContext;

    protected String mUID, mSID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Activity::onCreate");

        mContext = this;
        // uid and latest_necon_sid are read only in onCreate; later pref changes are not seen.
        mUID = app().prefs().get("uid");
        mSID = app().prefs().get("latest_necon_sid");
    }

    /**
     * Public, because dialogs in other packages reach the application through their activity.
     */
    public ApplicationClass app() {
        return (ApplicationClass) getApplication();
    }
}
