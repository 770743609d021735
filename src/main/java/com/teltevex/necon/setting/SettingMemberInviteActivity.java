/*
 * Lets a group administrator invite a member by email through a POST to set_station_member.php.
 * The invite button checks the stored latest_necon_grade, then the email format, and only then
 * calls invite, which shows a progress dialog and queues a Volley request tagged with the script
 * name. The request body is a single field p holding the encrypted query string built in
 * getParams. The JSON rcode in the reply selects either a toast followed by finish or an alert
 * that keeps the screen open, and onPause cancels requests under the same tag.
 */
package com.teltevex.necon.setting;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 그룹 멤버 초대 페이지입니다.
 */
public class SettingMemberInviteActivity extends AbstractActivity {

    /**
     * Holds the email input; emailCheck reads its current text and, being protected, can be
     * overridden by a subclass.
     */
    protected EditText mEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.setting_member_invite);

        this.init();
    }

    private void init() {

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getActionBar().setTitle(R.string.invite_group_member);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setIcon(R.drawable.gnb_icon_settings_on);

        mEmail = (EditText) findViewById(R.id.setting_member_invite_mail);
        mEmail.requestFocus();

        Button inviteBtn = (Button) findViewById(R.id.setting_member_invite_button);

        inviteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // 관리자(등급 "1")만 초대 가능
                if(app().prefs().get("latest_necon_grade").equals("1")) {
                    // The format check runs only for grade "1"; every other grade gets the
                    // administrator-only alert without any validation.
                    if (validEmail(emailCheck())) {
                        invite();
                    } else {
                        app().showAlert(SettingMemberInviteActivity.this, R.string.alert, R.string.please_enter_a_valid_email_address);
                    }

                }
                else{
                    app().showAlert(SettingMemberInviteActivity.this, R.string.alert, R.string.administrator_only);
                }
            }
        });
    }

    protected String emailCheck() {

        return mEmail.getText().toString();
    }

    private boolean validEmail(String email) {

        boolean ret = false;

        if (email != null && email.isEmpty() == false && !email.equals("")) {

            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            ret = emailPattern.matcher(email).matches();
        }

        return ret;
    }

    @Override
    protected void onPause() {

        // Cancelling by tag before super.onPause means Volley delivers no reply to this screen
        // after the user leaves.
        app().cancelPendingRequests("set_station_member.php");
        super.onPause();
    }

    protected void invite() {

        // Dismissed as the first step of both listeners, so the dialog closes even when the reply
        // cannot be parsed.
        app().showProgressDialog(this, null, true);

        String url = app().serverURL() + "set_station_member.php";

        final String inviteEmail = emailCheck();

        MLog.d("샘플앱 구성원 초대 ==> " + url);

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                MLog.i(response);

                try {

                    app().dismissDialog();

                    JSONObject jobj = new JSONObject(response.toString());

                    String rcode = jobj.getString("rcode");

                    // rcode "0" means the member was invited and closes the screen; "1", "2" and
                    // "3" show an alert and keep the email for correction; any other code shows a
                    // generic error toast and closes.
                    if (rcode.equals("0")) {

                        app().showToast(SettingMemberInviteActivity.this, R.string.member_invite_msg_success);
                        finish();

                    } else if (rcode.equals("1")) {

                        app().showAlert(SettingMemberInviteActivity.this, R.string.alert, R.string.already_been_registered);

                    } else if (rcode.equals("2")) {

                        app().showAlert(SettingMemberInviteActivity.this, R.string.alert, R.string.the_email_does_not_exist);

                    } else if (rcode.equals("3")) {

                        app().showAlert(SettingMemberInviteActivity.this, R.string.alert, R.string.you_can_invite_up_4_members);

                    } else {

                        app().showToast(SettingMemberInviteActivity.this, R.string.error_has_occurred_desc);
                        finish();
                    }

                } catch (JSONException e) {

                    // A reply that is not JSON, or has no rcode, ends up here and leaves the
                    // screen open.
                    app().showAlert(SettingMemberInviteActivity.this, R.string.alert, R.string.connect_fail);
                    MLog.w(Log.getStackTraceString(e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Network and server errors only close the dialog and log the error, so the user
                // sees no message.
                app().dismissDialog();
                MLog.w(Log.getStackTraceString(error));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                // Volley calls getParams when it builds the body, so the email is taken from the
                // value captured at click time rather than read again at send time.
                String bcode = getString(R.string.buyer_code);

                // mSID and mUID are inherited fields not set in this class; Locale.US keeps the
                // formatting the same whatever the device locale.
                String params = String.format(Locale.US, "sid=%s&uid=%s&bcid=%s&memail=%s", mSID, mUID, bcode, inviteEmail);

                MLog.i(params);

                // 파라미터 전체를 암호화하여 "p"로 전송
                Map<String, String> map = new HashMap<>();
                map.put("p", Utils.encrypt(params, app().encryptKey()));

                return map;
            }
        };

        // The tag matches the one cancelled in onPause.
        app().addToRequestQueue(request, "set_station_member.php");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int menuItemId = item.getItemId();

        // Up navigation simply finishes this screen.
        if (menuItemId == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
