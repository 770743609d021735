/*
 * Runs once per start with SID, UID and NAME extras. It reads the station's stored coordinates,
 * asks three location providers for updates, and stops listening at the first fix. That fix gives
 * the distance to the station in meters, and only then is the security mode fetched from the
 * server. checkProcess compares the distance with per-day values stored under SID-suffixed keys
 * and shows at most one "turn on" and one "turn off" recommendation per day. Network and JSON
 * errors stop the service.
 */
package com.teltevex.necon.guide;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.MToast;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.MDialogSystem;
import com.teltevex.necon.widget.WidgetServiceSecurityToggle;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GuideServiceSecurity extends Service implements LocationListener{
    /**
     * Preference key prefixes; the SID is appended, so each station keeps its own daily distances
     * and flags.
     */
    public static final String GUIDE_FAR_NECON_DISTANCE = "GUIDE_FAR_NECON_DISTANCE_";
    public static final String GUIDE_RECENT_NECON_DISTANCE = "GUIDE_RECENT_NECON_DISTANCE_";
    public static final String GUIDE_RECENT_NECON_DATE = "GUIDE_RECENT_NECON_DATE_";
    public static final String GUIDE_DID_RECOMMAND_SECURITY_ON = "GUIDE_DID_RECOMMAND_SECURITY_ON_";
    public static final String GUIDE_DID_RECOMMAND_SECURITY_OFF = "GUIDE_DID_RECOMMAND_SECURITY_OFF_";


    ApplicationClass mApp;
    private String mSID;
    private String mUID;
    private String mNeconName;
    private double mNeconLatitude;
    private double mNeconLongitude;
    private double mCurrentLatitude;
    private double mCurrentLongitude;
    private String mSecurityMode;
    private int mCurrentDistance;
    private int mPrevDistance;
    private LocationManager mLocationManager;
    private String mName;

    private boolean mIsGuideWorking = false;

    @Override
    public void onCreate(){
        super.onCreate();
        MToast.show(this, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MLog.i("Guide Service security Start!!!");

        MLog.i("0");
        try {
            mSID = intent.getExtras().getString("SID");
            mUID = intent.getExtras().getString("UID");
            mName = intent.getExtras().getString("NAME");
            MLog.i("1");
        } catch (Exception e) {
            MLog.w(Log.getStackTraceString(e));
            stopSelf();
        }
        MToast.show(this, "진입 " + app().prefs().get("necon_guide_" + mSID, true));
        MLog.i("2");
        boolean isIn;
        try {
            isIn = intent.getBooleanExtra("entering", false);
        }catch (Exception e){
            e.printStackTrace();
            isIn = false;
        }
        MLog.i("3");
        // Loaded from the same per-SID guide preference the receiver checks.
        mIsGuideWorking = app().prefs().get("necon_guide_" + mSID, false);
        MLog.i("4");
        // Coordinates are stored as strings; a missing value becomes 0.0.
        mNeconLatitude = Double.valueOf(app().prefs().get("necon_latitude" + mSID, "0"));
        mNeconLongitude = Double.valueOf(app().prefs().get("necon_longitude" + mSID, "0"));
        MLog.i("5");

        // The entering flag read above feeds only this toast text, not the distance logic.
        MToast.show(getApplicationContext(), (isIn?"진입 " : "출타 ") + mNeconLatitude + "   " + mNeconLongitude);
        MLog.i("6");
        mNeconName = app().prefs().get("necon_location_name" + mSID, "");

        // The rest of the flow runs asynchronously from onLocationChanged.
        getCurrentLocation();

        // START_NOT_STICKY means the system does not restart this service after killing it.
        return START_NOT_STICKY;
    }

    private void getSecurityMode() {
        String url = app().serverURL() + "get_station_secu_mode.php";
        StringRequest jsObjRequest = new StringRequest
                (Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        MLog.i(response);
                        try {
                            JSONObject obj = new JSONObject(response);

                            String rcode = obj.getString("rcode");

                            if (rcode.equals("0")) {
                                JSONObject data = obj.getJSONObject("data");

                                mSecurityMode = data.getString("secu_mode");

                                checkProcess();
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
                String params = String.format(Locale.US, "sid=%s&uid=%s", mSID, mUID);
                MLog.i(params);
                Map<String, String> postMap = new HashMap<>();
                postMap.put("p", Utils.encrypt(params, app().encryptKey()));
                return postMap;
            }
        };

        app().addToRequestQueue(jsObjRequest, "get_station_secu_mode.php");
    }

    private void getCurrentLocation() {
        mLocationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);

        // Each provider registers this listener with a 400 ms and 1 m minimum; whichever fix
        // arrives first drives the check.
        mLocationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 400, 1, this);

        mLocationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, 400, 1, this);

        mLocationManager.requestLocationUpdates(
                LocationManager.PASSIVE_PROVIDER, 400, 1, this);
    }

    /**
     * Casts the application context on first use and caches it in mApp.
     */
    private ApplicationClass app() {
        if (mApp == null)
            mApp = (ApplicationClass) getApplicationContext();

        return mApp;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        MLog.d("DESTROY");
        // mLocationManager is null if onStartCommand never reached getCurrentLocation.
        if (mLocationManager != null)
            mLocationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {

        MLog.i("onLocationChanged");
        // Removing the updates at once lets one fix lead to a single server request.
        mLocationManager.removeUpdates(this);

        mCurrentLatitude = location.getLatitude();
        mCurrentLongitude = location.getLongitude();

        Location destinationLocation = new Location("Home");
        destinationLocation.setLatitude(mNeconLatitude);
        destinationLocation.setLongitude(mNeconLongitude);

        // distanceTo returns meters as a float; the cast truncates, so 153.9 becomes 153.
        mCurrentDistance = (int)location.distanceTo(destinationLocation);

        MLog.i("FROM:"+ mNeconLatitude + "," + mNeconLongitude, "CURRENT:" + mCurrentLatitude + "," + mCurrentLongitude);
        MLog.i("mCurrentDistance:" + mCurrentDistance + " meters");

        // The mode is fetched only after the distance is known, so checkProcess has both.
        getSecurityMode();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }


    private void checkProcess() {
        MLog.i("현재 보안모드는:" + mSecurityMode);

        int prev = 0;
        // Day of year runs from 1 to 366 and is compared with the stored date to detect a new day.
        int current = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);


        if (current == app().prefs().get(GUIDE_RECENT_NECON_DATE + mSID, 0)) {  //마지막 저장 날짜가 현재날짜와 일치하면
            // With no stored value, 100 is used and replaced only by a larger current distance.
            int farDistance = app().prefs().get(GUIDE_FAR_NECON_DISTANCE + mSID, 100);

            if (farDistance < mCurrentDistance) {   // farDistance가 CurrentDistance보다 작으면 갱신!
                app().prefs().put(GUIDE_FAR_NECON_DISTANCE + mSID, mCurrentDistance);
            }
            // prev takes the distance from the previous fix today, and the current distance is
            // saved for the next run.
            prev = app().prefs().get(GUIDE_RECENT_NECON_DISTANCE + mSID, 0);
            app().prefs().put(GUIDE_RECENT_NECON_DISTANCE + mSID, mCurrentDistance);

        } else {                                                                //마지막 저장 날짜가 현재날짜와 일치하지 않으면
            // On a new day the date is restamped, both distances reset to 0 and both prompt flags
            // cleared, and prev stays 0.
            app().prefs().put(GUIDE_RECENT_NECON_DATE + mSID, current);
            app().prefs().put(GUIDE_FAR_NECON_DISTANCE + mSID, 0);
            app().prefs().put(GUIDE_RECENT_NECON_DISTANCE + mSID, 0);

            //guide알림창이 표시되었었다면 표시됨 여부를 false로 초기화 한다.
            app().prefs().put(GUIDE_DID_RECOMMAND_SECURITY_ON + mSID, false);
            app().prefs().put(GUIDE_DID_RECOMMAND_SECURITY_OFF + mSID, false);
        }

        if(mSecurityMode.equals("off")) {   //보안모드가 off상태일때 => 보안모드를 켜라고 권유한다.
            // Prompts when the user moved more than 100 m farther than the last fix, once a day;
            // for example, prev 50 and current 200 gives 150 < 200, so the dialog opens. On the
            // day's first run prev is 0, so any distance over 100 m triggers.
            if (prev + 100 < mCurrentDistance && !app().prefs().get(GUIDE_DID_RECOMMAND_SECURITY_ON + mSID, false)) {
                openDialog(true);
                app().prefs().put(GUIDE_DID_RECOMMAND_SECURITY_ON + mSID, true);
            }
        }else{  // security모드일때

            // Prompts only when moving closer and within 1000 m, once a day; for example, prev
            // 1500 and current 800 qualifies. On the day's first run prev is 0, so it cannot fire.
            if (prev > mCurrentDistance && mCurrentDistance < 1000 && !app().prefs().get(GUIDE_DID_RECOMMAND_SECURITY_OFF + mSID, false)) {   //집근처에 왔을때, security->off를 권한다.
                openDialog(false);
                app().prefs().put(GUIDE_DID_RECOMMAND_SECURITY_OFF + mSID, true);
            }

        }
    }

    /**
     * checkProcess passes true from the "off" branch, which selects the first text; false selects
     * the second.
     */
    private void openDialog(boolean modeOff) {
        String contents = modeOff ? "외출중이신가요?\n보안모드를 실행 하시겠습니까?" : "귀가중이신가요?\n보안모드를 해제 하시겠습니까?";

        // Each call builds a fresh dialog on the application context; nothing keeps a reference to
        // it.
        MDialogSystem mDialog = new MDialogSystem(getApplicationContext());

        mDialog.setTitle("GUIDE")
                .setDescription(contents)
                .setOnClickOk(new MDialogSystem.IMDialogSystemListener() {
                    @Override
                    public void onClickOk() {
                        Intent serviceIntent = new Intent(getApplicationContext(), WidgetServiceSecurityToggle.class);
                        serviceIntent.putExtra("UID", mUID);
                        serviceIntent.putExtra("SID", mSID);
                        serviceIntent.putExtra("NAME", mName);
                        MLog.d(mUID, mSID, mName);
                        startService(serviceIntent);
                        // The toggle service gets UID, SID and NAME, and this service then stops
                        // itself.
                        stopSelf();

                    }
                }).show();
    }
}
