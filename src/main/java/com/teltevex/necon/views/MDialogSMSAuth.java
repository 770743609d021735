/*
 * Full-screen dialog that verifies a phone number with an SMS code. The user requests a code, the
 * server reply stores the expected code and unlocks the code field, and a matching entry returns
 * the number to the listener. The constructor prefills the number from stored preferences,
 * disables the code field and check button, and registers an SMS broadcast receiver that can fill
 * the code field from an incoming message. sendSMS posts the encrypted number through the
 * application's request queue, and onClick dispatches the send, check and cancel buttons. The
 * overridden dismiss releases the receiver registered in the constructor.
 */
package com.teltevex.necon.views;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MDialogSMSAuth extends Dialog implements View.OnClickListener
{
    private EditText            mPhoneNumET;
    private EditText            mAuthCodeET;
    private Button              mSendSMSBtn;
    private Button              mAuthCheck;
    private Button              mCancel;

    /**
     * Kept for registering and unregistering the receiver and for toasts and alerts; registration
     * and unregistration go through this same context.
     */
    private Context             mContext;
    private ApplicationClass    mApp;
    private InputMethodManager  mKeyboard;

    /**
     * Expected code taken from the server reply; it is null until a request succeeds, and equals
     * against null fails.
     */
    private String              mAuthCode;

    /**
     * Must be set through setOnResult before a successful check, because onClick calls it without
     * a null check.
     */
    private IMDialogAuthListener mResultCallback = null;

    public interface IMDialogAuthListener
    {
        public void onResult(String phoneNum);
    }

    public MDialogSMSAuth(Context context) {
        super(context);

        mContext = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_common_sms_auth);

        WindowManager.LayoutParams params  = getWindow().getAttributes();
        params.width                         = WindowManager.LayoutParams.MATCH_PARENT;
        params.height                        = WindowManager.LayoutParams.MATCH_PARENT;

        getWindow().setAttributes(params);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Cast to reach the app's preferences, server URL, encryption key, request queue and
        // message helpers.
        mApp = (ApplicationClass)mContext.getApplicationContext();

        mPhoneNumET = (EditText)findViewById(R.id.dialog_common_phonenum);
        // Any failure reading the stored number is swallowed, which leaves the field as the layout
        // defined it.
        try
        {
            mPhoneNumET.setText(mApp.prefs().get("pnum"));
        }
        catch (Exception ignore)
        {

        }

        mSendSMSBtn = (Button)findViewById(R.id.dialog_common_send_sms);
        mSendSMSBtn.setOnClickListener(this);

        mAuthCodeET = (EditText)findViewById(R.id.dialog_common_auth_code);
        // The code field and check button start dimmed and disabled until the server confirms that
        // a code was issued.
        mAuthCodeET.setAlpha(0.5f);
        mAuthCodeET.setEnabled(false);

        mAuthCheck  = (Button)findViewById(R.id.dialog_common_auth_check);
        mAuthCheck.setAlpha(0.5f);
        mAuthCheck.setEnabled(false);
        mAuthCheck.setOnClickListener(this);

        mCancel   = (Button)findViewById(R.id.dialog_common_cancel);
        mCancel.setOnClickListener(this);

        // Listens for the platform's SMS-received broadcast from here until dismiss unregisters
        // it.
        mContext.registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

        mKeyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public MDialogSMSAuth setOnResult(IMDialogAuthListener listener)
    {
        mResultCallback = listener;

        return this;
    }

    private BroadcastReceiver smsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each raw PDU is converted, but only the first message's body is searched, so a code
            // that sits only in a later part is not found.
            Object[] pdus   = (Object[])intent.getExtras().get("pdus");
            SmsMessage[] sm = new SmsMessage[pdus.length];

            for (int i = 0; i < pdus.length; i++)
            {
                sm[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
            }

            String body         = sm[0].getMessageBody().toString();
            String verify_num   = getVerifyNum(body);
            // This only fills the field; the user still has to press the check button.
            if (verify_num != null && !verify_num.isEmpty())
                mAuthCodeET.setText(verify_num);
        }
    };

    /**
     * Returns the six digits of the first bracketed six-digit group, e.g. "code [482913] sent"
     * matches "[482913]" and stripping the non-digits gives "482913". The loop returns on its
     * first match, and null means there was none.
     */
    private String getVerifyNum(String sms)
    {
        String regx = "\\[(\\d{6})\\]"; // 정규표현식
        Pattern pattern = Pattern.compile(regx);
        Matcher matcher = pattern.matcher(sms); // 문자열에서 패턴 검사

        while (matcher.find())
        {
            return matcher.group(0).replaceAll("[^\\d]", "");
        }
        return null;
    }

    @Override
    public void dismiss()
    {
        // Runs on every close path in this dialog, so the receiver is released before the window
        // goes away.
        mContext.unregisterReceiver(smsReceiver);
        super.dismiss();
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();

        if (id == R.id.dialog_common_send_sms)
        {
            sendSMS();
        }
        else if (id == R.id.dialog_common_auth_check)
        {
            // Succeeds only when the typed text equals the code from the server reply.
            if (mAuthCodeET.getText().toString().equals(mAuthCode))
            {
                mApp.showToast(mContext, "인증이 완료 되었습니다.");

                // Hides the keyboard before the callback and dismiss so it does not outlive the
                // dialog.
                mKeyboard.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                mResultCallback.onResult(mPhoneNumET.getText().toString());
                dismiss();
            }
            else
            {
                mApp.showToast(mContext, "인증번호를 다시 입력해주세요.");
            }
        }
        else if (id == R.id.dialog_common_cancel)
        {
            mKeyboard.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            dismiss();
        }
    }

    private void sendSMS()
    {
        String url = mApp.serverURL() + "get_verify_num.php";
        StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                MLog.i(response.toString());

                try
                {
                    JSONObject result = new JSONObject(response.toString());

                    // An rcode of "0" means a code was issued. The number field and send button
                    // are then locked so the verified number can't change, and the code field is
                    // enabled and focused.
                    if (result.getString("rcode").equals("0"))
                    {
                        mAuthCode = result.getJSONObject("data").getString("verify_num");

                        mPhoneNumET.setAlpha(0.5f);
                        mPhoneNumET.setEnabled(false);

                        mSendSMSBtn.setAlpha(0.5f);
                        mSendSMSBtn.setEnabled(false);

                        mAuthCodeET.setAlpha(1.0f);
                        mAuthCodeET.setEnabled(true);
                        mAuthCodeET.setFocusableInTouchMode(true);
                        mAuthCodeET.setFocusable(true);
                        mAuthCodeET.requestFocus();

                        mAuthCheck.setAlpha(1.0f);
                        mAuthCheck.setEnabled(true);
                    }
                    else
                    {
                        // For any other rcode the controls keep their state, so the user can press
                        // send again.
                        mApp.showAlert(mContext, R.string.alert, "인증하기 버튼을 다시 눌러주세요.");
                    }
                }
                catch (JSONException err)
                {
                    // A malformed reply is only logged; the controls stay as they were.
                    MLog.w(Log.getStackTraceString(err));
                }

                // Runs after every parsed or unparsed reply, but not on a network error, which
                // only logs.
                mApp.dismissDialog();
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                MLog.d("Error: " + error.getMessage());
            }
        })
        {
            // Volley calls this when it builds the body, so it reads the number as typed at send
            // time. Hyphens are removed, e.g. "12-345" becomes "pnum=12345", and the result is
            // encrypted with the app key and sent as the single field "p".
            @Override
            protected Map<String, String> getParams()
            {
                String phoneNum = mPhoneNumET.getText().toString().replace("-", "");

                String data = String.format(Locale.US, "pnum=%s", phoneNum);

                String encryptKey = mApp.encryptKey();

                Map<String, String> params = new HashMap<String, String>();
                params.put("p", Utils.encrypt(data, encryptKey));

                return params;
            }
        };

        // The endpoint name doubles as the request tag in the shared queue.
        mApp.addToRequestQueue(req, "get_verify_num.php");
    }
}
