/*
 * Runs the sign-in screen and decides where the user goes next. On start it checks the launch
 * intent's buyer code against the app's own code, may take preset credentials from a third-party
 * launch, and fills the email and password fields from preferences. Each onResume logs in
 * automatically when both fields are filled, and otherwise unlocks input and shows the outcome of
 * a finished join. login() posts one encrypted parameter to login.php through the app request
 * queue, and the response's rcode picks the path: the main screen, an alert, or re-authentication.
 * Results from the join and re-authentication screens come back through onActivityResult, which
 * fills the fields so the onResume that follows can log in.
 */
package com.teltevex.necon.login;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.R;
import com.teltevex.necon.setting.SettingNeconGuideExtraDeviceActivity;
import com.teltevex.necon.util.MDebug;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.MToast;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.MDialogAlert;
import com.teltevex.necon.views.MDialogWebView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AbstractActivity implements View.OnClickListener {

    protected ImageView mLogo;
    protected EditText mEmail;
    protected EditText mPw;
    protected Button mLogin;
    protected Button mFind;
    protected Button mJoin;

    /**
     * Set to the newest instance in initDisplay and read by the dialogs and getParams. It is
     * static, so it outlives this activity until another instance replaces it.
     */
    public static LoginActivity self;

    /**
     * Holds the result code from a plain join so onResume can show the matching alert once.
     * onResume then resets it to 0.
     */
    protected int mJoinResult = 0;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    public static final int REQUEST_JOIN = 0;
    public static final int REQUEST_JOIN_AUTH = 1;
    public static final int REQUEST_JOIN_RE_AUTH = 2;
    public static final int REQUEST_LOCK = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, which init() calls, so this
        // line has to stay ahead of init().
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        init();
    }

    /**
     * Subclasses can override this to use another layout, but initDisplay still looks up the login
     * view ids in it.
     */
    protected void init() {
        setContentView(R.layout.login);
        initDisplay();
    }

    protected void initDisplay() {
        self = this;

        Intent intent = getIntent();
        if (intent != null) {
            String buyerCode = intent.getStringExtra("buyer");
            String thirdParty = intent.getStringExtra("thirdparty");

            // A launch without a buyer extra falls back to the app's own code, so the check below
            // passes.
            if (TextUtils.isEmpty(buyerCode)) {
                buyerCode = getString(R.string.buyer_code);
            }

            // On a mismatch the toast is shown and the activity finishes, but this method does not
            // return, so the view setup below still runs.
            if (Integer.valueOf(getString(R.string.buyer_code)).intValue() != Integer.valueOf(buyerCode).intValue()) {
                MToast.show(this, getString(R.string.disconnect));
                finish();
            } else {

                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // Any launch that carries extras first writes null to the stored external
                    // device id and type, before the third-party value is checked.
                    app().prefs().put(SettingNeconGuideExtraDeviceActivity.KEY_EXTER_DEVICE_ID, null);
                    app().prefs().put(SettingNeconGuideExtraDeviceActivity.KEY_EXTER_DEVICE_TYPE, null);

                    // The constants are on the left of equals, so a null thirdparty extra just
                    // fails the test. The device id is read from "container_id" for one value and
                    // from "type" for the other.
                    if (SettingNeconGuideExtraDeviceActivity.EXTER_GiGAGenie.equals(thirdParty) || SettingNeconGuideExtraDeviceActivity.EXTER_Clova.equals(thirdParty)) {
                        String device_id = "";
                        if (thirdParty.equals(SettingNeconGuideExtraDeviceActivity.EXTER_GiGAGenie)) {
                            device_id = extras.getString("container_id");
                        } else if (thirdParty.equals(SettingNeconGuideExtraDeviceActivity.EXTER_Clova)) {
                            device_id = extras.getString("type");
                        }

                        String mail = extras.getString("id");
                        String pw = extras.getString("pw");

                        // Storing the passed credentials lets the field setup below pick them up,
                        // and onResume then logs in automatically.
                        app().prefs().put("email", mail);
                        app().prefs().put("pw", pw);

                        app().prefs().put(SettingNeconGuideExtraDeviceActivity.KEY_EXTER_DEVICE_ID, device_id);
                        app().prefs().put(SettingNeconGuideExtraDeviceActivity.KEY_EXTER_DEVICE_TYPE, thirdParty);

                        MLog.i(thirdParty, device_id, mail);
                    }
                }

            }
        }


        mEmail = (EditText) findViewById(R.id.login_et_mail);
        // Fields are filled from preferences. When both come back non-empty, onResume skips manual
        // entry and logs in.
        mEmail.setText(app().prefs().get("email"));
        mPw = (EditText) findViewById(R.id.login_et_pw);
        mPw.setText(app().prefs().get("pw"));
        // Enter on the password field acts as the login button. Only ACTION_DOWN is handled, so
        // one key press sends one click. mLogin is assigned further down, but this listener runs
        // only after setup. performClick does nothing while enableView(false) has removed the
        // button's listener.
        mPw.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // 입력값 전송 등 수행 할 작업
                        mLogin.performClick();
                        return true;
                    }
                }
                return false;
            }
        });

        mLogin = (Button) findViewById(R.id.login_btn_login);
        mFind = (Button) findViewById(R.id.login_btn_find);
        mJoin = (Button) findViewById(R.id.login_btn_join);
        mLogo = (ImageView) findViewById(R.id.intro_logo_top);

        // Only in debug builds, tapping the top logo opens the MDebug dialog.
        if (ApplicationClass.DEBUG) {
            ((ImageView) findViewById(R.id.intro_logo_top)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MDebug aDlg = new MDebug(mContext);
                    aDlg.show();
                }
            });
        }

    }

    /**
     * Buttons are turned off by removing their click listeners rather than by disabling them.
     * While a request is in flight, clicks and Enter are ignored. The listeners are first attached
     * by onResume or by a failed login.
     */
    protected void enableView(boolean enable) {
        if (enable) {
            mEmail.setEnabled(true);
            mPw.setEnabled(true);
            mLogin.setOnClickListener(this);
            mFind.setOnClickListener(this);
            mJoin.setOnClickListener(this);

        } else {
            mEmail.setEnabled(false);
            mPw.setEnabled(false);
            mLogin.setOnClickListener(null);
            mFind.setOnClickListener(null);
            mJoin.setOnClickListener(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Example: after the auth join returns resultCode 1000 with email and pw, both fields are
        // set before onResume runs, so it logs in without input.
        if (!mEmail.getText().toString().isEmpty() && !mPw.getText().toString().isEmpty()) {
            onResumeLogin();
        } else {
            enableView(true);

            switch (mJoinResult) {
                case JoinActivity.RESULT_SUCCESS:
                    app().showAlert(this, R.string.alert, R.string.registration_confirm);
                    break;
                case JoinActivity.RESULT_FAIL:
                    app().showAlert(this, R.string.alert, R.string.failed_to_connect_to_server);
                    break;
            }

            // The reset makes sure the join alert is shown only once.
            mJoinResult = 0;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancels requests queued under the "login.php" tag, the same tag login() uses when it
        // adds its request.
        app().cancelPendingRequests("login.php");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.login_btn_login) {
            loginClickCheck();

        } else if (id == R.id.login_btn_find) {
            Intent intent = new Intent(this, FindIDPWActivity.class);
            startActivity(intent);

        } else if (id == R.id.login_btn_join) {
            getCountryCodeAndEnterJoin();
        }
    }

    /**
     * Get country code api
     *
     */
    private void getCountryCodeAndEnterJoin() {
        // Posts to get_country_code.php and opens a join screen only when rcode is "0". A pcode of
        // "82" on any product other than PRODUCT_WG4_ETRI opens the activity named by
        // R.string.activity_join with REQUEST_JOIN_AUTH. Any other pcode opens JoinActivity with
        // REQUEST_JOIN. A nonzero rcode, a JSON error or a network error is only logged.
        String strURL = app().serverURL() + "get_country_code.php";
        StringRequest request = new StringRequest(Request.Method.POST, strURL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                MLog.d(response.toString());

                try {
                    JSONObject jsonObj = new JSONObject(response.toString());
                    String result = jsonObj.getString("rcode");
                    MLog.d("result=" + result);

                    if (result.equals("0")) {
                        JSONObject data = jsonObj.getJSONObject("data");
                        String pcode = data.getString("pcode");

                        MLog.d("International telephone number", pcode);

                        if (pcode.equals("82") && !app().getProduct().equals("PRODUCT_WG4_ETRI")) {
                            Intent intent = new Intent();
                            intent.setComponent(new ComponentName(LoginActivity.this,
                                    getString(R.string.activity_join)));
                            startActivityForResult(intent, REQUEST_JOIN_AUTH);
                        } else {
                            Intent aIntent = new Intent(LoginActivity.this, JoinActivity.class);
                            startActivityForResult(aIntent, REQUEST_JOIN);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MLog.d("Country Code Error: " + error.getMessage());
            }
        });

        app().addToRequestQueue(request, "get_country_code.php");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_JOIN fills only the email and focuses the password, so onResume shows the join
        // alert instead of logging in. The two auth codes fill both fields only for resultCode
        // 1000, which leads to automatic login. REQUEST_LOCK goes on to the main screen only for
        // resultCode 0.
        switch (requestCode) {
            case REQUEST_JOIN:
                if (resultCode == JoinActivity.RESULT_SUCCESS) {
                    String email = data.getStringExtra("email");
                    mEmail.setText(email);
                    mPw.requestFocus();
                }
                mJoinResult = resultCode;
                break;
            case REQUEST_JOIN_AUTH:
            case REQUEST_JOIN_RE_AUTH:
                if (resultCode == 1000) {
                    String email = data.getStringExtra("email");
                    String pw = data.getStringExtra("pw");

                    mEmail.setText(email);
                    mPw.setText(pw);
                }
                mJoinResult = 0;
                break;
            case REQUEST_LOCK:
                if (resultCode == 0) {
                    startMainActivity();
                }
                break;
        }
    }

    /**
     * The target activity comes from the R.string.activity_main resource. finish() removes this
     * screen from the back stack.
     */
    protected void startMainActivity() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(LoginActivity.this, getString(R.string.activity_main)));
        startActivity(intent);
        finish();
    }

    /**
     * Hook that subclasses can override to change what automatic login does on resume.
     */
    protected void onResumeLogin() {
        login();
    }

    /**
     * Checks email first, then password, and shows one alert for the first empty field before
     * calling login().
     */
    protected void loginClickCheck() {
        if (mEmail.getText().toString().isEmpty()) {
            app().showAlert(this, R.string.alert, R.string.input_email_address);
        } else if (mPw.getText().toString().isEmpty()) {
            app().showAlert(this, R.string.alert, R.string.input_password);
        } else {
            login();
        }
    }

    protected void login() {
        // Input is locked before the request is queued, so a second tap cannot send a duplicate.
        // Every failure path below unlocks it again.
        enableView(false);
        app().showProgressDialog(this, null, false);

        String strURL = app().serverURL() + "login.php";
        StringRequest loginRequest = new StringRequest(Request.Method.POST, strURL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                MLog.i(response);

                try {
                    JSONObject jsonObj = new JSONObject(response.toString());
                    String result = jsonObj.getString("rcode");

                    // Success
                    if (result.equals("0")) {

                        // Credentials are saved only for rcode "0" and "4", taken from the field
                        // text at the time the response arrives.
                        String email = mEmail.getText().toString();
                        app().prefs().put("email", email);
                        app().prefs().put("pw", mPw.getText().toString());

                        JSONObject data = jsonObj.getJSONObject("data");
                        String uid = data.getString("uid");
                        String name = data.getString("name");
                        String pnum = data.getString("pnum");
                        String domain = data.getString("domain");
                        String is_hcn = data.getString("is_hcn");
                        MLog.d(uid, name, pnum, domain, is_hcn);

                        app().prefs().put("uid", uid);
                        app().prefs().put("name", name);
                        app().prefs().put("pnum", pnum);
                        app().prefs().put("domain", domain);
                        // The is_hcn value is stored under the key "2", not under its own name.
                        app().prefs().put("2", is_hcn);

                        // Any exception here, such as a missing popup object, skips the popup and
                        // goes straight to the main screen. Example: stored popup_id 3 and pid 5
                        // shows the web dialog. If the box is checked, 5 is saved and later pids
                        // of 5 or less are not shown. If it is left unchecked, the popup appears
                        // again at the next login.
                        try {
                            JSONObject popup = data.getJSONObject("popup");
                            final int pid = popup.getInt("pid");
                            String pTitle = popup.getString("title");
                            String pURL = popup.getString("msg");

                            if (pid > app().prefs().get("popup_id", 0)) {
                                new MDialogWebView(self)
                                        .setTitle(pTitle).setURL(pURL)
                                        .setOnClickOk(new MDialogWebView.IMDialogWebviewListener() {
                                            @Override
                                            public void onClickOk(boolean isCheck) {
                                                if (isCheck) {
                                                    app().prefs().put("popup_id", pid);
                                                }
                                                startMainActivity();
                                            }
                                        }).show();
                            } else {
                                startMainActivity();
                            }

                        } catch (Exception e) {
                            startMainActivity();
                        }

                    } else if (result.equals("1")) {
                        enableView(true);
                        app().showAlert(LoginActivity.this, R.string.alert, R.string.password_incorrect);
                    } else if (result.equals("2")) {
                        enableView(true);
                        // 허가 유저 아님
                        app().showAlert(LoginActivity.this, R.string.alert, R.string.the_unauthorized_user_desc);
                    } else if (result.equals("4")) {
                        enableView(true);
                        String email = mEmail.getText().toString();
                        app().prefs().put("email", email);
                        app().prefs().put("pw", mPw.getText().toString());

                        JSONObject data = jsonObj.getJSONObject("data");
                        String uid = data.getString("uid");
                        String name = data.getString("name");
                        String pnum = data.getString("pnum");
                        MLog.d(uid, name, pnum);

                        app().prefs().put("uid", uid);
                        app().prefs().put("name", name);
                        showAlertWithdrawal();
                    } else {
                        enableView(true); // for error code
                        app().showAlert(LoginActivity.this, R.string.alert, R.string.error_has_occurred_desc);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    enableView(true);
                }

                app().dismissDialog();
            }
        }, new Response.ErrorListener() {
            // On a network error the progress dialog is dismissed before the alert is shown, and
            // then input is unlocked.
            @Override
            public void onErrorResponse(VolleyError error) {
                app().dismissDialog();

                app().showAlert(LoginActivity.this, R.string.alert, R.string.failed_to_connect_to_server);
                enableView(true);
                MLog.e("Error: " + error.getMessage());
            }
        }) {
            // Volley calls this when it builds the request body, so field values are read at send
            // time. push_mode "2" and "4" each choose a different stored registration id, and any
            // other value uses gcm_reg_id.
            @Override
            protected Map<String, String> getParams() {
                String regId;
                String pushType = app().prefs().get("push_mode");

                if (pushType.equals("2")) {
                    regId = app().prefs().get("baidu_push_id");
                } else if (pushType.equals("4")) {
                    regId = app().prefs().get("fcm_token_id");
                } else {
                    regId = app().prefs().get("gcm_reg_id");
                }

                // All fields go into one query-style string with os fixed at 2. The string is
                // encrypted with the app key and sent as the single POST parameter "p".
                String enStr = "bcid=%s&email=%s&pass=%s&device_id=%s&reg_id=%s&app_ver=%s&os=2&os_ver=%s&model_name=%s&lang=%s&push_type=%s";
                String loginString = String.format(Locale.US, enStr,
                        getString(R.string.buyer_code),
                        mEmail.getText().toString(),
                        mPw.getText().toString(),
                        app().prefs().get("udid"),
                        regId,
                        ApplicationClass.getAppVersion(self, true),
                        Build.VERSION.RELEASE,
                        Utils.getDeviceName(),
                        Locale.getDefault().getLanguage(),
                        pushType);

                MLog.i(app().serverURL() + "login.php");
                Map<String, String> params = new HashMap<String, String>();
                params.put("p", Utils.encrypt(loginString, app().encryptKey()));
                return params;
            }
        };

        app().addToRequestQueue(loginRequest, "login.php");
    }

    /**
     * 인증정보 변경 알림
     */
    private void showAlertWithdrawal() {
        // Shows a fixed re-authentication notice. OK starts JoinReAuthActivity with
        // REQUEST_JOIN_RE_AUTH, and its result is handled by the same branch as REQUEST_JOIN_AUTH.
        MDialogAlert aDlg = new MDialogAlert(self);
        aDlg.setTitle(getString(R.string.alert))
                .setDescription("개인정보 처리방침 변경으로 인하여 재인증이 필요합니다.")
                .setOnClickOk(new MDialogAlert.IMDialogAlertListener() {
                    @Override
                    public void onClickOk() {
                        Intent intent = new Intent(LoginActivity.this, JoinReAuthActivity.class);
                        startActivityForResult(intent, REQUEST_JOIN_RE_AUTH);
                    }
                }).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
