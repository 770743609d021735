/*
 * Configuration screen shown when a widget is placed. It checks that a user is logged in, fetches
 * that user's station list and rebuilds the app's stored station data from it. It then starts
 * WidgetServiceThumbnail with the first non-empty sid it found. The widget is accepted with
 * RESULT_OK and an update broadcast only when the server returns rcode "0" with at least one
 * station. A missing login or extras, an empty list, another rcode, a parse error or a network
 * error all return RESULT_CANCELED. All work between the request and the result runs in the Volley
 * callbacks, behind a progress dialog.
 */
package com.teltevex.necon.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetSettingActivity extends AbstractActivity {

    /**
     * Id of the widget being configured, read from EXTRA_APPWIDGET_ID with INVALID_APPWIDGET_ID as
     * the default; both results return it so the host knows which widget the answer is for.
     */
    private int mWidgetID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.widget_setting_activity);

        Bundle extras = getIntent().getExtras();

        // Without extras there is no widget id to answer for, so the configuration is cancelled.
        if (extras != null) {

            mWidgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

            // No stored uid means no one is logged in, so there is nothing to fetch and the widget
            // is refused.
            if (app().prefs().get("uid") == null || app().prefs().get("uid").isEmpty()) {
                app().showToast(this, R.string.login_first);
                setWidgetFail();
            } else {
                getNeconStationList();
            }
        }
        else
            setWidgetFail();
    }

    /**
     * RESULT_OK together with the widget id tells the host to keep the new widget.
     */
    private void setWidgetSuccess() {
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetID);
        setResult(RESULT_OK, resultValue);
        // The host draws no update after a configure screen: the widgets redraw from the list just stored.
        sendBroadcast(new Intent(getPackageName() + AbstractWidget.ACTION_UPDATE).setPackage(getPackageName()));
        finish();
    }

    /**
     * RESULT_CANCELED makes the host drop the widget it was placing.
     */
    private void setWidgetFail() {
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetID);
        setResult(RESULT_CANCELED, resultValue);
        finish();
    }

    /**
     * 해당 로그인 유저에 대한 스테이션 전체 목록 혹은 기타 정보 가져오기
     */
    private void getNeconStationList() {

        // The dialog is dismissed in both callbacks: after the response is handled, or at once on
        // a network error.
        app().showProgressDialog(this, null, false);

        String url = app().serverURL() + "get_station_list.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {

                        MLog.i("get_station_list.php:" + result);

                        try {

                            JSONObject jsonObject = new JSONObject(result.toString());

                            // Only rcode "0" with a non-empty data array counts as success; any
                            // other rcode fails the setup.
                            if (jsonObject.getString("rcode").equals("0")) {

                                JSONArray jsonArr = jsonObject.getJSONArray("data");

                                int length = jsonArr.length();

                                // The stored stations are deleted first and then rebuilt from this
                                // response.
                                app().neconManager().delNecons();

                                ArrayList<String> sids = new ArrayList<>();
                                String firstSID = "";

                                if (length > 0) {

                                    ApplicationClass.sAutoConnectNecon = true;

                                    for (int i = 0; i < length; i++) {

                                        String sid, name, ip, grade, memDate, newAlert, matched, isUpgrade, secuMode, status, internalIP, routerMac, masterName, aliveTime;
                                        int port;

                                        JSONObject jsonObj = jsonArr.getJSONObject(i);

                                        sid = jsonObj.getString("sid");
                                        name = jsonObj.getString("name");
                                        ip = jsonObj.getString("ip");
                                        // An empty port string would make getInt throw, so it is
                                        // read as 0 instead.
                                        port = jsonObj.getString("port").isEmpty() ? 0 : jsonObj.getInt("port");
                                        grade = jsonObj.getString("grade");
                                        memDate = jsonObj.getString("mem_date");
                                        newAlert = jsonObj.getString("new_alert");
                                        matched = jsonObj.getString("ip_matched");
                                        isUpgrade = jsonObj.getString("isupgrade");
                                        secuMode = jsonObj.getString("secu_mode");
                                        status = jsonObj.getString("status");
                                        internalIP = jsonObj.getString("internal_ip");
                                        routerMac = jsonObj.getString("router_mac");
                                        masterName = jsonObj.getString("master_name");
                                        aliveTime = jsonObj.getString("alive_time");

                                        if (sid.isEmpty()) { /// sid가 없을 경우 cust_id 기준으로 secuMode 저장
                                            app().prefs().put("secuModeKPOL" + jsonObj.getString("cust_id"), secuMode);
                                        }
                                        else {
                                            app().prefs().put("secuMode" + sid, secuMode);
                                        }

                                        // extra_device
                                        JSONObject extraDevice = jsonObj.getJSONObject("extra_device");
                                        // Builds a comma-separated device list from the genie
                                        // value alone, e.g. "3" gives "genie_3," which is trimmed
                                        // to "genie_3", while "0" leaves it empty.
                                        String tmp = extraDevice.getString("genie");
                                        StringBuffer buffer = new StringBuffer();
                                        if(!tmp.equals("0"))
                                            buffer.append("genie_").append(tmp).append(",");
                                        String device = buffer.toString();
                                        // Removes the trailing comma left by the last append.
                                        if(device.length() > 0)
                                            device = device.substring(0, device.length() - 1);

                                        MLog.d(sid, ip, port, grade, newAlert, matched, status, internalIP, routerMac, name, masterName);

                                        app().neconManager().set(mUID, sid, name, ip, port, grade, memDate, newAlert, matched, isUpgrade, secuMode, status,
                                                internalIP, routerMac, masterName, aliveTime, device);

                                        // updateVirtualNecon gets "KPOL" plus the cust_id, the
                                        // same suffix used for this station's secuMode key above.
                                        if (sid.isEmpty()) {
                                            app().neconManager().updateVirtualNecon(sid, "KPOL" + jsonObj.getString("cust_id"));
                                        }

                                        sids.add(sid);

                                        // Takes the first non-empty sid, e.g. for sids "", "A1",
                                        // "B2" the empty one leaves firstSID empty, "A1" is taken
                                        // on the next pass and "B2" is skipped; if every sid is
                                        // empty, firstSID stays empty and the service reports
                                        // failure at once.
                                        if (firstSID.isEmpty())
                                            firstSID = sid;

                                    }

                                    // The service keeps running after this activity, which
                                    // finishes right after in setWidgetSuccess.
                                    Intent service = new Intent(getApplicationContext(), WidgetServiceThumbnail.class);
                                    service.putExtra("UID", mUID);
                                    service.putExtra("SID", firstSID);
                                    service.putExtra("IDX", 0);
                                    startService(service);

                                    // Success is returned while thumbnails are still loading; the
                                    // service's own broadcast reports their outcome later.
                                    setWidgetSuccess();
                                }


                                else {
                                    // An empty station list leaves nothing to show, so setup
                                    // fails.
                                    app().showToast(WidgetSettingActivity.this, R.string.the_task_failed_desc);
                                    setWidgetFail();
                                }

                            }
                            else {
                                app().showToast(WidgetSettingActivity.this, R.string.the_task_failed_desc);
                                setWidgetFail();
                            }

                        } catch (JSONException e) {
                            // A missing or mistyped field in any station fails the whole setup,
                            // and stations stored by earlier passes of the loop stay in the
                            // manager.
                            MLog.e(Log.getStackTraceString(e));
                            setWidgetFail();
                        }

                        // Runs after every response path, including the failure paths that already
                        // called finish.
                        app().dismissDialog();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network or server error shows an alert and cancels the widget.
                        app().dismissDialog();
                        app().showAlert(WidgetSettingActivity.this, R.string.alert, R.string.failed_to_connect_to_server);
                        setWidgetFail();
                        MLog.e("Error: " + error.getMessage());
                    }
                }

        ) {
            @Override
            protected Map<String, String> getParams() {
                // Only the uid is sent, encrypted with the app key into the single field "p".
                String data = String.format(Locale.US, "uid=%s", mUID);
                Map<String, String> params = new HashMap<>();
                params.put("p", Utils.encrypt(data, app().encryptKey()));
                return params;
            }
        };

        app().addToRequestQueue(stringRequest, "get_station_list.php");
    }
}
