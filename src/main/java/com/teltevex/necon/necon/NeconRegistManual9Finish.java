/*
 * Shows a title and description chosen from the install result stored in the parent activity, and
 * its Next button ends the wizard through completeStep. The text is refreshed in onResume and
 * again whenever the page becomes visible. This matters because the pager can create and resume
 * this page before the result has been set.
 */
package com.teltevex.necon.necon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;

public class NeconRegistManual9Finish extends AbstractFragment implements View.OnClickListener {
	private TextView mTitle, mDesc;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container,savedInstanceState);
		View view = inflater.inflate(R.layout.necon_regist_ap_7_result, container, false);
		((Button) view.findViewById(R.id.necon_regist_ap_7_next)).setOnClickListener(this);
        mTitle = (TextView)view.findViewById(R.id.necon_regist_ap_7_title);
        mDesc = (TextView)view.findViewById(R.id.necon_regist_ap_7_desc);
        return view;
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.necon_regist_ap_7_next:
			((NeconRegistManual0Activity)getActivity()).completeStep();
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// When the pager builds this page ahead of time, the result may still be 0 here, and that
		// gives blank text until the page is shown.
		showResult(((NeconRegistManual0Activity)getActivity()).getInstallResult());
	}
	
    private void showResult(int installResult) {
    	// Empty defaults mean a result that matches no case, such as 0 before any step sets one,
    	// blanks both views.
    	String title = "", desc = "";
    	// Each of the six result codes picks a colour-named string pair: AP fail red, UPnP orange,
    	// server fail yellow, registered sky, local blue and success green.
    	switch (installResult) {
    	case NeconRegistManual0Activity.INSTALL_RESULT_AP_CONNECT_FAIL:
    		title  = getString(R.string.necon_install_result_red);
    		desc = getString(R.string.necon_install_result_red_desc);
    		break;
    	case NeconRegistManual0Activity.INSTALL_RESULT_UPNP:
    		title  = getString(R.string.necon_install_result_orange);
    		desc = getString(R.string.necon_install_result_orange_desc);
    		break;
    	case NeconRegistManual0Activity.INSTALL_RESULT_SERVER_CONNECT_FAIL:
    		title  = getString(R.string.necon_install_result_yellow);
    		desc = getString(R.string.necon_install_result_yellow_desc);
    		break;
    	case NeconRegistManual0Activity.INSTALL_RESULT_REGISTERED:
    		title  = getString(R.string.necon_install_result_sky);
    		desc = getString(R.string.necon_install_result_sky_desc);
    		break;
    	case NeconRegistManual0Activity.INSTALL_RESULT_LOCAL:
    		title  = getString(R.string.necon_install_result_blue);
    		desc = getString(R.string.necon_install_result_blue_desc);
    		break;
    	case NeconRegistManual0Activity.INSTALL_RESULT_SUCCESS:
    		title  = getString(R.string.necon_install_result_green);
    		desc = getString(R.string.necon_install_result_green_desc);
    		break;
    	}
    	mTitle.setText(title);
    	mDesc.setText(desc);
    }
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		// The result is shown again on entry because it was set by an earlier step, possibly after
		// onResume had already run.
		if (isVisible()) {
			if (isVisibleToUser) { // In
				MLog.d("진입!!!!");
				showResult(((NeconRegistManual0Activity)getActivity()).getInstallResult());
			} else { // Out
				MLog.d("탈출!!!!");
			}
		}
	}
}
