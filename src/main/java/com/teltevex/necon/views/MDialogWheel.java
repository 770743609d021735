/*
 * Shows a modal number picker with one wheel and OK and Cancel buttons. Callers set it up with
 * chained setters before show(): setLimit first, then setCurrent and setTitle if needed. The
 * listener that setLimit adds keeps the chosen wheel position in mNum. On OK, that value goes to
 * the registered callback and the dialog closes.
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

public class MDialogWheel extends Dialog implements View.OnClickListener {
    private TextView mTitle;
    private AbstractWheel mWheel;

    private Button mOK;
    private Button mCancel;

    /**
     * Optional; when it is null, OK only dismisses.
     */
    private IMDialogWheelListener mOkCallback = null;
    private Context mContext;
    /**
     * Holds a wheel item index, not the displayed number, and stays 0 until the wheel reports a
     * change. For example, after setLimit(5, 10, ...) with 7 picked, it holds 2.
     */
    private int mNum;

    public interface IMDialogWheelListener {
        public void onClickOk(int num);
    }

    public MDialogWheel(Context context) {
        super(context);
        mContext = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_common_wheel);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // The width is seven eighths of the screen width, so 1080 px gives 945 px, and the height
        // spans the full screen. The transparent background lets the layout draw its own frame.
        getWindow().setLayout(width * (7) / 8, height);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mTitle = (TextView) findViewById(R.id.dialog_common_title);
        mWheel = (AbstractWheel) findViewById(R.id.dialog_common_wheel);

        mOK = (Button) findViewById(R.id.dialog_common_ok);
        mOK.setOnClickListener(this);
        mCancel = (Button) findViewById(R.id.dialog_common_cancel);
        mCancel.setOnClickListener(this);
    }

    public MDialogWheel setOnClickOk(IMDialogWheelListener callback) {
        mOkCallback = callback;
        return this;
    }

    /**
     * Call this before setCurrent and show, because it installs both the adapter and the listener.
     * The setCurrentItem(0) here runs before the listener exists, so it leaves mNum unchanged.
     * Each call adds one more listener.
     */
    public MDialogWheel setLimit(int start, int end, String format) {
        NumericWheelAdapter adapter = new NumericWheelAdapter(mContext, start, end, format);
        adapter.setTextSize(43);
        mWheel.setViewAdapter(adapter);
        mWheel.setCurrentItem(0);

        mWheel.setVisibleItems(2);
        mWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                mNum = newValue;
            }
        });

        return this;
    }

    /**
     * Takes an item index, not a value; once setLimit has run, a move here also updates mNum
     * through the listener.
     */
    public MDialogWheel setCurrent(int pos) {
        mWheel.setCurrentItem(pos);
        return this;
    }

    public MDialogWheel setTitle(String str) {
        mTitle.setText(str);
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_common_ok:
                if(mOkCallback != null) {
                    mOkCallback.onClickOk(mNum);
                }
                // Both buttons dismiss the dialog, but only OK reports a value.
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
