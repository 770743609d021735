/*
 * Collects sign-up details, checks them on the device and registers the account with the server
 * through two Volley POST requests. When the screen is created it asks the server for a country
 * calling code and shows it on the country button. Pressing complete runs the checks in onClick in
 * a fixed order and calls join only when all of them pass. join sends the form as one field built
 * by Utils.encrypt and, on success, returns the entered email to the caller with RESULT_SUCCESS
 * before finishing. Both requests are queued under tags equal to their script names, which onPause
 * uses to cancel them.
 */
package com.teltevex.necon.login;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.setting.SettingWebViewActivity;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinActivity extends AbstractActivity implements OnClickListener, OnCheckedChangeListener {

    private EditText mEmail;
    private EditText mPw1;
    private EditText mPw2;
    private EditText mName;
    private Button mCountry;
    private EditText mPhone;
    private CheckBox mCbTerm;
    private CheckBox mCbInfo;
    /**
     * Result codes for the starting activity: join sets RESULT_SUCCESS with an "email" extra, and
     * getCountryCode sets RESULT_FAIL with no data when the server answers with a nonzero rcode.
     */
    public static final int RESULT_SUCCESS = 1000;
    public static final int RESULT_FAIL = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_join);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getActionBar().setTitle(getString(R.string.join));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setIcon(android.R.color.transparent);

        mEmail = (EditText) findViewById(R.id.join_et_mail);
        mPw1 = (EditText) findViewById(R.id.join_et_pw1);
        mPw2 = (EditText) findViewById(R.id.join_et_pw2);
        mName = (EditText) findViewById(R.id.join_et_name);
        mCountry = (Button) findViewById(R.id.join_btn_country);
        mPhone = (EditText) findViewById(R.id.join_et_phone);

        // The formatting watcher inserts separators while the user types, so getParams strips "-"
        // before sending the number.
        mPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        mPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        mCbTerm = (CheckBox) findViewById(R.id.join_cb_term);
        mCbTerm.setOnCheckedChangeListener(this);
        mCbInfo = (CheckBox) findViewById(R.id.join_cb_info);
        mCbInfo.setOnCheckedChangeListener(this);

        ((Button) findViewById(R.id.join_btn_complete)).setOnClickListener(this);
        ((Button) findViewById(R.id.join_btn_term)).setOnClickListener(this);
        ((Button) findViewById(R.id.join_btn_info)).setOnClickListener(this);

        // Fill in the country calling code from the server
        getCountryCode();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // These tags must match the ones given to addToRequestQueue in getCountryCode and join, or
        // pending requests would still run their listeners after the screen leaves the foreground.
        app().cancelPendingRequests("get_country_code.php");
        app().cancelPendingRequests("signup.php");
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without setting a result, and the item is still passed to
        // the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.join_btn_term:
                Intent term = new Intent(this, SettingWebViewActivity.class);
                term.putExtra("TITLE", getString(R.string.term));
                // The page language follows the device locale; with language "en" the URL ends in
                // "policy/service.html?lang=en".
                term.putExtra("URL", app().serverURL() + "policy/service.html?lang=" + Locale.getDefault().getLanguage());
                startActivity(term);
                break;
            case R.id.join_btn_info:
                // For product "PRODUCT_NSOK" the privacy page is "policy/privacy.min.html"; every
                // other product gets "policy/privacy.html".
                String is_media = app().getProduct().equals("PRODUCT_NSOK") ? ".min" : "";

                Intent info = new Intent(this, SettingWebViewActivity.class);
                info.putExtra("TITLE", getString(R.string.privacy_policy));
                info.putExtra("URL", app().serverURL() + "policy/privacy" + is_media + ".html?lang=" + Locale.getDefault().getLanguage());
                startActivity(info);
                break;
            case R.id.join_btn_complete:

                // Checks run top to bottom and only the first failure is shown: email, both
                // passwords present, passwords equal, password pattern, name, phone, then both
                // agreements.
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
                } else if (mPhone.getText().toString().isEmpty()) {
                    app().showAlert(this, R.string.alert, R.string.input_your_cellular_phone_num);
                } else if (!mCbTerm.isChecked() || !mCbInfo.isChecked()) {
                    app().showAlert(this, R.string.alert, R.string.terms_privacy_agree_msg);
                } else {
                    join();
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Both agreement boxes share this listener, which only plays a click sound on each toggle
        // and leaves validation to onClick.
        buttonView.playSoundEffect(SoundEffectConstants.CLICK);
    }

    /**
     * The empty checks return false before the regex runs; otherwise the platform email pattern
     * must match the whole string.
     */
    private boolean validEmail(String email) {
        if (email.isEmpty() || email.equals("")) return false;
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private boolean validPw(String pw) {
        // matches() applies this to the whole text: 6 to 20 characters with at least one lowercase
        // letter and one digit, so "abc123" passes while "ABC123" (no lowercase) and "abcdef" (no
        // digit) fail.
        final String PW_PATTERN = "((?=.*[a-z])(?=.*\\d).{6,20})";
        Pattern pattern = Pattern.compile(PW_PATTERN);
        Matcher matcher = pattern.matcher(pw);
        return matcher.matches();
    }

    private void getCountryCode() {
        String url = app().serverURL() + "get_country_code.php";
        // The response is expected as JSON with an "rcode" field; only "0" carries a "data" object
        // holding "pcode".
        final StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                MLog.i("get_country_code.php:" + response);

                try {
                    JSONObject jObj = new JSONObject(response.toString());
                    String rcode = jObj.getString("rcode");
                    MLog.i(rcode);

                    // A "pcode" of "1" puts "+1" on the button; getParams later removes the "+"
                    // again.
                    if (rcode.equals("0")) {
                        JSONObject data = jObj.getJSONObject("data");
                        String pcode = data.getString("pcode");
                        mCountry.setText("+" + pcode);
                    } else {
                        // Any other rcode closes the whole sign-up screen and reports RESULT_FAIL
                        // to the caller.
                        setResult(RESULT_FAIL, null);
                        finish();
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only printed, leaving the country button with its layout
                    // text and the screen open.
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure is only logged; the user can still submit, and the country
                // button keeps whatever text it had.
                MLog.d("Country Code Error: " + error.getMessage());
            }
        });
        app().addToRequestQueue(strReq, "get_country_code.php");
    }

    private void join() {
        // The dialog is shown before queueing; both the success and error listeners dismiss it.
        app().showProgressDialog(this, null, false);
        String url = app().serverURL() + "signup.php";
        final StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        MLog.i(response.toString());

                        try {
                            JSONObject result = new JSONObject(response.toString());
                            String rcode = result.getString("rcode");

                            // "0" means the account was created, "1" means the email is already
                            // registered, and any other code shows a generic error while the form
                            // stays open for another try.
                            if (rcode.equals("0")) {
                                Intent intent = new Intent();
                                intent.putExtra("email", mEmail.getText().toString());
                                setResult(RESULT_SUCCESS, intent);
                                finish();
                            } else if (rcode.equals("1")) {
                                app().showAlert(JoinActivity.this, R.string.alert, R.string.email_registered_alreay);
                            } else {
                                app().showAlert(JoinActivity.this, R.string.alert, R.string.error_has_occurred_desc);
                            }
                        } catch (JSONException e) {
                            // A malformed response is only logged with no alert; the dismissDialog
                            // below still runs on every response path.
                            MLog.w(Log.getStackTraceString(e));
                        }
                        app().dismissDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app().dismissDialog();
                app().showToast(JoinActivity.this, R.string.error_has_occurred_desc);
                MLog.d("Error: " + error.getMessage());
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {

                String bcid = getString(R.string.buyer_code);
                String email = mEmail.getText().toString();
                String pw = mPw1.getText().toString();
                String device_id = app().prefs().get("udid");
                String reg_id = app().prefs().get("gcm_reg_id");
                String name = mName.getText().toString();
                // Formatted input such as "+1" and "010-1234-5678" becomes "1" and "01012345678".
                String pcode = mCountry.getText().toString().replace("+", "");
                String pnum = mPhone.getText().toString().replace("-", "");
                // The OS code is fixed at "2" for every request from this screen.
                String os = "2";
                String os_ver = Build.VERSION.RELEASE;
                String model_name = Utils.getDeviceName();
                String lang = Locale.getDefault().getLanguage();

                MLog.d("@@@@@ reg_id:" + reg_id);

                // Values go into one "&"-separated string as they are, with no URL encoding;
                // Locale.US only fixes how the format is applied.
                String params = String.format(Locale.US,
                        "bcid=%s&email=%s&pass=%s&device_id=%s&reg_id=%s&name=%s&pcode=%s&pnum=%s&os=%s&os_ver=%s&model_name=%s&lang=%s",
                        bcid, email, pw, device_id, reg_id, name, pcode, pnum, os, os_ver, model_name, lang);

                Map<String, String> postParam = new HashMap<String, String>();
                // The server receives a single POST field "p" holding the output of Utils.encrypt
                // for the whole string.
                postParam.put("p", Utils.encrypt(params, app().encryptKey()));
                return postParam;
            }
        };
        app().addToRequestQueue(strReq, "signup.php");
    }
}
