/*
 * Air cleaner remote pad: the factories put the remote id, name, device id and optionally an SID
 * into the fragment arguments, onCreate fills BUTTONS with thirteen button ids, and onCreateView
 * builds the screen through the base class's onSetButtonsView and returns its mRootView.
 */
package com.teltevex.necon.remocon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltevex.necon.R;

public class RemoconPad16AirCleaner extends RemoconPad {
	
	public static RemoconPad16AirCleaner newInstance(int rid, String name, int did) {
		RemoconPad16AirCleaner pad = new RemoconPad16AirCleaner();
		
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
	public static RemoconPad16AirCleaner newInstance(int rid, String name, int did, String sid) {
		RemoconPad16AirCleaner pad = new RemoconPad16AirCleaner();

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
		
		// Thirteen ids from the air cleaner layout, set in onCreate so they are in place before
		// onCreateView calls onSetButtonsView.
		BUTTONS = new int[] {
				R.id.remocon_ac_button_1, R.id.remocon_ac_button_2, R.id.remocon_ac_button_3, R.id.remocon_ac_button_4, R.id.remocon_ac_button_5,
				R.id.remocon_ac_button_6, R.id.remocon_ac_button_7, R.id.remocon_ac_button_8, R.id.remocon_ac_button_9, R.id.remocon_ac_button_10,
				R.id.remocon_ac_button_11, R.id.remocon_ac_button_12, R.id.remocon_ac_button_13
		};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout id passed here must contain every id listed in BUTTONS.
		onSetButtonsView(inflater, container, savedInstanceState, R.layout.remocon_16_air_cleaner);

		return mRootView;
	}


}
