/*
 * Provides the robot cleaner remote pad fragment. onCreate fills BUTTONS with seventeen button
 * ids. Because the fragment lifecycle runs onCreate before onCreateView, that array is already set
 * when onCreateView hands the robot cleaner layout to the shared onSetButtonsView. onCreateView
 * then returns the base class's mRootView.
 */
package com.teltevex.necon.remocon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltevex.necon.R;

public class RemoconPad7RobotCleaner extends RemoconPad {
	/**
	 * Puts rid, rname and did into the argument Bundle under RID, NAME and RDID. The four-argument
	 * overload below also adds sid under SID.
	 */
	public static RemoconPad7RobotCleaner newInstance(int rid,String rname, int did) {
		RemoconPad7RobotCleaner fragment = new RemoconPad7RobotCleaner();
		Bundle args = new Bundle();
		args.putInt("RID", rid);
		args.putString("NAME", rname);
		args.putInt("RDID", did);
		fragment.setArguments(args);
		return fragment;
	}
	public static RemoconPad7RobotCleaner newInstance(int rid,String rname, int did,String sid) {
		RemoconPad7RobotCleaner fragment = new RemoconPad7RobotCleaner();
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
		
		// Assigned after super.onCreate, so this array replaces whatever the base class may hold
		// in BUTTONS.
		BUTTONS = new int[]{R.id.remocon_robot_cleaner_button_1, R.id.remocon_robot_cleaner_button_2,
							R.id.remocon_robot_cleaner_button_3, R.id.remocon_robot_cleaner_button_4,
							R.id.remocon_robot_cleaner_button_5, R.id.remocon_robot_cleaner_button_6,
							R.id.remocon_robot_cleaner_button_7, R.id.remocon_robot_cleaner_button_8,
							R.id.remocon_robot_cleaner_button_9, R.id.remocon_robot_cleaner_button_10,
							R.id.remocon_robot_cleaner_button_11, R.id.remocon_robot_cleaner_button_12,
							R.id.remocon_robot_cleaner_button_13, R.id.remocon_robot_cleaner_button_14,
							R.id.remocon_robot_cleaner_button_15, R.id.remocon_robot_cleaner_button_16,
							R.id.remocon_robot_cleaner_button_17};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		onSetButtonsView(inflater, container, savedInstanceState, R.layout.remocon_7_robot_cleaner);
		return mRootView;
	}
}
