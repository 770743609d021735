/*
 * Settings screen fragment. It inflates the settings layout and registers itself as click listener
 * on each item. In onClick it maps the tapped view id to another screen, a web page or an email
 * composer. onResume sets the lock item's ON/OFF text from the saved lock password, and greys the
 * group items when neconManager counts no devices for mUID. The account item first asks the server
 * for a country code, then starts one of two account screens for a result. The lock item may start
 * a password check for a result, and onActivityResult handles both through the codes declared
 * here.
 */
package com.teltevex.necon.main;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;
import com.teltevex.necon.setting.SettingLockActivity;
import com.teltevex.necon.setting.SettingLockMenuActivity;
import com.teltevex.necon.setting.SettingManualIPCam;
import com.teltevex.necon.setting.SettingNotificationWidget;
import com.teltevex.necon.setting.SettingWebViewActivity;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.views.ComponentButtonStyle1;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainSetting extends AbstractFragment implements View.OnClickListener {
    /**
     * Result codes compared directly against the resultCode passed to onActivityResult; they reuse
     * the numbers 0 and 1 of the request codes below but form a separate set.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAIL = 1;
    /**
     * Request codes of the account and lock screens, which onActivityResult switches on.
     */
    public static final int REQ_ACCOUNT = 0;
    public static final int REQ_LOCK = 1;
    /**
     * Only the lock and group items are used again after init, by onResume and the click checks;
     * the other items are looked up once and given this fragment as listener.
     */
    protected LinearLayout mMainLayout;
    protected ComponentButtonStyle1 mCustomerCSv;
    protected ComponentButtonStyle1 mManualIPCam;
    protected ComponentButtonStyle1 mCustomerHCN;
    protected ComponentButtonStyle1 mGroupInvite;
    protected ComponentButtonStyle1 mGroupShow;
    protected ComponentButtonStyle1 mPasswordLockButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the container adds the view itself; init runs before returning
        // so the items have their listeners before the user can tap.
        View rootView = inflater.inflate(R.layout.setting, container, false);
        init(rootView);
        return rootView;
    }

    /**
     * Every lookup is cast to ComponentButtonStyle1, so an id bound to another view type fails the
     * cast, and an id missing from the layout fails with a NullPointerException on first use.
     */
    protected void init(View view) {
        ((ComponentButtonStyle1) view.findViewById(R.id.setting_item_account)).setOnClickListener(this);

        mPasswordLockButton = (ComponentButtonStyle1) view.findViewById(R.id.setting_item_password);
        mPasswordLockButton.setOnClickListener(this);

        mGroupShow = (ComponentButtonStyle1) view.findViewById(R.id.setting_item_group_show);
        mGroupShow.setOnClickListener(this);

        mGroupInvite = (ComponentButtonStyle1) view.findViewById(R.id.setting_item_group_invite);
        mGroupInvite.setOnClickListener(this);

        mCustomerCSv = (ComponentButtonStyle1) view.findViewById(R.id.setting_item_cs_version);
        mMainLayout = (LinearLayout) view.findViewById(R.id.setting_main_layout);

        ((ComponentButtonStyle1) view.findViewById(R.id.setting_item_notification_widget)).setOnClickListener(this);
        mCustomerCSv.setOnClickListener(this);
        ((ComponentButtonStyle1) view.findViewById(R.id.setting_item_cs_help)).setOnClickListener(this);
        ((ComponentButtonStyle1) view.findViewById(R.id.setting_item_cs_faq)).setOnClickListener(this);
        ((ComponentButtonStyle1) view.findViewById(R.id.setting_item_cs_term)).setOnClickListener(this);
        ((ComponentButtonStyle1) view.findViewById(R.id.setting_item_cs_policy)).setOnClickListener(this);
        // The version item gets its background drawable here in code rather than from the layout.
        mCustomerCSv.setBG(getResources().getDrawable(R.drawable.gnb_button_upside));

        mManualIPCam = (ComponentButtonStyle1) view.findViewById(R.id.setting_item_manually_install_ipcam);
        mManualIPCam.setOnClickListener(this);

        // For product PRODUCT_HAANIOT the notice item is hidden and gets no listener; every other
        // product gets the listener.
        if (app().getProduct().equals("PRODUCT_HAANIOT")) {
            ((ComponentButtonStyle1) view.findViewById(R.id.setting_item_cs_notice)).setVisibility(View.GONE);
        } else {
            ((ComponentButtonStyle1) view.findViewById(R.id.setting_item_cs_notice)).setOnClickListener(this);
        }
        // Any exception in this block is swallowed: if mSID is null, isEmpty throws before
        // setOnClickListener, so the guide item keeps its layout visibility and ignores taps. An
        // empty mSID hides the item, though it still gets the listener.
        try {
            if (mSID.isEmpty()) {
                ((ComponentButtonStyle1) view.findViewById(R.id.setting_item_necon_guide)).setVisibility(View.GONE);
            }
            ((ComponentButtonStyle1) view.findViewById(R.id.setting_item_necon_guide)).setOnClickListener(this);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The label depends only on whether a password is stored: any non-empty lock_password
        // shows ON, an empty one shows OFF. Doing this in onResume refreshes it after returning
        // from the lock screens.
        String lockState = "ON";
        if (app().prefs().get("lock_password").isEmpty()) {
            lockState = "OFF";
        }
        mPasswordLockButton.setText(lockState);
        // With zero devices both group titles turn grey; the click handlers repeat the same count
        // check and show an alert instead of opening the screens.
        if (app().neconManager().getNeconLength(mUID) == 0) {
            mGroupShow.setTitleColor(getResources().getColor(android.R.color.darker_gray));
            mGroupInvite.setTitleColor(getResources().getColor(android.R.color.darker_gray));
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by view id in one if/else chain; an id with no branch is only logged.
        int id = v.getId();
        MLog.w("==> Click ID : " + id);

        if (id == R.id.setting_item_account) {
            getCountryCodeAndEnterSettingAccount();
        } else if (id == R.id.setting_item_password) {
            // With no stored password the lock menu opens at once. Otherwise SettingLockActivity
            // must pass in check mode first, with CANCEL set so the user can back out; the menu
            // then opens from onActivityResult under REQ_LOCK.
            if (app().prefs().get("lock_password").isEmpty()) {
                startActivity(new Intent(getActivity(), SettingLockMenuActivity.class));
            } else {
                Intent intent = new Intent(getActivity(), SettingLockActivity.class);
                intent.putExtra("MODE", SettingLockActivity.MODE_CHECK);
                intent.putExtra("CANCEL", true);
                startActivityForResult(intent, REQ_LOCK);
            }
        } else if (id == R.id.setting_item_necon_guide) {
            // Screens named by string resources are started through an explicit ComponentName, so
            // the string must hold a full activity class name. If no such activity is declared,
            // startActivity throws ActivityNotFoundException.
            startActivity(new Intent().setComponent(new ComponentName(getActivity(), getString(R.string.activity_setting_guide))));
        } else if (id == R.id.setting_item_group_show) {
            if (app().neconManager().getNeconLength(mUID) == 0) {
                app().showAlert(getActivity(), R.string.alert, R.string.after_registering_the_necon);
            } else {
                startActivity(new Intent().setComponent(new ComponentName(getActivity(), getString(R.string.activity_setting_memver_view))));
            }
        } else if (id == R.id.setting_item_group_invite) {
            if (app().neconManager().getNeconLength(mUID) == 0) {
                app().showAlert(getActivity(), R.string.alert, R.string.after_registering_the_necon);
            } else {
                startActivity(new Intent().setComponent(new ComponentName(getActivity(), getString(R.string.activity_setting_memver_invite))));
            }
        } else if (id == R.id.setting_item_notification_widget) {
            startActivity(new Intent(getActivity(), SettingNotificationWidget.class));
        } else if (id == R.id.setting_item_cs_version) {
            startActivity(new Intent().setComponent(new ComponentName(getActivity(), getString(R.string.activity_setting_Version_Info))));
        } else if (id == R.id.setting_item_cs_notice) {
            // The web items share one pattern: SettingWebViewActivity gets a title, method GET and
            // a URL of serverURL plus a page path plus the device language. For example, with
            // language "en" the notice URL ends in notice.php?lang=en.
            Intent i = new Intent(getActivity(), SettingWebViewActivity.class);
            i.putExtra("TITLE", getString(R.string.notice));
            i.putExtra("URL", app().serverURL() + "notice.php?lang=" + Locale.getDefault().getLanguage());
            i.putExtra("Method", "GET");
            startActivity(i);
        } else if (id == R.id.setting_item_cs_help) {
            // This help item opens faq.php, while the item with id cs_faq composes an email
            // instead.
            Intent i = new Intent(getActivity(), SettingWebViewActivity.class);
            i.putExtra("TITLE", getString(R.string.help));
            i.putExtra("URL", app().serverURL() + "faq.php?lang=" + Locale.getDefault().getLanguage());
            i.putExtra("Method", "GET");
            startActivity(i);
        } else if (id == R.id.setting_item_cs_faq) {
            // The message/rfc822 type marks the intent as email, so the chooser offers apps that
            // accept it. The subject wraps the app name string in brackets, and the body ends with
            // two newlines after the prompt.
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("message/rfc822");
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            email.putExtra(Intent.EXTRA_SUBJECT, "[" + getString(R.string.necon) + "] 앱 문의");
            email.putExtra(Intent.EXTRA_TEXT, getString(R.string.leave_question) + "\n\n");
            startActivity(Intent.createChooser(email, "Send Email"));
        } else if (id == R.id.setting_item_cs_term) {
            Intent i = new Intent(getActivity(), SettingWebViewActivity.class);
            i.putExtra("TITLE", getString(R.string.term));
            i.putExtra("URL", app().serverURL() + "policy/service.html?lang=" + Locale.getDefault().getLanguage());
            i.putExtra("Method", "GET");
            startActivity(i);
        } else if (id == R.id.setting_item_cs_policy) {
            Intent i = new Intent(getActivity(), SettingWebViewActivity.class);
            i.putExtra("TITLE", getString(R.string.privacy_policy));
            i.putExtra("URL", app().serverURL() + "policy/privacy.html?lang=" + Locale.getDefault().getLanguage());
            i.putExtra("Method", "GET");
            startActivity(i);
        } else if (id == R.id.setting_item_manually_install_ipcam) {
            startActivity(new Intent(getActivity(), SettingManualIPCam.class));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQ_ACCOUNT and REQ_LOCK are handled; any other request code falls through the
        // switch with no action.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_ACCOUNT:
                // A failed account screen shows an alert; success or any other result code does
                // nothing here.
                if (resultCode == RESULT_FAIL) {
                    app().showAlert(getActivity(), R.string.alert, R.string.failed_to_receive_data);
                }
                break;
            case REQ_LOCK:
                // Only a passed check (RESULT_SUCCESS) opens the lock menu; any other result
                // leaves the user on settings.
                if (resultCode == RESULT_SUCCESS) {
                    startActivity(new Intent(getActivity(), SettingLockMenuActivity.class));
                }
                break;
        }
    }

    //--- 국가번호 받고, 설정화면으로 이동
    protected void getCountryCodeAndEnterSettingAccount() {
        // The POST sends no parameters, so the country code comes entirely from the server's
        // reply.
        String url = app().serverURL() + "get_country_code.php";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                MLog.d(response.toString());
                try {
                    String result;
                    JSONObject jObject = new JSONObject(response.toString());
                    result = jObject.getString("rcode");
                    MLog.d("result=" + result);
                    // Only rcode "0" leads anywhere. Any other rcode, a missing field
                    // (JSONException, printed) or a network error (logged) leaves the user here
                    // with no message.
                    if (result.equals("0")) {
                        JSONObject data = jObject.getJSONObject("data");
                        result = data.getString("pcode");
                        MLog.d("내 지역의 전화번호는 ", result);
                        // pcode 82 picks the SMS-based account screen and every other code the
                        // plain one; both are started for a result under REQ_ACCOUNT.
                        if (result.equals("82")) {
                            // 한국 전화번호
                            startActivityForResult(new Intent().setComponent(new ComponentName(getActivity(), getString(R.string.activity_setting_account_sms))),
                                    REQ_ACCOUNT);
                        } else {
                            startActivityForResult(new Intent().setComponent(new ComponentName(getActivity(), getString(R.string.activity_setting_account))),
                                    REQ_ACCOUNT);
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
        // The request is queued under the script name as tag, and the callbacks above run later,
        // after this method has returned.
        app().addToRequestQueue(request, "get_country_code.php");
    }

}
