/*
 * A second air cleaner remote pad, with its own layout and a shorter button list: the factories
 * fill the fragment arguments, onCreate sets BUTTONS to seven ids, and onCreateView hands the
 * layout to the base class's onSetButtonsView and returns mRootView.
 */
package com.teltevex.necon.remocon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltevex.necon.R;

public class RemoconPad16AirCleanerHaan extends RemoconPad {
	
	public static RemoconPad16AirCleanerHaan newInstance(int rid, String name, int did) {
		RemoconPad16AirCleanerHaan pad = new RemoconPad16AirCleanerHaan();
		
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
	public static RemoconPad16AirCleanerHaan newInstance(int rid, String name, int did, String sid) {
		RemoconPad16AirCleanerHaan pad = new RemoconPad16AirCleanerHaan();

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
		
		// Seven ids; they share their names with the first seven in the other air cleaner pad but
		// are looked up in this pad's own layout.
		BUTTONS = new int[] {
				R.id.remocon_ac_button_1, R.id.remocon_ac_button_2, R.id.remocon_ac_button_3, R.id.remocon_ac_button_4, R.id.remocon_ac_button_5,
				R.id.remocon_ac_button_6, R.id.remocon_ac_button_7
		};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout passed here must contain every id in BUTTONS.
		onSetButtonsView(inflater, container, savedInstanceState, R.layout.remocon_16_air_cleaner_haan);

		return mRootView;
	}


}
