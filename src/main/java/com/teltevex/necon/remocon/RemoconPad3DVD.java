/*
 * Sets up a DVD remote pad. It lists nineteen button ids and lets the inherited onSetButtonsView
 * build the view from the remocon_3_dvd layout.
 */
package com.teltevex.necon.remocon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltevex.necon.R;

public class RemoconPad3DVD extends RemoconPad {
	/**
	 * Stores rid, name and type as RID, NAME and RDID; the overload below also adds SID.
	 */
	public static RemoconPad3DVD newInstance(int rid, String name, int type) {
		RemoconPad3DVD f = new RemoconPad3DVD();
		Bundle args = new Bundle();
		args.putInt("RID", rid);
		args.putString("NAME", name);
		args.putInt("RDID", type);
		f.setArguments(args);
		return f;
	}

	public static RemoconPad3DVD newInstance(int rid, String name, int type, String sid) {
		RemoconPad3DVD f = new RemoconPad3DVD();
		Bundle args = new Bundle();
		args.putInt("RID", rid);
		args.putString("NAME", name);
		args.putInt("RDID", type);
		args.putString("SID", sid);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Unlike the other pads, BUTTONS is filled before super.onCreate, so it is already set
		// while that call runs.
		BUTTONS = new int[] {
				R.id.remocon_dvd_button_1, R.id.remocon_dvd_button_2, R.id.remocon_dvd_button_3,
				R.id.remocon_dvd_button_4, R.id.remocon_dvd_button_5, R.id.remocon_dvd_button_6,
				R.id.remocon_dvd_button_7, R.id.remocon_dvd_button_8, R.id.remocon_dvd_button_9,
				R.id.remocon_dvd_button_10, R.id.remocon_dvd_button_11, R.id.remocon_dvd_button_12,
				R.id.remocon_dvd_button_13, R.id.remocon_dvd_button_14, R.id.remocon_dvd_button_15,
				R.id.remocon_dvd_button_16, R.id.remocon_dvd_button_17, R.id.remocon_dvd_button_18,
				R.id.remocon_dvd_button_19, };
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inherited helper fills mRootView, which is returned once it is ready.
		onSetButtonsView(inflater, container, savedInstanceState, R.layout.remocon_3_dvd);
		return mRootView;
	}
}
