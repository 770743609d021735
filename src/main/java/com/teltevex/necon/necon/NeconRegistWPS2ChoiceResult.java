/*
 * Lets the user pick the outcome they observed during WPS setup, stores the matching result code
 * in the parent activity and chooses where the wizard goes next. Choices 1 to 4 record a failure
 * or registered code and jump straight to the finish page. Choice 5 records SUCCESS but advances
 * only one page. Prev returns to the reset page.
 */
package com.teltevex.necon.necon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;

public class NeconRegistWPS2ChoiceResult extends AbstractFragment implements View.OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container,savedInstanceState);
		
		View view = inflater.inflate(R.layout.necon_regist_wps_2_choice_result, container, false);
		((Button) view.findViewById(R.id.necon_regist_wps_choice1)).setOnClickListener(this);
		((Button) view.findViewById(R.id.necon_regist_wps_choice2)).setOnClickListener(this);
		((Button) view.findViewById(R.id.necon_regist_wps_choice3)).setOnClickListener(this);
		((Button) view.findViewById(R.id.necon_regist_wps_choice4)).setOnClickListener(this);
		((Button) view.findViewById(R.id.necon_regist_wps_choice5)).setOnClickListener(this);
		((Button) view.findViewById(R.id.necon_regist_wps_2_prev)).setOnClickListener(this);
		
        return view;
    }
	
	@Override
	public void onClick(View v) {
		// No choice here sets INSTALL_RESULT_LOCAL; the five buttons cover the other five codes.
		switch (v.getId()) {
		case R.id.necon_regist_wps_2_prev:
			((NeconRegistWPS0Activity)getActivity()).setPrevStep();
			break;
		// setLatestStep skips the finding page, so these outcomes go straight from here to the
		// finish page at index 3.
		case R.id.necon_regist_wps_choice1:
			((NeconRegistWPS0Activity)getActivity()).setInstallResult(NeconRegistWPS0Activity.INSTALL_RESULT_AP_CONNECT_FAIL);
			((NeconRegistWPS0Activity)getActivity()).setLatestStep();
			break;
		case R.id.necon_regist_wps_choice2:
			((NeconRegistWPS0Activity)getActivity()).setInstallResult(NeconRegistWPS0Activity.INSTALL_RESULT_UPNP);
			((NeconRegistWPS0Activity)getActivity()).setLatestStep();
			break;
		case R.id.necon_regist_wps_choice3:
			((NeconRegistWPS0Activity)getActivity()).setInstallResult(NeconRegistWPS0Activity.INSTALL_RESULT_SERVER_CONNECT_FAIL);
			((NeconRegistWPS0Activity)getActivity()).setLatestStep();
			break;
		case R.id.necon_regist_wps_choice4:
			((NeconRegistWPS0Activity)getActivity()).setInstallResult(NeconRegistWPS0Activity.INSTALL_RESULT_REGISTERED);
			((NeconRegistWPS0Activity)getActivity()).setLatestStep();
			break;
		// From index 1, setNextStep moves to index 2, the finding page, rather than to the finish
		// page like the other choices.
		case R.id.necon_regist_wps_choice5:
			((NeconRegistWPS0Activity)getActivity()).setInstallResult(NeconRegistWPS0Activity.INSTALL_RESULT_SUCCESS);
			((NeconRegistWPS0Activity)getActivity()).setNextStep();
			break;
		}
	}
}
