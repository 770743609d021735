/*
 * Drives an air-conditioner remote pad. It inflates the air layout into the scroll view, restores
 * temperature, fan speed, swing and mode from Prefs, and sends every id in BUTTONS to
 * onClickRemoconAirButton. Each press changes the in-memory state, saves the changed value,
 * redraws through updateDisplay and hands a code name to onClickRemoconButton. The power press
 * toggles mPower and dims or enables the controls through setPannel. Every other press builds one
 * code name from temperature, fan speed, swing and mode. The lookup tables are indexed directly by
 * the state fields, so those fields must stay within the table sizes.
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
import android.widget.ScrollView;
import android.widget.TextView;

import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Prefs;
import com.teltevex.necon.util.Utils;

import java.util.ArrayList;

public class RemoconPad2Air extends RemoconPad {

	/**
	 * Indexed by mWindPower, which cycles 0 to 3; the same index picks the icon in WIND_POWER_ID,
	 * so the two arrays must keep the same order.
	 */
	public static String[] WIND_POWER = { "AUTO", "SMALL", "MEDIUM", "LARGE" };
	/**
	 * Indexed by mWindDirection, which the swing press cycles between 0 and 1.
	 */
	public static String[] WIND_DIRECTION = { "STOP", "UPDOWN" };
	/**
	 * The order matches mCBS, so mWindMode selects both the code word and the checked box.
	 */
	public static String[] WIND_MODE = { "HITTER", "DEHUMIDIFY", "COOL", "WIND" }; //00 HEAT, 01 DRY, 02 COOL, 03 FAN
	/**
	 * Holds the heat, dry, cool and fan boxes in that order, indexed by mWindMode; it is built in
	 * onCreateView, so updateDisplay cannot run before the view exists.
	 */
	private ArrayList<CheckBox> mCBS;

	private CheckBox mHeatCB;
	private CheckBox mDryCB;
	private CheckBox mCoolCB;
	private CheckBox mFanCB;
	private TextView mTempText;

	private ImageView mWindDirectionView;
	private ImageView mWindPowView;

	private int mTemp, mWindPower, mWindDirection, mWindMode;
	private boolean mPower;

	/**
	 * Suffix added to every pref key, so saved state is kept apart per mUID, mSID and mRname.
	 */
	private String mAdditionKey;
	private int[] WIND_POWER_ID = { R.drawable.re_air_wind_auto, R.drawable.re_air_wind_small,
			R.drawable.re_air_wind_med, R.drawable.re_air_wind_large };

	private Button mTempUp;
	private Button mTempDown;

	private Button mSwing;
	private Button mMode;
	private Button mWind;
	/**
	 * Its alpha also acts as the power flag that updateDisplay reads: 1.0 means on, and setPannel
	 * sets any other value when off.
	 */
	private LinearLayout mInfoPannel;

	/**
	 * Stores rid, name and type in the arguments under RID, NAME and RDID; unlike the overload
	 * below, it stores no SID.
	 */
	public static RemoconPad2Air newInstance(int rid, String name, int type) {
		RemoconPad2Air f = new RemoconPad2Air();
		Bundle args = new Bundle();
		args.putInt("RID", rid);
		args.putString("NAME", name);
		args.putInt("RDID", type);
		f.setArguments(args);
		return f;
	}

	public static RemoconPad2Air newInstance(int rid, String name, int type, String sid) {
		RemoconPad2Air f = new RemoconPad2Air();
		Bundle args = new Bundle();
		args.putInt("RID", rid);
		args.putString("NAME", name);
		args.putInt("RDID", type);
		args.putString("SID", sid);
		f.setArguments(args);
		return f;
	}

	public void setPower(boolean p) {
		this.mPower = p;
	}

	public void setTemp(int t) {
		this.mTemp = t;
	}

	public void setWindPower(int wp) {
		this.mWindPower = wp;
	}

	public void setWindDirection(int wd) {
		this.mWindDirection = wd;
	}

	public void setWindMode(int wm) {
		this.mWindMode = wm;
	}

	/**
	 * Replaces all four values without saving them to Prefs; windPower and windMode must be 0 to
	 * 3, because updateDisplay uses them as array indexes.
	 */
	public void setDataUpdateDisplay(int temp, int windPower, int windDirection, int windMode) {
		this.mTemp = temp;
		this.mWindPower = windPower;
		this.mWindDirection = windDirection;
		this.mWindMode = windMode;
		updateDisplay();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned after super.onCreate and read by the listener loop in onCreateView.
		BUTTONS = new int[] { R.id.remocon_air_power, R.id.remocon_air_mode, R.id.remocon_air_swing,
				R.id.remocon_air_temp_down, R.id.remocon_air_temp_up, R.id.remocon_air_wind, };
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Power is not restored from Prefs, so every new view starts with the controls dimmed.
		mPower = false;
		mAdditionKey = mUID.concat(mSID).concat(mRname);

		// With no saved value, the temperature starts at 22 and the other three start at index 0.
		mTemp = Prefs.getInstance().get(getString(R.string.pref_remocon_air_temp) + mAdditionKey, 22);
		mWindPower = Prefs.getInstance().get(getString(R.string.pref_remocon_air_wind_pow) + mAdditionKey, 0);
		mWindDirection = Prefs.getInstance().get(getString(R.string.pref_remocon_air_wind_dir) + mAdditionKey, 0);
		mWindMode = Prefs.getInstance().get(getString(R.string.pref_remocon_air_mode) + mAdditionKey, 0);

		mRootView = inflater.inflate(R.layout.remocon_buttons, container, false);
		mScrollView = (ScrollView) mRootView.findViewById(R.id.remocon_buttons_scrollview);

		mButtons = (LinearLayout) inflater.inflate(R.layout.remocon_2_air, mScrollView, false);

		// Once the button layout is added to the scroll view, the findViewById calls on mRootView
		// below can reach its children.
		mScrollView.addView(mButtons);

		mHeatCB = (CheckBox) mRootView.findViewById(R.id.remocon_air_heat_cb);
		mDryCB = (CheckBox) mRootView.findViewById(R.id.remocon_air_dry_cb);
		mCoolCB = (CheckBox) mRootView.findViewById(R.id.remocon_air_cool_cb);
		mFanCB = (CheckBox) mRootView.findViewById(R.id.remocon_air_fan_cb);
		mTempText = (TextView) mRootView.findViewById(R.id.remocon_air_temp_text);

		mWindDirectionView = (ImageView) mRootView.findViewById(R.id.remocon_air_wind_direction);
		mWindPowView = (ImageView) mRootView.findViewById(R.id.remocon_air_wind_pow);

		mTempUp = (Button) mRootView.findViewById(R.id.remocon_air_temp_up);
		mTempDown = (Button) mRootView.findViewById(R.id.remocon_air_temp_down);

		mInfoPannel = (LinearLayout) mRootView.findViewById(R.id.remocon_air_alert_layout);

		mSwing = (Button) mRootView.findViewById(R.id.remocon_air_swing);
		mMode = (Button) mRootView.findViewById(R.id.remocon_air_mode);
		mWind = (Button) mRootView.findViewById(R.id.remocon_air_wind);

		mInfoPannel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MLog.i("Rname " + mRname);
			}
		});

		// Runs before updateDisplay so the info panel already has its off alpha; updateDisplay
		// then leaves the temperature buttons disabled.
		setPannel(mPower);

		mCBS = new ArrayList<CheckBox>();
		mCBS.add(mHeatCB);
		mCBS.add(mDryCB);
		mCBS.add(mCoolCB);
		mCBS.add(mFanCB);

		// 실제 display는 power버튼이 켜지기 전이여도 TextView값이 나온다.
		updateDisplay();

		for (int id : BUTTONS)
			mButtons.findViewById(id).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickRemoconAirButton(v);
				}
			});

		return mRootView;
	}

	/**
	 * Checks only the box at mWindMode. In dry (1) or fan (2… index 3) the temperature controls
	 * are always greyed. In heat or cool they are re-enabled only when the panel alpha is 1.0, so
	 * a redraw never wakes up controls while power is off.
	 */
	public void updateDisplay() {

		mHeatCB.setChecked(false);
		mDryCB.setChecked(false);
		mCoolCB.setChecked(false);
		mFanCB.setChecked(false);

		mCBS.get(mWindMode).setChecked(true);

		// 제습과 팬 모드일 때 온도 up down 비활성화
		if (mWindMode == 1 || mWindMode == 3) {
			mTempUp.setEnabled(false);
			mTempDown.setEnabled(false);
			mTempUp.setAlpha(0.5f);
			mTempDown.setAlpha(0.5f);
			mTempText.setAlpha(0.5f);

		} else if (mInfoPannel.getAlpha() == 1.0f) {
			// 냉방, 난방 -> 버튼 활성화
			mTempUp.setEnabled(true);
			mTempDown.setEnabled(true);
			mTempUp.setAlpha(1.0f);
			mTempDown.setAlpha(1.0f);
			mTempText.setAlpha(1.0f);
		}

		mTempText.setText(String.valueOf(mTemp));

		// Direction 0 (STOP) hides the swing icon, and any other value shows it.
		if (mWindDirection == 0) {
			mWindDirectionView.setVisibility(View.INVISIBLE);
		} else {
			mWindDirectionView.setVisibility(View.VISIBLE);

		}
		mWindPowView.setImageDrawable(Utils.getDrawable(getActivity(), WIND_POWER_ID[mWindPower]));
	}

	/**
	 * Power on sets the panel alpha to 1.0 and enables the five controls. Power off dims the panel
	 * and disables the controls at alpha 0.5. It ignores mWindMode, so updateDisplay must follow
	 * to grey temperature again in dry or fan.
	 */
	public void setPannel(boolean power) {
		MLog.w("==>setPannel : " + power, " Rname : " + mRname);
		if (power) {
			mInfoPannel.setAlpha(1.0f);
			mTempUp.setEnabled(true);
			mTempDown.setEnabled(true);
			mSwing.setEnabled(true);
			mMode.setEnabled(true);
			mWind.setEnabled(true);

			mTempUp.setAlpha(1.0f);
			mTempDown.setAlpha(1.0f);
			mSwing.setAlpha(1.0f);
			mMode.setAlpha(1.0f);
			mWind.setAlpha(1.0f);
		} else {
			// Any value other than 1.0 makes updateDisplay treat the pad as off.
			mInfoPannel.setAlpha(0.19999999f);
			mTempUp.setEnabled(false);
			mTempDown.setEnabled(false);
			mSwing.setEnabled(false);
			mMode.setEnabled(false);
			mWind.setEnabled(false);
			mTempUp.setAlpha(0.5f);
			mTempDown.setAlpha(0.5f);
			mSwing.setAlpha(0.5f);
			mMode.setAlpha(0.5f);
			mWind.setAlpha(0.5f);
		}
	}

	/**
	 * The power press sends AIR_POWER or AIR_POWER_OFF. Each other id changes one field and saves
	 * it under its own pref key plus mAdditionKey, then sends the combined code.
	 */
	public void onClickRemoconAirButton(View v) {
		String codeName = null;

		if (v.getId() == R.id.remocon_air_power) {
			mPower = !mPower;
			codeName = mPower ? "AIR_POWER" : "AIR_POWER_OFF";
			setPannel(mPower);
		} else {
			if (v.getId() == R.id.remocon_air_temp_up) {
				// Clamps to at most 30: from 30 it steps to 31 and falls back to 30.
				mTemp = ++mTemp <= 30 ? mTemp : 30;
				Prefs.getInstance().put(getString(R.string.pref_remocon_air_temp) + mAdditionKey, mTemp);
			} else if (v.getId() == R.id.remocon_air_temp_down) {
				// Clamps to at least 18: from 18 it steps to 17 and returns to 18.
				mTemp = --mTemp >= 18 ? mTemp : 18;
				Prefs.getInstance().put(getString(R.string.pref_remocon_air_temp) + mAdditionKey, mTemp);
			} else if (v.getId() == R.id.remocon_air_swing) {
				mWindDirection = ++mWindDirection != 2 ? mWindDirection : 0;
				Prefs.getInstance().put(getString(R.string.pref_remocon_air_wind_dir) + mAdditionKey, mWindDirection);
			} else if (v.getId() == R.id.remocon_air_mode) {
				// Wraps after 3: FAN (3) steps to 4 and becomes HEAT (0).
				mWindMode = ++mWindMode != 4 ? mWindMode : 0;
				Prefs.getInstance().put(getString(R.string.pref_remocon_air_mode) + mAdditionKey, mWindMode);
			} else if (v.getId() == R.id.remocon_air_wind) {
				mWindPower = ++mWindPower != 4 ? mWindPower : 0;
				Prefs.getInstance().put(getString(R.string.pref_remocon_air_wind_pow) + mAdditionKey, mWindPower);
			}
			// Marks the unit on without calling setPannel, so the panel look is left as it is.
			mPower = true;
			// For example, temperature 24, fan 2, swing 1 and mode 2 give
			// AIR_24_MEDIUM_UPDOWN_COOL.
			codeName = "AIR_" + mTemp + "_" + WIND_POWER[mWindPower]
					+ "_" + WIND_DIRECTION[mWindDirection]
					+ "_" + WIND_MODE[mWindMode]; // 00 HEAT, 01 DRY, 02 COOL, 03 FAN
		}

		// Runs after setPannel, so a power-on in dry or fan mode greys the temperature buttons
		// again before the code is sent.
		updateDisplay();
		onClickRemoconButton(codeName);
	}


}
