/*
 * Shows a DVR settings form with name, address, port, user and password fields plus OK and Cancel.
 * For the JWC and COMMAX types the constructor hides every field except the name, fills the hidden
 * ones with "-1" and lets the window shrink to its content. Chained setters prefill the fields and
 * the DVR id before show. OK sends the id and all field texts to the listener but leaves the
 * dialog open, so closing it is up to the code holding it; Cancel and the back key dismiss and
 * report a cancel.
 */
package com.teltevex.necon.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.teltevex.necon.R;
import com.teltevex.necon.dvr.DVR;
import com.teltevex.necon.util.MLog;

public class MDialogDVRSettingYESNO extends Dialog implements View.OnClickListener {
    private IMDialogDVRSettingYESNOListener mSelectListCallback = null;
    private TextView mTitle;
    private EditText mName;
    private EditText mAddress;
    private EditText mPort;
    private EditText mUser;
    private EditText mPassword;
    private Button mCancel = null;
    private Button mOK = null;
    /**
     * Returned unchanged in onClickOk; it stays empty unless setDvrID is called.
     */
    private String mDvrID = "";

    public interface IMDialogDVRSettingYESNOListener {
        void onClickOk(String dvrid, String dvrname, String address, String port, String user, String password);
        void onClickCancel();
    }

    public MDialogDVRSettingYESNO(Context context, int type) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common_dvr_setting);

        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.width = WindowManager.LayoutParams.MATCH_PARENT;
        attrs.height = WindowManager.LayoutParams.MATCH_PARENT;

        getWindow().setAttributes(attrs);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        mTitle = (TextView) findViewById(R.id.dialog_common_title);
        mName = (EditText) findViewById(R.id.dialog_common_dvr_name);
        mAddress = (EditText) findViewById(R.id.dialog_common_dvr_address);
        mPort = (EditText) findViewById(R.id.dialog_common_dvr_port);
        mUser = (EditText) findViewById(R.id.dialog_common_dvr_user);
        mPassword = (EditText) findViewById(R.id.dialog_common_dvr_password);
        // The DVR type constants are strings, so they are parsed here for comparison with the int
        // type.
        if(type == Integer.parseInt(DVR.TYPE_JWC) || type == Integer.parseInt(DVR.TYPE_COMMAX)) {
            mAddress.setVisibility(View.GONE);
            mPort.setVisibility(View.GONE);
            mUser.setVisibility(View.GONE);
            mPassword.setVisibility(View.GONE);
            findViewById(R.id.dialog_common_dvr_address_text).setVisibility(View.GONE);
            findViewById(R.id.dialog_common_dvr_port_text).setVisibility(View.GONE);
            findViewById(R.id.dialog_common_dvr_user_text).setVisibility(View.GONE);
            findViewById(R.id.dialog_common_dvr_password_text).setVisibility(View.GONE);
            // Hidden fields still go out through onClickOk, so for these types the address, port,
            // user and password arrive as "-1". A later setAddress or similar call would overwrite
            // that value.
            mAddress.setText("-1");
            mPort.setText("-1");
            mUser.setText("-1");
            mPassword.setText("-1");
            // The attributes are read again and the height switched to wrap content, since only
            // the name field remains.
            attrs = getWindow().getAttributes();
            attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(attrs);

        }

        mOK = (Button) findViewById(R.id.dialog_common_ok);
        mOK.setOnClickListener(this);
        mCancel = (Button) findViewById(R.id.dialog_common_cancel);
        mCancel.setOnClickListener(this);
    }

    public MDialogDVRSettingYESNO setOnClickOK(IMDialogDVRSettingYESNOListener cb) {
        mSelectListCallback = cb;
        return this;
    }

    public MDialogDVRSettingYESNO setTitle(String title) {
        mTitle.setText(title);
        return this;
    }

    public MDialogDVRSettingYESNO setOK(String strOK) {
        mOK.setText(strOK);
        return this;
    }

    public MDialogDVRSettingYESNO setCancel(String strCancel) {
        mCancel.setText(strCancel);
        return this;
    }

    public MDialogDVRSettingYESNO setName(String strName) {
        mName.setText(strName);
        return this;
    }

    public MDialogDVRSettingYESNO setAddress(String strAddress) {
        mAddress.setText(strAddress);
        return this;
    }

    public MDialogDVRSettingYESNO setPort(String strPort) {
        mPort.setText(strPort);
        return this;
    }

    public MDialogDVRSettingYESNO setUser(String strUser) {
        mUser.setText(strUser);
        return this;
    }

    public MDialogDVRSettingYESNO setPassword(String strPassword) {
        mPassword.setText(strPassword);
        return this;
    }

    public MDialogDVRSettingYESNO setDvrID(String dvrID) {
        mDvrID = dvrID;
        return this;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.dialog_common_ok) {
            // The dialog is not dismissed here; it stays open after the listener returns.
            mSelectListCallback.onClickOk(mDvrID, mName.getText().toString(),
                    mAddress.getText().toString(), mPort.getText().toString(),
                    mUser.getText().toString(), mPassword.getText().toString());
        } else if (id == R.id.dialog_common_cancel) {
            // Cancel closes first, then reports to the listener.
            dismiss();
            mSelectListCallback.onClickCancel();
        }
    }

    public void ok() {
        // Only writes a debug log line; nothing in these dialogs calls it.
        MLog.d("OKOKOKOKOK");
    }

    @Override
    public void onBackPressed() {
        // super cancels the dialog when it is cancelable, then the same cancel callback as the
        // Cancel button runs.
        super.onBackPressed();

        mSelectListCallback.onClickCancel();
    }

}
