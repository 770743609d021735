/*
 * Runs a short-lived foreground service that flips a station's security mode from a home-screen
 * widget and then shuts itself down. It reads SID, UID, NAME and CUST_ID from the start intent.
 * With a non-empty CUST_ID it reads the main-device mode over HTTP and posts the opposite mode.
 * Otherwise it fetches the station's current mode and connection details, asks the application to
 * connect, and then sends the on or off command once a connection broadcast arrives. A receiver
 * registered in onStartCommand and removed in onDestroy handles the connection and reply
 * broadcasts, and a ten-second timer stops the service if no reply comes.
 */
package com.teltevex.necon.widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.ToastPush;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetServiceSecurityToggle extends Service {
    protected final String SECURITY_ON = "on";
    protected final String SECURITY_OFF = "off";
    /**
     * A third mode value that toggleSecurityMode treats the same as "on", so a station in this
     * mode is switched off.
     */
    protected final String SECURITY_ON_ATHOME = "3";
    /**
     * Channel used only on API 26 and above, where a foreground notification must belong to a
     * channel.
     */
    private final static String ANDROID_CHANNEL_ID = "com.teltevex.widget.WidgetServiceSecurityToggle";
    private static final int NOTIFICATION_ID = 555;
    /**
     * Filled from the server's secu_mode field by getSecurityMode and read by toggleSecurityMode;
     * it stays null until that response arrives.
     */
    protected String mCurrentSecurityMode;
    ApplicationClass mApp;
    protected String mName;
    /**
     * SID and UID are sent with every request here, and mSID also keys the stored "secuMode"
     * preference.
     */
    private String mSID;
    private String mUID;
    private String mCustId;
    /**
     * Registered for four actions in onStartCommand and unregistered in onDestroy, so it only
     * hears broadcasts while the service is alive.
     */
    private BroadcastReceiver mSecurityReceive = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            if (intent.getAction().equals("com.teltevex.necon.ACTION_CONNECTED")) {
                // A failed connection means no command can be sent, so the service ends without
                // toggling.
                if (intent.getExtras().getBoolean("CONNECT_RESULT")) {
                    toggleSecurityMode();
                } else {
                    stopSelf();
                }
            } else if (intent.getAction().equals("com.teltevex.necon.ACTION_SECURITY_ON")) {
                onSecurityON(data);
            } else if (intent.getAction().equals("com.teltevex.necon.ACTION_SECURITY_OFF")) {
                onSecurityOFF(data);
            } else if (intent.getAction().equals(getPackageName() + ".ACTION_STATION_SECURITY")) {
                // A station security broadcast is only relayed to the widgets as an UPDATE; the
                // service keeps waiting for its own reply.
                sendBroadcast(new Intent(getPackageName() + ".widget.UPDATE").setPackage(getPackageName()));
            }

            // Both widget sizes are redrawn after any handled action, including the cases above
            // that have already called stopSelf.
            new Widget4x3().update(context, AbstractWidget.UPDATE_NORMAL);
            new Widget4x1().update(context, AbstractWidget.UPDATE_NORMAL);
        }
    };
    /**
     * Created in onStartCommand, which runs on the main thread, so the timeout runnable is posted
     * to the main looper.
     */
    private Handler mSecurityModeTimeoutHandler;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        MLog.i("widget service security");

        // Widgets are told to show a loading state before any network work starts.
        sendBroadcast(new Intent(getPackageName() + ".widget.LOADING").setPackage(getPackageName()));

        // On API 26 and above a low-importance channel is created first, because startForeground
        // needs a notification tied to a channel there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    ANDROID_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            startForeground(NOTIFICATION_ID,
                    new Notification.Builder(this, ANDROID_CHANNEL_ID)
                            .setAutoCancel(true)
                            .build());
        } else {
            startForeground(NOTIFICATION_ID,
                    new NotificationCompat.Builder(this)
                            .setPriority(Notification.PRIORITY_DEFAULT)
                            .setAutoCancel(true)
                            .build());
        }

        // NAME and CUST_ID default to an empty string, so the isEmpty check below does not see
        // null when those extras are absent.
        try {
            mSID = intent.getExtras().getString("SID");
            mUID = intent.getExtras().getString("UID");
            mName = intent.getExtras().getString("NAME", "");
            mCustId = intent.getExtras().getString("CUST_ID", "");
        } catch (Exception e) {
            MLog.w(Log.getStackTraceString(e));
            stopSelf();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.teltevex.necon.ACTION_CONNECTED");
        filter.addAction("com.teltevex.necon.ACTION_SECURITY_ON");
        filter.addAction("com.teltevex.necon.ACTION_SECURITY_OFF");
        filter.addAction(getPackageName() + ".ACTION_STATION_SECURITY");
        // The receiver is registered before any request is queued, so a connection or reply
        // broadcast cannot arrive before it is listening.
        registerReceiver(mSecurityReceive, filter);
        mSecurityModeTimeoutHandler = new Handler();

        // A non-empty CUST_ID selects the main-device path, which never connects or sends a
        // command; an empty one selects the station path.
        if (!mCustId.isEmpty()) {
            getVirtualSecurityStatus();
        } else {
            getSecurityMode();
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it, which
        // suits a one-shot toggle.
        return START_NOT_STICKY;
    }

    /**
     * Caches the application object on first use so later calls skip the cast.
     */
    protected ApplicationClass app() {
        if (mApp == null) {
            mApp = ((ApplicationClass) getApplicationContext());
        }
        return mApp;
    }

    @Override
    public void onDestroy() {
        MLog.d("DESTROY");
        // Pending requests are cancelled by the tag they were queued with, so their callbacks do
        // not run after the service is gone.
        app().cancelPendingRequests("get_station_secu_mode.php");
        app().cancelPendingRequests("set_station_secu_mode.php");
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so the call is wrapped to keep onDestroy running.
            unregisterReceiver(mSecurityReceive);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Removing the timeout stops it from calling stopSelf on a service that is already
        // destroyed.
        mSecurityModeTimeoutHandler.removeCallbacks(mSecurityModeTimeOutRunnalbe);
        // A final UPDATE makes the widgets redraw after the service ends, whatever the outcome.
        sendBroadcast(new Intent(getPackageName() + ".widget.UPDATE").setPackage(getPackageName()));
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Asks the server for the station's current mode. An rcode of "0" stores secu_mode and chains
     * to getNeconStationInfo. Any other rcode, unparsable JSON or a network error stops the
     * service.
     */
    private void getSecurityMode() {


        String url = String.format("%s%s", app().serverURL(), "get_station_secu_mode.php");

        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                MLog.i("get_station_secu_mode.php:" + response);
                try {
                    JSONObject res_json = new JSONObject(response.toString());

                    if (res_json.getString("rcode").equals("0")) {
                        JSONObject data_json = res_json.getJSONObject("data");
                        mCurrentSecurityMode = data_json.getString("secu_mode");

                        getNeconStationInfo();


                    } else {
                        stopSelf();
                    }
                } catch (JSONException e) {
                    stopSelf();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                stopSelf();
            }

        }) {
            @Override
            protected Map<String, String> getParams() {
                // The plain query string, for example "sid=S1&uid=U1", is encrypted with the app
                // key and sent as the single POST field "p".
                String param_temp = "sid=%s&uid=%s";
                param_temp = String.format(Locale.US, param_temp, mSID, mUID);
                MLog.i(param_temp);
                Map<String, String> params = new HashMap<String, String>();
                params.put("p", Utils.encrypt(param_temp, app().encryptKey()));
                return params;
            }

        };
        app().addToRequestQueue(strReq, "get_station_secu_mode.php");
    }

    /**
     * Handles the reply to an "on" command. The timer is cleared first, then RESULT "00" stores
     * "on" for this SID and shows a toast. "08" passes the SENSORS extra to the door hook, and any
     * other code is only logged. Every branch ends in stopSelf.
     */
    protected void onSecurityON(Bundle extras) {
        mSecurityModeTimeoutHandler.removeCallbacks(mSecurityModeTimeOutRunnalbe);
        String rc = extras.getString("RESULT");
        if (rc.equals("00")) {
            MLog.i("보안모드 설정 성공");
            app().prefs().put("secuMode" + mSID, "on");
            ToastPush.show(app(), R.drawable.c_notice_security_on, mName, getString(R.string.securitymode_on), "0", "0");
        } else if (rc.equals("08")) {
            onDoorSensorOpenWhenSecurityON(extras.getString("SENSORS"));
        } else {
            MLog.i("보안모드 설정 실패");
        }
        stopSelf();
    }

    /**
     * Only logs here; because it is protected, a subclass can override it to react to open door
     * sensors.
     */
    protected void onDoorSensorOpenWhenSecurityON(String sensorIds) {
        MLog.i("도어센서 열려있음");
    }

    /**
     * Same shape as onSecurityON, but only RESULT "00" counts as success, and it stores "off".
     */
    protected void onSecurityOFF(Bundle extras) {
        mSecurityModeTimeoutHandler.removeCallbacks(mSecurityModeTimeOutRunnalbe);
        String rc = extras.getString("RESULT");
        if (rc.equals("00")) {
            MLog.i("보안모드 해제 성공");
            app().prefs().put("secuMode" + mSID, "off");
            ToastPush.show(app(), R.drawable.c_notice_security_off, mName, getString(R.string.securitymode_off), "0", "0");
        } else {
            MLog.i("보안모드 해제 실패");
        }
        stopSelf();
    }

    /**
     * Fires ten seconds after a command is sent if no reply broadcast has cleared it, and ends the
     * service.
     */
    private Runnable mSecurityModeTimeOutRunnalbe = new Runnable() {

        @Override
        public void run() {
            stopSelf();
        }
    };


    /**
     * "on" or "3" sends the off command; anything else, including "off", sends on. A null mode
     * throws, which the catch turns into stopSelf.
     */
    private void toggleSecurityMode() {
        try {
            if (mCurrentSecurityMode.equals(SECURITY_ON) || mCurrentSecurityMode.equals(SECURITY_ON_ATHOME)) {
                app().send(app().neconJNI().setSecurityOFF(mUID));
            } else {
                app().send(app().neconJNI().setSecurityON(mUID));
            }
            // The timer is removed before it is posted so that a repeated toggle never leaves two
            // timeouts pending.
            mSecurityModeTimeoutHandler.removeCallbacks(mSecurityModeTimeOutRunnalbe);
            mSecurityModeTimeoutHandler.postDelayed(mSecurityModeTimeOutRunnalbe, 10000);
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }
    }


    /**
     * Fetches the station's address details and starts a connection. The port, received as a
     * string, decides the transport: if it equals MQTT_PORT the app uses MQTT, otherwise a direct
     * connection to the given IPs and port. The receiver then waits for ACTION_CONNECTED.
     */
    private void getNeconStationInfo() {

        String url = String.format("%s%s", app().serverURL(), "get_station_info.php");

        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                MLog.i("get_station_info.php:" + response);
                try {
                    JSONObject res_json = new JSONObject(response.toString());

                    if (res_json.getString("rcode").equals("0")) {
                        JSONObject data_json = res_json.getJSONObject("data");
                        String internal_ip = data_json.getString("internal_ip");
                        String router_mac = data_json.getString("router_mac");
                        String ip = data_json.getString("ip");
                        int port = Integer.valueOf(data_json.getString("port"));
                        try {
                            if (port == ApplicationClass.MQTT_PORT) {
                                app().setIsMQTT(true);
                            } else {
                                app().setIsMQTT(false);
                            }
                        } catch (Exception e) {
                            app().showToast(getApplicationContext(), R.string.connect_fail);
                            return;
                        }

                        if (app().getIsMQTT()) {
                            // The SID is written to preferences before connectMQTT, which is given
                            // no SID argument.
                            app().prefs().put("latest_necon_sid", mSID);
                            app().connectMQTT();
                        } else {
                            app().connectNecon(getApplicationContext(), mSID, router_mac, internal_ip, ip, port);
                        }

                    } else {
                        stopSelf();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    stopSelf();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                stopSelf();
            }

        }) {
            @Override
            protected Map<String, String> getParams() {
                // This endpoint takes uid before sid, the reverse of get_station_secu_mode.php.
                String param_temp = "uid=%s&sid=%s";
                param_temp = String.format(Locale.US, param_temp, mUID, mSID);
                Map<String, String> params = new HashMap<String, String>();
                params.put("p", Utils.encrypt(param_temp, app().encryptKey()));
                return params;
            }
        };
        app().addToRequestQueue(strReq, "get_station_info.php");
    }

    /***
     * Looks up the names of the open door sensors (2-digit count followed by
     * 10-character sensor ids) and shows them as an alert.
     ***/
    protected void showOpendDoorList(String openedSensorIds) {


        // The first two characters are a decimal count, followed by 10-character ids back to back.
        // For example, "02AAAAAAAAAABBBBBBBBBB" becomes "AAAAAAAAAA,BBBBBBBBBB". A count below 2
        // keeps only the first id, and input shorter than 2 + count × 10 characters throws
        // StringIndexOutOfBoundsException.
        int cnt = Integer.valueOf(openedSensorIds.substring(0, 2));

        String sIds = openedSensorIds.substring(2);

        openedSensorIds = sIds.substring(0, 10);

        for (int i = 1; i < cnt; i++) {
            int start_i = i * 10;
            openedSensorIds += "," + sIds.substring(start_i, start_i + 10);
        }

        String url = String.format("%s%s", app().serverURL(), "get_sensor_name_list.php");
        // Copied into a final local so the anonymous request class can read it in getParams.
        final String sensor_id = openedSensorIds;
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                MLog.i("get_sensor_name_list.php : " + response);
                try {
                    JSONObject res_json = new JSONObject(response.toString());
                    if (res_json.getString("rcode").equals("0")) {
                        JSONArray data_json = res_json.getJSONArray("data");
                        int len = data_json.length();
                        // Names are quoted and joined with commas, so "Front" and "Back" become
                        // "\"Front\",\"Back\"". An empty data array makes getJSONObject(0) throw
                        // JSONException, which stops the service.
                        String temp = "\"" + data_json.getJSONObject(0).getString("name") + "\"";
                        for (int i = 1; i < len; i++) {
                            temp += ",\"" + data_json.getJSONObject(i).getString("name") + "\"";
                        }
                        String alertText = getString(R.string.door_open_when_security_on, temp);
                        showOpendDoorListAlert(alertText);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    stopSelf();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                stopSelf();
            }

        }) {
            @Override
            protected Map<String, String> getParams() {
                String param_temp = "sensor_id=%s";
                param_temp = String.format(Locale.US, param_temp, sensor_id);
                MLog.i(param_temp);
                Map<String, String> params = new HashMap<String, String>();
                params.put("p", Utils.encrypt(param_temp, app().encryptKey()));
                return params;
            }
        };
        app().addToRequestQueue(strReq, "get_sensor_name_list.php");
    }

    protected void showOpendDoorListAlert(String message) {

        // The alert is shown with this service as its context rather than the application.
        ToastPush.show(WidgetServiceSecurityToggle.this, R.drawable.c_notice_door, getString(R.string.alert), message, "noti", "noti");
    }

    /**
     * Shows a progress dialog, then reads the main device's mode. "on" becomes "off", and any
     * other value, including "3", becomes "on". The result goes to setVirtualSecurityStatus. A
     * non-zero rcode or bad JSON dismisses the dialog and stops the service.
     */
    protected void getVirtualSecurityStatus() {
        app().showProgressDialog(getApplicationContext(), null, true);
        String url = String.format("%s%s", app().serverURL(), "get_main_device_secu_mode.php");

        StringRequest req = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                MLog.i(response);
                try {
                    JSONObject res_json = new JSONObject(response.toString());
                    if (res_json.getString("rcode").equals("0")) {
                        JSONObject data_json = res_json.getJSONObject("data");

                        String newStatus = data_json.getString("secu_mode").equals("on") ? "off" : "on";

                        setVirtualSecurityStatus(newStatus);

                    } else {
                        app().dismissDialog();
                        stopSelf();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    app().dismissDialog();
                    stopSelf();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                MLog.d("Error: " + error.getMessage());
                app().dismissDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                String param_temp = "cust_id=%s&uid=%s";
                // cust_id is built from the SID with every "KPOL" substring removed, not from the
                // CUST_ID extra.
                param_temp = String.format(Locale.US, param_temp, mSID.replace("KPOL", ""), mUID);
                MLog.i(param_temp);
                Map<String, String> params = new HashMap<String, String>();
                params.put("p", Utils.encrypt(param_temp, app().encryptKey()));
                return params;
            }

        };

        // Adding request to request queue
        app().addToRequestQueue(req, "get_main_device_secu_mode.php");
    }

    /**
     * Posts the new mode. On rcode "0" it stores the mode under "secuMode" plus SID and asks the
     * widgets to update. On a response, parsed or not, the dialog is dismissed and the service
     * stops.
     */
    protected void setVirtualSecurityStatus(final String status) {
        String url = String.format("%s%s", app().serverURL(), "set_main_device_secu_mode.php");

        StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                MLog.i(response);
                try {
                    JSONObject res_json = new JSONObject(response.toString());
                    if (res_json.getString("rcode").equals("0")) {

                        app().prefs().put("secuMode" + mSID, status);
                        sendBroadcast(new Intent(getPackageName() + ".widget.UPDATE").setPackage(getPackageName()));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                app().dismissDialog();
                stopSelf();
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                MLog.d("Error: " + error.getMessage());
                app().dismissDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                String param_temp = "cust_id=%s&uid=%s&secu_mode=%s";
                // The mode sent is the one chosen in getVirtualSecurityStatus, so the stored
                // preference and the server receive the same value.
                param_temp = String.format(Locale.US, param_temp, mSID.replace("KPOL", ""), mUID, status);
                MLog.i(param_temp);
                Map<String, String> params = new HashMap<String, String>();
                params.put("p", Utils.encrypt(param_temp, app().encryptKey()));
                return params;
            }
        };
        app().addToRequestQueue(req, "set_main_device_secu_mode.php");
    }
}
