/*
 * Lets the user enter an address and port, start a connection through the application object, and
 * close once a result broadcast reports success. The constructor fills the fields from the last
 * saved address and port. Pressing OK either disconnects or calls setConnectAction, which
 * registers mReceiver before connecting and saves the entered values. mReceiver unregisters itself
 * on the first matching broadcast, then dismisses on success, or re-enables the body and alerts on
 * failure. setConnectedUI is rerun after each change so the description and OK label follow
 * mApp.isConnected().
 */
package com.teltevex.necon.conn;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;

public class ConnectDialog extends Dialog implements View.OnClickListener{
    private ApplicationClass mApp;
    private Context mContext;
    private LinearLayout mBody;
    private TextView mDescription;
    private EditText mAddress, mPort;
    private Button mCancel, mOK;
    private InputMethodManager mKeyboard;

    // ================================================================================================================================
    // Constructor
    // ================================================================================================================================
    public ConnectDialog(Context context) {
        super(context);
        // Window features must be requested before setContentView or Android throws, and the views
        // looked up below exist only once the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dev_connect_dialog);
        mContext = context;

        mKeyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        mApp = (ApplicationClass) context.getApplicationContext();
        mBody = (LinearLayout) findViewById(R.id.dialog_connect_body);
        mDescription= (TextView) findViewById(R.id.dialog_connect_description);
        mAddress = (EditText) findViewById(R.id.dialog_connect_address);
        mPort = (EditText) findViewById(R.id.dialog_connect_port);
        mCancel = (Button) findViewById(R.id.dialog_connect_cancel);
        mCancel.setOnClickListener(this);
        mOK = (Button) findViewById(R.id.dialog_connect_ok);
        mOK.setOnClickListener(this);

        // Sizes the window and sets the description and OK label from the current connection state
        // before the saved address is filled in.
        setDialogSize();
        setConnectedUI();

        // These keys are the ones setConnectAction writes, so the dialog reopens with the last
        // address and port that were tried.
        String ip = mApp.prefs().get("latest_necon_external_ip");
        String port = mApp.prefs().get("latest_necon_external_port");
        mAddress.setText(ip);
        mPort.setText(port);
    }

    private void setDialogSize() {
        // The current attributes are copied first so only width and height change: the dialog
        // spans the screen width and is as tall as its content.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams wm = new WindowManager.LayoutParams();
        Window window = getWindow();
        wm.copyFrom(window.getAttributes());
        wm.width = WindowManager.LayoutParams.MATCH_PARENT;
        wm.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wm);
    }

    // ================================================================================================================================
    // Interface Method :  View.OnClickListener
    // ================================================================================================================================
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.dialog_connect_ok :
                // While connected the button reads Disconnect, and only disconnects.
                if (mApp.isConnected()) {
                    mApp.disconnectNecon();
                    setConnectedUI();
                } else {
                    setConnectAction();
                }
                break;

            case R.id.dialog_connect_cancel :
                this.dismiss();
                break;
        }
    }

    // ================================================================================================================================
    // Method
    // ================================================================================================================================
    public void setConnectAction() {
        // Registered before connectNecon so a result sent during or right after that call is not
        // missed; mReceiver unregisters itself when the result arrives.
        mContext.registerReceiver(mReceiver, new IntentFilter("com.teltevex.necon.ACTION_CONNECTED")) ;
        String ip = mAddress.getText().toString();
        int port;
        try {
            // Integer.valueOf rejects empty text and non-numeric text such as "80a", which both
            // land in the catch below.
            port = Integer.valueOf(mPort.getText().toString());
        } catch (NumberFormatException e) {
            // Empty or non-numeric port text: nothing connects, so no result unregisters the receiver.
            mContext.unregisterReceiver(mReceiver);
            mApp.showToast(mContext, R.string.connect_fail);
            return;
        }
        MLog.d("ConnectAction IP:" + ip, "PORT:" + port);
        // Any current link is dropped before the new attempt starts.
        mApp.disconnectNecon();
        mApp.connectNecon(ip, port);

        // Saved as soon as the attempt starts and before the result is known, so a failed address
        // is still offered next time.
        mApp.prefs().put("latest_necon_external_ip", ip);
        mApp.prefs().put("latest_necon_external_port", port);
        // Stays disabled until mReceiver gets a failed result; on success the dialog is dismissed
        // instead.
        mBody.setEnabled(false);
        setConnectedUI();
    }

    public void setConnectedUI(){
        if (mApp.isConnected()) {
            mDescription.setText(mContext.getString(R.string.connect_ok));
            mOK.setText(mContext.getString(R.string.disconnect));
        } else {
            mDescription.setText(mContext.getString(R.string.connect_fail));
            mOK.setText(mContext.getString(R.string.connect));
            // With no connection the keyboard is shown for the address field so a new address can
            // be typed.
            mKeyboard.showSoftInput(mAddress,0);
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering first means only the first matching broadcast after setConnectAction
            // is handled. A missing CONNECT_RESULT extra reads as false and takes the failure
            // branch.
            if (intent.getAction().equals("com.teltevex.necon.ACTION_CONNECTED")){
                mContext.unregisterReceiver(mReceiver);
                if(intent.getExtras().getBoolean("CONNECT_RESULT")){
                    ConnectDialog.this.dismiss();
                }
                else {
                    mBody.setEnabled(true);
                    mApp.showAlert(context, R.string.alert, R.string.please_check_your_internet_connection);
                }
                setConnectedUI();
            }
        }
    };
}
