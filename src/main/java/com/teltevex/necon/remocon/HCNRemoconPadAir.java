/*
 * Drives an air-conditioner remote screen. onCreateView restores temperature, fan speed, swing and
 * mode from Prefs, inflates the layout, applies the power state through setPannel and draws
 * everything else through updateDisplay. Presses on the power and temperature buttons first go to
 * onClickRemoconAirButton, which updates, saves and redraws the state, and then send a fixed IR
 * string through wrapIR and the app's JNI bridge. setPannel has to run before updateDisplay,
 * because updateDisplay reads the info panel's alpha to tell whether power is on.
 */
package com.teltevex.necon.remocon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Prefs;
import com.teltevex.necon.util.Utils;

import java.util.ArrayList;

public class HCNRemoconPadAir extends RemoconPad{

	/**
	 * Label tables indexed by mWindPower, mWindDirection and mWindMode. Each table's length sets
	 * where its counter wraps to 0: WIND_MODE has four entries, so mode 3 advances to 0.
	 */
	public static String[] WIND_POWER = {"AUTO", "SMALL", "MEDIUM", "LARGE" };
	public static String[] WIND_DIRECTION = {"STOP", "UPDOWN" };
	public static String[] WIND_MODE = {"HITTER", "DEHUMIDIFY", "COOL", "WIND" };

	/**
	 * One drawable per fan speed, in the same order as WIND_POWER, so index 2 (MEDIUM) shows
	 * re_air_wind_med.
	 */
	private int[] WIND_POWER_ID = {
			R.drawable.re_air_wind_auto,
			R.drawable.re_air_wind_small,
			R.drawable.re_air_wind_med,
			R.drawable.re_air_wind_large};


	/**
	 * The power flag is not saved; onCreateView resets it to false each time the view is built.
	 */
	private boolean mPower;
	private int mTemp;
	private int mWindPower;
	private int mWindDirection;
	/**
	 * Mode index from 0 to 3. It picks the checkbox from mCBS, whose order is heat, dry, cool,
	 * fan.
	 */
	private int mWindMode;
	

	private CheckBox mHeatCB;
	private CheckBox mCoolCB;
	private CheckBox mDryCB;
	private CheckBox mFanCB;


	private TextView mTempText;
	private ImageView mWindDirectionView;
	private ImageView mWindPowView;

	private Button mTempUp;
	private Button mTempDown;

	private LinearLayout mInfoPannel;

	private ArrayList<CheckBox> mCBS;
	/**
	 * Built in onCreateView. The click handler reuses it, so its writes go to the same keys the
	 * view read at startup.
	 */
	private String mAdditionKey;

	/**
	 * Stores the flag only; nothing is redrawn until setPannel or updateDisplay runs.
	 */
	public void setPower(boolean pow){
		mPower = pow;
	}
	public void setTemp(int temp){
		mTemp = temp;
	}

