/*
 * Provides the electric light remote pad fragment. onCreate sets BUTTONS to six light button ids
 * before the view exists. onCreateView then gives the electric light layout to the shared
 * onSetButtonsView and returns the base class's mRootView, as the curtain and robot cleaner pads
 * do.
 */
package com.teltevex.necon.remocon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltevex.necon.R;

public class RemoconPad9ElectricLight extends RemoconPad {
	/**
	 * Stores rid, rname and did in the argument Bundle under RID, NAME and RDID. The four-argument
	 * overload also stores sid under SID.
	 */
	public static RemoconPad9ElectricLight newInstance(int rid,String rname, int did) {
		RemoconPad9ElectricLight fragment = new RemoconPad9ElectricLight();
		Bundle args = new Bundle();
		args.putInt("RID", rid);
		args.putString("NAME", rname);
		args.putInt("RDID", did);
		fragment.setArguments(args);
		return fragment;
	}
	public static RemoconPad9ElectricLight newInstance(int rid,String rname, int did,String sid) {
		RemoconPad9ElectricLight fragment = new RemoconPad9ElectricLight();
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
		
		// Six ids, set after super.onCreate so they replace any BUTTONS value left by the base
		// class.
		BUTTONS = new int[]{R.id.remocon_electric_light_button_1, R.id.remocon_electric_light_button_2,
							R.id.remocon_electric_light_button_3, R.id.remocon_electric_light_button_4,
							R.id.remocon_electric_light_button_5, R.id.remocon_electric_light_button_6};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		onSetButtonsView(inflater, container, savedInstanceState, R.layout.remocon_9_electric_light);
		return mRootView;
	}
}
