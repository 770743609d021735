/*
 * First WPS step. Next advances to the choice page, and Cancel calls setPrevStep, which at step 0
 * finishes the activity with RESULT_FIRST_USER.
 */
package com.teltevex.necon.necon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;

public class NeconRegistWPS1Reset extends AbstractFragment implements View.OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container,savedInstanceState);
		
		View view = inflater.inflate(R.layout.necon_regist_wps_1_reset, container, false);
		((Button) view.findViewById(R.id.necon_regist_wps_1_cancel)).setOnClickListener(this);
		((Button) view.findViewById(R.id.necon_regist_wps_1_next)).setOnClickListener(this);
		
        return view;
    }
	
	@Override
	public void onClick(View v) {
		// Both buttons only call the activity's step methods; this page keeps no state of its own.
		switch (v.getId()) {
		case R.id.necon_regist_wps_1_cancel:
			((NeconRegistWPS0Activity)getActivity()).setPrevStep();
			break;
		case R.id.necon_regist_wps_1_next:
			((NeconRegistWPS0Activity)getActivity()).setNextStep();
			break;
		}
	}
}
