/*
 * Shows a year, month and day picker with three wheels, limited to dates from six months back
 * (plus one day) up to today. setCalendar works out today and the lower limit, builds the wheels
 * and their listeners, and positions the year wheel. The year listener rebuilds the month range
 * through setMonth and the day range through setDay, and the month listener calls setDay. Together
 * these keep the mSelected* fields on the current choice. On OK the callback gets the year, a
 * zero-based month and the day, then the dialog closes; setCalendar must run before show.
 */
package com.teltevex.necon.views;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;

import java.util.Calendar;
import java.util.TimeZone;

public class MDialogWheelDatePicker extends Dialog implements View.OnClickListener {
    private TextView mTitle;
    private AbstractWheel mWheel1, mWheel2, mWheel3;

    private Button mOK;
    private Button mCancel;

    private IMDialogWheelDatePickerListener mOkCallback = null;
    private Context mContext;

    private NumericWheelAdapter mAdapterMonth, mAdapterDay;
    /**
     * mSelectedCalendar is used only to work out month lengths for the chosen year and month.
     */
    private Calendar mThisCalendar, mSelectedCalendar;
    /**
     * Months in these fields are zero-based as in Calendar, while the month wheel shows each one
     * plus one. Years and days are plain numbers.
     */
    private int mThisYear, mThisMonth, mThisDay;
    private int mLimitYear, mLimitMonth, mLimitDay;
    private int mSelectedYear, mSelectedMonth, mSelectedDay;

    public interface IMDialogWheelDatePickerListener {
        /**
         * month is zero-based, as in Calendar.MONTH.
         */
        public void onClickOk(int year, int month, int day);
    }

    public MDialogWheelDatePicker(Context context) {
        super(context);
        mContext = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_common_wheel_date_picker);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        getWindow().setLayout(width * (7) / 8, height);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mTitle = (TextView) findViewById(R.id.dialog_common_title);
        mWheel1 = (AbstractWheel) findViewById(R.id.dialog_common_wheel_1);
        mWheel2 = (AbstractWheel) findViewById(R.id.dialog_common_wheel_2);
        mWheel3 = (AbstractWheel) findViewById(R.id.dialog_common_wheel_3);

