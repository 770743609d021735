/*
 * A yes/no wizard step: "no" sends the hosting NeconRegistAP0Activity back one step and "yes"
 * forward one step, with no state kept in the fragment. The question itself comes from the
 * inflated layout.
 */
package com.teltevex.necon.necon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;

public class NeconRegistAP2isBlue extends AbstractFragment implements View.OnClickListener{

    @Override    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    }
					

    @Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
    	
    	View v = inflater.inflate(R.layout.necon_regist_ap_2_isblue, container, false);

    	//버튼 리스너 등록
		((Button)v.findViewById(R.id.necon_regist_ap_2_no)).setOnClickListener(this);
		((Button)v.findViewById(R.id.necon_regist_ap_2_yes)).setOnClickListener(this);
		
        return v;
    }
    
    
    @Override 
    public void onClick(View v) {
    	// Clicks from views other than the two registered buttons fall through with no effect.
    	int id = v.getId();
    	if (id == R.id.necon_regist_ap_2_no) {
    		((NeconRegistAP0Activity)getActivity()).setPrevStep();
    	} else if (id == R.id.necon_regist_ap_2_yes) {
    		((NeconRegistAP0Activity)getActivity()).setNextStep();
    	}
    }
}
