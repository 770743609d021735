/*
 * Hosts a remote-control button pad as a fragment. Subclasses supply a button layout and the
 * BUTTONS id array, and onSetButtonsView inflates the pad, adds a hidden menu panel and wires the
 * listed buttons. A short click looks up the button's stored IR code through the remocon manager
 * and sends it, while device ids of 100000 and above take the sensor path. A long click selects a
 * button and opens the panel, where its code can be learned or deleted. Learning registers a
 * broadcast receiver and a 10-second timeout, and whichever fires first ends in
 * onStudyDataReceived.
 */
package com.teltevex.necon.remocon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;

public class RemoconPad extends AbstractFragment {
	
	/**
	 * Argument keys written by both factory methods and read back in onCreate.
	 */
	protected static final String RID = "RID";
	protected static final String RDID = "RDID";
	
	protected static final String REMOCON_NAME = "NAME";
	
	/**
	 * Vibration length in milliseconds for each press; the two alpha values mark buttons without
	 * and with a stored code.
	 */
	protected final int VIBRATE_DELAY = 70;
	protected final float BUTTON_DISABLE_ALPHA = 0.5f;
	protected final float BUTTON_ENABLE_ALPHA = 1.0f;
	/**
	 * A learned code counts as valid only when it is longer than this many characters.
	 */
	protected final int IR_MIN_LENGTH = 20;
	
	public static RemoconPad newInstance(int rid, String remocon_name,	int deviceid) {
		RemoconPad rp = new RemoconPad();
		Bundle args = new Bundle();
		args.putInt(RID, rid);
		args.putString(REMOCON_NAME, remocon_name);
		args.putInt(RDID, deviceid);
		rp.setArguments(args);
		return rp;
	}

	/**
	 * Same as the three-argument factory, plus an explicit SID that onCreate prefers over the last
	 * saved SID.
	 */
	public static RemoconPad newInstance(int rid, String remocon_name,	int deviceid, String sid) {
		RemoconPad rp = new RemoconPad();
		Bundle args = new Bundle();
		args.putInt(RID, rid);
		args.putString(REMOCON_NAME, remocon_name);
		args.putInt(RDID, deviceid);
		args.putString("SID", sid);
		rp.setArguments(args);
		return rp;
	}

	protected int mRID;
	protected int mDID;
	protected String mRname;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// With no arguments, getArguments() is null and the catch falls back to the name "nothing"
		// and device 0, leaving mRID at 0.
		try{
			Bundle args = getArguments();
			mRID = args.getInt(RID);
			mRname = args.getString(REMOCON_NAME);
			mDID = args.getInt(RDID);
			
		}catch (Exception e){
			MLog.i("no name and no device");
			mRname="nothing";
			mDID = 0;
		}
		MLog.w("==>mRname : " +mRname + " mRID : " +mRID + " mRDID : " +mDID);
		
		try{
			Bundle args = getArguments();
			mSID = args.getString("SID", "");
		}catch (Exception e){
			e.printStackTrace();			
		}
		// An empty or absent SID falls back to the last SID saved in preferences.
		if(mSID == null || mSID.isEmpty())
			mSID = app().prefs().get("latest_necon_sid");

