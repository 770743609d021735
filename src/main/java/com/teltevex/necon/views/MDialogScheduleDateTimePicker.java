/*
 * Shows a full-screen dialog for choosing when a schedule runs, in one of three modes: a weekly
 * repeat (weekday toggles plus a time), a single date and time, or a countdown timer. The mode
 * buttons change mDateType and switch between two layouts: the horizontal strip holding the date
 * and time pickers, and the standalone weekly time picker. The picker listeners and
 * onCheckedChanged copy every change into the mSelected fields and mSelectedWeek. On OK those
 * fields are checked and normalised for the current mode, then passed to the callback.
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
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.teltevex.necon.R;
import com.teltevex.necon.schedule.Schedule;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.MToast;

import java.util.Calendar;
import java.util.TimeZone;

/*
 * Custom
 * OK, Cancel
 */
public class MDialogScheduleDateTimePicker extends Dialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

    /**
     * Receives the result on OK. Month is 1-based. For a weekly repeat the year, month and day are
     * 0, and for the other modes week is Schedule.WEEK_ZERO.
     */
    public interface IMDialogWheelDatePickerListener {
        void onClickOk(String title, String action, int dateType, String week, int year, int month, int day, int hour, int min, int sec);
    }

    private TextView mTitle;
    private TextView mScheduleType;
    private EditText mActionEdit;
    private Button mWeekBtn;
    private Button mDateBtn;
    private Button mTimerBtn;

    /**
     * Weekday toggles. Each toggle change rebuilds mSelectedWeek in Sunday-first order.
     */
    private ToggleButton mDayMon;
    private ToggleButton mDayTue;
    private ToggleButton mDayWed;
    private ToggleButton mDayThu;
    private ToggleButton mDayFri;
    private ToggleButton mDaySat;
    private ToggleButton mDaySun;

    private TimePicker mWeekTimePicker;
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;
    /**
     * Scroll strip that holds mDatePicker and mTimePicker side by side. Whether it is visible also
     * tells onClick which kind of OK validation to run.
     */
    private HorizontalScrollView mHScroll;

    private Button mOK;
    private Button mCancel;
    private Context mContext;
    private IMDialogWheelDatePickerListener mOkCallback = null;
    /**
     * Current selection, kept in step with the pickers by onDateChanged and onTimeChanged.
     * mSelectedMonth is 1-based, unlike the pickers.
     */
    private int mSelectedYear;
    private int mSelectedMonth;
    private int mSelectedDay;
    private int mSelectedHour;
    private int mSelectedMin;
    private int mDateType = Schedule.DATE_TYPE_REPEAT;
    /**
     * Seven '0'/'1' characters, Sunday first, rebuilt in onCheckedChanged.
     */
    private String mSelectedWeek = Schedule.WEEK_ZERO;

    public MDialogScheduleDateTimePicker(Context context, boolean disableActionEditor) {
        super(context);
        mContext = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common_schedule_date_time_picker);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int _Height = dm.heightPixels;
        int _Width = dm.widthPixels;
        // Sizes the window to the full screen in pixels, so the layout draws its own backdrop over
        // the transparent background.
        getWindow().setLayout(_Width, _Height);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mTitle = (TextView) findViewById(R.id.dialog_common_title);

        mScheduleType = (TextView) findViewById(R.id.dialog_common_txt_schedule_motion);
        mActionEdit = (EditText) findViewById(R.id.dialog_common_edit_schedule_action);

        mWeekBtn = (Button) findViewById(R.id.dialog_common_toggle_schedule_week);
        mDateBtn = (Button) findViewById(R.id.dialog_common_toggle_schedule_date);
        mTimerBtn = (Button) findViewById(R.id.dialog_common_toggle_schedule_timer);

        mWeekBtn.setOnClickListener(this);
        mDateBtn.setOnClickListener(this);
        mTimerBtn.setOnClickListener(this);

        mDayMon = (ToggleButton) findViewById(R.id.dialog_common_toggle_schedule_mon);
        mDayMon.setOnCheckedChangeListener(this);
        mDayTue = (ToggleButton) findViewById(R.id.dialog_common_toggle_schedule_tue);
        mDayTue.setOnCheckedChangeListener(this);

        mDayWed = (ToggleButton) findViewById(R.id.dialog_common_toggle_schedule_wed);
        mDayWed.setOnCheckedChangeListener(this);
        mDayThu = (ToggleButton) findViewById(R.id.dialog_common_toggle_schedule_thu);
        mDayThu.setOnCheckedChangeListener(this);

        mDayFri = (ToggleButton) findViewById(R.id.dialog_common_toggle_schedule_fri);
        mDayFri.setOnCheckedChangeListener(this);
        mDaySat = (ToggleButton) findViewById(R.id.dialog_common_toggle_schedule_sat);
        mDaySat.setOnCheckedChangeListener(this);

        mDaySun = (ToggleButton) findViewById(R.id.dialog_common_toggle_schedule_sun);
        mDaySun.setOnCheckedChangeListener(this);

        if (disableActionEditor) {
            mActionEdit.setVisibility(View.GONE);

            ImageView dividerImage = (ImageView) findViewById(R.id.dialog_common_img_time_divider);
            dividerImage.setVisibility(View.GONE);

            TextView endTimeText = (TextView) findViewById(R.id.dialog_common_txt_end_time);
            endTimeText.setVisibility(View.GONE);
        }

        mWeekTimePicker = (TimePicker) findViewById(R.id.dialog_common_week_timepicker);
        mWeekTimePicker.setIs24HourView(true);

        mDatePicker = (DatePicker) findViewById(R.id.dialog_common_datepicker);

        mTimePicker = (TimePicker) findViewById(R.id.dialog_common_timepicker);
        mTimePicker.setIs24HourView(true);

        mHScroll = (HorizontalScrollView) findViewById(R.id.dialog_common_scroll);
        // Consumes every touch and snaps the strip back to its left edge, so the user cannot
        // scroll the strip by hand.
        mHScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                mHScroll.scrollTo(0, 0);

                return true;
            }
        });
        // Posted so it runs after the first layout pass, when the pickers have real widths and
        // heights to measure.
        mHScroll.post(new Runnable() {
            @Override
            public void run() {
                // The pickers may be drawn scaled. The scaled width is the visual size, and the
                // difference from the layout width is space the scale leaves empty.
                float widthScaleDatePicker = mDatePicker.getWidth() * mDatePicker.getScaleX();
                float widthScaleTimePicker = mTimePicker.getWidth() * mTimePicker.getScaleX();
                int desiredLeftMarginPercent = mDatePicker.getWidth() - (int) widthScaleDatePicker;
                // Half the unused width, made negative, pulls the picker left so the scaled
                // content starts at the edge. Example: width 400 and scaleX 0.8 give 320, a
                // difference of 80, and a margin of -40.
                int desiredLeftMarginPixels = (desiredLeftMarginPercent / 2) * -1;

                int desiredLeftMarginPercent1 = mTimePicker.getWidth() - (int) widthScaleTimePicker;
                int desiredLeftMarginPixels1 = (desiredLeftMarginPercent1 / 2) * -1;

                LinearLayout.LayoutParams paramTime1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                paramTime1.leftMargin = desiredLeftMarginPixels;
                mDatePicker.setLayoutParams(paramTime1);
                LinearLayout.LayoutParams paramTime2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                // The time picker's margin also includes the date picker's shift, so it sits
                // directly after the scaled date picker.
                paramTime2.leftMargin = desiredLeftMarginPixels1 + desiredLeftMarginPixels;
                mTimePicker.setLayoutParams(paramTime2);


                // Pads both sides equally so the two scaled pickers sit centred in the strip.
                int scrollPadding = (mHScroll.getWidth() - (int) (widthScaleDatePicker + widthScaleTimePicker)) / 2;
                mHScroll.setPadding(scrollPadding, 0, scrollPadding, 0);

                // Half the sum of the two scaled heights. Example: 300 and 200 give 250. The
                // weekly picker layout below is given the same height.
                int height = (int) (mDatePicker.getHeight() * mDatePicker.getScaleY() + mTimePicker.getHeight() * mTimePicker.getScaleY()) / 2;
                LinearLayout.LayoutParams paramTime = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, height);
                mHScroll.setLayoutParams(paramTime);

                findViewById(R.id.dialog_common_week_timepicker_Layout).setVisibility(View.VISIBLE);
                findViewById(R.id.dialog_common_week_timepicker_Layout).setLayoutParams(paramTime);

                // The dialog opens in weekly mode. Showing the strip later is done by setDateType
                // or the date button.
                mHScroll.setVisibility(View.GONE);
            }
        });
        // set date-time data
        setCalendar(-1);

        mOK = (Button) findViewById(R.id.dialog_common_ok);
        mOK.setOnClickListener(this);
        mCancel = (Button) findViewById(R.id.dialog_common_cancel);
        mCancel.setOnClickListener(this);
    }

    public MDialogScheduleDateTimePicker setOnClickOk(MDialogScheduleDateTimePicker.IMDialogWheelDatePickerListener callback) {
        mOkCallback = callback;

        return this;
    }

    public MDialogScheduleDateTimePicker(Context context) {
        this(context, false);
    }

    /**
     * Resets the selection to now. minTime of -1 makes the minimum date derive from now, 0 sets no
     * minimum, and any other value is used as the minimum date in milliseconds.
     */
    public MDialogScheduleDateTimePicker setCalendar(long minTime) {
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        mSelectedYear = c.get(Calendar.YEAR);
        mSelectedMonth = c.get(Calendar.MONTH) + 1;
        mSelectedDay = c.get(Calendar.DATE);
        mSelectedHour = c.get(Calendar.HOUR_OF_DAY);
        mSelectedMin = c.get(Calendar.MINUTE);

        if (minTime == -1)
            minTime = c.getTime().getTime() - 1000l * mSelectedMin * mSelectedHour;

        if (minTime != 0) {
            try {
                // setMinDate can throw for a value the picker rejects. The exception is printed
                // and the pickers keep their previous minimum.
                mDatePicker.setMinDate(minTime);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // In timer mode the time means an offset from now, so the default becomes 0 hours 1 minute
        // rather than the clock time.
        if (mDateType == Schedule.DATE_TYPE_TIMER) {
            mSelectedHour = 0;
            mSelectedMin = 1;
        }

        setPickerData(mSelectedYear, mSelectedMonth, mSelectedDay, mSelectedHour, mSelectedMin);

        // The listeners are attached only after setPickerData has set the times.
        mTimePicker.setOnTimeChangedListener(this);
        mWeekTimePicker.setOnTimeChangedListener(this);

        // Called directly to sync the mSelected fields. onDateChanged takes a 0-based month, hence
        // the minus 1.
        onDateChanged(null, mSelectedYear, mSelectedMonth - 1, mSelectedDay);
        onTimeChanged(null, mSelectedHour, mSelectedMin);

        return this;
    }

    /**
     * Fills the pickers from stored values. All -1 resets to now. Date parts of -1 with a time
     * select the weekly picker. Any other combination is shown as a date and time.
     */
    public MDialogScheduleDateTimePicker setCalendar(int dateType, String dayOfWeek, int year, int month, int date, int hour, int min) {
        // Stored first so a reset through setCalendar(-1) applies the timer default when dateType
        // is the timer.
        mDateType = dateType;

        if (year == -1 && month == -1 && date == -1 && hour == -1 && min == -1) {
            setCalendar(-1);
        } else if (year == -1 && month == -1 && date == -1 && hour > -1 && min > -1) {
            // Only the weekly picker is set, and the date fields are left at whatever the last
            // reset put there.
            mWeekTimePicker.setCurrentHour(hour);
            mWeekTimePicker.setCurrentMinute(min);

            onTimeChanged(null, hour, min);

            // Only checks the days marked '1'. Toggles already checked stay checked.
            setWeek(dayOfWeek);
        } else {
            // Switches the view to the date strip before filling it.
            setDateType(true);
            setPickerData(year, month, date, hour, min);

            onDateChanged(null, year, month - 1, date);
            onTimeChanged(null, hour, min);
        }

        return this;
    }

    /**
     * Shared by both time pickers. Whichever one changed last sets the hour and minute.
     */
    @Override
    public void onTimeChanged(TimePicker view, int hour, int minute) {
        mSelectedHour = hour;
        mSelectedMin = minute;

    }

    /**
     * The picker reports a 0-based month, which is stored 1-based. Example: 0 is stored as 1.
     */
    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        mSelectedYear = year;
        mSelectedMonth = month + 1;
        mSelectedDay = day;
    }

    private void setPickerData(int year, int month, int day, int hour, int min) {
        // init passes this as the listener, so later date changes reach onDateChanged.
        mDatePicker.init(year, month - 1, day, this);
        mTimePicker.setCurrentHour(hour);
        mTimePicker.setCurrentMinute(min);

        // The weekly picker mirrors the same time, so switching modes keeps the time shown.
        mWeekTimePicker.setCurrentHour(hour);
        mWeekTimePicker.setCurrentMinute(min);
    }

    @Override
    public boolean isShowing() {
        return super.isShowing();
    }

    public MDialogScheduleDateTimePicker setTitle(String title) {
        mTitle.setText(title);

        return this;
    }

    public MDialogScheduleDateTimePicker setScheduleTypeText(String scheduleText) {
        mScheduleType.setText(scheduleText);

        return this;
    }

    public MDialogScheduleDateTimePicker setActionText(String actionText) {
        mActionEdit.setHint(actionText);
        mActionEdit.setText(actionText);

        return this;
    }

    /**
     * Unchecking every toggle fires onCheckedChanged, which rebuilds mSelectedWeek as all '0'.
     * Disabled toggles are dimmed to half alpha.
     */
    private void setWeekBtn(boolean b) {
        ToggleButton[] buttons = {mDaySun, mDayMon, mDayTue, mDayWed, mDayThu, mDayFri, mDaySat};
        float alpha = b ? 1.0f : 0.5f;

        for (ToggleButton button : buttons) {
            button.setChecked(false);
            button.setEnabled(b);
            button.setAlpha(alpha);
        }
    }

    public MDialogScheduleDateTimePicker setWeek(String week) {
        // The string is read Sunday first. Its length must not exceed seven, the number of
        // toggles.
        int length = week.length();
        ToggleButton[] buttons = {mDaySun, mDayMon, mDayTue, mDayWed, mDayThu, mDayFri, mDaySat};

        for (int index = 0; index < length; index++) {
            if (week.charAt(index) == '1')
                buttons[index].setChecked(true);
        }

        return this;
    }

    /**
     * Only true has an effect. It marks the date button as selected and disables and clears the
     * weekday toggles.
     */
    public MDialogScheduleDateTimePicker setDateType(boolean dateTime) {
        if (dateTime) {
            mDateBtn.setEnabled(false);
            mDateBtn.setTextColor(0xFF228FEE);

            mWeekBtn.setTextColor(Color.BLACK);
            mWeekBtn.setEnabled(true);

            setWeekBtn(false);

            // Posting to mHScroll queues this after the layout runnable posted in the constructor,
            // which hides mHScroll; otherwise the date pickers would be hidden again.
            mHScroll.post(new Runnable() {
                @Override
                public void run() {
                    mHScroll.setVisibility(View.VISIBLE);
                    findViewById(R.id.dialog_common_week_timepicker_Layout).setVisibility(View.GONE);
                }
            });
        }

        return this;
    }

    /**
     * Enables and blackens all three mode buttons, then disables and highlights v as the active
     * one.
     */
    private void buttonReset(View v) {
        mWeekBtn.setEnabled(true);
        mDateBtn.setEnabled(true);
        mTimerBtn.setEnabled(true);
        mWeekBtn.setTextColor(Color.BLACK);
        mDateBtn.setTextColor(Color.BLACK);
        mTimerBtn.setTextColor(Color.BLACK);
        v.setEnabled(false);
        ((Button) v).setTextColor(0xFF228FEE);
    }

    @Override
    public void onClick(View v) {
        // Each mode branch sets mDateType before setCalendar(-1), because setCalendar uses it to
        // pick the timer default.
        if (v == mWeekBtn) {
            mDateType = Schedule.DATE_TYPE_REPEAT;

            buttonReset(v);
            setWeekBtn(true);

            mHScroll.setVisibility(View.GONE);
            // Resets the selection to now, with a minimum date derived from now.
            setCalendar(-1);

            findViewById(R.id.dialog_common_week_timepicker_Layout).setVisibility(View.VISIBLE);
        } else if (v == mDateBtn) {
            mDateType = Schedule.DATE_TYPE_D_DAY;

            buttonReset(v);
            setWeekBtn(false);

            // The strip's visibility is what selects the date-and-time validation on OK.
            mHScroll.setVisibility(View.VISIBLE);
            setCalendar(-1);

            findViewById(R.id.dialog_common_week_timepicker_Layout).setVisibility(View.GONE);
        } else if (v == mTimerBtn) {
            mDateType = Schedule.DATE_TYPE_TIMER;

            buttonReset(v);
            setWeekBtn(false);

            mHScroll.setVisibility(View.GONE);
            setCalendar(-1);

            findViewById(R.id.dialog_common_week_timepicker_Layout).setVisibility(View.VISIBLE);
        } else if (v == mOK) {
            // With no callback set, OK skips validation and only dismisses.
            if (mOkCallback != null) {
                // An empty action falls back to the hint, which setActionText fills with the same
                // text.
                String text = mActionEdit.getText().toString();
                if (text.equals("") || text == null) {
                    text = mActionEdit.getHint().toString();
                }

                // Date mode: the chosen moment, with seconds at 0, must not be before now.
                // Otherwise a toast shows and the dialog stays open.
                if (mHScroll.getVisibility() == View.VISIBLE) {
                    Calendar c = Calendar.getInstance(TimeZone.getDefault());
                    long calendarTime = c.getTime().getTime();

                    c.set(mSelectedYear, mSelectedMonth - 1, mSelectedDay, mSelectedHour, mSelectedMin, 0);
                    if (calendarTime > c.getTime().getTime()) {
                        MToast.show(mContext, mContext.getString(R.string.please_select_after_the_current_time), false);
                        return;
                    }
                    // A single date clears any weekday pattern left from weekly mode.
                    mSelectedWeek = Schedule.WEEK_ZERO;
                } else {
                    // Weekly repeat needs at least one day checked. The date is sent as zeros
                    // because only the weekday pattern and time matter.
                    if (mDateType == Schedule.DATE_TYPE_REPEAT) {
                        if (mSelectedWeek.equals(Schedule.WEEK_ZERO)) {
                            MToast.show(mContext, mContext.getString(R.string.please_select_a_day_of_the_week_or_date));
                            return;
                        }
                        mSelectedYear = 0;
                        mSelectedMonth = 0;
                        mSelectedDay = 0;
                    } else {
                        // Timer mode: the picked time is a duration. 00:00 is rejected because it
                        // would fire immediately.
                        mSelectedWeek = Schedule.WEEK_ZERO;

                        if (mSelectedHour == 0 && mSelectedMin == 0) {
                            MToast.show(mContext, mContext.getString(R.string.please_select_after_the_current_time));
                            return;
                        }

                        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                        // Converts the duration to milliseconds and adds it to now. Example: 1 h
                        // 30 min is 5,400,000 ms, so at 10:00 the result is 11:30 the same day.
                        long afterTime = mSelectedMin * 60l * 1000l + mSelectedHour * 60l * 60l * 1000l;
                        cal.setTimeInMillis(cal.getTimeInMillis() + (afterTime));

                        // The absolute date and time from now plus the duration replace the
                        // duration, carrying over into the next day or month if needed.
                        mSelectedYear = cal.get(Calendar.YEAR);
                        mSelectedMonth = cal.get(Calendar.MONTH) + 1;
                        mSelectedDay = cal.get(Calendar.DATE);
                        mSelectedHour = cal.get(Calendar.HOUR_OF_DAY);
                        mSelectedMin = cal.get(Calendar.MINUTE);
                    }
                }

                // Seconds are always passed as 0.
                mOkCallback.onClickOk(mScheduleType.getText().toString(), text, mDateType, mSelectedWeek, mSelectedYear, mSelectedMonth, mSelectedDay, mSelectedHour, mSelectedMin, 0);
            }

            // Reached only after validation passes, or when no callback is set.
            dismiss();
        } else if (v == mCancel) {
            dismiss();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the weekday toggles are handled here. Checked days turn white, and unchecked ones
        // return to their colour: Sunday and Saturday each have their own, weekdays are grey.
        if (buttonView == mDaySun || buttonView == mDayMon || buttonView == mDayTue || buttonView == mDayWed ||
                buttonView == mDayThu || buttonView == mDayFri || buttonView == mDaySat) {
            if (isChecked)
                buttonView.setTextColor(Color.WHITE);
            else {
                if (buttonView == mDaySun)
                    buttonView.setTextColor(0xFF954649);
                else if (buttonView == mDaySat)
                    buttonView.setTextColor(0xFF228FEE);
                else
                    buttonView.setTextColor(0xFF9c9c9c);
            }

            // Rebuilt from every toggle, not just the changed one, so the string always matches
            // all seven. Example: Monday and Friday checked give "0100010".
            StringBuffer sb = new StringBuffer();

            ToggleButton[] buttons = {mDaySun, mDayMon, mDayTue, mDayWed, mDayThu, mDayFri, mDaySat};
            for (ToggleButton button : buttons)
                sb.append(button.isChecked() ? "1" : "0");

            mSelectedWeek = sb.toString();

            MLog.i("Selected Week " + mSelectedWeek);
        }
    }
}
