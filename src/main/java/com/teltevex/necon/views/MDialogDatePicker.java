/*
 * Dialog with a single DatePicker that reports the chosen year, month and day to a listener when
 * OK is pressed. setCalendar sets the initial date and the min/max bounds, and installs the change
 * listener that keeps the mSelected* fields current; until it runs, OK reports the int defaults of
 * 0. Months here stay 0-based as DatePicker gives them.
 */
package com.teltevex.necon.views;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class MDialogDatePicker extends Dialog implements View.OnClickListener {
	// Layout
	private Context mContext;
	private TextView mTitle;
	private DatePicker mDatePicker;
	private Button mOK;
	private Button mCancel;
	// Data

	private int mThisYear;
	private int mThisMonth;
	private int mThisDay;

	private int mLimitYear;
	private int mLimitMonth;
	private int mLimitDay;

	private int mSelectedYear;
	private int mSelectedMonth;
	private int mSelectedDay;

	private Calendar mThisCalendar;

	private IMDialogDatePickerListener mOkCallback = null;

	public interface IMDialogDatePickerListener {
		void onClickOk(int year, int month, int day);
	}

	public MDialogDatePicker(Context context) {
		super(context);

		mContext = context;

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_common_date_picker);

		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;

		// Uses seven-eighths of the screen width, for example 1080 * 7 / 8 = 945 pixels, and the
		// full height.
		getWindow().setLayout(width * 7 / 8, height);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		// ...... Title
		mTitle = (TextView) findViewById(R.id.dialog_common_title);

		mDatePicker = (DatePicker) findViewById(R.id.dialog_common_datepicker);

		mOK = (Button) findViewById(R.id.dialog_common_ok);
		mOK.setOnClickListener(this);
		mCancel = (Button) findViewById(R.id.dialog_common_cancel);
		mCancel.setOnClickListener(this);
	}

	public MDialogDatePicker setOnClickOk(IMDialogDatePickerListener listener) {
		mOkCallback = listener;

		return this;
	}

	/**
	 * Set default date
	 */
	public MDialogDatePicker setCalendar(int defaultYear, int defaultMonth, int defaultDay, long defaultMinTime,
			long defaultMaxTime) {
		// defaultMonth goes straight to DatePicker.init, so callers must pass it 0-based.
		mSelectedYear = defaultYear;
		mSelectedMonth = defaultMonth;
		mSelectedDay = defaultDay;

		mThisCalendar = Calendar.getInstance(TimeZone.getDefault());

		mThisYear = mThisCalendar.get(Calendar.YEAR);
		// No +1 here, so mThisMonth is 0-based like the selection fields.
		mThisMonth = mThisCalendar.get(Calendar.MONTH);
		mThisDay = mThisCalendar.get(Calendar.DAY_OF_MONTH);

		mLimitYear = mThisYear;
		// The limit is six months back and one day ahead of today, adjusted by the two checks
		// below.
		mLimitMonth = mThisMonth - 6;
		mLimitDay = mThisDay + 1;

		// A day past the end of the current month rolls over to day 1 of the following month; for
		// example, day 31 of a 31-day month gives 32 and becomes day 1.
		if (mLimitDay > mThisCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
			mLimitMonth = mLimitMonth + 1;
			mLimitDay = 1;
		}

		// A negative month wraps into the previous year; for example, month 2 minus 6 gives -4,
		// which becomes month 8 of the previous year.
		if (mLimitMonth < 0) {
			mLimitYear = mLimitYear - 1;
			mLimitMonth = mLimitMonth + 12;
		}

		MLog.d("Select", mSelectedYear, mSelectedMonth, mSelectedDay);
		MLog.d("This", mThisYear, mThisMonth, mThisDay);
		MLog.d("Limit", mLimitYear, mLimitMonth, mLimitDay);

		// Both bounds are epoch milliseconds and are applied before init sets the starting date.
		mDatePicker.setMinDate(defaultMinTime);
		mDatePicker.setMaxDate(defaultMaxTime);

		MLog.d(System.currentTimeMillis(), new Date().getTime());

		mDatePicker.init(mSelectedYear, mSelectedMonth, mSelectedDay, new DatePicker.OnDateChangedListener() {

			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				mSelectedYear = year;
				// Stored 0-based and passed unchanged to onClickOk.
				mSelectedMonth = monthOfYear;
				mSelectedDay = dayOfMonth;

				MLog.d("change:", mSelectedYear, mSelectedMonth, mSelectedDay);
			}
		});

		return this;
	}

	public MDialogDatePicker setTitle(String title) {
		mTitle.setText(title);

		return this;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.dialog_common_ok) {
			// Reports the selection first and then closes; Cancel only closes.
			if (mOkCallback != null) {
				mOkCallback.onClickOk(mSelectedYear, mSelectedMonth, mSelectedDay);
			}

			dismiss();
		} else if (id == R.id.dialog_common_cancel) {
			dismiss();
		}
	}

	@Override
	public boolean isShowing() {
		// Reports the dialog's actual visibility.
		return super.isShowing();
	}
}