		// Clicks start enabled so the first press goes through; both handlers are bound to the
		// thread running onCreate.
		mClickable = true;
		mClickableHandler = new Handler();
		mStudyHandler = new Handler();
		mMenuUp = AnimationUtils.loadAnimation(getActivity(), R.anim.remocon_bottom_menu_up);
		mMenuDown = AnimationUtils.loadAnimation(getActivity(), R.anim.remocon_bottom_menu_down);
	}
	
	protected View mRootView;
	protected ScrollView mScrollView;
	protected LinearLayout mButtons;
	/**
	 * Must be filled by the subclass before onSetButtonsView, because addButtonAction iterates it.
	 */
	protected int[] BUTTONS;
	/**
	 * Builds the shared frame, puts the subclass layout inside its scroll view, and adds the
	 * hidden panel last so it sits above the buttons.
	 */
	public View onSetButtonsView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layout_id) {
		mRootView = inflater.inflate(R.layout.remocon_buttons, container, false);
		
		//add custom buttons
		mScrollView = ((ScrollView)mRootView.findViewById(R.id.remocon_buttons_scrollview));
		mButtons = (LinearLayout) inflater.inflate(layout_id, mScrollView, false);
		mScrollView.addView(mButtons);
		
		//create hidden menu
		RelativeLayout p = ((RelativeLayout)mRootView);
		mMenuPanel = inflater.inflate(R.layout.remocon_hidden_panel, p, false);
		p.addView(mMenuPanel);
		addHiddenPanelAction();
		
		// Runs only after the custom layout is attached, since it looks up every id in mButtons.
		addButtonAction(); // add Click Event Listener
		
		MLog.i("탭? onSetButtonsView");
		
		//초기에 화면에 보이지 않도록 한다.
		mMenuPanel.setVisibility(View.GONE);
		
		return mRootView;
	}

	protected void addButtonAction() {
		for(int id : BUTTONS) {
			View btn = mButtons.findViewById(id);
			
			
			// Only device ids below 100000 get long-click learning and dimming of buttons with no
			// code; for higher ids every button just gets a click listener.
			if(mDID < 100000) { 
				btn.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						// The learning menu opens only when the host activity's simple class name
						// is MainActivity; the long click is consumed either way, so no short
						// click follows.
						if(getActivity().getClass().getSimpleName().equals("MainActivity"))
							RemoconPad.this.onLongClickRemoconButton(view);
						
						return true; //long-click event only
					}
				});
				
				String tag = tagCheck((String) btn.getTag());
				String ircode = app().remoconManager().getIrCode(this.mUID, this.mSID, this.mRname, tag);
				
				// When this preference holds "5910", the button is shown enabled whatever its
				// code; otherwise an empty code dims it, and the continue leaves it with no click
				// listener.
				if(app().prefs().get("REMCON_sat_RID").equals("5910")){
					btn.setAlpha(BUTTON_ENABLE_ALPHA);
				}else if(ircode.equals("")) {
					// buttons without a stored IR code stay dimmed and unclickable
					btn.setAlpha(BUTTON_DISABLE_ALPHA);
					continue;
				}
			}
			
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The device id is checked again at click time to choose between the IR and
					// sensor paths.
					if(mDID < 100000) { 
						RemoconPad.this.onClickRemoconButton((String) view.getTag());
					} else {
						RemoconPad.this.onClickSensorRemoconButton((String) view.getTag());
					}
				}
			});
		}
	}
	
	protected View mMenuPanel;
	protected Button mMenuPanelBtn;
	protected Animation mMenuUp, mMenuDown;
	
	private void addHiddenPanelAction() {
		Button exit = ((Button) mMenuPanel.findViewById(R.id.remocon_hidden_button_exit));
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				RemoconPad.this.showMenuPanel(false);
			}
		});
		
		Button study = ((Button) mMenuPanel.findViewById(R.id.remocon_hidden_button_study));
		study.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				RemoconPad.this.startStudy();
			}
		});

		Button delete = ((Button) mMenuPanel.findViewById(R.id.remocon_hidden_button_del));
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Removes the stored code for the selected button, then dims it and drops its
				// click listener so it matches the state of a button that never had a code.
				app().remoconManager().removeButtonByTag(mUID, mSID, mRname, tagCheck(mSelectedBtn.getTag().toString()));
				mSelectedBtn.setAlpha(BUTTON_DISABLE_ALPHA);
				mSelectedBtn.setOnClickListener(null);
				RemoconPad.this.showMenuPanel(false);
			}
		});
	}

	protected Handler mClickableHandler;
	protected final int mCLICK_DELAY = 100;
	protected boolean mClickable;	
	/**
	 * Re-enables clicks; it is posted 100 ms after each accepted press, so further presses inside
	 * that window are dropped.
	 */
	protected final Runnable mClickRunnable = new Runnable() {
		@Override
		public void run() {
			mClickable = true;
		}
	};
	
	public void onClickRemoconButton(String tag) { 
		if(!mClickable) return; //removes too-many-clicks, not so important
		
		mClickable = false;
		// Removing any pending runnable before posting keeps at most one re-enable queued.
		mClickableHandler.removeCallbacks(mClickRunnable);
		mClickableHandler.postDelayed(mClickRunnable, mCLICK_DELAY);
		
		app().vibrator().vibrate(VIBRATE_DELAY);
		MLog.i("IR Send:"+mRname+":"+tag); 
		
		// While disconnected the press is not queued; it only starts a connection attempt.
		if(app().isConnected()) {
			tag=tagCheck(tag);
			String ircode = app().remoconManager().getIrCode(this.mUID, this.mSID, this.mRname, tag);
			
			MLog.i("==> 리모컨 이름 : " +mRname + "    Tag : " +tag +"    irCode : " +ircode);
			
			app().send(app().neconJNI().iR(wrapIR(ircode)));
		} else {
			app().connectNecon(getActivity());
		}
	}
	
	/**
	 * Cuts a button tag at its last "+". Pad devices keep the part before it, so "A3801+3+30"
	 * becomes "A3801+3"; sensor devices keep the part after it, giving "30". A tag without "+"
	 * comes back unchanged.
	 */
	public String tagCheck(String tag){
		int index = tag.lastIndexOf("+");
		if(index != -1){
			if(mDID < 100000){
				tag = tag.substring(0, index); //"A3801+3+30" ==> "A3801+3"
			}else{
				tag = tag.substring(index+1, tag.length()); // part after the last "+"
			}
		}
		return tag;
	}	
	
	public void onClickSensorRemoconButton(String tag) { 
		if(!mClickable) return; //removes too-many-clicks, not so important
		
		mClickable = false;
		mClickableHandler.removeCallbacks(mClickRunnable);
		mClickableHandler.postDelayed(mClickRunnable, mCLICK_DELAY);
		
		app().vibrator().vibrate(VIBRATE_DELAY);
		MLog.i("IR Send:"+mRname+":"+tag); 
		
		if(app().isConnected()) {
			// In sensor mode this yields the text after the last "+", which is empty when the tag
			// ends in "+".
			String value=tagCheck(tag);
			if(!value.equals("")){
				MLog.i(" Value : " +value);
				sensorDataSend(value);
			}else onClickRemoconButton(tag);
			
		} else {
			app().connectNecon(getActivity());
		}
	}	
	
	protected void sensorDataSend(String tag){

	}
	
	/**
	 * Prepares a stored code for sending. Commas are removed, then a leading "A" becomes "410" and
	 * a leading "B" becomes "420", so "A1,2" gives "41012". Codes with other first characters pass
	 * through unchanged. An empty code makes substring throw, and the catch returns "".
	 */
	protected String wrapIR(String ircode) {
		String ircode_out = ircode.replace(",", "");
		try {
			if(ircode_out.substring(0,1).equals("A")){
				ircode_out = "410"+ircode_out.substring(1);
			}else if(ircode_out.substring(0,1).equals("B")){
				ircode_out = "420"+ircode_out.substring(1);
			}
		}catch(Exception e) {
			ircode_out = "";
		}
		return ircode_out;
	}
	
	protected View mSelectedBtn;
	/**
	 * Remembers the pressed view so the panel's learn and delete actions know which button they
	 * act on.
	 */
	public void onLongClickRemoconButton(View view) {
		mSelectedBtn = view;
		MLog.i("LONG-CLICK NAME:"+mRname, "TAG:"+view.getTag());
		showMenuPanel(true);
	}
	
	/**
	 * Sets visibility and plays the matching slide animation; the panel is also hidden this way by
	 * the exit button and the delete action.
	 */
	public void showMenuPanel(boolean show) {
		if(show) {
			mMenuPanel.setVisibility(View.VISIBLE);
			mMenuPanel.startAnimation(mMenuUp);
			
		} else {
			mMenuPanel.setVisibility(View.GONE);
			mMenuPanel.startAnimation(mMenuDown);
			
		}
	}
	
	/**
	 * Saves the remote name and the raw, unstripped button tag to preferences, because
	 * onStudyDataReceived reads them back to decide where the learned code is stored.
	 */
	public void startStudy() {
		if(app().isConnected()) {
			IntentFilter studyFilter = new IntentFilter("com.teltevex.necon.ACTION_STUDY_IR");
			// From API 33 a dynamically registered receiver must declare whether it is exported;
			// this one is not, so only broadcasts from the app itself reach it.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				getActivity().registerReceiver(mReceiver, studyFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				getActivity().registerReceiver(mReceiver, studyFilter);
			}
			mStudyRegistered = true;
			app().prefs().put(getString(R.string.pref_remocon_studied_remocon_name), mRname);
			app().prefs().put(getString(R.string.pref_remocon_studied_button_tag), (String)mSelectedBtn.getTag());
			MLog.i("NAME:"+mRname, "TAG:"+mSelectedBtn.getTag());
			app().send(app().neconJNI().studyIR());
			app().showProgressDialog(getActivity(), getString(R.string.remocon_study_desc), false);
			// Arms the failure timeout; a broadcast arriving first cancels it in
			// onStudyDataReceived.
			mStudyHandler.postDelayed(mStudyRunnable, STUDY_DELAY);
			
			mMenuPanel.setVisibility(View.GONE);
			mMenuPanel.startAnimation(mMenuDown);
			
		} else {
			app().connectNecon(getActivity());
		}
	}
	
	protected final int STUDY_DELAY = 10000;
	protected Handler mStudyHandler;
	private boolean mStudyRegistered;
	
	@Override
	public void onDestroy() {
		// Cancels any pending timeout and, if learning is still running, unregisters the receiver
		// and closes the dialog so neither outlives the fragment.
		mStudyHandler.removeCallbacks(mStudyRunnable);
		if(mStudyRegistered) {
			mStudyRegistered = false;
			getActivity().unregisterReceiver(mReceiver);
			app().dismissDialog();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs when no broadcast arrives within STUDY_DELAY (10 s) and reports the learning as failed.
	 */
	protected Runnable mStudyRunnable = new Runnable() {
		@Override
		public void run() {
			mStudyRegistered = false;
			onStudyDataReceived(false, null);
		}
	};
	
	/**
	 * Shared end point for the receiver and the timeout. It cancels the timeout, unregisters the
	 * receiver and closes the dialog before the UI is updated.
	 */
	public void onStudyDataReceived(boolean result, String ircode) {
		mStudyHandler.removeCallbacks(mStudyRunnable);
		getActivity().unregisterReceiver(mReceiver);
		mStudyRegistered = false;
		app().dismissDialog();
		MLog.i("RESULT:"+result+" CODE:"+ircode);
		
		// Toasts and view changes are posted to the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(result) {
					String remocon = app().prefs().get(getString(R.string.pref_remocon_studied_remocon_name), null);
					String btn_tag = app().prefs().get(getString(R.string.pref_remocon_studied_button_tag), null);
					// The code is stored under the name and tag saved by startStudy. The selected
					// button is then enabled and given a click listener, so it works without
					// rebuilding the pad.
					int updated = app().remoconManager().updateIRCodeByTag(mUID,mSID, remocon,  mDID, "", btn_tag, 0, ircode);
					MLog.i("SUCCESS:"+mRname+" TAG:"+btn_tag+" BTN:"+mSelectedBtn.getTag()+" DB:"+updated);
					mSelectedBtn.setAlpha(BUTTON_ENABLE_ALPHA);
					
					mSelectedBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							RemoconPad.this.onClickRemoconButton((String)view.getTag());
						}
					});
					
					Toast.makeText(getActivity(), getString(R.string.code_learning_success), Toast.LENGTH_SHORT).show();
					
				} else {
					MLog.d("STUDY FAIL");
					Toast.makeText(getActivity(), getString(R.string.code_learning_fail), Toast.LENGTH_SHORT).show();
				}
			}
		});
	} 
	
	protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String ircode = intent.getExtras().getString("RESULT", "");
			// A result of 20 characters or fewer counts as a failure; this includes a missing
			// RESULT extra, which defaults to "".
			final boolean result = ircode.length() > IR_MIN_LENGTH ? true : false;
			mStudyRegistered = false;
			RemoconPad.this.onStudyDataReceived(result, ircode);
		}
	};
}
