/*
 * Lets the user recover their account ID from a name and phone number. Each resume fetches the
 * local dialing prefix from get_country_code.php into the country button. The Find button or the
 * Enter key then posts name, prefix, phone and a user code to get_user_id.php, joined into one
 * query string and encrypted. When the answer carries is_user_code "1", a dialog shows the ID, and
 * its cancel button can launch danalWebView; a successful result stores the returned usercode and
 * repeats the lookup. danaluserCode is the state shared by the dialog, onActivityResult and
 * getParams, and both requests are tagged so onPause can cancel them.
 */
package com.teltevex.necon.login;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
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
import com.teltevex.necon.views.MDialog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FindIDFragment extends AbstractFragment {

    private EditText mName;
    private EditText mPhone;
    private Button mCountry;
    private Button mFind;

    /**
     * Request code for the danalWebView launch; onActivityResult compares against it to pick this
     * result out from any other result delivered to the fragment.
     */
    private int DANAL_FIND_ID = 3100;
    /**
     * Result codes expected back from danalWebView; any other result code, such as the standard
     * cancelled result from a back press, is ignored by onActivityResult.
     */
    private int RESULT_DANAL_OK = 3001;
    private int RESULT_DANAL_ERROR = 3002;
    /**
     * User code sent with every ID lookup. It starts as "1", is replaced by the usercode extra
     * after a successful danalWebView result, and is set back to "1" when a message without "**"
     * is shown.
     */
    private String danaluserCode = "1";

    public FindIDFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.login_find_id, container, false);
        mName = (EditText) v.findViewById(R.id.find_id_et_name);
        mPhone = (EditText) v.findViewById(R.id.find_id_et_phone);
        // Reformats digits as they are typed, so the text later sent as pnum may contain the
        // separators this watcher inserts.
        mPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        mPhone.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter starts a lookup, so one press queues one request
                // rather than two; returning true consumes the key.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    findID();
                    return true;
                }
                return false;
            }
        });

        // No listener is attached; getCountryCode fills its text, and getParams reads it back with
        // the plus sign removed as pcode.
        mCountry = (Button) v.findViewById(R.id.find_id_btn_country);

        mFind = (Button) v.findViewById(R.id.find_id_btn_login);
        mFind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findID();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Called on every resume, not only the first, so the prefix is fetched again after
        // returning from danalWebView or another screen.
        getCountryCode();
    }

    @Override
    public void onPause() {
        // These tag strings must stay identical to the ones passed to addToRequestQueue in
        // getCountryCode and findID, or the cancel will not match those requests.
        app().cancelPendingRequests("get_country_code.php");
        app().cancelPendingRequests("get_user_id.php");

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void getCountryCode() {
        // The progress dialog is closed in both callbacks; a body that fails JSON parsing still
        // reaches dismissDialog after the catch.
        app().showProgressDialog(getActivity(), null, false);

        String url = app().serverURL() + "get_country_code.php";
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                MLog.d(response.toString());
                try {
                    JSONObject jObj = new JSONObject(response.toString());
                    // rcode "0" is the only success value; any other value finishes the hosting
                    // activity, closing the whole recovery screen rather than leaving the prefix
                    // empty.
                    String result = jObj.getString("rcode");
                    MLog.d("result=" + result);
                    if (result.equals("0")) {
                        JSONObject objData = jObj.getJSONObject("data");
                        String pcode = objData.getString("pcode");

                        MLog.d("내 지역의 전화번호는 ", pcode);

                        // Shown with a leading plus, e.g. pcode 82 appears as +82; getParams
                        // strips the plus again before sending.
                        mCountry.setText("+" + pcode);
                    } else {
                        getActivity().finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                app().dismissDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app().dismissDialog();
                MLog.d("Country Code Error: " + error.getMessage());
            }
        });

        app().addToRequestQueue(strReq, "get_country_code.php");
    }

    /**
     * Queues the lookup immediately. getParams is evaluated when Volley builds the request body,
     * so it reads the text fields and danaluserCode as they are at that moment, not when findID
     * was called.
     */
    private void findID() {
        app().showProgressDialog(getActivity(), null, false);

        String url = app().serverURL() + "get_user_id.php";
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                MLog.d(response.toString());

                try {
                    JSONObject jObj = new JSONObject(response.toString());
                    String result = jObj.getString("rcode");
                    if (result.equals("0")) {
                        JSONObject objData = jObj.getJSONObject("data");
                        // email is the value shown to the user as the found ID. is_user_code
                        // decides which of the two display paths below is used.
                        String email = objData.getString("email");
                        String user_code = objData.getString("is_user_code");
                        MLog.i("email=" + email);
                        // The your_id_is template takes the email as its only argument; Locale.US
                        // fixes the formatting regardless of the device locale.
                        String sMsg = String.format(Locale.US, getString(R.string.your_id_is), email);
                        // Only is_user_code "1" gets the custom dialog with the verification
                        // option; any other value gets a plain alert carrying the same message.
                        if(user_code.equals("1")) {
                            final MDialog mdlg = new MDialog(getActivity());
                            mdlg.setTitle(R.string.alert);
                            mdlg.setDescription(sMsg);
                            // A cancel-button text is set only when the formatted message contains
                            // "**". Without it, only an OK text is set and danaluserCode returns
                            // to "1", so the next lookup goes out with the default code.
                            if (sMsg.contains("**")) {
                                mdlg.setCancelMsg("아이디 전체보기").setOKMsg("확 인");
                            } else {
                                mdlg.setOKMsg("확  인");
                                danaluserCode = "1";
                            }

                            // This listener belongs to the cancel button even though its callback
                            // is named onClickOk, because both buttons share the IMDialogListener
                            // interface.
                            mdlg.setOnClickCancel(new MDialog.IMDialogListener() {
                                @Override
                                public void onClickOk() {
                                    //인증받기
                                    Intent danalIntent = new Intent(getActivity(),danalWebView.class);

                                    // Started from the fragment rather than its activity, so the
                                    // result is delivered to this fragment's onActivityResult with
                                    // DANAL_FIND_ID.
                                    startActivityForResult(danalIntent, DANAL_FIND_ID);

                                    mdlg.dismiss();
                                }
                            });

                            mdlg.setOnClickOk(new MDialog.IMDialogListener() {
                                @Override
                                public void onClickOk() {
                                    mdlg.dismiss();
                                }
                            }).show();
                        }else{
                            app().showAlert(getActivity(), R.string.alert, sMsg);
                        }
                    } else {
                        // A non-zero rcode is reported with the couldnt_find_name_pw message and
                        // no dialog.
                        app().showAlert(getActivity(), R.string.alert, R.string.couldnt_find_name_pw);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Reached after success, after a non-zero rcode, and after a JSON parse failure,
                // so the progress dialog closes for every response body that arrives.
                app().dismissDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app().dismissDialog();
                MLog.d("Error: " + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Builds one string such as
                // bcid=X&name=abc&pcode=82&pnum=010-1234-5678&user_code=1. The values are joined
                // without URL encoding, and the whole string is encrypted under the single key p.
                String bcid = getString(R.string.buyer_code);
                String name = mName.getText().toString();
                String country_code = mCountry.getText().toString().replace("+", "");
                String phone = mPhone.getText().toString();

                String param = String.format(Locale.US, "bcid=%s&name=%s&pcode=%s&pnum=%s&user_code=%s",
                        bcid, name, country_code, phone,danaluserCode);
                MLog.i("get_user_id.php = " + param);
                Map<String, String> params = new HashMap<String, String>();
                params.put("p", Utils.encrypt(param, app().encryptKey()));

                return params;
            }
        };
        app().addToRequestQueue(strReq, "get_user_id.php");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes pass through after the super call without action.
        if (requestCode == DANAL_FIND_ID) {
            if (resultCode == RESULT_DANAL_OK) {
                // The returned usercode replaces the default "1", and the lookup is repeated at
                // once, so the new request's getParams sends it.
                danaluserCode = data.getStringExtra("usercode");
                findID();
            }else if(resultCode == RESULT_DANAL_ERROR){
                // Only RESULT_DANAL_ERROR shows this toast; other result codes leave the dialog
                // closed and send nothing.
                MToast.show(getActivity(),"id전체보기 본인인증 실패");
            }
        }
        
    }
}
