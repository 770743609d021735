/*
 * One row of a sensor list: a title and a checkbox inflated from a layout. Checkbox changes are
 * reported to the IAthomeItemCheckListener together with the sensor ID set through setSensorID, so
 * the ID and listener should be set before the user can toggle the box. setCheckBox changes the
 * state from code without reporting it, and setCheckboxEnabled greys the row by disabling and
 * fading both views.
 */
package com.teltevex.htc.athome;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltevex.htc.R;
import com.teltevex.necon.util.MLog;

public class NSOKAthomeSensorItem extends LinearLayout {
	
	interface IAthomeItemCheckListener {
		void onCheckedChanged(CompoundButton buttonView, boolean isChecked, String sensor);
	}

	private CheckBox mAthomeSensorCheckbox;
	private IAthomeItemCheckListener mListener;
	private String mSensorID;
	private TextView mAthomeSensorTitle;

	/**
	 * 센서 아이템
	 * @param context
	 */
	public NSOKAthomeSensorItem(Context context) {
		super(context);
		initViews(context);
	}

	/**
	 * 센서 아이템 UI 초기화
	 * @param context
	 */
	private void initViews(Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.nsok_athome_sensor_item, this);
		
		mAthomeSensorTitle = (TextView) view.findViewById(R.id.athome_sensor_item_text);
		mAthomeSensorCheckbox = (CheckBox) view.findViewById(R.id.athome_sensor_item_check);
		mAthomeSensorCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Without a listener set by addListener, changes are only shown, not reported.
				if (mListener != null) {
					mListener.onCheckedChanged(buttonView, isChecked, mSensorID);
				}
			}
		});
	}
	
	/**
	 * 아이템 enable 상태 결정
	 * @param value
	 */
	public void setCheckboxEnabled(boolean value) {
		mAthomeSensorTitle.setEnabled(value);
		mAthomeSensorCheckbox.setEnabled(value);
		// Disabled views are drawn at 70% opacity; enabling restores full opacity.
		if (value) {
			mAthomeSensorTitle.setAlpha(1f);
			mAthomeSensorCheckbox.setAlpha(1f);
		} else {
			mAthomeSensorTitle.setAlpha(0.7f);
			mAthomeSensorCheckbox.setAlpha(0.7f);
		}
	}
	/**
	 * 아이템 체크 리스너
	 * @param listener
	 */
	public void addListener(IAthomeItemCheckListener listener) {
		// Replaces any earlier listener; only one is held.
		this.mListener = listener;
	}
	/**
	 * 센서이름
	 * @param title
	 */
	public void setTitle(String title) {
		mAthomeSensorTitle.setText(title);
	}

	/**
	 * 체크박스 배경
	 * @param resId
	 */
	public void setItemBackground(int resId) {
		mAthomeSensorCheckbox.setBackgroundResource(resId);
	}

	/**
	 * 센서아이디
	 * @param sensorID
	 */
	public void setSensorID(String sensorID) {
		this.mSensorID = sensorID;
	}
	
	/**
	 * 
	 * @return 체크박스 온오프
	 */
	public boolean isChecked() {
		return mAthomeSensorCheckbox.isChecked();
	}

	/**
	 * 아이템 체크
	 * 
	 * @param onOFF
	 *            - 체크박스 value
	 */
	public void setCheckBox(boolean onOFF) {
		MLog.d("onOFF:" + onOFF);
		// Detaching first keeps this programmatic change from reaching the listener; a listener
		// that reports the same way is attached again afterwards.
		mAthomeSensorCheckbox.setOnCheckedChangeListener(null);
		mAthomeSensorCheckbox.setChecked(onOFF);
		mAthomeSensorCheckbox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (mListener != null) {
							mListener.onCheckedChanged(buttonView, isChecked, mSensorID);
						}
					}
				});
	}
}
