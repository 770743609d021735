/*
 * Builds one row of an alarm list from a SecurityAlarmVO. The row shows an on/off image, an AM/PM
 * marker and an hh:mm time taken from the alarm's first stored time, and it colours the weekday
 * label of every stored time. The row's button forwards click and long-click to the
 * IAthomeAlarmItemCheckListener with the same VO. The checkbox writes Enable (1 on, 2 off) back
 * into that VO before reporting it and swapping the image. setCheckBox changes the checkbox from
 * code without that write-back or report.
 */
package com.teltevex.htc.athome;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltevex.htc.R;
import com.teltevex.necon.alarm.SecurityAlarmVO;
import com.teltevex.necon.util.MLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class NSOKAthomeAlarmItem extends LinearLayout {
	
	/**
	 * Callbacks from a row; each one passes the VO the row was built with, so the receiver sees
	 * the Enable value the checkbox has just written.
	 */
	interface IAthomeAlarmItemCheckListener {
		void onCheckedChanged(CompoundButton buttonView, boolean isChecked, SecurityAlarmVO vo);
		void onClick(View v, SecurityAlarmVO vo);
		void onLongClicked(View v, SecurityAlarmVO vo);
	}

	private CheckBox mAthomeAlarmCheckbox;
	private IAthomeAlarmItemCheckListener mListener;
	private Button mButton;
	private SecurityAlarmVO mAlarmVO;
	private ImageView mONOFFImageView;

	private TextView mAPM;
	
	private TextView mTime;
	
	private TextView mSun;
	private TextView mMon;
	private TextView mTue;
	private TextView mWed;
	private TextView mThu;
	private TextView mFri;
	private TextView mSat;
	
	/**
	 * Weekday labels in Sunday-to-Saturday order, so index DAY_OF_WEEK - 1 picks the label:
	 * Calendar.SUNDAY is 1 and lands on index 0.
	 */
	private ArrayList<TextView> mWeeks;

	/** 알람아이템
	 * @param context
	 * @param vo 			- 알람 vo
	 * @param listener 	- 아이템 클릭 리스너
	 */
	public NSOKAthomeAlarmItem(Context context, SecurityAlarmVO vo, IAthomeAlarmItemCheckListener listener) {
		super(context);
		this.mAlarmVO = vo;
		this.mListener = listener;
		
		View view = LayoutInflater.from(context).inflate(R.layout.nsok_athome_alarm_item, this);

		// 아이템 클릭 리스너
		mButton = (Button) view.findViewById(R.id.athome_alarm_item_button);
		mButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onClick(v, mAlarmVO);
			}
		});
		mButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mListener.onLongClicked(v, mAlarmVO);
				// Returning true consumes the long press, so the button does not also deliver a
				// normal click for it.
				return true;
			}
		});

		// 온오프 이미지뷰
		mONOFFImageView = (ImageView) view.findViewById(R.id.athome_alarm_item_img);
		// Enable 1 means on; any other value shows the off image.
		mONOFFImageView.setImageResource(mAlarmVO.Enable == 1 ? R.drawable.se_img_plug_on : R.drawable.se_img_plug_off);
		
		// 시간
		mAPM = (TextView) view.findViewById(R.id.athome_alarm_item_apm);
		Calendar calendar = Calendar.getInstance();
		long[] times = mAlarmVO.getTimes();
		// The first stored time supplies the displayed hour and minute, so getTimes must return at
		// least one entry; "a" gives the AM/PM marker and "hh" a 12-hour value, so 14:05 shows as
		// PM and 02:05.
		calendar.setTimeInMillis(times[0]);
		SimpleDateFormat sdf = new SimpleDateFormat("a");
		mAPM.setText(sdf.format(calendar.getTime()));
		mTime = (TextView) view.findViewById(R.id.athome_alarm_item_time);
		sdf = new SimpleDateFormat("hh:mm");
		mTime.setText(sdf.format(calendar.getTime()));
		
		// 요일
		mSun = (TextView) view.findViewById(R.id.athome_alarm_item_sun);
		mMon = (TextView) view.findViewById(R.id.athome_alarm_item_mon);
		mTue = (TextView) view.findViewById(R.id.athome_alarm_item_tue);
		mWed = (TextView) view.findViewById(R.id.athome_alarm_item_wed);
		mThu = (TextView) view.findViewById(R.id.athome_alarm_item_thu);
		mFri = (TextView) view.findViewById(R.id.athome_alarm_item_fri);
		mSat = (TextView) view.findViewById(R.id.athome_alarm_item_sat);
		
		mWeeks = new ArrayList<TextView>();
		mWeeks.add(mSun);
		mWeeks.add(mMon);
		mWeeks.add(mTue);
		mWeeks.add(mWed);
		mWeeks.add(mThu);
		mWeeks.add(mFri);
		mWeeks.add(mSat);
		
		// Each stored time marks its weekday: a time on a Wednesday has DAY_OF_WEEK 4 and colours
		// mWed at index 3, while labels of days with no stored time keep the layout's colour.
		for (long milis : times) {
			calendar.setTimeInMillis(milis);
			mWeeks.get(calendar.get(Calendar.DAY_OF_WEEK) - 1).setTextColor(Color.parseColor("#2480cd"));
		}
		
		// 알람 on off 체크박스
		mAthomeAlarmCheckbox = (CheckBox) view.findViewById(R.id.athome_alarm_item_check);
		// The state is set before the listener is attached, so building the row neither rewrites
		// Enable nor reports a change.
		mAthomeAlarmCheckbox.setChecked(mAlarmVO.Enable == 1 ? true : false);
		mAthomeAlarmCheckbox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Off is stored as 2, not 0, and the VO is updated before the listener
						// sees it.
						mAlarmVO.Enable = (isChecked ? 1 : 2);
						if (mListener != null) {
							mListener.onCheckedChanged(buttonView, isChecked, mAlarmVO);
						}
						mONOFFImageView.setImageResource(isChecked ? R.drawable.se_img_plug_on : R.drawable.se_img_plug_off);
					}
				});
	}
	/**
	 * 
	 * @return 체크박스 온오프
	 */
	public boolean isChecked() {
		return mAthomeAlarmCheckbox.isChecked();
	}

	/**
	 * 아이템 체크
	 * 
	 * @param onOFF
	 *            - 체크박스 value
	 */
	public void setCheckBox(boolean onOFF) {
		MLog.d("onOFF:" + onOFF);
		// Detaching the listener first keeps this programmatic change from writing Enable or
		// calling onCheckedChanged; the image is updated by hand instead, and a listener with the
		// same behaviour as the constructor's is attached again.
		mAthomeAlarmCheckbox.setOnCheckedChangeListener(null);
		mAthomeAlarmCheckbox.setChecked(onOFF);
		mONOFFImageView.setImageResource(onOFF ? R.drawable.se_img_plug_on : R.drawable.se_img_plug_off);
		mAthomeAlarmCheckbox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mAlarmVO.Enable = (isChecked ? 1 : 2);
						if (mListener != null) {
							mListener.onCheckedChanged(buttonView, isChecked, mAlarmVO);
						}
						mONOFFImageView.setImageResource(isChecked ? R.drawable.se_img_plug_on : R.drawable.se_img_plug_off);
					}
				});
	}
}
