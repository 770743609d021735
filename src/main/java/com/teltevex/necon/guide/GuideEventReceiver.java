/*
 * Reacts to a broadcast carrying "entering", "UID" and "SID" extras. If the guide preference for
 * that SID is on, it posts the encrypted sid and uid to the server to fetch the station's security
 * mode. checkProcess then decides whether to prompt the user to change the mode, at most once per
 * 30 minutes for each direction and SID. The instance fields set in onReceive are read later by
 * the asynchronous response callback. Pressing OK starts WidgetServiceSecurityToggle with the same
 * UID and SID.
 */
package com.teltevex.necon.guide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.MDialogSystem;
import com.teltevex.necon.widget.WidgetServiceSecurityToggle;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GuideEventReceiver extends BroadcastReceiver {

    /**
     * Filled in onReceive before the request is queued, then read by the Volley callbacks and
     * checkProcess.
     */
    private ApplicationClass mApp;
    private String mUID;
    private String mSID;
    private boolean mEntering;
    private String mSecuMode;

    /**
     * Static so that a later receiver instance can dismiss a dialog left open by an earlier one.
     */
    public static MDialogSystem mDialog;

    @Override
    public void onReceive(Context context, Intent intent) {

        MLog.i(intent.getAction());
        MLog.w("==>GuideEventReceiver");
        // Only the package's own action, for example "<package>.GUIDE", goes on; every other
        // action returns before any state is set.
        if (!intent.getAction().equals(context.getPackageName() + ".GUIDE")) return;

        mApp = (ApplicationClass) context.getApplicationContext();
        mEntering = intent.getBooleanExtra("entering", false);
        mUID = intent.getStringExtra("UID");
        mSID = intent.getStringExtra("SID");

        logExtras(intent.getExtras());

        // The per-SID flag defaults to false, so a station that never enabled the guide sends no
        // request.
        if (mApp.prefs().get("necon_guide_" + mSID, false)) {
            getSecurityMode();
        }
    }

    private void getSecurityMode() {
        String url = mApp.serverURL() + "get_station_secu_mode.php";

        StringRequest jsObjRequest = new StringRequest
                (Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        MLog.i("get_station_secu_mode.php:" + response);
                        try {
                            JSONObject obj = new JSONObject(response.toString());

                            // Only rcode "0" leads to checkProcess; other codes and malformed JSON
                            // end without a prompt.
                            String rcode = obj.getString("rcode");

                            if (rcode.equals("0")) {
                                JSONObject data = obj.getJSONObject("data");

                                mSecuMode = data.getString("secu_mode");
                                checkProcess();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();

                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Formatting with Locale.US keeps the query text independent of the device locale;
                // the whole string is encrypted into the single POST field "p".
                String params = String.format(Locale.US, "sid=%s&uid=%s", mSID, mUID);
                MLog.i(params);
                Map<String, String> postMap = new HashMap<>();
                postMap.put("p", Utils.encrypt(params, mApp.encryptKey()));
                return postMap;
            }
        };

        mApp.addToRequestQueue(jsObjRequest, "get_station_secu_mode.php");
    }

    private void checkProcess() {
        // The stored times are kept as strings, and the default "0" lets the first event for a SID
        // always pass the 30-minute check.
        long current = System.currentTimeMillis();  /** millisecond */
        long outSTime = Long.parseLong(mApp.prefs().get("necon_guide_time_out" + mSID, "0"));
        long inSTime = Long.parseLong(mApp.prefs().get("necon_guide_time_in" + mSID, "0"));

        // Only two cases prompt: leaving while the mode is "off", or entering while it is anything
        // else; the other two combinations do nothing.
        if (mSecuMode.equals("off") && !mEntering) {    //보안모드 OFF상태에서 밖으로 나갈때,
            // 1800000 ms is 30 minutes; if the last prompt was at t, a departure at t+20 min is
            // skipped and one at t+31 min is shown and restamped.
            if (current > outSTime + 1800000) {
                // The timestamp is saved before the dialog opens, so the throttle counts even if
                // the user ignores the dialog.
                mApp.prefs().put("necon_guide_time_out" + mSID, String.valueOf(current));
                openDialog(mApp.getString(R.string.guide_go_out));
            }
        } else if (!mSecuMode.equals("off") && mEntering) {
            if (current > inSTime + 1800000) {
                mApp.prefs().put("necon_guide_time_in" + mSID, String.valueOf(current));
                openDialog(mApp.getString(R.string.guide_come_in));
            }
        }

    }

    private void openDialog(String contents) {
        // Any dialog still on screen is closed first, so at most one guide dialog tracked here is
        // visible.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
        String title = mApp.getString(R.string.necon_guide);
        mDialog = new MDialogSystem(mApp)
                .setTitle(title)
                .setDescription(contents)
                .setOnClickOk(new MDialogSystem.IMDialogSystemListener() {
                    @Override
                    public void onClickOk() {

                        // The toggle service receives only UID and SID; the direction of the
                        // change is not passed in the intent.
                        Intent serviceIntent = new Intent(mApp, WidgetServiceSecurityToggle.class);
                        serviceIntent.putExtra("UID", mUID);
                        serviceIntent.putExtra("SID", mSID);
                        MLog.d(mUID, mSID, "");
                        mApp.startService(serviceIntent);
                    }
                });

        mDialog.show();
    }

    public void logExtras(Bundle b) {
        // Writes every extra as key = value before the trailing marker line.
        for (String key : b.keySet()) {
            MLog.i(key + " = " + b.get(key).toString());
        }
        MLog.i("\u25b3\u25b3\u25b3\u25b3\u25b3\u25b3\u25b3\u25b3\u25b3\u25b3\u25b3\u25b3\u25b3\u25b3\u25b3\u25b3\u25b3\u25b3\u25b3\u25b3\u25b3\u25b3\u25b3\u25b3\u25b3\u25b3");
    }
}
