/*
 * Shows a modal number picker with two wheels. Each wheel is set up on its own with setLimit1 or
 * setLimit2 and can be positioned with setCurrent1 or setCurrent2. Each wheel's listener writes
 * only its own field, so the two choices are independent. On OK both recorded positions go to the
 * callback before the dialog closes.
 */
package com.teltevex.necon.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import com.teltevex.necon.R;

public class MDialogWheelTwo extends Dialog implements View.OnClickListener {
    private TextView mTitle;
    private AbstractWheel mWheel1, mWheel2;

    private Button mOK;
    private Button mCancel;

    private IMDialogWheelTwoListener mOkCallback = null;
    private Context mContext;
    /**
     * These hold wheel item indices rather than displayed numbers, and each stays 0 until its
     * wheel moves. For example, setLimit1(1, 12) with 4 picked leaves mNum1 at 3.
     */
    private int mNum1, mNum2;

    public interface IMDialogWheelTwoListener {
        public void onClickOk(int num1, int num2);
    }

    public MDialogWheelTwo(Context context) {
        super(context);
        mContext = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_common_wheel_two);

        // The window fills the whole screen with a transparent background and resizes when a soft
        // keyboard opens. getAttributes returns WindowManager.LayoutParams, but the value is held
        // here as the ViewGroup base type, so it is cast back before being set.
        ViewGroup.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.FILL_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.FILL_PARENT;
        getWindow().setAttributes((android.view.WindowManager.LayoutParams) layoutParams);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        mTitle = (TextView) findViewById(R.id.dialog_common_title);
        mWheel1 = (AbstractWheel) findViewById(R.id.dialog_common_wheel_1);
        mWheel2 = (AbstractWheel) findViewById(R.id.dialog_common_wheel_2);

        mOK = (Button) findViewById(R.id.dialog_common_ok);
        mOK.setOnClickListener(this);
        mCancel = (Button) findViewById(R.id.dialog_common_cancel);
        mCancel.setOnClickListener(this);
    }

    public MDialogWheelTwo setOnClickOk(IMDialogWheelTwoListener callback) {
        mOkCallback = callback;
        return this;
    }

    /**
     * Call this before setCurrent1 so that positioning reaches the listener. The reset to item 0
     * happens before the listener is added, so it leaves mNum1 unchanged.
     */
    public MDialogWheelTwo setLimit1(int start, int end) {
        NumericWheelAdapter adapter = new NumericWheelAdapter(mContext, start, end);
        adapter.setTextSize(43);
        mWheel1.setViewAdapter(adapter);
        mWheel1.setCurrentItem(0);
        mWheel1.setVisibleItems(2);
        mWheel1.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                mNum1 = newValue;
            }
        });

        return this;
    }

    /**
     * Works the same way as setLimit1, but for the second wheel and mNum2.
     */
    public MDialogWheelTwo setLimit2(int start, int end) {
        NumericWheelAdapter adapter = new NumericWheelAdapter(mContext, start, end);
        adapter.setTextSize(43);
        mWheel2.setViewAdapter(adapter);
        mWheel2.setCurrentItem(0);
        mWheel2.setVisibleItems(2);
        mWheel2.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                mNum2 = newValue;
            }
        });

        return this;
    }

    /**
     * Takes an item index and updates mNum1 through the listener once setLimit1 has run.
     */
    public MDialogWheelTwo setCurrent1(int pos) {
        mWheel1.setCurrentItem(pos);
        return this;
    }

    /**
     * Takes an item index and updates mNum2 once setLimit2 has run.
     */
    public MDialogWheelTwo setCurrent2(int pos) {
        mWheel2.setCurrentItem(pos);
        return this;
    }

    public MDialogWheelTwo setTitle(String str) {
        mTitle.setText(str);
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_common_ok:
                if(mOkCallback != null) {
                    // Reports indices, not displayed values.
                    mOkCallback.onClickOk(mNum1, mNum2);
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