	/**
	 * Packs the remote id, name and device id into the arguments Bundle, which Android keeps when
	 * the fragment is recreated. The overload below also adds SID.
	 */
	public static HCNRemoconPadAir newInstance(int rid, String RName, int RDID){
		HCNRemoconPadAir fragment = new HCNRemoconPadAir();
		Bundle args = new Bundle();
		args.putInt("RID", rid);
		args.putString("NAME", RName);
		args.putInt("RDID", RDID);
		fragment.setArguments(args);
		return fragment;
	}
	public static HCNRemoconPadAir newInstance(int rid, String RName, int RDID, String SID){
		HCNRemoconPadAir fragment = new HCNRemoconPadAir();
		Bundle args = new Bundle();
		args.putInt("RID", rid);
		args.putString("NAME", RName);
		args.putInt("RDID", RDID);
		args.putString("SID", SID);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Ids of the three buttons this pad owns. onCreateView dims each of them, which relies on
		// onCreate having run first in the fragment lifecycle.
		BUTTONS = new int[]{ 
				R.id.remocon_air_power,
				R.id.remocon_air_temp_down,
				R.id.remocon_air_temp_up
		};


	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mPower = false;

		// Preference keys are suffixed per user, device and remocon name
		mAdditionKey = mUID.concat(mSID).concat(mRname);
		// When nothing is stored, values fall back to 22 degrees and index 0 for the rest: AUTO
		// fan, STOP swing and the first mode.
		mTemp =  Prefs.getInstance().get(getString(R.string.pref_remocon_air_temp)+mAdditionKey, 22);
		mWindPower =  Prefs.getInstance().get(getString(R.string.pref_remocon_air_wind_pow)+mAdditionKey, 0);
		mWindDirection =  Prefs.getInstance().get(getString(R.string.pref_remocon_air_wind_dir)+mAdditionKey, 0);
		mWindMode =  Prefs.getInstance().get(getString(R.string.pref_remocon_air_mode)+mAdditionKey, 0);


		mRootView = inflater.inflate(R.layout.hcn_lock_air_remocon, container, false);

		mHeatCB = (CheckBox)mRootView.findViewById(R.id.remocon_air_heat_cb);
		mDryCB = (CheckBox)mRootView.findViewById(R.id.remocon_air_dry_cb);
		mCoolCB = (CheckBox)mRootView.findViewById(R.id.remocon_air_cool_cb);
		mFanCB = (CheckBox)mRootView.findViewById(R.id.remocon_air_fan_cb);
		mTempText = (TextView)mRootView.findViewById(R.id.remocon_air_temp_text);


		mWindDirectionView = (ImageView)mRootView.findViewById(R.id.remocon_air_wind_direction);
		mWindPowView   = (ImageView)mRootView.findViewById(R.id.remocon_air_wind_pow);

		mTempUp = (Button)mRootView.findViewById(R.id.remocon_air_temp_up);
		mTempDown = (Button)mRootView.findViewById(R.id.remocon_air_temp_down);

		mInfoPannel = (LinearLayout)mRootView.findViewById(R.id.remocon_air_alert_layout);
		
		// Tapping the info panel only logs the remote name.
		mInfoPannel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				MLog.i("Rname "+mRname);
			}
			
		});

		// Applied before updateDisplay, because updateDisplay re-enables the temperature buttons
		// only when the panel alpha is exactly 1f.
		setPannel(mPower);


		// The order must match the mode indices, because updateDisplay calls mCBS.get(mWindMode).
		// Index 1 (dry) and index 3 (fan) are the modes that lock the temperature.
		mCBS = new ArrayList<CheckBox>();
		mCBS.add(mHeatCB);
		mCBS.add(mDryCB);
		mCBS.add(mCoolCB);
		mCBS.add(mFanCB);

		updateDisplay();


		// Dims all three buttons to 0.5 alpha, matching the powered-off state set above.
		for(int i = 0; i<BUTTONS.length;i++){
			((Button)mRootView.findViewById(BUTTONS[i])).setAlpha(.5f);
		}

		mRootView.findViewById(R.id.remocon_air_power).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				// Local state is toggled and redrawn before the signal goes out. The IR string is
				// the same on every press, whatever mPower holds.
				onClickRemoconAirButton(view);		
				String IRsignal = "410468013f08070015031e0014010b00150000005a011122112122211111122122211211122221111111222222222222222222222222222122222212221111111223";

				app().send(app().neconJNI().iR(wrapIR(IRsignal)));
			}

		});


		mRootView.findViewById(R.id.remocon_air_temp_down).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				onClickRemoconAirButton(view);
				String IRsignal = "410468013f08070015031e0014010c00140000005a011122112122222111222222111211112221111111222222222222222222222222222122222211222122222123";
				app().send(app().neconJNI().iR(wrapIR(IRsignal)));
			}

		});
		mRootView.findViewById(R.id.remocon_air_temp_up).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				onClickRemoconAirButton(view);
				String IRsignal = "410468013f08070015031e0014010c00140000005a011122112122222111222222111211212221111111222222222222222222222222222122222211222111111223";
				app().send(app().neconJNI().iR(wrapIR(IRsignal)));
			}

		});

		return mRootView;
	}

	public void updateDisplay(){
		// Clears all four boxes first so that only one mode stays checked. A stored mWindMode
		// outside 0 to 3 would make the get call below throw.
		mHeatCB.setChecked(false);
		mDryCB.setChecked(false);
		mCoolCB.setChecked(false);
		mFanCB.setChecked(false);

		mCBS.get(mWindMode).setChecked(true);


		// Temperature cannot be set in dehumidify and fan modes
		if(mWindMode==1||mWindMode==3){
			mTempUp.setEnabled(false);
			mTempDown.setEnabled(false);
			mTempUp.setAlpha(.5f);
			mTempDown.setAlpha(.5f);
			mTempText.setAlpha(.5f);
		}else{
			// Outside dry and fan modes, the controls come back only when power is on (panel alpha
			// 1f). With power off they keep the disabled look that setPannel gave them.
			if(mInfoPannel.getAlpha()==1f){
				mTempUp.setEnabled(true);
				mTempDown.setEnabled(true);
				mTempUp.setAlpha(1f);
				mTempDown.setAlpha(1f);
				mTempText.setAlpha(1f);
			}
		}

		mTempText.setText(String.valueOf(mTemp));
		// Swing index 0 (STOP) hides the direction icon; index 1 shows it.
		if(mWindDirection==0)
			mWindDirectionView.setVisibility(View.INVISIBLE);
		else
			mWindDirectionView.setVisibility(View.VISIBLE);

		mWindPowView.setImageDrawable(Utils.getDrawable(getActivity(), WIND_POWER_ID[mWindPower]));

	}

	public void setPannel(boolean power){
		MLog.w("==>setPannel : "+power, " Rname : "+mRname);
		if(power){
			mInfoPannel.setAlpha(1f);
			mTempUp.setEnabled(true);
			mTempDown.setEnabled(true);
			mTempUp.setAlpha(1f);
			mTempDown.setAlpha(1f);
		}else{
			// Power off fades the panel to about 0.2 and disables the temperature steps. The alpha
			// of mTempText is left to updateDisplay.
			mInfoPannel.setAlpha(0.19999999f);
			mTempUp.setEnabled(false);
			mTempDown.setEnabled(false);
			mTempUp.setAlpha(.5f);
			mTempDown.setAlpha(.5f);
		}
	}

	public void onClickRemoconAirButton(View v){

		// The power button only toggles and redraws the panel. Every other id changes one setting,
		// saves it under that setting's preference key and marks power on.
		if(v.getId()==R.id.remocon_air_power){
			mPower = !mPower;
			setPannel(mPower);
		}else{
			if(v.getId()==R.id.remocon_air_temp_up){
				// Kept within 18 to 30. Pressing up at 30 gives 31, which is reset to 30; pressing
				// down at 18 gives 17, which is reset to 18.
				mTemp++;
				if(mTemp>30)
					mTemp = 30;
				Prefs.getInstance().put(getString(R.string.pref_remocon_air_temp)+mAdditionKey, mTemp);
			}else if(v.getId()==R.id.remocon_air_temp_down){
				mTemp--;
				if(mTemp<18)
					mTemp = 18;
				Prefs.getInstance().put(getString(R.string.pref_remocon_air_temp)+mAdditionKey, mTemp);
			}else if(v.getId()==R.id.remocon_air_swing){
				// Cycles through WIND_DIRECTION: 1 advances to 2, which equals the length, so it
				// wraps to 0.
				mWindDirection++;
				if(mWindDirection==WIND_DIRECTION.length)
					mWindDirection = 0;
				Prefs.getInstance().put(getString(R.string.pref_remocon_air_wind_dir)+mAdditionKey, mWindDirection);
			}else if(v.getId()==R.id.remocon_air_mode){
				mWindMode++;
				if(mWindMode == WIND_MODE.length)
					mWindMode = 0;
				Prefs.getInstance().put(getString(R.string.pref_remocon_air_mode)+mAdditionKey, mWindMode);
			}else if(v.getId()==R.id.remocon_air_wind){
				mWindPower++;
				if(mWindPower == WIND_POWER.length)
					mWindPower = 0;
				Prefs.getInstance().put(getString(R.string.pref_remocon_air_wind_pow)+mAdditionKey, mWindPower);
			}
			mPower = true;
			String str = "AIR_"+mTemp+"_"+WIND_POWER[mWindPower]+"_"+WIND_DIRECTION[mWindDirection]+"_"+WIND_MODE[mWindMode];

		}
		// Runs for every id, power included, so the checkboxes, temperature text and icons show
		// the new state.
		updateDisplay();

	}


}
