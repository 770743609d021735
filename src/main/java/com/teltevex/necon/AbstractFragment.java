/*
 * Base fragment that turns on options menus at creation and caches the application, user ID and
 * latest SID for subclasses. mSID starts as an empty string until onCreate reads it from
 * preferences.
 */
package com.teltevex.necon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

public class AbstractFragment extends Fragment {
	protected final String TAG = getClass().getSimpleName();

	protected ApplicationClass mAC;

	protected String mUID;
	protected String mSID = "";

	public InputMethodManager imm;

	public AbstractFragment() {

	}

	public static AbstractFragment newInstance() {
		return new AbstractFragment();
	}

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		Log.d(TAG, "call Fragment::onCreate");
		setHasOptionsMenu(true);
		// app() returns this field, so it is null until onCreate runs, and the next two lines
		// depend on it being set first.
		mAC = (ApplicationClass) getActivity().getApplication();
		mUID = app().prefs().get("uid");
		mSID = app().prefs().get("latest_necon_sid");

	}

	protected ApplicationClass app() {
		return mAC;
	}

	public void referesh() {

	}

}
