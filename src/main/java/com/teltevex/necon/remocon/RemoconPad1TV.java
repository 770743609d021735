/*
 * TV remote pad, the largest of these button lists: the two factories put the remote id, name,
 * device id and optionally an SID into the fragment arguments, and onCreate sets BUTTONS to
 * thirty-one TV button ids. onCreateView then gives the TV layout to the base class's
 * onSetButtonsView and returns the mRootView that the base class holds.
 */
package com.teltevex.necon.remocon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltevex.necon.R;

public class RemoconPad1TV extends RemoconPad {
	
	/**
	 * Stores the remote id under "RID", the name under "NAME" and the device id under "RDID".
	 */
	public static RemoconPad1TV newInstance(int rid, String name, int did) {
		RemoconPad1TV pad = new RemoconPad1TV();
		
		Bundle bundle = new Bundle();
		bundle.putInt("RID", rid);
		bundle.putString("NAME", name);
		bundle.putInt("RDID", did);
		pad.setArguments(bundle);
		
		return pad;
	}

	/**
	 * Stores the same three keys as the other factory, plus an SID string under "SID".
	 */
	public static RemoconPad1TV newInstance(int rid, String name, int did, String sid) {
		RemoconPad1TV pad = new RemoconPad1TV();

		Bundle bundle = new Bundle();
		bundle.putInt("RID", rid);
		bundle.putString("NAME", name);
		bundle.putInt("RDID", did);
		bundle.putString("SID", sid);
		pad.setArguments(bundle);

		return pad;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Thirty-one ids, numbered 1 to 31 in order, set in onCreate so they are in place before
		// onCreateView calls onSetButtonsView.
		BUTTONS = new int[] {
				R.id.remocon_tv_button_1, R.id.remocon_tv_button_2, R.id.remocon_tv_button_3, R.id.remocon_tv_button_4,
				R.id.remocon_tv_button_5, R.id.remocon_tv_button_6, R.id.remocon_tv_button_7, R.id.remocon_tv_button_8,
				R.id.remocon_tv_button_9, R.id.remocon_tv_button_10, R.id.remocon_tv_button_11, R.id.remocon_tv_button_12,
				R.id.remocon_tv_button_13, R.id.remocon_tv_button_14, R.id.remocon_tv_button_15, R.id.remocon_tv_button_16,
				R.id.remocon_tv_button_17, R.id.remocon_tv_button_18, R.id.remocon_tv_button_19, R.id.remocon_tv_button_20,
				R.id.remocon_tv_button_21, R.id.remocon_tv_button_22, R.id.remocon_tv_button_23, R.id.remocon_tv_button_24,
				R.id.remocon_tv_button_25, R.id.remocon_tv_button_26, R.id.remocon_tv_button_27, R.id.remocon_tv_button_28,
				R.id.remocon_tv_button_29, R.id.remocon_tv_button_30, R.id.remocon_tv_button_31
		};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The TV layout passed here must contain every id in BUTTONS.
		onSetButtonsView(inflater, container, savedInstanceState, R.layout.remocon_1_tv);

		return mRootView;
	}

}
