/*
 * Base dialog fragment that turns on options menus at creation and caches the user ID and latest
 * SID from app preferences for subclasses. app() resolves the application through the host
 * activity, so it needs an attached activity.
 */
package com.teltevex.necon;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

public class AbstractDialogFragment extends DialogFragment {
  protected final String TAG = getClass().getSimpleName();

  protected String mUID, mSID;


  @Override
  public void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
    Log.d(TAG, "DialogFragment::onCreate");
		setHasOptionsMenu(true);

    mUID = app().prefs().get("uid");
    mSID = app().prefs().get("latest_necon_sid");
  }

  protected ApplicationClass app() {
    return (ApplicationClass) getActivity().getApplication();
  }

  public void referesh() {

  }

  protected boolean isNeconConnected() {
    return app().isConnected();
  }


}
