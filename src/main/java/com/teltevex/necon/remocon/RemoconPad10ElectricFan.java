/*
 * Fan remote with a fixed layout: onCreate lists its five button ids in BUTTONS, and onCreateView
 * passes the fan layout to the shared onSetButtonsView. The fragment lifecycle runs onCreate
 * before onCreateView, so BUTTONS is filled before the view is built.
 */
package com.teltevex.necon.remocon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltevex.necon.R;

public class RemoconPad10ElectricFan extends RemoconPad {

	public RemoconPad10ElectricFan() {
		super();
	}
	
	/**
	 * Stores the remote id, name and device id as arguments; the second overload adds the serial
	 * under SID.
	 */
	public static RemoconPad10ElectricFan newInstance(int rid, String rname, int did) {
		RemoconPad10ElectricFan remoconPad = new RemoconPad10ElectricFan();
		Bundle args = new Bundle();
		args.putInt("RID", rid);
		args.putString("NAME", rname);
		args.putInt("RDID", did);
		remoconPad.setArguments(args);
		return remoconPad;
	}
	public static RemoconPad10ElectricFan newInstance(int rid, String rname, int did,
			String serial) {
		RemoconPad10ElectricFan remoconPad = new RemoconPad10ElectricFan();
		Bundle args = new Bundle();
		args.putInt("RID", rid);
		args.putString("NAME", rname);
		args.putInt("RDID", did);
		args.putString("SID", serial);
		remoconPad.setArguments(args);
		return remoconPad;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		BUTTONS = new int[] {
				R.id.remocon_electric_fan_button_1,
				R.id.remocon_electric_fan_button_2,
				R.id.remocon_electric_fan_button_3,
				R.id.remocon_electric_fan_button_4,
				R.id.remocon_electric_fan_button_5
		};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// onSetButtonsView sets mRootView, so the field can be returned straight after it.
		onSetButtonsView(inflater, container, savedInstanceState, R.layout.remocon_10_electric_fan);
		return mRootView;
	}
}
