/*
 * Provides the curtain remote pad fragment. onCreate sets BUTTONS to four curtain button ids.
 * onCreateView, which runs later, passes the curtain layout to the shared onSetButtonsView and
 * returns the base class's mRootView.
 */
package com.teltevex.necon.remocon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltevex.necon.R;

public class RemoconPad8Curtain extends RemoconPad {
	/**
	 * Saves rid, rname and did in the argument Bundle. The overload below also saves sid under
	 * SID.
	 */
	public static RemoconPad8Curtain newInstance(int rid,String rname, int did) {
		RemoconPad8Curtain fragment = new RemoconPad8Curtain();
		Bundle args = new Bundle();
		args.putInt("RID", rid);
		args.putString("NAME", rname);
		args.putInt("RDID", did);
		fragment.setArguments(args);
		return fragment;
	}
	public static RemoconPad8Curtain newInstance(int rid,String rname, int did,String sid) {
		RemoconPad8Curtain fragment = new RemoconPad8Curtain();
		Bundle args = new Bundle();
		args.putInt("RID", rid);
		args.putString("NAME", rname);
		args.putInt("RDID", did);
		args.putString("SID", sid);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Assigned after super.onCreate, so this four-id array replaces any earlier value of
		// BUTTONS.
		BUTTONS = new int[]{R.id.remocon_curtain_button_1, R.id.remocon_curtain_button_2,
							R.id.remocon_curtain_button_3, R.id.remocon_curtain_button_4};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		onSetButtonsView(inflater, container, savedInstanceState, R.layout.remocon_8_curtain);
		return mRootView;
	}
}
