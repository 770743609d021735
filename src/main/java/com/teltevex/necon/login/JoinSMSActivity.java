/*
 * Runs the SMS-verified sign-up screen: it first launches an external identity check, collects
 * account details, validates them, requests a verification number for the phone, and then posts an
 * encrypted sign-up request. When the screen is created, the identity result fills in the name and
 * stores a user code that is later sent with the sign-up. After the user taps send, the server
 * returns a verification number, which is stored and compared with what the user types (or what
 * the SMS receiver fills in). Compare success unlocks the join button. Sign-up then sends every
 * field, plus preference values, as one encrypted parameter. On success, email and password go
 * back to the caller through the result intent.
 */
package com.teltevex.necon.login;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.setting.SettingWebViewActivity;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.MToast;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.MDialog;
import com.teltevex.necon.views.MDialogAlert;
import com.teltevex.necon.views.MDialogDatePicker;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click and check listener. onClick routes each button by view id, and the
 * date picker, SMS receiver and network callbacks update the shared fields below.
 */
public class JoinSMSActivity extends AbstractActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Result code given to the caller when the server accepts the sign-up; the result intent then
     * carries "email" and "pw" extras.
     */
    public final static int RESULT_SUCCESS = 1000;
    public final static int RESULT_FAIL = 1001;
    /**
     * Set only from an account picker result under request code 100, and then copied into the
     * email field.
     */
    private String mUserAuthedEmail;

    /**
     * Kept so anonymous listeners can pass the activity as a Context without writing
     * JoinSMSActivity.this.
     */
    private JoinSMSActivity self;

    private EditText mEmail;
    private EditText mPw1;
    private EditText mPw2;
    private EditText mName;
    private Button mBirth;
    private int mBirthYear;
    private int mBirthMonth;
    private int mBirthDay;
    /**
     * The current date is captured once in onCreate, and isUserAdult measures age against it
     * rather than the clock at tap time.
     */
    private int mCurrentYear;
    private int mCurrentMonth;
    private int mCurrentDay;

    /**
     * Verification number returned by get_verify_num.php. It stays null until a send succeeds, so
     * checkAuthMatches fails until then.
     */
    private String mAuthCode;
    private EditText mAuthET;

    private EditText mPhoneET;

    private Button mAuthBtn;
    private Button mSendSMSBtn;

    private CheckBox mCbTerm;
    private CheckBox mCbInfo;

    private Button mJoinBtn;

    /**
     * Request code for the identity web view. Only RESULT_DANAL_OK counts as success, and any
     * other result closes this screen.
     */
    private int DANAL_AUTH = 3000;
    private int RESULT_DANAL_OK = 3001;
    private int RESULT_DANAL_ERROR = 3002;

    /**
     * User code returned by the identity web view, sent as user_code in the sign-up parameters.
     */
    private String danalAuthCode;

    /**
     * These hold the most recently shown dialog of each kind so onDestroy can dismiss whichever is
     * still open.
     */
    private MDialogAlert mShownAlert;
    private MDialog mShownDialog;
    private MDialogDatePicker mShownDatePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_join_sms);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getActionBar().setTitle(getString(R.string.join));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setIcon(android.R.color.transparent);

        // Identity verification starts right away. onActivityResult either fills the name or
        // finishes the activity, so the form below is only usable after a successful check.
        Intent danalIntent = new Intent(this, danalWebView.class);
        startActivityForResult(danalIntent, DANAL_AUTH);

        self = this;

        mEmail = (EditText) findViewById(R.id.join_et_mail);
        mEmail.setFocusable(true);
        mEmail.setOnClickListener(this);
        mPw1 = (EditText) findViewById(R.id.join_et_pw1);
        mPw2 = (EditText) findViewById(R.id.join_et_pw2);


        mName = (EditText) findViewById(R.id.join_et_name);

        // Birth fields start at today's date, so isUserAdult rejects the form until the user picks
        // a real birth date.
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        mBirthYear = c.get(Calendar.YEAR);
        mBirthMonth = c.get(Calendar.MONTH);
        mBirthDay = c.get(Calendar.DAY_OF_MONTH);
        mCurrentYear = c.get(Calendar.YEAR);
        mCurrentMonth = c.get(Calendar.MONTH);
        mCurrentDay = c.get(Calendar.DAY_OF_MONTH);



        mBirth = (Button) findViewById(R.id.join_et_birth);
        mBirth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 3,024,000,000,000 ms is 35,000 days, so the picker allows about 95.8 years back.
                // The maximum is one second ahead, which lets today be chosen.
                long minimumDate = System.currentTimeMillis() - Long.valueOf("3024000000000");
                long maximumDate = System.currentTimeMillis() + 1000L;

                MDialogDatePicker mDialogDatePicker = new MDialogDatePicker(self);
                mShownDatePicker = mDialogDatePicker;
                mDialogDatePicker.setTitle("생년월일");
                // The picker opens on the last chosen date, or on today if none has been chosen
                // yet.
                mDialogDatePicker.setCalendar(mBirthYear, mBirthMonth, mBirthDay, minimumDate, maximumDate);
                mDialogDatePicker.setOnClickOk(new MDialogDatePicker.IMDialogDatePickerListener() {
                    @Override
                    public void onClickOk(int year, int month, int day) {
                        mBirthYear = year;
                        mBirthMonth = month;
                        mBirthDay = day;

                        // Month is zero-based from Calendar, hence the +1. Month index 0 shows as
                        // "1", and neither month nor day is zero-padded here, unlike the birth
                        // value sent at sign-up.
                        String dateStr = "" + year + "-" + (month + 1) + "-" + day;
                        mBirth.setText(dateStr);
                    }
                }).show();
            }
        });

        mPhoneET = (EditText) findViewById(R.id.join_et_phone);
        mPhoneET.setInputType(InputType.TYPE_CLASS_PHONE);
        // Formats the number with hyphens as the user types. Both sendSMS and join strip the
        // hyphens before sending.
        mPhoneET.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        mSendSMSBtn = (Button) findViewById(R.id.join_btn_send_sms);
        mSendSMSBtn.setOnClickListener(this);

        // 본인인증 비활성화
        mAuthET = (EditText) findViewById(R.id.join_et_auth);
        // The code entry and confirm button stay dimmed and inert until sendSMS gets a successful
        // response.
        mAuthET.setAlpha(0.5f);
        mAuthET.setFocusable(false);
        mAuthBtn = (Button) findViewById(R.id.join_btn_auth);
        mAuthBtn.setEnabled(false);
        mAuthBtn.setAlpha(0.5f);
        mAuthBtn.setOnClickListener(this);

        mCbTerm = (CheckBox) findViewById(R.id.join_cb_term);
        mCbTerm.setOnCheckedChangeListener(this);
        mCbInfo = (CheckBox) findViewById(R.id.join_cb_info);
        mCbInfo.setOnCheckedChangeListener(this);

        mJoinBtn = (Button) findViewById(R.id.join_btn_complete);
        mJoinBtn.setOnClickListener(this);

        Button termBtn = (Button) findViewById(R.id.join_btn_term);
        termBtn.setOnClickListener(this);
        Button infoBtn = (Button) findViewById(R.id.join_btn_info);
        infoBtn.setOnClickListener(this);

        // 자동 번호 채움
        try {
            // The return below is taken only when all three permissions are missing. Holding any
            // one of them is enough to try reading the number.
            if(
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ) {
                // This returns from onCreate itself, so the SMS receiver registration at the end
                // is also skipped in that case.
                return;
            }


            // Any exception while reading or rewriting the line number is swallowed. The phone
            // field then stays empty, and onCreate carries on to register the receiver.
            TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            String tel =  telephonyManager.getLine1Number();
            // Turns the country prefix into a domestic leading zero, e.g. "+8210…" becomes "010…",
            // so the number can match valiedPhoneNum.
            tel = tel.replace("+82", "0");
            mPhoneET.setText(tel);
        } catch (Exception ex) {
        }

        // The receiver autofills the code field from incoming SMS. It is unregistered in
        // onDestroy.
        registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 carries an account name. Any other result asks the user to type an
        // email and makes the field focusable.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                mUserAuthedEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                mEmail.setText(mUserAuthedEmail);
            } else {
                String alert_title = getString(R.string.alert);
                MDialogAlert mDialogAlert = new MDialogAlert(self);
                mShownAlert = mDialogAlert;
                mDialogAlert.setTitle(alert_title).setDescription("이메일을 직접 입력하시면 이메일 인증을 받으셔야 합니다.").setOnClickOk(new MDialogAlert.IMDialogAlertListener() {
                    @Override
                    public void onClickOk() {
                        mEmail.setFocusableInTouchMode(true);
                        mEmail.setFocusable(true);
                        mEmail.requestFocus();
                    }
                }).show();
            }
        } else if (requestCode == DANAL_AUTH) {
            // The "username" and "usercode" extras are read only on this result code, and usercode
            // is later sent as user_code by join.
            if (resultCode ==  RESULT_DANAL_OK) {
                MToast.show(this, "인증 성공");

                mName.setText(data.getStringExtra("username"));

                danalAuthCode = data.getStringExtra("usercode");

            } else {
                MToast.show(this, "인증 실패");
                // Leaving on any non-success result means sign-up cannot continue without the
                // identity check.
                finish();
            }
        }
    }

    /**
     * Extracts the first six-digit number wrapped in square brackets, e.g. "code [123456] sent"
     * gives "123456". It returns null when no such block exists.
     */
    private String getVerifyNum(final String message) {
        Pattern pattern = Pattern.compile("\\[(\\d{6})\\]");
        Matcher matcher = pattern.matcher(message);
        if (matcher.find()) {
            // group(0) includes the brackets, so non-digits are stripped to leave only the six
            // digits.
            return matcher.group(0).replaceAll("[^\\d]", "");
        }
        return null;
    }

    @Override
    protected void onPause() {
        // Volley drops callbacks of cancelled requests, so a response arriving after the screen is
        // paused never touches its views. The tags match those used in addToRequestQueue.
        app().cancelPendingRequests("signup.php");
        app().cancelPendingRequests("get_verify_num.php");
        app().dismissDialog();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(smsReceiver);
        } catch (IllegalArgumentException e) {
            // 권한이 없어 onCreate에서 등록되지 않은 경우
        }

        super.onDestroy();

        try {
            // A dialog still attached when the activity is destroyed would leak its window, so
            // each tracked dialog is dismissed here.
            if (mShownAlert != null) mShownAlert.dismiss();
            if (mShownDialog != null) mShownDialog.dismiss();
            if (mShownDatePicker != null) mShownDatePicker.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /******************************************************************************************
     * Event Handler
     *****************************************************************************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing here does not consume the event; super still receives it.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.join_et_mail) {
            // The prompt appears only while the email field is not focusable. Confirming makes it
            // editable and focuses it.
            if (!mEmail.isFocusable()) {
                String alert_title = getString(R.string.alert);
                MDialog mDialog = new MDialog(self);
                mShownDialog = mDialog;
                mDialog.setTitle(alert_title).setDescription("이메일을 직접 입력하시면 이메일 인증을 받으셔야 합니다.").setOnClickOk(new MDialog.IMDialogListener() {
                    @Override
                    public void onClickOk() {
                        mEmail.setFocusableInTouchMode(true);
                        mEmail.setFocusable(true);
                        mEmail.requestFocus();
                    }
                }).show();
            }
        } else if (v.getId() == R.id.join_btn_send_sms) {
            // The checks run in order, and only the first failure is reported. The phone must
            // match the mobile pattern, and the chosen birth date must pass the age check before a
            // code is requested.
            if (mEmail.getText().toString().isEmpty() || !validEmail(mEmail.getText().toString())) {
                app().showAlert(this, R.string.alert, R.string.please_enter_a_valid_email_address);
            } else if (mPw1.getText().toString().isEmpty() || mPw2.getText().toString().isEmpty()) {
                app().showAlert(this, R.string.alert, R.string.input_password);
            } else if (!mPw1.getText().toString().equals(mPw2.getText().toString())) {
                app().showAlert(this, R.string.alert, R.string.input_same_password);
            } else if (!validPw(mPw1.getText().toString())) {
                app().showAlert(this, R.string.alert, R.string.password_expression);
            } else if (mName.getText().toString().isEmpty()) {
                app().showAlert(this, R.string.alert, R.string.input_name);
            } else if (!valiedPhoneNum(mPhoneET.getText().toString())) {
                app().showAlert(this, R.string.alert, R.string.input_your_cellular_phone_num);
            } else {
                // With the default birth date of today this is false, so a user who never opened
                // the picker sees the under-14 alert.
                if (isUserAdult()) {
                    sendSMS();
                } else {
                    app().showAlert(this, R.string.alert, "만 14세 미만은 가입할수 없습니다.");
                }
            }
        } else if (v.getId() == R.id.join_btn_auth) {
            // 인증 버튼
            checkAuthMatches();
        } else if (v.getId() == R.id.join_btn_term) {
            Intent intent = new Intent(this, SettingWebViewActivity.class);

            intent.putExtra("TITLE", getString(R.string.term));
            intent.putExtra("URL", app().serverURL() + "policy/service.html?lang=" + Locale.getDefault().getLanguage());

            startActivity(intent);
        } else if (v.getId() == R.id.join_btn_info) {
            String url = "";
            if (app().getProduct().equals("PRODUCT_NSOK")) {
                 url = "https://home.customer.example/mobile/member/contentCourse.do";
            } else {
                url = app().serverURL() + "policy/privacy.html?lang=" + Locale.getDefault().getLanguage();
            }

            Intent intent = new Intent(this, SettingWebViewActivity.class);

            intent.putExtra("TITLE", getString(R.string.privacy_policy));
            intent.putExtra("URL", url);

            startActivity(intent);
        } else if (v.getId() == R.id.join_btn_complete) {
            // Same field checks as the send button, except the phone only has to be non-empty and
            // both agreement boxes must be ticked. The verification code is not re-checked here.
            if (mEmail.getText().toString().isEmpty() || !validEmail(mEmail.getText().toString())) {
                app().showAlert(this, R.string.alert, R.string.please_enter_a_valid_email_address);
            } else if (mPw1.getText().toString().isEmpty() || mPw2.getText().toString().isEmpty()) {
                app().showAlert(this, R.string.alert, R.string.input_password);
            } else if (!mPw1.getText().toString().equals(mPw2.getText().toString())) {
                app().showAlert(this, R.string.alert, R.string.input_same_password);
            } else if (!validPw(mPw1.getText().toString())) {
                app().showAlert(this, R.string.alert, R.string.password_expression);
            } else if (mName.getText().toString().isEmpty()) {
                app().showAlert(this, R.string.alert, R.string.input_name);
            } else if (mPhoneET.getText().toString().isEmpty()) {
                app().showAlert(this, R.string.alert, R.string.input_your_cellular_phone_num);
            } else if (!mCbTerm.isChecked() || !mCbInfo.isChecked()) {
                app().showAlert(this, R.string.alert, R.string.terms_privacy_agree_msg);
            } else {
                // Join

                if(getString(R.string.buyer_code).equals("4")) {
                    // Only for buyer code "4" the user picks a service. select[0] is an array so
                    // the inner listeners can update it, and it starts at 0 to match the
                    // preselected item.
                    final String[] svName = {"기본서비스", "제휴서비스"};
                    final int[] select = {0};
                    AlertDialog.Builder whichsvName = new AlertDialog.Builder(this)
                            .setTitle("사용하는 서비스를 선택해주세요.")
                            .setSingleChoiceItems(svName, 0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    select[0] = which;
                                }
                            })
                            .setPositiveButton("선택", new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // The second choice stores "1" and the first stores "2" under
                                    // preference key "2". join reads this back as is_hcn.
                                    if(svName[select[0]].equals("제휴서비스")) {
                                        app().prefs().put("2", "1");
                                        join();
                                    } else {
                                        app().prefs().put("2", "2");
                                        join();
                                    }
                                }
                            });
                    AlertDialog d = whichsvName.create();
                    d.show();
                } else {
                    // Other buyer codes always store "2" before joining, so is_hcn is never left
                    // unset.
                    app().prefs().put("2", "2");
                    join();
                }
            }
        }
    }

    // 인증 확인
    private void checkAuthMatches() {
        // String.equals returns false for a null mAuthCode, so confirming before any code was
        // received always shows the retry alert.
        if (mAuthET.getText().toString().equals(mAuthCode)) {
            mAuthET.setAlpha(0.5f);
            mAuthET.setEnabled(false);
            mAuthBtn.setAlpha(0.5f);
            mAuthBtn.setEnabled(false);

            // Locking the send button after a match stops a new request from replacing mAuthCode.
            mSendSMSBtn.setAlpha(0.5f);
            mSendSMSBtn.setEnabled(false);

            // Join becomes usable only through this path.
            mJoinBtn.setAlpha(1.0f);
            mJoinBtn.setEnabled(true);

            app().showToast(this, "인증이 완료 되었습니다.");
        } else {
            app().showAlert(this, R.string.alert, "인증번호를 다시 입력해주세요.");
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only a click sound is played. The checkbox states are read directly when the join button
        // is tapped.
        buttonView.playSoundEffect(SoundEffectConstants.CLICK);
    }

    /******************************************************************************************
     * Common Functions
     *****************************************************************************************/
    private boolean validEmail(String email) {
        // Null and empty are rejected before the platform email pattern, which must match the
        // whole string.
        if (email == null || email.isEmpty()) return false;
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }


    private boolean validPw(String pw) {
        // The whole string must be 6 to 20 characters with at least one lowercase letter and one
        // digit. "abc123" passes, while "ABC123" and "abcdef" fail.
        String ptrn = "((?=.*[a-z])(?=.*\\d).{6,20})";
        return Pattern.compile(ptrn).matcher(pw).matches();
    }

    private boolean valiedPhoneNum(String number) {
        // The whole string must start with "010" or "0116"–"0119", then 3 or 4 digits and 4
        // digits, with optional hyphens. "010-1234-5678" passes; "011-123-4567" fails because a
        // digit 6–9 must follow "011".
        String ptrn = "^01(?:0|1[6-9])-?(?:\\d{3}|\\d{4})-?\\d{4}$";
        return Pattern.compile(ptrn).matcher(number).matches();
    }

    /**
     * cmd: get_verify_num.php
     */
    private void sendSMS() {
        // The progress dialog stays up until one of the callbacks below dismisses it.
        app().showProgressDialog(self, null, false);

        String url = app().serverURL() + "get_verify_num.php";
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // 응답에 인증번호가 포함되므로 본문은 기록하지 않음
                MLog.i("get_verify_num.php : response received");
                try {
                    JSONObject jsonObj = new JSONObject(response.toString());
                    String rcode = jsonObj.getString("rcode");
                    // Only rcode "0" is treated as success. Any other code asks the user to press
                    // the button again and leaves the form unchanged.
                    if (rcode.equals("0")) {
                        // The expected number is kept on the device, and checkAuthMatches compares
                        // the typed code against it.
                        mAuthCode = jsonObj.getJSONObject("data").getString("verify_num");

                        // 성공시 핸드폰 번호 비활성
                        mPhoneET.setAlpha(0.5f);
                        // The phone field is locked so the verified number is the one sent at
                        // sign-up.
                        mPhoneET.setEnabled(false);

                        mSendSMSBtn.setAlpha(0.5f);
                        mSendSMSBtn.setEnabled(false);

                        mAuthET.setAlpha(1f);
                        mAuthET.setEnabled(true);

                        mAuthET.setFocusableInTouchMode(true);
                        mAuthET.setFocusable(true);
                        mAuthET.requestFocus();

                        mAuthBtn.setAlpha(1f);
                        mAuthBtn.setEnabled(true);
                    } else {
                        app().showAlert(JoinSMSActivity.this, R.string.alert, "인증하기 버튼을 다시 눌러주세요.");
                    }
                } catch (JSONException e) {
                    MLog.w(Log.getStackTraceString(e));
                    app().showAlert(JoinSMSActivity.this, R.string.alert, R.string.error_has_occurred_desc);
                }

                // Reached after success, a non-zero rcode or a JSON error, so the dialog is always
                // closed on a delivered response.
                app().dismissDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app().dismissDialog();
                app().showToast(JoinSMSActivity.this, R.string.error_has_occurred_desc);
                MLog.d("Error: " + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Hyphens added by the formatting watcher are removed, e.g. "010-1234-5678" is
                // sent as "01012345678".
                String cellphone = mPhoneET.getText().toString().replace("-", "");
                String param = String.format(Locale.US, "pnum=%s", cellphone);
                Map<String, String> params = new HashMap<>();

                MLog.i("pnum" + cellphone);

                // The plain "pnum=…" string is encrypted with the app key and sent as the single
                // POST field "p".
                params.put("p", Utils.encrypt(param, app().encryptKey()));
                return params;
            }
        };

        // The tag lets onPause cancel this request.
        app().addToRequestQueue(strReq, "get_verify_num.php");
    }

    /**
     * cmd: signup.php
     */
    private void join() {
        // Assumes the preference under key "2" was set just before, by the service-choice dialog
        // or the default branch.
        app().showProgressDialog(self, null, false);

        String url = app().serverURL() + "signup.php";
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                MLog.i("signup.php:" + response);
                try {
                    JSONObject jsonObj = new JSONObject(response.toString());
                    String rcode = jsonObj.getString("rcode");
                    // Email and password are saved and returned only on rcode "0". rcode "1" means
                    // the email is already registered, and anything else is a generic error.
                    if (rcode.equals("0")) {
                        // 가입이 완료되면 User 정보를 저장
                        app().prefs().put("email", mEmail.getText().toString());
                        app().prefs().put("pw", mPw1.getText().toString());

                        Intent intent = new Intent();
                        intent.putExtra("email", mEmail.getText().toString());
                        intent.putExtra("pw", mPw1.getText().toString());
                        // The caller receives RESULT_SUCCESS with the same email and password that
                        // were saved to preferences.
                        setResult(JoinSMSActivity.RESULT_SUCCESS, intent);

                        finish();
                    } else if (rcode.equals("1")) {
                        app().showAlert(JoinSMSActivity.this, R.string.alert, R.string.email_registered_alreay);
                    } else {
                        app().showAlert(JoinSMSActivity.this, R.string.alert, R.string.error_has_occurred_desc);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    app().showAlert(JoinSMSActivity.this, R.string.alert, R.string.error_has_occurred_desc);
                }

                // Also runs after finish(), so the progress dialog is closed even when the screen
                // is leaving.
                app().dismissDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app().dismissDialog();
                app().showToast(JoinSMSActivity.this, R.string.error_has_occurred_desc);
                MLog.d("Error: " + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                String buyerCode = getString(R.string.buyer_code);
                String email = mEmail.getText().toString();
                String pw = mPw1.getText().toString();
                String deviceId = app().prefs().get("udid");
                String gcmRegId = app().prefs().get("gcm_reg_id");
                String name = mName.getText().toString();
                String cellPhone = mPhoneET.getText().toString().replace("-", "");

                String deviceOS = Build.VERSION.RELEASE;
                String deviceName = Utils.getDeviceName();
                String lang = Locale.getDefault().getLanguage();
                // is_verified is always sent as "0".
                String isVerified = "0";
                String birth = "";
                // Birth is sent only for PRODUCT_NSOK, zero-padded, e.g. year, month index 2 and
                // day 7 give "YYYY-03-07". Otherwise it is an empty string.
                if (app().getProduct().equals("PRODUCT_NSOK")) {
                    birth = mBirthYear + "-" + digitTwo(mBirthMonth + 1) + "-" + digitTwo(mBirthDay);
                }
                // Value written by the service choice on the join button, either "1" or "2".
                String isHcn = app().prefs().get("2");

                MLog.i("reg_id:" + gcmRegId);
                // Values are inserted into the query-style string as they are. os is always 2, and
                // the whole string is then encrypted into the single field "p".
                String param = String.format(Locale.US, "bcid=%s&email=%s&pass=%s&device_id=%s&reg_id=%s&name=%s" +
                                "&pnum=%s&os=2&os_ver=%s&model_name=%s&lang=%s&is_verified=%s&birth=%s&is_hcn=%s&user_code=%s",
                        buyerCode, email, pw, deviceId, gcmRegId, name, cellPhone,
                        deviceOS, deviceName, lang, isVerified, birth, isHcn,danalAuthCode);
                MLog.d("danal코드 확인 : " + danalAuthCode);
                Map<String, String> params = new HashMap<>();
                params.put("p", Utils.encrypt(param, app().encryptKey()));
                return params;
            }
        };

        app().addToRequestQueue(strReq, "signup.php");
    }

    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // The broadcast carries the raw PDUs under "pdus". Each is decoded, but only the first
            // message's body is searched for the code.
            Object[] pdu = (Object[]) extras.get("pdus");
            SmsMessage messages[] = new SmsMessage[pdu.length];

            for (int i = 0; i < pdu.length; i++) {
                messages[i] = SmsMessage.createFromPdu((byte[]) pdu[i]);
            }

            String verifyNum = messages[0].getMessageBody().toString();
            verifyNum = getVerifyNum(verifyNum);

            // The field is filled only when a bracketed six-digit code was found. The user still
            // has to tap the confirm button.
            if (verifyNum != null && !verifyNum.isEmpty()) {
                mAuthET.setText(verifyNum);
            }
        }
    };

    /**
     * Left-pads values below 10 with one zero, e.g. 3 becomes "03" while 12 stays "12".
     */
    private String digitTwo(int a) {
        String rtn = String.valueOf(a);
        if (a < 10) {
            rtn = "0" + a;
        }

        return rtn;
    }

    protected boolean isUserAdult() {
        Calendar birth = Calendar.getInstance();
        Calendar now = Calendar.getInstance();

        // Both calendars come from getInstance, so only year, month and day are replaced and the
        // time of day stays roughly equal.
        birth.set(mBirthYear, mBirthMonth, mBirthDay);
        now.set(mCurrentYear, mCurrentMonth, mCurrentDay);

        long birthInMillis = birth.getTime().getTime();
        long nowInMillis = now.getTime().getTime();
        int oneDayInMillis = 1000 * 60 * 60 * 24;
        // This day count is only logged and does not affect the result.
        int day = (int) ((nowInMillis - birthInMillis) / oneDayInMillis);

        MLog.d("DAYS:" + day);

        // Adding 14 years to the birth date and checking that "now" is not before it means a user
        // whose 14th birthday is today passes, while one a day younger fails.
        birth.add(Calendar.YEAR, 14);
        return !now.before(birth);
    }
}
