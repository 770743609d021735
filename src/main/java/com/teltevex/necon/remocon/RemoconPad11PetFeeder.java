/*
 * Nine-button pet feeder remote. For device ids above 100000 it reads a sensor tag from the
 * remote, and disables every button when preferences hold no name for that sensor. It sends button
 * data as a pet feeder command through the app connection. Its result broadcast is listened for
 * from onResume to onPause.
 */
package com.teltevex.necon.remocon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.teltevex.necon.R;

public class RemoconPad11PetFeeder extends RemoconPad {
	/**
	 * Hides the progress dialog that sensorDataSend opened. Any RESULT other than "00", a missing
	 * extra included, shows the failure toast.
	 */
	protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("com.teltevex.necon.ACTION_ZIGBEE_PET_FEEDER")) {
				app().dismissDialog();
				String result = intent.getStringExtra("RESULT");
				if(!"00".equals(result)) {
					app().showToast(context, R.string.the_task_failed_desc);
				}
			}
		};
	};
	private String mSensorID;
	
	public RemoconPad11PetFeeder() {
		super();
	}
	
	public static RemoconPad11PetFeeder newInstance(int rid, String rname, int did) {
		RemoconPad11PetFeeder remoconPad = new RemoconPad11PetFeeder();
		Bundle args = new Bundle();
		args.putInt("RID", rid);
		args.putString("NAME", rname);
		args.putInt("RDID", did);
		remoconPad.setArguments(args);
		return remoconPad;
	}
	public static RemoconPad11PetFeeder newInstance(int rid, String rname, int did,
			String serial) {
		RemoconPad11PetFeeder remoconPad = new RemoconPad11PetFeeder();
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
				R.id.remocon_pet_feeder_button_1,
				R.id.remocon_pet_feeder_button_2,
				R.id.remocon_pet_feeder_button_3,
				R.id.remocon_pet_feeder_button_4,
				R.id.remocon_pet_feeder_button_5,
				R.id.remocon_pet_feeder_button_6,
				R.id.remocon_pet_feeder_button_7,
				R.id.remocon_pet_feeder_button_8,
				R.id.remocon_pet_feeder_button_9
		};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// mSensorID is read here because sensorNormalCheck and sensorDataSend both build on it.
		if(mDID>100000) {
			setSensorID(app().remoconManager().getSensorRemoteTag(mRID));
		}
		onSetButtonsView(inflater, container, savedInstanceState, R.layout.remocon_11_pet_feeder);
		return mRootView;
	}
	
	private void setSensorID(String id) {
		mSensorID = id;
	}
	
	@Override
	protected void addButtonAction() {
		super.addButtonAction();
		if(mDID>100000) {
			sensorNormalCheck();
		}
	}
	
	
	/**
	 * Looks up "REMOTE_SENSOR_" plus the sensor id. A missing or "0" value dims all nine buttons
	 * and removes their click and long-click listeners; the caller ignores the returned flag.
	 */
	private boolean sensorNormalCheck() {
		String sensorName = app().prefs().get("REMOTE_SENSOR_"+mSensorID, "0");
		if(sensorName.equals("0")) {
			for(int id: BUTTONS) {
				((Button)mRootView.findViewById(id)).setAlpha(BUTTON_DISABLE_ALPHA);
				((Button)mRootView.findViewById(id)).setOnClickListener(null);
				((Button)mRootView.findViewById(id)).setOnLongClickListener(null);
			}
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	protected void sensorDataSend(String data) {
		// When there is no connection, only a connect is started; this data is not sent or kept.
		if(app().isConnected()) {
			app().showProgressDialog(getActivity(), null, true);
			app().send( app().neconJNI().zigbeePetFeeder(mSensorID, data, mUID) );
		} else {
			app().connectNecon(getActivity());
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(mDID>100000) {
			getActivity().registerReceiver(mReceiver, new IntentFilter("com.teltevex.necon.ACTION_ZIGBEE_PET_FEEDER"));
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Matches the registration in onResume under the same device-id condition.
		if(mDID>100000) {
			getActivity().unregisterReceiver(mReceiver);
		}
	}
}
