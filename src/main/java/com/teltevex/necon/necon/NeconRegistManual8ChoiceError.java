/*
 * Lets the user report which failure they saw after a registration attempt. The first two buttons
 * store the AP-connect or server-connect failure code in the parent activity and then advance one
 * step. Cancel shows an alert and finishes the activity instead.
 */
package com.teltevex.necon.necon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;

public class NeconRegistManual8ChoiceError extends AbstractFragment implements View.OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container,savedInstanceState);
		
		View view = inflater.inflate(R.layout.necon_regist_ap_6_choice_error, container, false);

		((Button) view.findViewById(R.id.necon_regist_ap_6_choice1)).setOnClickListener(this);
		((Button) view.findViewById(R.id.necon_regist_ap_6_choice2)).setOnClickListener(this);
		((Button) view.findViewById(R.id.necon_regist_ap_6_cancel)).setOnClickListener(this);
		
        return view;
    }
	
	@Override
	public void onClick(View v) {
		// Cancel returns early so setNextStep is not called on an activity that is finishing. The
		// two choices and any unknown id reach setNextStep below.
		switch (v.getId()) {
		case R.id.necon_regist_ap_6_choice1:
			((NeconRegistManual0Activity)getActivity()).setInstallResult(NeconRegistManual0Activity.INSTALL_RESULT_AP_CONNECT_FAIL);
			break;
		case R.id.necon_regist_ap_6_choice2:
			((NeconRegistManual0Activity)getActivity()).setInstallResult(NeconRegistManual0Activity.INSTALL_RESULT_SERVER_CONNECT_FAIL);
			break;
		case R.id.necon_regist_ap_6_cancel:
			app().showAlert(getActivity(), R.string.alert, R.string.failed_to_register);
			getActivity().finish();
			return;
		default:
			break;
		}
		((NeconRegistManual0Activity)getActivity()).setNextStep();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		isVisible();
	}
}
