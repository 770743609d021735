/*
 * Shows a two-button confirm dialog that fills the window, with a title and description text. One
 * listener receives both outcomes: OK calls onClickOk and Cancel calls onClickCancel, and in each
 * case the listener runs first and the dialog is dismissed afterwards. Without a listener, both
 * buttons only dismiss.
 */
package com.teltevex.necon.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.teltevex.necon.R;

public class MDialogAlertYESNO extends Dialog implements View.OnClickListener {
    private IMDialogAlertListener mOkCallback = null;
    private TextView mTitle;
    private TextView mDescription;
    private Button mOK = null;
    private Button mCancel = null;

    public interface IMDialogAlertListener {
        void onClickOk();

        void onClickCancel();
    }

    public MDialogAlertYESNO(Context context) {
        super(context);

        // Has to come before setContentView for the feature request to be accepted.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common_twobtn);


        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.width = WindowManager.LayoutParams.MATCH_PARENT;
        attrs.height = WindowManager.LayoutParams.MATCH_PARENT;

        getWindow().setAttributes(attrs);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Lets the window resize when the soft keyboard appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        mTitle = (TextView) findViewById(R.id.dialog_common_title);
        mDescription = (TextView) findViewById(R.id.dialog_common_description);
        mOK = (Button) findViewById(R.id.dialog_common_ok);
        mOK.setOnClickListener(this);
        mCancel = (Button) findViewById(R.id.dialog_common_cancel);
        mCancel.setOnClickListener(this);
    }

    /**
     * One listener serves both buttons; passing null leaves both buttons closing the dialog with
     * no callback.
     */
    public MDialogAlertYESNO setOnClick(IMDialogAlertListener okCb) {
        mOkCallback = okCb;
        return this;
    }


    /*
     * @param		명칭
     * @brief		다이얼로그 제목 설정
     * @return		MDialogAlert인스턴스
     * */
    public MDialogAlertYESNO setTitle(String title) {
        mTitle.setText(title);
        return this;
    }

    /*
         * @param		상수 ( Gravitiy, Relativelayout.text )
         * @brief		설명글의 위치 (정렬)
         * @return		MDialogAlert인스턴스
         * */
    public MDialogAlertYESNO setAlign(int alignType) {
        // alignType goes straight to setGravity, so a Gravity constant is expected.
        mDescription.setGravity(alignType);
        return this;
    }

    public MDialogAlertYESNO setDescription(String description) {
        mDescription.setText(description);
        return this;
    }

    /**
     * Returns void, so unlike the other setters it cannot be chained.
     */
    public void setOkButton(String title) {
        if (mOK != null)
            mOK.setText(title);
    }

    /**
     * Returns void like setOkButton; the label replaces whatever the layout set.
     */
    public void setCancelButton(String title) {
        if (mCancel != null)
            mCancel.setText(title);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.dialog_common_ok) {
            // The callback runs while the dialog is still showing; dismiss follows.
            if (mOkCallback != null)
                mOkCallback.onClickOk();
            dismiss();
        } else if (id == R.id.dialog_common_cancel) {
            // The cancel callback follows the same order: callback first, then dismiss.
            if (mOkCallback != null)
                mOkCallback.onClickCancel();
            dismiss();
        }
    }

    // 실제 표시 상태를 보고함
    @Override
    public boolean isShowing() {
        return super.isShowing();
    }

}
