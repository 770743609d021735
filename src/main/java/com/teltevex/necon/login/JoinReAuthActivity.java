/*
 * Asks a user whose email and name are already stored to confirm a birth date and accept the
 * terms, then sends the date to the server. Email and name are read from preferences and shown
 * read-only. The birth date starts as today and changes only through the date picker dialog.
 * Pressing complete requires both agreement boxes and a passing isUserAdult check before reAuth
 * posts the date; on success the stored email and password are returned to the caller with
 * RESULT_SUCCESS. A separate button opens the account withdrawal screen.
 */
package com.teltevex.necon.login;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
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
import com.teltevex.necon.setting.SettingAccountWithdrawalActivity;
import com.teltevex.necon.setting.SettingWebViewActivity;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.MDialogDatePicker;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinReAuthActivity extends AbstractActivity implements OnClickListener, OnCheckedChangeListener {

    private EditText mEmail;
    private EditText mName;
    private CheckBox mCbTerm;
    private CheckBox mCbInfo;
    private Button mBirth;
    /**
     * Holds this activity so the anonymous click listeners can pass it as a context where their
     * own this is the listener.
     */
    private JoinReAuthActivity self;

    /**
     * The current date is captured once in onCreate and kept; the birth fields start equal to it,
     * so a user who never opens the picker fails isUserAdult.
     */
    private int mCurrentYear;
    private int mCurrentMonth;
    private int mCurrentDay;
    private int mBirthYear;
    private int mBirthMonth;
    private int mBirthDay;
    private Button mJoinBtn;
    public static final int RESULT_SUCCESS = 1000;
    public static final int RESULT_FAIL = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_join_re_auth);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getActionBar().setTitle(getString(R.string.privaty_notice));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setIcon(android.R.color.transparent);

        self = this;

        mEmail = (EditText) findViewById(R.id.join_et_mail);
        // TYPE_NULL together with setEnabled(false) keeps the stored email from being edited, and
        // reAuth sends this text as the account key.
        mEmail.setInputType(InputType.TYPE_NULL);
        mEmail.setEnabled(false);
        mEmail.setText(app().prefs().get("email"));

        mName = (EditText) findViewById(R.id.join_et_name);
        mName.setInputType(InputType.TYPE_NULL);
        mName.setEnabled(false);
        mName.setText(app().prefs().get("name"));

        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        mCurrentYear = mBirthYear = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so months stay 0 to 11 here and get + 1 only when shown or
        // sent.
        mCurrentMonth = mBirthMonth = cal.get(Calendar.MONTH);
        mCurrentDay = mBirthDay = cal.get(Calendar.DAY_OF_MONTH);

        mBirth = (Button) findViewById(R.id.join_et_birth);
        mBirth.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // The picker allows dates from this fixed number of milliseconds before now up to
                // one second after now, so no future birth date can be chosen.
                long start = System.currentTimeMillis() - Long.valueOf("3024000000000");
                long end = System.currentTimeMillis() + 1000;

                // The dialog opens on the last picked date, or on today if nothing has been picked
                // yet.
                MDialogDatePicker datePicker = new MDialogDatePicker(self).setTitle("생년월일")
                        .setCalendar(mBirthYear, mBirthMonth, mBirthDay, start, end)
                        .setOnClickOk(new MDialogDatePicker.IMDialogDatePickerListener() {
                            @Override
                            public void onClickOk(int year, int monthOfYear, int dayOfMonth) {
                                mBirthYear = year;
                                mBirthMonth = monthOfYear;
                                mBirthDay = dayOfMonth;
                                // The button shows the month and day without padding: month index
                                // 2 and day 5 display as "-3-5", while getParams pads them to "03"
                                // and "05".
                                mBirth.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
                            }
                        });

                datePicker.show();
            }
        });

        Button withdrawalBtn = (Button) findViewById(R.id.join_btn_withdrawal);
        withdrawalBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The withdrawal screen is started with the application context and this screen
                // stays open beneath it.
                startActivity(new Intent(getApplicationContext(), SettingAccountWithdrawalActivity.class));
            }
        });

        mCbTerm = (CheckBox) findViewById(R.id.join_cb_term);
        mCbTerm.setOnCheckedChangeListener(this);
        mCbInfo = (CheckBox) findViewById(R.id.join_cb_info);
        mCbInfo.setOnCheckedChangeListener(this);

        mJoinBtn = (Button) findViewById(R.id.join_btn_complete);
        mJoinBtn.setOnClickListener(this);

        ((Button) findViewById(R.id.join_btn_term)).setOnClickListener(this);
        ((Button) findViewById(R.id.join_btn_info)).setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        app().cancelPendingRequests("signup.php");
        app().cancelPendingRequests("get_verify_num.php");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        app().cancelPendingRequests("set_user_birth.php");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
                term.putExtra("URL", app().serverURL() + "policy/service.html?lang=" + Locale.getDefault().getLanguage());
                startActivity(term);
                break;
            case R.id.join_btn_info:
                String is_media = app().getProduct().equals("PRODUCT_NSOK") ? ".min" : "";

                Intent info = new Intent(this, SettingWebViewActivity.class);
                info.putExtra("TITLE", getString(R.string.privacy_policy));
                info.putExtra("URL", app().serverURL() + "policy/privacy" + is_media + ".html?lang=" + Locale.getDefault().getLanguage());
                startActivity(info);
                break;

            case R.id.join_btn_complete:
                // The agreements are checked before the age, so an unticked box is reported even
                // when the picked date would also fail.
                if (!mCbTerm.isChecked() || !mCbInfo.isChecked()) {
                    app().showAlert(this, R.string.alert, R.string.terms_privacy_agree_msg);
                } else {

                    if (isUserAdult()) {
                        reAuth();
                    } else {
                        // The rejection message is a fixed string in the code, not a string
                        // resource.
                        app().showAlert(this, R.string.alert, "만 14세 미만은 가입할수 없습니다.");
                    }
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Both agreement boxes share this listener, which only plays a click sound; the ticks are
        // read again when complete is pressed.
        buttonView.playSoundEffect(SoundEffectConstants.CLICK);
    }

    private void reAuth() {
        // The progress dialog stays up until one of the two listeners below dismisses it.
        app().showProgressDialog(self, null, false);
        String url = app().serverURL() + "set_user_birth.php";
        final StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        MLog.i("set_user_birth.php:" + response);
                        try {
                            JSONObject result = new JSONObject(response.toString());
                            String rcode = result.getString("rcode");
                            // On "0" the caller receives the email and password from preferences
                            // rather than from this form, which has no password field.
                            if (rcode.equals("0")) {
                                Intent intent = new Intent();
                                intent.putExtra("email", app().prefs().get("email"));
                                intent.putExtra("pw", app().prefs().get("pw"));
                                setResult(RESULT_SUCCESS, intent);
                                finish();
                            } else {
                                app().showAlert(JoinReAuthActivity.this, R.string.alert, R.string.error_has_occurred_desc);
                            }
                        } catch (JSONException e) {
                            // Unlike the other paths, a malformed response shows the same generic
                            // alert as a nonzero rcode, so the user always gets feedback.
                            e.printStackTrace();
                            app().showAlert(JoinReAuthActivity.this, R.string.alert, R.string.error_has_occurred_desc);
                        }
                        app().dismissDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app().dismissDialog();
                app().showToast(JoinReAuthActivity.this, R.string.error_has_occurred_desc);
                MLog.d("Error: " + error.getMessage());
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {

                String bcid = getString(R.string.buyer_code);
                String email = mEmail.getText().toString();
                // Month index 2 and day 5 give "-03-05" after the year, with the zero-based month
                // shifted by one.
                String birth = mBirthYear + "-" + digitTwo(mBirthMonth+1) + "-" + digitTwo(mBirthDay);

                String params = String.format(Locale.US, "bcid=%s&email=%s&birth=%s", bcid, email, birth);

                Map<String, String> postParam = new HashMap<String, String>();
                // The request carries one POST field "p" holding the output of Utils.encrypt for
                // the whole "&"-separated string.
                postParam.put("p", Utils.encrypt(params, app().encryptKey()));
                return postParam;
            }
        };
        app().addToRequestQueue(strReq, "set_user_birth.php");
    }


    /**
     * Moves the picked birth date 14 calendar years forward and compares it with the date captured
     * in onCreate. Returns true only when that date is not after today; the day count is only logged.
     */
    protected boolean isUserAdult() {
        Calendar closeDate = Calendar.getInstance();
        Calendar openDate = Calendar.getInstance();

        // set changes only the date fields, so both calendars keep the time of day from
        // getInstance, taken a moment apart, and the comparison stays close to a date comparison.
        closeDate.set(mBirthYear, mBirthMonth, mBirthDay);
        closeDate.add(Calendar.YEAR, 14);
        openDate.set(mCurrentYear, mCurrentMonth, mCurrentDay);

        long openTime = openDate.getTime().getTime();
        long closeTime = closeDate.getTime().getTime();

        long timeDiff = openTime - closeTime;
        // The millisecond gap is divided by 86,400,000, so a 14th birthday three days before today
        // logs 3, and a later one logs a negative count.
        int diffDay = (int) (timeDiff / (24 * 60 * 60 * 1000));

        MLog.d("DAYS:" + diffDay);


        // A 14th birthday after today returns false, and so does a birth date on or after today.
        if (closeDate.after(openDate)) {
            return false;
        } else return true;
    }

    /**
     * Pads single digits with one leading zero: 3 becomes "03" and 12 stays "12".
     */
    private String digitTwo(int n) {
        String result = String.valueOf(n);
        if (n < 10) {
            result = "0" + result;
        }
        return result;
    }
}
