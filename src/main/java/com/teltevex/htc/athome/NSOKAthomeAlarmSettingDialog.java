/*
 * Dialog that edits an alarm: two cyclic wheels pick the hour (0-23) and minute (0-59), seven
 * weekday checkboxes pick the days, and a radio group picks Type. The constructor starts from the
 * current time with today's box checked and a fresh SecurityAlarmVO. setVO loads an existing alarm
 * into the controls; setSID and setID write into whichever VO is held at that moment, so they
 * belong after setVO. On OK the chosen hour and minute are placed on each checked day of the
 * current week and joined as comma-separated milliseconds into Times, and the held VO is passed to
 * the listener. The checkbox listener reverts any change that would leave no day checked.
 */
package com.teltevex.htc.athome;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import com.teltevex.htc.R;
import com.teltevex.necon.alarm.SecurityAlarmVO;
import com.teltevex.necon.util.MLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class NSOKAthomeAlarmSettingDialog extends Dialog implements
		android.view.View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * 아이템 클릭시 콜백
	 * 
	 */
	public interface IMDialogAthomeAlarmListener {
		void onClickOk(SecurityAlarmVO vo);
	}

	/**
	 * Called only when OK is pressed and this is non-null; with no listener, OK just closes the
	 * dialog.
	 */
	private IMDialogAthomeAlarmListener mOkCallback = null;

	private Context mContext;

	private TextView mTitle;
	private Button mOK, mCancel;
	
	private RadioGroup mSecurityRadio;
	
	private CheckBox mSun;
	private CheckBox mMon;
	private CheckBox mTue;
	private CheckBox mWed;
	private CheckBox mThu;
	private CheckBox mFri;
	private CheckBox mSat;
	
	/**
	 * Same Sunday-to-Saturday order as Calendar, so DAY_OF_WEEK - 1 indexes it and index i maps
	 * back to DAY_OF_WEEK i + 1 on OK.
	 */
	private ArrayList<CheckBox> mWeeks;

	/**
	 * Follows the radio group, but OK reads the radio's checked id directly rather than this
	 * field.
	 */
	private boolean mSecurityOption;

	/**
	 * Wheel views
	 */
	private AbstractWheel mWheelHour;
	private AbstractWheel mWheelMinutes;
	
	/**
	 * Updated by the wheels' changing listeners and read on OK; they are wheel item indexes, which
	 * equal the hour and minute because both wheels start at 0.
	 */
	private int mHour;
	private int mMinutes;
	
	private SecurityAlarmVO mVO;

	/**
	 * 시계창 알람 세팅 다이얼로그 클래스
	 * 
	 * @param context
	 */
	public NSOKAthomeAlarmSettingDialog(Context context) {
		super(context);
		mContext = context;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nsok_athome_alarm_set);
		// getAttributes returns WindowManager.LayoutParams, so the cast back is valid; the dialog
		// fills the screen width, fits its height to the content, and shows the layout over a
		// transparent window background.
		ViewGroup.LayoutParams lp = getWindow().getAttributes();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes((WindowManager.LayoutParams) lp);

		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		mTitle = (TextView) findViewById(R.id.dialog_common_title);
		mWheelHour = (AbstractWheel) findViewById(R.id.dialog_common_wheel_1);
		mWheelMinutes = (AbstractWheel) findViewById(R.id.dialog_common_wheel_2);
		mSun = (CheckBox) findViewById(R.id.dialog_common_sun);
		mMon = (CheckBox) findViewById(R.id.dialog_common_mon);
		mTue = (CheckBox) findViewById(R.id.dialog_common_tue);
		mWed = (CheckBox) findViewById(R.id.dialog_common_wed);
		mThu = (CheckBox) findViewById(R.id.dialog_common_thu);
		mFri = (CheckBox) findViewById(R.id.dialog_common_fri);
		mSat = (CheckBox) findViewById(R.id.dialog_common_sat);
		
		mSun.setOnCheckedChangeListener(this);
		mMon.setOnCheckedChangeListener(this);
		mTue.setOnCheckedChangeListener(this);
		mWed.setOnCheckedChangeListener(this);
		mThu.setOnCheckedChangeListener(this);
		mFri.setOnCheckedChangeListener(this);
		mSat.setOnCheckedChangeListener(this);
		
		mWeeks = new ArrayList<CheckBox>();
		mWeeks.add(mSun);
		mWeeks.add(mMon);
		mWeeks.add(mTue);
		mWeeks.add(mWed);
		mWeeks.add(mThu);
		mWeeks.add(mFri);
		mWeeks.add(mSat);
		
		mSecurityRadio = (RadioGroup) findViewById(R.id.dialog_common_secuirty);
		mSecurityRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == R.id.dialog_common_security_on) mSecurityOption = true;
				else if(checkedId == R.id.dialog_common_security_off) mSecurityOption = false;
			}
		});
		
		mOK = (Button) findViewById(R.id.dialog_common_ok);
		mOK.setOnClickListener(this);
		mCancel = (Button) findViewById(R.id.dialog_common_cancel);
		mCancel.setOnClickListener(this);

		// set current time
		Calendar calendar = Calendar.getInstance();
		int curHours = calendar.get(Calendar.HOUR_OF_DAY);
		int curMinutes = calendar.get(Calendar.MINUTE);

		// The limits come before setCurrent1/2 because each setLimit call resets its wheel to item
		// 0.
		setLimit1(0, 23, "%02d");
		setLimit2(0, 59, "%02d");
		
		setCurrent1(curHours);
		setCurrent2(curMinutes);
		// A new alarm starts on today, so OK always finds a checked weekday.
		mWeeks.get(calendar.get(Calendar.DAY_OF_WEEK) - 1).setChecked(true);
		
		// Holds the VO for a new alarm; setVO replaces it entirely.
		mVO = new SecurityAlarmVO("", 0, 1, "", 1);
	}
	
	/**
	 * Sets Alarm listener
	 * 
	 * @param listener
	 * @return
	 */
	public NSOKAthomeAlarmSettingDialog  setAthomeAlarmListener(
			NSOKAthomeAlarmSettingDialog.IMDialogAthomeAlarmListener listener) {
		mOkCallback = listener;
		return this;
	}

	/**
	 * Sets Athome SID
	 * 
	 * @param sid
	 * @return
	 */
	public NSOKAthomeAlarmSettingDialog setSID(String sid) {
		mVO.SID = sid;
		return this;
	}

	/**
	 * 
	 * @param vo 기존 알람 vo
	 * @return
	 */
	public NSOKAthomeAlarmSettingDialog setVO(SecurityAlarmVO vo) {
		mVO = vo;
		
		// Type 1 selects the security-on button; every other value selects off.
		if(mVO.Type == 1) mSecurityRadio.check(R.id.dialog_common_security_on);
		else mSecurityRadio.check(R.id.dialog_common_security_off);
		
		Calendar calendar = Calendar.getInstance();
		CheckBox today = mWeeks.get(calendar.get(Calendar.DAY_OF_WEEK) - 1);
		boolean onToday = false;
		long[] times = mVO.getTimes();
		
		// The alarm's days are checked; today's box, checked for a new alarm, keeps its check
		// only when it is one of them.
		for (long milis : times) {
			calendar.setTimeInMillis(milis);
			mWeeks.get(calendar.get(Calendar.DAY_OF_WEEK) - 1).setChecked(true);
			onToday |= mWeeks.get(calendar.get(Calendar.DAY_OF_WEEK) - 1) == today;
		}
		// This runs after the alarm's days are checked, so clearing today's box still leaves a day
		// checked and the weekday guard does not re-check it; with no stored times, the guard
		// restores today's box.
		today.setChecked(onToday);
		
		// calendar still holds the last stored time from the loop (or now, when there are none),
		// so the wheels show that time's hour and minute.
		setCurrent1(calendar.get(Calendar.HOUR_OF_DAY));
		setCurrent2(calendar.get(Calendar.MINUTE));
		
		return this;
	}

	/**
	 * Sets min and max value 1 for the wheel1
	 * 
	 * @param min
	 * @param max
	 */
	public NSOKAthomeAlarmSettingDialog setLimit1(int min, int max, String format) {
		NumericWheelAdapter wheel1Adapter = new NumericWheelAdapter(mContext, min, max, format);
		wheel1Adapter.setTextSize(43);
		mWheelHour.setViewAdapter(wheel1Adapter);
		mWheelHour.setCurrentItem(0);
		mWheelHour.setVisibleItems(2);
		// Cyclic wheels wrap, so scrolling past 23 returns to 00 and past 59 returns to 00.
		mWheelHour.setCyclic(true);
		mWheelHour.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
				mHour = newValue;
			}
		});

		return this;
	}

	/**
	 * Sets min and max value 2 for the wheel2
	 * 
	 * @param min
	 * @param max
	 */
	public NSOKAthomeAlarmSettingDialog setLimit2(int min, int max, String format) {
		NumericWheelAdapter wheel2Adapter = new NumericWheelAdapter(mContext, min, max, format);
		wheel2Adapter.setTextSize(43);
		mWheelMinutes.setViewAdapter(wheel2Adapter);
		mWheelMinutes.setCurrentItem(0);
		mWheelMinutes.setVisibleItems(2);
		mWheelMinutes.setCyclic(true);
		mWheelMinutes.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
				mMinutes = newValue;
			}
		});

		return this;
	}

	/**
	 * Sets ID for OK callback if needed
	 * 
	 * @param id
	 * @return
	 */
	public NSOKAthomeAlarmSettingDialog setID(int id) {
		mVO.Id = id;
		return this;
	}

	/**
	 * Sets current for wheel 1
	 * 
	 * @param current
	 * @return
	 */
	public NSOKAthomeAlarmSettingDialog setCurrent1(int current) {
		mWheelHour.setCurrentItem(current);
		return this;
	}

	/**
	 * Sets current for wheel 2
	 * 
	 * @param current
	 * @return
	 */
	public NSOKAthomeAlarmSettingDialog setCurrent2(int current) {
		mWheelMinutes.setCurrentItem(current);
		return this;
	}

	public NSOKAthomeAlarmSettingDialog setTitle(String title) {
		mTitle.setText(title);
		return this;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_common_ok: // OK 클릭시 선택값 콜백
			if (mOkCallback != null) {
				String times = "";
				
				// The date stays today's; only hour, minute and second are set before the weekday
				// is moved for each checked box.
				Calendar calendar = Calendar.getInstance();
				calendar.getTimeInMillis();
				calendar.set(Calendar.HOUR_OF_DAY, mHour);
				calendar.set(Calendar.MINUTE, mMinutes);
				calendar.set(Calendar.SECOND, 0);
				
				for (int i = 0, count = mWeeks.size(); i < count; i++) {
					if(mWeeks.get(i).isChecked()) {
						// Setting DAY_OF_WEEK moves the date within the calendar week of today, as
						// the locale defines the week. For example, with Monday and Wednesday
						// checked at 07:30, times becomes two millisecond values, Monday 07:30 and
						// Wednesday 07:30 of this week, joined by a comma.
						calendar.set(Calendar.DAY_OF_WEEK, i + 1);
						MLog.d(new SimpleDateFormat("알람시간 : yy년 MM월 dd일 E요일 a hh:mm:ss.SSS").format(calendar.getTime()));
						times += "," + calendar.getTimeInMillis();
					}
				}
				
				// Drops the leading comma; the weekday guard keeps at least one box checked, so
				// the string is not empty here.
				times = times.substring(1);
				
				mVO.Times = times;
				
				// Type 1 for security on, 2 otherwise.
				mVO.Type = (mSecurityRadio.getCheckedRadioButtonId() == R.id.dialog_common_security_on ? 1 : 2);
				
				// The VO handed over is the one the dialog holds, which after setVO is the
				// caller's own object, now with Times and Type overwritten.
				mOkCallback.onClickOk(mVO);
				
			}
			// Dismisses whether or not a callback was set; Cancel below closes without touching
			// the VO.
			dismiss();

			break;
		case R.id.dialog_common_cancel:
			dismiss();
			break;
		default:
			break;
		}
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Weekday guard: if this change left no box checked, the box just cleared is checked
		// again. That setChecked re-enters this method, finds a checked box and stops. For
		// example, if only Tue is checked and the user clears it, Tue is restored.
		boolean emptyCheck = true;
		for(CheckBox week : mWeeks){
			if(week.isChecked()) {
				emptyCheck = false;
				break;
			}
		}
		
		if (emptyCheck) {
			switch (buttonView.getId()) {
			case R.id.dialog_common_fri:
				mFri.setChecked(true);
				break;
			case R.id.dialog_common_mon:
				mMon.setChecked(true);
				break;
			case R.id.dialog_common_sat:
				mSat.setChecked(true);
				break;
			case R.id.dialog_common_sun:
				mSun.setChecked(true);
				break;
			case R.id.dialog_common_thu:
				mThu.setChecked(true);
				break;
			case R.id.dialog_common_tue:
				mTue.setChecked(true);
				break;
			case R.id.dialog_common_wed:
				mWed.setChecked(true);
				break;

			default:
				break;
			}
		}
	}
	
	@Override
	public boolean isShowing() {
		return super.isShowing();
	}
}
