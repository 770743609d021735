/*
 * Asks a yes/no question: No returns the hosting NeconRegistManual0Activity to its previous step
 * and Yes advances it to the next.
 */
package com.teltevex.necon.necon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;

public class NeconRegistManual5isBlue extends AbstractFragment implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.necon_regist_ap_2_isblue, container, false);
        ((Button)v.findViewById(R.id.necon_regist_ap_2_no)).setOnClickListener(this);
        ((Button)v.findViewById(R.id.necon_regist_ap_2_yes)).setOnClickListener(this);

        return v;
    }


    @Override
    public void onClick(View v) {
    	// Each button only moves the wizard; the page keeps no state and reads no values, so
    	// nothing needs restoring when it is recreated.
    	switch(v.getId()) {
	        case R.id.necon_regist_ap_2_no: {
	            ((NeconRegistManual0Activity)getActivity()).setPrevStep();
	        }
	        break;
	        case R.id.necon_regist_ap_2_yes: {
	            ((NeconRegistManual0Activity)getActivity()).setNextStep();
	        }
	        break;
	    }
    }


}
