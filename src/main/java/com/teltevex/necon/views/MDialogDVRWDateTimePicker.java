/*
 * Full-screen dialog for choosing a start and an end date-time with one shared DatePicker and one
 * 24-hour TimePicker, reported to a listener when OK is pressed. The two time buttons show the
 * endpoints, and the one whose text color equals mSelectColor is the section the pickers currently
 * edit. Picker callbacks store into the mSelected* fields, and setMemorizeTime then copies them
 * into the active endpoint, caps them at the "now" captured by setCalendar, and shifts the other
 * endpoint so the end stays after the start. setCalendar must run before any picker callback,
 * because it creates mThisCalendar; the constructor calls it once.
 */
package com.teltevex.necon.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.teltevex.necon.R;

import java.util.Calendar;
import java.util.TimeZone;

public class MDialogDVRWDateTimePicker extends Dialog
		implements View.OnClickListener, DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {
	// Layout
	private Context mContext;
	private TextView mTitle;
	private DatePicker mDatePicker;
	private TimePicker mTimePicker;
	private Button mOK;
	private Button mCancel;
	private Button mStartTime;
	private Button mEndTime;
	// Data
	private int mSelectColor = 0xFF228FEE;
	// Memorize Data
	private int mThisYear;
	/**
	 * Months in this class are 1-based, matching the button text; they are shifted to 0-based only
	 * where DatePicker or Calendar needs it.
	 */
	private int mThisMonth;
	private int mThisDay;
	private int mThisHour;
	private int mThisMin;

	/**
	 * Last values reported by the pickers; they reach the start or end fields only through
	 * setMemorizeTime.
	 */
	private int mSelectedYear;
	private int mSelectedMonth;
	private int mSelectedDay;
	private int mSelectedHour;
	private int mSelectedMin;

	private int mStartYear;
	private int mStartMonth;
	private int mStartDay;
	private int mStartHour;
	private int mStartMin;

	private int mEndYear;
	private int mEndMonth;
	private int mEndDay;
	private int mEndHour;
	private int mEndMin;

	/**
	 * Snapshot of "now" from the latest setCalendar call; setMemorizeTime uses it as the upper
	 * limit for any picked time.
	 */
	private Calendar mThisCalendar;

	private IMDialogWheelDatePickerListener mOkCallback = null;

	public interface IMDialogWheelDatePickerListener {
		void onClickOk(int startYear, int startMonth, int startDay, int startHour, int startMin, int startSecond,
				int endYear, int endMon, int endDay, int endHour, int endMin, int endSecond);
	}

	public MDialogDVRWDateTimePicker(Context context, boolean enableOneDate) {
		super(context);

		mContext = context;

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_common_dvr_date_time_picker);

		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;

		// Sizes the window to the full display in pixels; the transparent background lets the
		// layout draw its own frame.
		getWindow().setLayout(width, height);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		// ...... Title
		mTitle = (TextView) findViewById(R.id.dialog_common_title);

		// ...... Time

		mStartTime = (Button) findViewById(R.id.dialog_common_btn_start_time);
		mEndTime = (Button) findViewById(R.id.dialog_common_btn_end_time);

		mStartTime.setOnClickListener(this);
		mEndTime.setOnClickListener(this);

		// In one-date mode only the end controls are hidden; the end fields are still set by
		// setCalendar and still passed to onClickOk.
		if (enableOneDate) {
			mEndTime.setVisibility(View.GONE);
			((ImageView) findViewById(R.id.dialog_common_img_time_divider)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.dialog_common_txt_end_time)).setVisibility(View.GONE);
		}

		// ...... DatePicker

		mDatePicker = (DatePicker) findViewById(R.id.dialog_common_datepicker);
		mTimePicker = (TimePicker) findViewById(R.id.dialog_common_timepicker);
		mTimePicker.setIs24HourView(true);

		// Optimize for displaying scrollable calendar
		final HorizontalScrollView hScroll = (HorizontalScrollView) findViewById(R.id.dialog_common_scroll);

		// Consumes touches that reach the scroll view and snaps it back to the left edge, so the
		// scaled pickers stay in place instead of scrolling sideways.
		hScroll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				hScroll.scrollTo(0, 0);
				return true;
			}
		});

		// Posted so it runs after layout, when getWidth and getHeight return measured sizes rather
		// than 0.
		hScroll.post(new Runnable() {
			@Override
			public void run() {
				float mDatePickerScaleWidth = mDatePicker.getWidth() * mDatePicker.getScaleX();
				float mTimePickerScaleWidth = mTimePicker.getWidth() * mTimePicker.getScaleX();

				int mDatePickerMarginX = 0;
				int mTimePickerMarginX = 0;

				// A scaled view still occupies its unscaled width, so a negative margin of half
				// the difference pulls it left onto its drawn area; for example, width 600 at
				// scale 0.8 draws 480 wide, giving a margin of -(120 / 2) = -60.
				mDatePickerMarginX = (mDatePicker.getWidth() - (int) mDatePickerScaleWidth) / 2 * -1;
				mTimePickerMarginX = (mTimePicker.getWidth() - (int) mTimePickerScaleWidth) / 2 * -1;

				LinearLayout.LayoutParams datePickerParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				datePickerParams.leftMargin = mDatePickerMarginX;
				mDatePicker.setLayoutParams(datePickerParams);

				LinearLayout.LayoutParams timePickerParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// The time picker follows the date picker in the row, so it needs the date
				// picker's offset added to its own.
				timePickerParams.leftMargin = mDatePickerMarginX + mTimePickerMarginX;
				mTimePicker.setLayoutParams(timePickerParams);

				// Centers the combined scaled width; for example, a 1080-wide scroll view holding
				// 480 + 400 leaves 200, which becomes 100 of padding on each side.
				int scrollSidePadding = ((hScroll.getWidth()
						- (int) (mDatePickerScaleWidth + mTimePickerScaleWidth))) / 2;
				hScroll.setPadding(scrollSidePadding, 0, scrollSidePadding, 0);

				// The height is the average of the two scaled heights, for example (400 + 320) / 2
				// = 360.
				int scrollHeight = ((int) (mDatePicker.getHeight() * mDatePicker.getScaleY()
						+ mTimePicker.getHeight() * mTimePicker.getScaleY())) / 2;
				LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, scrollHeight);
				hScroll.setLayoutParams(scrollParams);
			}
		});

		// Default range: three days ago to now
		setCalendar(-1, -1);

		// ...... Button

		mOK = (Button) findViewById(R.id.dialog_common_ok);
		mOK.setOnClickListener(this);
		mCancel = (Button) findViewById(R.id.dialog_common_cancel);
		mCancel.setOnClickListener(this);
	}

	/**
	 * Returns this so calls can be chained after the constructor.
	 */
	public MDialogDVRWDateTimePicker setOnClickOk(IMDialogWheelDatePickerListener listener) {
		mOkCallback = listener;

		return this;
	}

	public MDialogDVRWDateTimePicker(Context context) {
		this(context, false);
	}

	/**
	 * Resets everything as setCalendar does, with the end defaulting to now again.
	 */
	public MDialogDVRWDateTimePicker setStartCalendar(long startTime) {
		setCalendar(startTime, -1);

		return this;
	}

	/**
	 * For either argument, -1 means the default (start three days before now, end now) and 0
	 * leaves that endpoint at the "now" values set below; an end of 0 also skips setMaxDate. Each
	 * call takes a new "now" snapshot.
	 */
	public MDialogDVRWDateTimePicker setCalendar(long startTime, long endTime) {
		mThisCalendar = Calendar.getInstance(TimeZone.getDefault());

		// Set Date

		mThisYear = mThisCalendar.get(Calendar.YEAR);
		mThisMonth = mThisCalendar.get(Calendar.MONTH) + 1;
		mThisDay = mThisCalendar.get(Calendar.DAY_OF_MONTH);
		mThisHour = mThisCalendar.get(Calendar.HOUR_OF_DAY);
		mThisMin = mThisCalendar.get(Calendar.MINUTE);

		// Every endpoint begins at now, so an endpoint skipped because its argument is 0 still
		// holds a valid value.
		mSelectedYear = mThisYear;
		mSelectedMonth = mStartMonth = mEndMonth = mThisMonth;
		mStartYear = mEndYear = mThisYear;
		mSelectedDay = mStartDay = mEndDay = mThisDay;
		mSelectedHour = mStartHour = mEndHour = mThisHour;
		mSelectedMin = mStartMin = mEndMin = mThisMin;

		// Valid time
		if (startTime == -1) {
			// 1000 * 60 * 60 * 24 * 3 = 259,200,000 ms, which still fits in int arithmetic.
			startTime = mThisCalendar.getTime().getTime() - (1000 * 60 * 60 * 24 * 3);
		}

		if (endTime == -1) {
			endTime = mThisCalendar.getTime().getTime();
		}

		if (startTime != 0) {
			setMemorizeStartTime(startTime);
		}

		if (endTime != 0) {
			// Bounds only the date picker; a later time on the last allowed day is handled by the
			// cap in setMemorizeTime.
			mDatePicker.setMaxDate(endTime);

			setMemorizeEndTime(endTime);
		}

		// Init Layout to start time
		onDateChanged(null, mStartYear, mStartMonth - 1, mStartDay);
		onTimeChanged(null, mStartHour, mStartMin);
		// Also registers this dialog as the date listener through DatePicker.init.
		setPickerData(mStartYear, mStartMonth, mStartDay, mStartHour, mStartMin);

		// Listener
		mTimePicker.setOnTimeChangedListener(this);

		// Default

		mStartTime.performClick();
		// Re-seeds the selected fields with the start values after the click has highlighted the
		// start section and reloaded the pickers.
		onDateChanged(null, mStartYear, mStartMonth - 1, mStartDay);
		onTimeChanged(null, mStartHour, mStartMin);

		return this;
	}

	@Override
	public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
		mSelectedHour = hourOfDay;
		mSelectedMin = minute;

		if (timePicker != null) {
			setMemorizeTime();
		}
	}

	@Override
	public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
		mSelectedYear = year;
		// DatePicker reports 0-based months, so one is added here to keep the fields 1-based.
		mSelectedMonth = monthOfYear + 1;
		mSelectedDay = dayOfMonth;

		if (datePicker != null) {
			setMemorizeTime();
		}
	}

	/**
	 * Takes a 1-based month and subtracts one for DatePicker; init also installs this as the date
	 * listener.
	 */
	private void setPickerData(int year, int month, int day, int hour, int min) {
		mDatePicker.init(year, month - 1, day, this);
		mTimePicker.setCurrentHour(hour);
		mTimePicker.setCurrentMinute(min);
	}

	/**
	 * Builds zero-padded year-month-day, two spaces, then the 24-hour hour:minute, as shown on the
	 * time buttons.
	 */
	private String setDateTimeText(int year, int month, int day, int hour, int min) {
		return String.format("%04d-%02d-%02d  %02d:%02d", year, month, day, hour, min);
	}

	/**
	 * Updates the start fields and button text only; the pickers change only if start is later
	 * made the active section.
	 */
	public void setMemorizeStartTime(long startMillis) {
		Calendar startCal = Calendar.getInstance();
		startCal.setTimeInMillis(startMillis);

		mStartYear = startCal.get(Calendar.YEAR);
		mStartMonth = startCal.get(Calendar.MONTH) + 1;
		mStartDay = startCal.get(Calendar.DAY_OF_MONTH);
		mStartHour = startCal.get(Calendar.HOUR_OF_DAY);
		mStartMin = startCal.get(Calendar.MINUTE);

		mStartTime.setText(setDateTimeText(mStartYear, mStartMonth, mStartDay, mStartHour, mStartMin));
	}

	/**
	 * Same as setMemorizeStartTime but for the end endpoint; the default time zone is used in
	 * both.
	 */
	public void setMemorizeEndTime(long endMillis) {
		Calendar endCal = Calendar.getInstance();

		endCal.setTimeInMillis(endMillis);

		mEndYear = endCal.get(Calendar.YEAR);
		mEndMonth = endCal.get(Calendar.MONTH) + 1;
		mEndDay = endCal.get(Calendar.DAY_OF_MONTH);
		mEndHour = endCal.get(Calendar.HOUR_OF_DAY);
		mEndMin = endCal.get(Calendar.MINUTE);

		mEndTime.setText(setDateTimeText(mEndYear, mEndMonth, mEndDay, mEndHour, mEndMin));
	}

	/**
	 * Combines the selected fields into a time with seconds set to 0, rejects anything after the
	 * "now" snapshot, stores the rest into the highlighted endpoint, and then enforces the
	 * start-before-end rule.
	 */
	private void setMemorizeTime() {
		Calendar calendar = Calendar.getInstance();

		calendar.set(mSelectedYear, mSelectedMonth - 1, mSelectedDay, mSelectedHour, mSelectedMin, 0);

		// Max time (now)
		if (calendar.getTime().getTime() > mThisCalendar.getTime().getTime()) {
			// A pick later than the snapshot snaps the selection and both pickers back to that
			// "now" and returns before any endpoint is changed.
			mSelectedYear = mThisYear;
			mSelectedMonth = mThisMonth;
			mSelectedDay = mThisDay;
			mSelectedHour = mThisHour;
			mSelectedMin = mThisMin;

			setPickerData(mThisYear, mThisMonth, mThisDay, mThisHour, mThisMin);
			return;
		}

		String title = setDateTimeText(mSelectedYear, mSelectedMonth, mSelectedDay, mSelectedHour, mSelectedMin);

		// The active section is recognized only by text color; if neither button carries
		// mSelectColor, nothing is stored and only the ordering check below runs.
		if (mStartTime.getCurrentTextColor() == mSelectColor) {
			mStartYear = mSelectedYear;
			mStartMonth = mSelectedMonth;
			mStartDay = mSelectedDay;
			mStartHour = mSelectedHour;
			mStartMin = mSelectedMin;
			mStartTime.setText(title);
		} else if (mEndTime.getCurrentTextColor() == mSelectColor) {
			mEndYear = mSelectedYear;
			mEndMonth = mSelectedMonth;
			mEndDay = mSelectedDay;
			mEndHour = mSelectedHour;
			mEndMin = mSelectedMin;
			mEndTime.setText(title);
		}

		// Rebuilds both endpoints as milliseconds so they can be compared directly.
		Calendar calStart = Calendar.getInstance();
		calStart.set(mStartYear, mStartMonth - 1, mStartDay, mStartHour, mStartMin, 0);

		Calendar calEnd = Calendar.getInstance();
		calEnd.set(mEndYear, mEndMonth - 1, mEndDay, mEndHour, mEndMin, 0);

		long start = calStart.getTime().getTime();
		long end = calEnd.getTime().getTime();

		// Keep the end at least one minute after the start
		if (start >= end) {
			long delay = 1000 * 60 * 1;
			// The gap plus one minute; for example, moving the start to 10:05 while the end is
			// 10:00 gives 5 + 1 = 6 minutes, so the end becomes 10:06.
			long screw = (start - end) + delay;

			// The endpoint not being edited is the one moved; for example, moving the end to 09:50
			// against a 10:00 start gives a shift of 11 minutes and a start of 09:49.
			if (mStartTime.getCurrentTextColor() == mSelectColor) {
				end = end + screw;

				setMemorizeEndTime(end);
			} else if (mEndTime.getCurrentTextColor() == mSelectColor) {
				start = start - screw;

				setMemorizeStartTime(start);
			}
		}
	}

	public MDialogDVRWDateTimePicker setTitle(String title) {
		mTitle.setText(title);

		return this;
	}

	/**
	 * While both buttons are black no section is active, and setMemorizeTime stores nothing.
	 */
	public void textDefaultColor() {
		mStartTime.setTextColor(Color.BLACK);
		mEndTime.setTextColor(Color.BLACK);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// Clears both highlights, then loads the start values into the pickers and marks start as
		// the active section.
		if (id == R.id.dialog_common_btn_start_time) {
			textDefaultColor();

			if (mStartTime.getCurrentTextColor() == Color.BLACK) {
				// Set to start section
				setPickerData(mStartYear, mStartMonth, mStartDay, mStartHour, mStartMin);
				mStartTime.setTextColor(mSelectColor);
				mEndTime.setTextColor(Color.BLACK);
			} else {
				textDefaultColor();
			}
		} else if (id == R.id.dialog_common_btn_end_time) {
			textDefaultColor();

			if (mEndTime.getCurrentTextColor() == Color.BLACK) {
				// Set to end section
				setPickerData(mEndYear, mEndMonth, mEndDay, mEndHour, mEndMin);
				mStartTime.setTextColor(Color.BLACK);
				mEndTime.setTextColor(mSelectColor);
			} else {
				textDefaultColor();
			}
		} else if (id == R.id.dialog_common_ok) {
			// Closes the dialog first, then reports both endpoints with 1-based months and seconds
			// fixed at 0.
			dismiss();

			if (mOkCallback != null) {
				mOkCallback.onClickOk(mStartYear, mStartMonth, mStartDay, mStartHour, mStartMin, 0 // Seconds
						, mEndYear, mEndMonth, mEndDay, mEndHour, mEndMin, 0 // Seconds
				);
			}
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
