/*
 * Humidifier remote pad: the factories put the remote id, name, device id and optionally an SID
 * into the fragment arguments, onCreate fills BUTTONS with twelve humidifier button ids, and
 * onCreateView builds the screen through the base class's onSetButtonsView and returns its
 * mRootView.
 */
package com.teltevex.necon.remocon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltevex.necon.R;

public class RemoconPad17Humidifier extends RemoconPad {
	
	public static RemoconPad17Humidifier newInstance(int rid, String name, int did) {
		RemoconPad17Humidifier pad = new RemoconPad17Humidifier();
		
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
	public static RemoconPad17Humidifier newInstance(int rid, String name, int did, String sid) {
		RemoconPad17Humidifier pad = new RemoconPad17Humidifier();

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
		
		// Twelve ids, set in onCreate so they exist before onCreateView passes the layout to
		// onSetButtonsView.
		BUTTONS = new int[] {
				R.id.remocon_hum_button_1, R.id.remocon_hum_button_2, R.id.remocon_hum_button_3, R.id.remocon_hum_button_4, R.id.remocon_hum_button_5,
				R.id.remocon_hum_button_6, R.id.remocon_hum_button_7, R.id.remocon_hum_button_8, R.id.remocon_hum_button_9, R.id.remocon_hum_button_10,
				R.id.remocon_hum_button_11, R.id.remocon_hum_button_12
		};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The humidifier layout passed here must contain every id in BUTTONS.
		onSetButtonsView(inflater, container, savedInstanceState, R.layout.remocon_17_humidifier);

		return mRootView;
	}


}
