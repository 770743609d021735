/*
 * Builds a one-button door lock remote pad as a fragment. onCreateView nests the door lock button
 * layout inside the shared scrolling container and adds a hidden menu panel over the root. A tap
 * on the button calls send, which sends the native open command if the app is connected and
 * otherwise only starts a connection. A long press shows the hidden panel, and both panel buttons
 * hide it again.
 */
package com.teltevex.necon.remocon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.teltevex.necon.R;

public class RemoconPad6DoorLock extends RemoconPad {
	public static final String DOORLOCK_NAME = "DoorLock";
	public static final String IRCODE_OPEN = "MDOOROPENEND";
	public static final String IRCODE_SET = "MDOORSETEND";
	public static final String BUTTON_TAG = "DOORLOCK_OPEN";
	
	/**
	 * Stores rid, rname and did in the fragment's argument Bundle under the keys RID, NAME and
	 * RDID, so the values are kept when the system recreates the fragment.
	 */
	public static RemoconPad6DoorLock newInstance(int rid,String rname, int did) {
		RemoconPad6DoorLock fragment = new RemoconPad6DoorLock();
		Bundle args = new Bundle();
		args.putInt("RID", rid);
		args.putString("NAME", rname);
		args.putInt("RDID", did);
		fragment.setArguments(args);
		return fragment;
	}
	/**
	 * Same as the three-argument factory, but also stores sid under the key SID.
	 */
	public static RemoconPad6DoorLock newInstance(int rid,String rname, int did,String sid) {
		RemoconPad6DoorLock fragment = new RemoconPad6DoorLock();
		Bundle args = new Bundle();
		args.putInt("RID", rid);
		args.putString("NAME", rname);
		args.putInt("RDID", did);
		args.putString("SID", sid);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {		
		
		mRootView = inflater.inflate(R.layout.remocon_buttons, container, false);
		mScrollView = (ScrollView)mRootView.findViewById(R.id.remocon_buttons_scrollview);
		// The scroll view is passed only so its layout params are applied (attachToRoot is false),
		// and the next line attaches the result explicitly.
		mButtons = (LinearLayout)inflater.inflate(R.layout.remocon_6_doorlock, mScrollView, false);
		mScrollView.addView(mButtons);		
		
		// 버튼 클릭 리스너
		Button btn = (Button)mButtons.findViewById(R.id.remocon_door_button_1);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send(v);
			}
		});
		// Returning true consumes the long press, so the same gesture does not also fire the click
		// listener and send the open command.
		btn.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				showMenuPanel(true);
				return true;
			}
		});
		
		// The cast requires the root of remocon_buttons to be a RelativeLayout, or a
		// ClassCastException is thrown here.
		mMenuPanel = inflater.inflate(R.layout.remocon_hidden_panel_doorlock, (RelativeLayout)mRootView, false);
		((RelativeLayout)mRootView).addView(mMenuPanel);
		
		Button btnPairing = (Button)mMenuPanel.findViewById(R.id.remocon_hidden_button_pairing);
		btnPairing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenuPanel(false);
			}
		});
		Button btnExit = (Button)mMenuPanel.findViewById(R.id.remocon_hidden_button_exit);
		btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenuPanel(false);
			}
		});
		
		// The panel stays out of layout until a long press on the door button shows it.
		mMenuPanel.setVisibility(View.GONE);
		
		return mRootView;
	}
	
	public void send(View v){
		// When disconnected, nothing is queued: the tap only starts a connection, so the user must
		// tap again once connected.
		if(app().isConnected()) {
			app().vibrator().vibrate(VIBRATE_DELAY);
			app().send(app().neconJNI().doorlockOpen());
		} else {
			app().connectNecon(getActivity());
		}
	}
}
