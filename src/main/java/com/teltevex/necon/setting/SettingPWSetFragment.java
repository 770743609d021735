/*
 * Second page of the password change. It validates the two entries locally, then posts the old and
 * new passwords to change_user_pass.php as one encrypted parameter. The new password is written to
 * the "pw" preference and the activity closed only when the server answers rcode "0". Any other
 * answer, a JSON error or a network error shows a generic alert. The request is tagged with the
 * script name so that onPause can cancel it.
 */
package com.teltevex.necon.setting;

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

public class SettingPWSetFragment extends AbstractFragment {
	
	private EditText mPW1, mPW2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.setting_account_pw_set, container, false);

		mPW1 = (EditText) v.findViewById(R.id.setting_account_set_pw_et1);
		mPW2 = (EditText) v.findViewById(R.id.setting_account_set_pw_et2);
		
		Button button = (Button) v.findViewById(R.id.setting_account_check_pw_btn);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPW();
			}
		});
		
		return v;
	}

	@Override
	public void onPause() {
		// Uses the same tag that is passed to addToRequestQueue below, so a pending password
		// change is dropped when the page pauses.
		app().cancelPendingRequests("change_user_pass.php");
		super.onPause();
	}
	
	private boolean validPw(String pw)
	{
		boolean valid = true;
		
		// 소문자와 숫자를 1개 이상 포함하는 6자리 이상 20자리 이하 정규식
		Pattern r = Pattern.compile("((?=.*[a-z])(?=.*\\d).{6,20})");
		Matcher m = r.matcher(pw);
		if (m.matches()) valid = true; // 사용가능
		else valid = false; // 사용 불가능
			
		return valid;
	}
	private void setPW() {
		// Checks run in order: both fields filled, then identical, then the pattern. Only the
		// first failure is reported.
		if ( !mPW1.getText().toString().isEmpty() && !mPW2.getText().toString().isEmpty()) {
			if (!mPW1.getText().toString().equals(mPW2.getText().toString())) 
			{
				app().showAlert(getActivity(), R.string.alert, R.string.input_password_again);
			}
			else if (!validPw(mPW1.getText().toString()))
			{
				app().showAlert(getActivity(), R.string.alert, R.string.password_expression);
			}
			else
			{
				final String reqURL = app().serverURL()+"change_user_pass.php";
	            StringRequest req = new StringRequest(Request.Method.POST, reqURL, new Response.Listener<String>() {
	                @Override
	                public void onResponse(String response) {
	                    MLog.d(response.toString());
	                    try {
	                        JSONObject data = new JSONObject(response.toString());
	                        String rcode = data.getString("rcode");
	                        if(rcode.equals("0")) {
	                            // Stores the new password locally only after the server accepts
	                            // it, so the check page compares against it next time.
	                            app().prefs().put("pw", mPW1.getText().toString());
	                            getActivity().finish();
	                        } else {
	                            app().showAlert(getActivity(), R.string.alert, R.string.error_has_occurred_desc);
	                        }
	                    } catch (JSONException e) {
	                        e.printStackTrace();
	                        app().showAlert(getActivity(), R.string.alert, R.string.error_has_occurred_desc);
	                    }
	                };
	            }, new Response.ErrorListener() {
	                @Override
	                public void onErrorResponse(VolleyError error) {
	                    MLog.d("Error: " + error.getMessage());
	                    app().showAlert(getActivity(), R.string.alert, R.string.error_has_occurred_desc);
	                }
	            }) {
	                @Override
	                protected Map<String, String> getParams() {
	                    Map<String, String> params = new HashMap<String, String>();

	                    // The old password comes from the same "pw" preference that the check page
	                    // verified. Both values are URL-encoded, and if encoding throws, the raw
	                    // strings are used.
	                    String o_pw = app().prefs().get("pw");
	                    String n_pw = mPW1.getText().toString();
	                    try {
	                    	o_pw = URLEncoder.encode(o_pw, "UTF-8");
	                    	n_pw = URLEncoder.encode(n_pw, "UTF-8");
	                    } catch (Exception e) {
	                    	e.printStackTrace();
	                    }
	                    // The whole uid/pass/cpass query string is encrypted with the app key and
	                    // sent as the single POST field "p".
	                    final String data = String.format(Locale.US, "uid=%s&pass=%s&cpass=%s", mUID, o_pw, n_pw);
	                    
	                    params.put("p", Utils.encrypt(data, app().encryptKey()));
	                    return params;
	                }
	            };
	            app().addToRequestQueue(req, "change_user_pass.php");
			}
			
		} else {
			app().showAlert(getActivity(), R.string.alert, R.string.input_password);
		}

	}
	
}
