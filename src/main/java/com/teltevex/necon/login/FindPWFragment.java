/*
 * Starts password recovery from an email address. The button posts the email to
 * get_danal_auth_user.php. rcode 0 launches danalWebView, and a successful result hands the
 * returned usercode and the email to FindIDPWActivity, then moves the pager to the new-password
 * page. rcode 2 goes straight to get_user_pass.php, which reports by alert whether an email was
 * sent. rcode 1 shows a toast, and any other rcode does nothing. Both requests send their fields
 * as one encrypted query string under the key p.
 */
package com.teltevex.necon.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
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
import com.teltevex.necon.util.MToast;
import com.teltevex.necon.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPWFragment extends AbstractFragment {
    private EditText mEmail;

    /**
     * Request code for danalWebView, distinct from FindIDFragment's 3100. The two result codes
     * match the values FindIDFragment expects.
     */
    private int DANAL_FIND_PW = 3200;
    private int RESULT_DANAL_OK = 3001;
    private int RESULT_DANAL_ERROR = 3002;
    /**
     * Overwritten by a successful verification and passed on to the activity; no request in this
     * class sends it.
     */
    private String danaluserCode = "1";

    public FindPWFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.login_find_pw, container, false);
        // The email field is looked up by the find_id_et_name id inside the login_find_pw layout.
        mEmail = (EditText) v.findViewById(R.id.find_id_et_name);
        mEmail.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed without starting a request, so only the button starts the
                // check.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    return true;
                }
                return false;
            }
        });

        Button mFind = (Button) v.findViewById(R.id.find_pw_btn_login);
        mFind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkUsercode();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Only get_user_pass.php is cancelled on pause. The get_danal_auth_user.php request stays
        // queued through a pause and is cancelled in onDestroy.
        app().cancelPendingRequests("get_user_pass.php");

        super.onPause();
    }

    @Override
    public void onDestroy() {
        app().cancelPendingRequests("get_danal_auth_user.php");
        super.onDestroy();
    }

    /**
     * No progress dialog is shown here; the user gets feedback only from the toasts, from the
     * launched activity, or from the alert shown by sendPWToEmail.
     */
    private void checkUsercode() {
        String url = app().serverURL() + "get_danal_auth_user.php";
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                MLog.i(response);
                try {
                    JSONObject jObj = new JSONObject(response);
                    String rcode = jObj.getString("rcode");
                    // Checked in order 0, 1, 2; an rcode outside these three falls through with no
                    // message.
                    if (rcode.equals("0")) {
                        MLog.d("인증코드 있는 회원");
                        Intent in = new Intent(getActivity(), danalWebView.class);

                        // Started from the fragment so the result returns to this fragment's
                        // onActivityResult under DANAL_FIND_PW.
                        startActivityForResult(in, DANAL_FIND_PW);
                    } else if (rcode.equals("1")) {
                        MLog.d("없는 이메일");
                        MToast.show(getActivity(), "가입되지 않은 이메일입니다.");
                    } else if (rcode.equals("2")) {
                        MLog.d("인증코드 없는 회원");

                        // This path asks for the password email directly, without launching
                        // danalWebView.
                        sendPWToEmail();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not JSON or lacks rcode gets the same toast as a network
                    // error.
                    MToast.show(getActivity(), "잠시 후 다시 시도해 주세요.");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MLog.d("Error: " + error.getMessage());
                MToast.show(getActivity(), "잠시 후 다시 시도해 주세요.");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                String bcid = getString(R.string.buyer_code);
                String email = mEmail.getText().toString();

                String param = String.format(Locale.US, "email=%s&bcid=%s",
                        email, bcid);
                Map<String, String> params = new HashMap<String, String>();
                params.put("p", Utils.encrypt(param, app().encryptKey()));

                return params;
            }
        };
        app().addToRequestQueue(strReq, "get_danal_auth_user.php");
    }

    private void sendPWToEmail() {
        String url = app().serverURL() + "get_user_pass.php";
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                MLog.i(response.toString());

                try {
                    JSONObject jObj = new JSONObject(response.toString());
                    String result = jObj.getString("rcode");
                    int nMsg;

                    // Only rcode "0" counts as sent; every other value shows
                    // the_email_does_not_exist, so any other kind of server failure reads the same
                    // way.
                    if (result.equals("0")) {
                        nMsg = R.string.email_has_been_sent;
                    } else {
                        nMsg = R.string.the_email_does_not_exist;
                    }
                    app().showAlert(getActivity(), R.string.alert, nMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                    MToast.show(getActivity(), "잠시 후 다시 시도해 주세요.");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MLog.d("Error: " + error.getMessage());
                MToast.show(getActivity(), "잠시 후 다시 시도해 주세요.");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                String bcid = getString(R.string.buyer_code);
                String email = mEmail.getText().toString();
                // The device's language code, e.g. "en", is sent as lang alongside the email.
                String lang = Locale.getDefault().getLanguage();

                String param = String.format(Locale.US, "bcid=%s&email=%s&lang=%s", bcid, email, lang);
                Map<String, String> params = new HashMap<String, String>();
                params.put("p", Utils.encrypt(param, app().encryptKey()));

                return params;
            }
        };
        app().addToRequestQueue(strReq, "get_user_pass.php");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes are ignored.
        if (requestCode == DANAL_FIND_PW) {
            if (resultCode == RESULT_DANAL_OK) {
                // Stores the verified usercode together with the email currently in the field in
                // FindIDPWActivity, then shows page 2, where FindPWnextFragment reads both back.
                danaluserCode = data.getStringExtra("usercode");
                ((FindIDPWActivity) getActivity()).dUsercode(danaluserCode,mEmail.getText().toString());
                ((FindIDPWActivity) getActivity()).setFragment(2);
            }else if(resultCode == RESULT_DANAL_ERROR){
                // Only RESULT_DANAL_ERROR shows this toast; other result codes leave the page as
                // it is.
                MToast.show(getActivity(),"비밀번호 찾기 본인인증 실패");
            }
        }
    }
}