        mOK = (Button) findViewById(R.id.dialog_common_ok);
        mOK.setOnClickListener(this);
        mCancel = (Button) findViewById(R.id.dialog_common_cancel);
        mCancel.setOnClickListener(this);
    }

    public MDialogWheelDatePicker setOnClickOk(IMDialogWheelDatePickerListener callback) {
        mOkCallback = callback;
        return this;
    }

    /**
     * Expects a zero-based month and resets every range from the current date in the default time
     * zone.
     */
    public MDialogWheelDatePicker setCalendar(int calendarYear, int calendarMonth, int calendarDay) {
        mSelectedYear = calendarYear;
        mSelectedMonth = calendarMonth;
        mSelectedDay = calendarDay;

        mThisCalendar = Calendar.getInstance(TimeZone.getDefault());
        mThisYear = mThisCalendar.get(Calendar.YEAR);
        mThisMonth = mThisCalendar.get(Calendar.MONTH);
        mThisDay = mThisCalendar.get(Calendar.DAY_OF_MONTH);

        // The lower limit is today minus six months plus one day. For example, today at month
        // index 2, day 10 gives limitMonth -4 and limitDay 11. The wrap below turns that into
        // month index 8 of the previous year.
        mLimitYear = mThisYear;
        mLimitMonth = mThisMonth - 6;
        mLimitDay = mThisDay + 1;

        // When the day after today does not exist in this month (e.g. day 30 of a 30-day month),
        // the limit moves to day 1 of the following month.
        if (mLimitDay > mThisCalendar.getActualMaximum(Calendar.DATE)) {
            mLimitMonth += 1;
            mLimitDay = 1;
        }

        // Wraps a negative month into the previous year. The limit is therefore this year or last
        // year, so the year wheel holds one or two entries.
        if (mLimitMonth < 0) {
            mLimitYear -= 1;
            mLimitMonth = 12 + mLimitMonth;
        }

        mSelectedCalendar = Calendar.getInstance();
        mSelectedCalendar.set(Calendar.YEAR, calendarYear);
        mSelectedCalendar.set(Calendar.MONTH, calendarMonth);
        mSelectedCalendar.set(Calendar.DAY_OF_MONTH, calendarDay);

        NumericWheelAdapter adapter1 = new NumericWheelAdapter(mContext, mLimitYear, mThisYear);
        adapter1.setTextSize(35);
        mWheel1.setViewAdapter(adapter1);
        mWheel1.setVisibleItems(2);
        mWheel1.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                // Index 0 of the year wheel is mLimitYear, so index plus limit gives the year.
                mSelectedYear = mLimitYear + newValue;
                mSelectedCalendar.set(Calendar.YEAR, mSelectedYear);
                setMonth();
                setDay();
            }
        });

        mAdapterMonth = new NumericWheelAdapter(mContext, mLimitMonth + 1, mThisMonth + 1);
        mAdapterMonth.setTextSize(35);
        mWheel2.setViewAdapter(mAdapterMonth);
        mWheel2.setVisibleItems(2);
        mWheel2.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                // Turns the month wheel index back into a zero-based month, depending on where the
                // wheel starts. When the range starts at the limit month, the index is offset by
                // mLimitMonth. A current month above 5 means the limit already falls in this year.
                // When the selected year is this year but the limit is last year, the wheel starts
                // at January and the index is the month itself.
                if (mSelectedYear == mThisYear && mThisMonth > 5) {
                    mSelectedMonth = mLimitMonth + newValue;
                } else if (mSelectedYear == mLimitYear || mLimitYear == mThisYear) {
                    mSelectedMonth = mLimitMonth + newValue;
                } else {
                    mSelectedMonth = newValue;
                }

                mSelectedCalendar.set(Calendar.MONTH, mSelectedMonth);
                setDay();
            }
        });

        // Starts at mLimitDay; setDay later resets the bounds for whichever month is chosen.
        mAdapterDay = new NumericWheelAdapter(mContext, mLimitDay, mSelectedCalendar.getActualMaximum(Calendar.DATE));
        mAdapterDay.setTextSize(35);
        mWheel3.setViewAdapter(mAdapterDay);
        mWheel3.setVisibleItems(2);
        mWheel3.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                // In the limit month the wheel starts at mLimitDay; in every other month it starts
                // at day 1.
                if (mSelectedYear == mLimitYear && mSelectedMonth == mLimitMonth) {
                    mSelectedDay = mLimitDay + newValue;
                } else {
                    mSelectedDay = newValue + 1;
                }
            }
        });

        MLog.d("Select", mSelectedYear, mSelectedMonth, mSelectedDay);
        MLog.d("This", mThisYear, mThisMonth, mThisDay);
        MLog.d("Limit", mLimitYear, mLimitMonth, mLimitDay);

        // Moving the year wheel may fire its listener, which runs setMonth and setDay. setMonth
        // runs again here so the month wheel is positioned even when no change fires.
        mWheel1.setCurrentItem(mSelectedYear - mLimitYear);
        setMonth();

        return this;
    }

    /**
     * Rebuilds the month range for the selected year and clamps mSelectedMonth into it. For a year
     * inside the year wheel's range exactly one branch applies; for any other year nothing
     * changes. Setting the month wheel's item may fire its listener and so setDay.
     */
    private void setMonth() {
        // When the limit year is not this year, months run from the limit month to December. For
        // example, limit month index 8 shows 9 through 12, and wheel index 0 means month 8.
        if (mSelectedYear == mLimitYear && mLimitYear != mThisYear) {
            mAdapterMonth.setMinValue(mLimitMonth + 1);
            mAdapterMonth.setMaxValue(12);

            if (mSelectedMonth < mLimitMonth) {
                mSelectedMonth = mLimitMonth;
            }

            mWheel2.setCurrentItem(mSelectedMonth - mLimitMonth);
        } else if (mSelectedYear == mThisYear) {
            if (mSelectedMonth > mThisMonth) {
                mSelectedMonth = mThisMonth;
            }

            mAdapterMonth.setMinValue(mLimitYear == mThisYear ? mLimitMonth + 1 : 1);
            mAdapterMonth.setMaxValue(mThisMonth + 1);

            if (mLimitYear == mThisYear) {
                mWheel2.setCurrentItem(mSelectedMonth - mLimitMonth);
            } else {
                mWheel2.setCurrentItem(mSelectedMonth);
            }
        }

        MLog.d("setMonth", mSelectedYear, mSelectedMonth, mSelectedDay);
    }

    /**
     * Resizes the day wheel to the selected month and clamps mSelectedDay into it. In the limit
     * month it also raises the start; in the current month it lowers the end.
     */
    private void setDay() {
        mSelectedCalendar.set(Calendar.MONTH, mSelectedMonth);
        // Setting the day to 1 keeps the calendar in the chosen month. Without it, a larger
        // leftover day could roll the calendar into the next month, and getActualMaximum would
        // report that month's length instead.
        mSelectedCalendar.set(Calendar.DAY_OF_MONTH, 1);
        mAdapterDay.setMinValue(1);
        mAdapterDay.setMaxValue(mSelectedCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));

        // Clamp so the selection never passes the end of the selected month.
        if (mSelectedDay > mSelectedCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            mSelectedDay = mSelectedCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        }

        // For example, with limit day 11 a selected day of 5 becomes 11, and the wheel sits at
        // index 0.
        if (mSelectedYear == mLimitYear && mSelectedMonth == mLimitMonth) {
            mAdapterDay.setMinValue(mLimitDay);

            if (mSelectedDay < mLimitDay) {
                mSelectedDay = mLimitDay;
            }

            mWheel3.setCurrentItem(mSelectedDay - mLimitDay);
        } else if (mSelectedYear == mThisYear && mSelectedMonth == mThisMonth) {
            // Days after today are excluded; if today is day 10, a selected day of 20 becomes 10
            // at index 9.
            mAdapterDay.setMaxValue(mThisDay);

            if (mSelectedDay > mThisDay) {
                mSelectedDay = mThisDay;
            }

            mWheel3.setCurrentItem(mSelectedDay - 1);
        } else {
            mWheel3.setCurrentItem(mSelectedDay - 1);
        }

        MLog.d("setDay", mSelectedYear, mSelectedMonth, mSelectedDay);
    }

    public MDialogWheelDatePicker setTitle(String str) {
        mTitle.setText(str);
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_common_ok:
                if(mOkCallback != null) {
                    // The month passed here is zero-based.
                    mOkCallback.onClickOk(mSelectedYear, mSelectedMonth, mSelectedDay);
                }
                dismiss();
                break;

            case R.id.dialog_common_cancel:
                dismiss();
                break;
        }
    }

    @Override
    public boolean isShowing() {
        return super.isShowing();
    }
}
