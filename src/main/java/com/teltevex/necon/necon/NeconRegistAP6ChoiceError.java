/*
 * Asks the user which failure happened after registration did not succeed. The two choice buttons
 * store INSTALL_RESULT_AP_CONNECT_FAIL or INSTALL_RESULT_SERVER_CONNECT_FAIL on the host activity
 * and move the wizard to the next page, which reads that result. Cancel shows an alert and closes
 * the activity.
 */
package com.teltevex.necon.necon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;

public class NeconRegistAP6ChoiceError extends AbstractFragment implements View.OnClickListener{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);		
		View root = inflater.inflate(R.layout.necon_regist_ap_6_choice_error, container, false);		
		((Button)(root.findViewById(R.id.necon_regist_ap_6_choice1))).setOnClickListener(this);
		((Button)(root.findViewById(R.id.necon_regist_ap_6_choice2))).setOnClickListener(this);
		((Button)(root.findViewById(R.id.necon_regist_ap_6_cancel))).setOnClickListener(this);
		return root;
	}
	
	@Override
	public void onClick(View v) {
		// Both choice cases break out of the switch and reach setNextStep below. The cancel case
		// returns early, so it never advances the wizard.
		switch(v.getId()){
		case R.id.necon_regist_ap_6_choice1:
			((NeconRegistAP0Activity)getActivity()).setInstallResult(NeconRegistAP0Activity.INSTALL_RESULT_AP_CONNECT_FAIL);
			break;
		case R.id.necon_regist_ap_6_choice2:
			((NeconRegistAP0Activity)getActivity()).setInstallResult(NeconRegistAP0Activity.INSTALL_RESULT_SERVER_CONNECT_FAIL);
			break;
		case R.id.necon_regist_ap_6_cancel:
			app().showAlert(getActivity(), R.string.alert, R.string.failed_to_register);
			// The activity finishes immediately after the alert is requested, without waiting for
			// the user to dismiss it.
			getActivity().finish();
			return;
		}
		((NeconRegistAP0Activity)getActivity()).setNextStep();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		this.isVisible();
	}
}
