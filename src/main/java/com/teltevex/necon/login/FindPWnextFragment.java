/*
 * Collects a new password and posts it to change_user_pass_new.php, together with the email and
 * usercode that FindPWFragment left in FindIDPWActivity. setPW checks locally first that both
 * fields are filled, that they are equal, and that the text fits validPw; only then is the request
 * queued. On rcode 0 the new password is saved to app preferences under "pw" and the activity
 * finishes, ending the recovery flow. Any other rcode shows an error alert.
 */
package com.teltevex.necon.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPWnextFragment extends AbstractFragment {
    private EditText mPW1;
    private EditText mPW2;

    public FindPWnextFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Uses the setting_account_pw_set layout and its view ids for the two password fields and
        // the button.
        View v = inflater.inflate(R.layout.setting_account_pw_set, container, false);
        mPW1 = (EditText) v.findViewById(R.id.setting_account_set_pw_et1);
        mPW2 = (EditText) v.findViewById(R.id.setting_account_set_pw_et2);


        Button mOK = (Button) v.findViewById(R.id.setting_account_check_pw_btn);
        mOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPW();
            }
        });

        return v;
    }

    private void setPW() {
        // Checks run in order and stop at the first failure: an empty field, then a mismatch, then
        // the pattern. A mismatched pair is therefore reported before its format is checked.
        if (mPW1.getText().toString().isEmpty() || mPW2.getText().toString().isEmpty()) {
            app().showAlert(getActivity(), R.string.alert, R.string.input_password);
            return;
        }

        if (!mPW1.getText().toString().equals(mPW2.getText().toString())) {
            app().showAlert(getActivity(), R.string.alert, R.string.input_password_again);
            return;
        }
        else if(!validPw(mPW1.getText().toString())){
            app().showAlert(getActivity(),R.string.alert,R.string.password_expression);
            return;
        }


        String url = app().serverURL() + "change_user_pass_new.php";
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                MLog.d(response.toString());

                try {
                    JSONObject jObj = new JSONObject(response.toString());
                    String result = jObj.getString("rcode");
                    if (result.equals("0")) {
                        // The saved value is read from mPW1 when the response arrives, not when
                        // the request was sent.
                        app().prefs().put("pw", mPW1.getText().toString());
                        getActivity().finish();
                    } else {
                        app().showAlert(getActivity(), R.string.alert, R.string.error_has_occurred_desc);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are only logged; the user sees no alert.
                MLog.d("Error: " + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Casts the host to FindIDPWActivity, so this fragment works only inside that
                // activity; email and user_code are null if verification never completed.
                String email = ((FindIDPWActivity) getActivity()).getUsermail();
                String opass = app().prefs().get("pw");
                String npass = mPW1.getText().toString();
                String bcid = getString(R.string.buyer_code);
                String user_code = ((FindIDPWActivity) getActivity()).getUsercode();

                // npass is URL-encoded, e.g. "ab&c1" becomes "ab%26c1", so an & in the password
                // cannot split the query string. The email and user code are joined as they are.
                try {
                    URLEncoder.encode(opass, "UTF-8");
                    npass = URLEncoder.encode(npass, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // cpass carries the encoded new password; opass is not part of the string sent.
                String param = String.format(Locale.US, "email=%s&cpass=%s&bcid=%s&user_code=%s",
                        email, npass, bcid,user_code);
                // the new password is masked in the log
                MLog.d("change_user_pass_new param : " + String.format(Locale.US,
                        "email=%s&cpass=%s&bcid=%s&user_code=%s", email, "****", bcid, user_code));
                params.put("p", Utils.encrypt(param, app().encryptKey()));

                return params;
            }
        };
        app().addToRequestQueue(strReq, "change_user_pass_new.php");
    }

    @Override
    public void onPause() {
        // Cancels by the same tag passed to addToRequestQueue in setPW.
        app().cancelPendingRequests("change_user_pass_new.php");

        super.onPause();
    }

    /**
     * Requires at least one lowercase letter and at least one digit, with a total length of 6 to
     * 20 characters of any kind. matches() needs the whole string to fit: "abc123" passes,
     * "ABC123" fails for lack of a lowercase letter, and "abc12" fails at length 5.
     */
    private boolean validPw(String s) {
        Pattern p = Pattern.compile("((?=.*[a-z])(?=.*\\d).{6,20})");
        Matcher matcher = p.matcher(s);

        return matcher.matches();
    }
}
