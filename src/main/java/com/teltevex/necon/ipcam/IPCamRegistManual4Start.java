/*
 * Shows the start screen of this wizard stage. Cancel returns to the previous step, and next calls
 * app().disconnectNecon() and then advances the wizard.
 */
package com.teltevex.necon.ipcam;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;

public class IPCamRegistManual4Start extends AbstractFragment implements OnClickListener {	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View root = inflater.inflate(R.layout.ipcam_regist_lan_1_start, container, false);
		
		Button button = (Button) root.findViewById(R.id.ipcam_regist_start_1_cancel);
		button.setOnClickListener(this);		
		button = (Button) root.findViewById(R.id.ipcam_regist_start_1_next);
		button.setOnClickListener(this);
		
		return root;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ipcam_regist_start_1_cancel:
			((IPCamRegistManual0Activity) getActivity()).setPrevStep();
			break;
		case R.id.ipcam_regist_start_1_next:
			// Called before setNextStep, so the disconnect call has returned before the next page
			// is selected.
			app().disconnectNecon();
			((IPCamRegistManual0Activity) getActivity()).setNextStep();
			break;
		}
	}
	
}
