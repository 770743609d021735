/*
 * Shows the installed app version, the station firmware version and each IP camera's firmware
 * version, and lets the user start firmware upgrades. getVersionList runs from onCreate, and again
 * whenever a firmware-update broadcast arrives while the screen is resumed; it posts an encrypted
 * request, and its response listener fills the views and attaches click handlers. A station
 * MCU/Zigbee upgrade is sent as a command through app().send. A Wi-Fi module upgrade downloads the
 * file with WiFiFirmwareDownloadFromURL and then calls neconWiFiUploadAndReboot to post it to the
 * station over HTTP. A camera upgrade goes through checkPreprocessCamUpgrade, which may check and
 * format the SD card before neconCamUpgrade hands the upgrade URL to the camera.
 */
package com.teltevex.necon.setting;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.conn.VolleyQue;
import com.teltevex.necon.necon.NECON;
import com.teltevex.necon.necon.NeconWiFiUpdator;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.MToast;
import com.teltevex.necon.util.ProgressPopup;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.MDialog;
import com.teltevex.necon.views.MDialogAlertYESNO;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity state is shared across callbacks: the version fields are set by the response listener,
 * and the path fields are set by the download task before the upload thread reads them.
 */
public class SettingVersionInfoActivity extends AbstractActivity {

    /**
     * Subfolder of external storage that receives the downloaded Wi-Fi firmware; its files are
     * deleted after a successful upload.
     */
    public static final String UPDATE_FOLDER = "update_wifi";
    public static final String UPDATE_URL_NEW = "/etc.htm";
    /**
     * Upload path for Wi-Fi version 16 or lower.
     */
    public static final String UPDATE_URL_OLD = "/etc.shtml";
    /**
     * Prefix joined with the station IP and one of the upload paths to form the upload URL.
     */
    public static final String HTTP = "http://";

    /**
     * External storage root, set in onCreate; the download folder path is built from it.
     */
    private String mUpdateStoragePath;
    /**
     * Set by the download task and read by the upload thread when it clears the folder, so the
     * upload must follow a download.
     */
    private String mUpdateFileFolderPath;
    /**
     * Full local path of the downloaded firmware, which the upload thread sends to the station.
     */
    private String mUpdateFilePath;
    /**
     * File name taken from the end of the firmware URL.
     */
    private String mUpdateFileName;
    /**
     * Dialog reused first by the download task and then by the upload, each of which assigns a new
     * instance before showing it.
     */
    private ProgressDialog mDialog;

    /**
     * Station version parts parsed from the "present" string "a.b.c"; for example, "17.3.107"
     * gives Wi-Fi 17, Zigbee 3 and MCU 107.
     */
    private int mWIFIVersion;
    private int mZIGBEEVersion;
    /**
     * A value above 106 selects firmwareUpdate2 with both URLs; otherwise firmwareUpdate with the
     * MCU URL alone is used.
     */
    private int mMCUVersion;

    private TextView           mAPPCurrentVersion;
    private LinearLayout       mAPPLatestLayout;
    private TextView           mAPPTheLatestVersion;
    private TextView           mAPPLatestVersionTV;
    private TextView           mNeconCurrentVersion;
    private LinearLayout       mNeconLatestLayout;
    private TextView           mNeconLatestVersionTV;
    private TextView           mNeconTheLatestVersion;
    private LinearLayout       mLayout;
    /**
     * Alias for this activity, used to build dialogs inside anonymous listeners.
     */
    private SettingVersionInfoActivity self;

    /**
     * Reloads all versions when either firmware-update action arrives, so the rows reflect the new
     * state; it is active only between onResume and onPause.
     */
    private BroadcastReceiver mUpdatePushReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(action.equals("com.teltevex.necon.ACTION_NECON_FW_UPDATE") || action.equals("com.teltevex.necon.ACTION_IPCAM_FW_UPDATE")) {
                getVersionList();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_version_info);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActionBar().setTitle(R.string.version_information);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setIcon(android.R.color.transparent);

        self = this;

        mLayout = (LinearLayout) findViewById(R.id.setting_version_info_view);
        mAPPCurrentVersion = (TextView) findViewById(R.id.setting_version_app_current);
        mAPPLatestLayout = (LinearLayout) findViewById(R.id.setting_version_app_latest);
        mAPPLatestVersionTV = (TextView) findViewById(R.id.setting_version_app_latest_tv);
        mAPPTheLatestVersion = (TextView) findViewById(R.id.setting_version_app_the_latest);
        mNeconCurrentVersion = (TextView) findViewById(R.id.setting_version_station_current);
        mNeconLatestLayout = (LinearLayout) findViewById(R.id.setting_version_station_latest);
        mNeconLatestVersionTV = (TextView) findViewById(R.id.setting_version_station_latest_tv);
        mNeconTheLatestVersion = (TextView) findViewById(R.id.setting_version_station_the_latest);

        // Fallback shown if the package lookup fails; the text is later split on dots for
        // comparison, so it must keep three numeric parts.
        String version = "1.0.0";
        try {
            PackageInfo i = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = i.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        mAPPCurrentVersion.setText(version);

        // Only the storage root is recorded here; the folder itself is created by the download
        // task.
        mUpdateStoragePath = Environment.getExternalStorageDirectory().toString();

        // The first load; later loads come from the broadcast receiver.
        getVersionList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action-bar home arrow closes the screen.
        if (id == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.teltevex.necon.ACTION_NECON_FW_UPDATE");
        filter.addAction("com.teltevex.necon.ACTION_IPCAM_FW_UPDATE");
        // Registration is paired with the unregister call in onPause.
        registerReceiver(mUpdatePushReceive, filter);
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterReceiver(mUpdatePushReceive);
    }

    int serverChange = 0;
    /**
     * Fetches the version list from the server and rebuilds the screen; the progress dialog opened
     * here is closed on every exit: after parsing, in the early return, or in the error listener.
     */
    private void getVersionList(){
        app().showProgressDialog(this,null,true);
        String apkURL = app().serverURL()+"get_version_list.php";

        StringRequest request = new StringRequest(Request.Method.POST, apkURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                MLog.i(s);
                try {
                    JSONObject jsonObject = new JSONObject(s.toString());
                    // Only rcode "0" updates the views; any other code leaves the previous values
                    // and just closes the dialog.
                    if(jsonObject.getString("rcode").equals("0")) {
                        JSONObject jsonData = jsonObject.getJSONObject("data");

                        //앱버전
                        JSONObject appData = jsonData.getJSONObject("app");
                        String newestVersion = appData.getString("newest");
                        mAPPLatestVersionTV.setText(newestVersion);

                        // Defaults to up to date; the loop clears this only when the server's
                        // version is higher.
                        boolean latest = true;
                        try{
                            String[] current = mAPPCurrentVersion.getText().toString().split("\\.");
                            String[] newest = newestVersion.split("\\.");
                            // Compares major, minor and patch in order, and the first part that
                            // differs decides. For example, current 1.2.10 and newest 1.3.0 differ
                            // at index 1, and 3 < 2 is false, so the store link is shown. Equal
                            // versions never break and remain latest.
                            for(int i=0; i<3; i++){
                                int curVersion = Integer.parseInt(current[i]);
                                int newVersion = Integer.parseInt(newest[i]);
                                MLog.i("App cur["+i+"]:"+curVersion, "new["+i+"]:"+newVersion);
                                if(newVersion != curVersion) { latest = newVersion < curVersion; break; }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            // A non-numeric part or fewer than three parts counts as up to date,
                            // so no store link is offered.
                            latest = true;
                        }

                        if(latest){
                            mAPPLatestLayout.setVisibility(View.GONE);
                            mAPPTheLatestVersion.setVisibility(View.VISIBLE);
                        }else{
                            // The underline marks the newest version as a link that opens the
                            // store page for this package.
                            mAPPLatestVersionTV.setPaintFlags(mAPPLatestVersionTV.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                            mAPPLatestVersionTV.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Utils.OpenMarket(mContext,  getPackageName());
                                }
                            });
                        }

                        //니콘버전
                        JSONObject neconData = jsonData.getJSONObject("station");
                        String version       = neconData.getString("present");
                        String newVersion    = neconData.getString("newest");
                        JSONArray updateURLs = neconData.getJSONArray("upgrade_urls");
                        mNeconCurrentVersion.setText(version);
                        mNeconLatestVersionTV.setText(newVersion);

                        MLog.i("current:"+version);
                        MLog.i("new:"+newVersion);

                        // Splits the station version into its three parts. If parsing fails, the
                        // dialog is closed and the listener returns, skipping the station links
                        // and the camera rows.
                        try{
                            String[] current = version.split("\\.");
                            mWIFIVersion   = Integer.valueOf(current[0]);
                            mZIGBEEVersion = Integer.valueOf(current[1]);
                            mMCUVersion    = Integer.valueOf(current[2]);

                            MLog.i("present wifi:"+mWIFIVersion,
                                         "zigbee:"+mZIGBEEVersion,
                                         "mcu:"+mMCUVersion);
                        }catch (Exception e){
                            e.printStackTrace();
                            app().dismissDialog();
                            return;
                        }

                        // An empty string means the server offered no URL of that type.
                        String mcuURL    = "";
                        String zigbeeURL = "";
                        String wifiURL   = "";

                        // Walks the array from last to first, so when a type repeats, the earliest
                        // entry is assigned last and wins. Types other than "1", "2" and "3" are
                        // ignored.
                        for(int i=updateURLs.length(); i>0; i--){
                            JSONObject data = updateURLs.getJSONObject(i-1);
                            String type = data.getString("type");
                            String url  = data.getString("url");
                            if(type.equals("1")) mcuURL = url;
                            else if(type.equals("2")) zigbeeURL = url;
                            else if(type.equals("3")) wifiURL = url;
                            MLog.i("type:"+type, "url:"+url);
                        }

                        // grade and status are captured now for the Wi-Fi and camera handlers,
                        // while neconFirmwareUpgrade reads them again on each click.
                        NECON necon  = app().neconManager().get(mUID, mSID);
                        final String grade   = necon.getGrade();
                        final String status  = necon.getStatus();

                        // MCU or Zigbee URLs take priority; when either is present, the Wi-Fi link
                        // is not attached even if a Wi-Fi URL exists.
                        if(!mcuURL.isEmpty() || !zigbeeURL.isEmpty()){
                            neconFirmwareUpgrade(mcuURL, zigbeeURL);
                        }else if(!wifiURL.isEmpty()){
                            mNeconLatestVersionTV.setPaintFlags(mNeconLatestVersionTV.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                            // A final copy is needed so the click listener can capture the URL.
                            final String wifiUpgradeURL = wifiURL;
                            mNeconLatestVersionTV.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Gate order: grade "2" gets the administrator-only alert,
                                    // status "4" or "5" gets the not-available alert, then
                                    // etcCheck is tried; the upgrade starts only when all three
                                    // pass.
                                    if(grade.equals("2"))
                                        app().showAlert(SettingVersionInfoActivity.this, R.string.alert, R.string.administrator_only);
                                    else if(status.equals("4") || status.equals("5"))
                                        app().showAlert(SettingVersionInfoActivity.this, R.string.alert, R.string.this_service_is_not_available);
                                    else {
                                        if(etcCheck()) app().showAlert(SettingVersionInfoActivity.this, R.string.alert, R.string.this_service_is_not_available);
                                        else           neconWifiFirmwareUpgrade(wifiUpgradeURL);
                                    }
                                }
                            });
                        }else{
                            // No upgrade URL, so the latest-version link is hidden and the
                            // up-to-date label is shown.
                            mNeconLatestLayout.setVisibility(View.GONE);
                            mNeconTheLatestVersion.setVisibility(View.VISIBLE);
                        }

                        //캠버전
                        for(int j=mLayout.getChildCount()-1; j>=0; j--)
                            if(mLayout.getChildAt(j) instanceof SettingVersionInfoCam) mLayout.removeViewAt(j);
                        JSONArray camData = jsonData.getJSONArray("ipcam");
                        int length = camData.length();
                        if(length > 0)
                            for(int i=0; i<length; i++){
                                // The whole camera object is captured so that the click handler
                                // can read ip, port, credentials and upgrade URL later.
                                final JSONObject _ipcam = camData.getJSONObject(i);
                                String modelId    = _ipcam.getString("model_id");
                                String cVersion   = _ipcam.getString("present");
                                String nVersion   = _ipcam.getString("newest");

                                mLayout.addView(new SettingVersionInfoCam(SettingVersionInfoActivity.this, modelId, cVersion, nVersion,
                                        new SettingVersionInfoCam.ISettingVersionInfoCamListener() {
                                            @Override
                                            public void onClick() {
                                                if(grade.equals("2"))
                                                    app().showAlert(SettingVersionInfoActivity.this, R.string.alert, R.string.administrator_only);
                                                else if(status.equals("4") || status.equals("5"))
                                                    app().showAlert(SettingVersionInfoActivity.this, R.string.alert, R.string.this_service_is_not_available);
                                                else
                                                    if(etcCheck()) app().showAlert(SettingVersionInfoActivity.this, R.string.alert, R.string.this_service_is_not_available);
                                                    else           checkPreprocessCamUpgrade(_ipcam);
                                            }
                                        }));
                            }
                    }
                } catch (JSONException e) {
                    // A missing key aborts the rest of the parsing, leaving the views filled so
                    // far.
                    e.printStackTrace();
                }
                app().dismissDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On a network failure only the dialog is closed; the views keep their earlier
                // contents.
                app().dismissDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The query is built as one string and encrypted with the app's key, then sent as
                // the single POST field "p".
                String params = String.format(Locale.US, "bcid=%s&uid=%s&sid=%s&store=google", getString(R.string.buyer_code), mUID, mSID);
                Map<String, String> map = new HashMap<String, String>();
                map.put("p", Utils.encrypt(params, app().encryptKey()));
                MLog.i("getversionlist : "+params);
                return map;
            }
        };
        app().addToRequestQueue(request, "get_version_list.php");
    }

    /**
     * Only attaches the click handler; nothing is sent until the user passes the
     * grade/status/etcCheck gates and confirms the dialog.
     */
    private void neconFirmwareUpgrade(final String mcuURL, final String zigbeeURL){
        mNeconLatestVersionTV.setPaintFlags(mNeconLatestVersionTV.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mNeconLatestVersionTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NECON necon  = app().neconManager().get(mUID, mSID);
                String grade = necon.getGrade();
                String status = necon.getStatus();

                if(grade.equals("2"))
                    app().showAlert(SettingVersionInfoActivity.this, R.string.alert, R.string.administrator_only);
                else if(status.equals("4") || status.equals("5"))
                    app().showAlert(SettingVersionInfoActivity.this, R.string.alert, R.string.this_service_is_not_available);
                else{
                    if(etcCheck()) app().showAlert(SettingVersionInfoActivity.this, R.string.alert, R.string.this_service_is_not_available);
                    else {
                        String title = getString(R.string.upgrade);
                        String desc = getString(R.string.necon_upgrade);

                        new MDialog(self).setTitle(title).setDescription(desc).setOnClickOk(new MDialog.IMDialogListener() {
                            @Override
                            public void onClickOk() {
                                if(app().isConnected()){
                                    // Sends both URLs for MCU versions above 106. At 106 or below,
                                    // only the MCU URL is sent and the Zigbee URL is dropped.
                                    if(mMCUVersion > 106) app().send(app().neconJNI().firmwareUpdate2(mcuURL, zigbeeURL));
                                    else                  app().send(app().neconJNI().firmwareUpdate(mcuURL));
                                }else {
                                    // When not connected, this only starts a connection; the user
                                    // has to tap again to send the upgrade.
                                    app().connectNecon(SettingVersionInfoActivity.this);
                                }
                            }
                        }).show();
                    }
                }
            }
        });
    }

    /**
     * Reads the camera's connection fields, then either lets the SD card step take over or
     * upgrades directly; a missing key is logged and nothing is sent.
     */
    private void checkPreprocessCamUpgrade(JSONObject ipcam){
        try{
            String ip = ipcam.getString("ip");
            String port = ipcam.getString("port");
            String modelId = ipcam.getString("model_id");
            String urlPath = ipcam.getString("upgrade_url");
            String id       = ipcam.getString("connect_id");
            String password = ipcam.getString("connect_pw");

            boolean preprocess = checkApexisFirmwareVersion_69fm(ipcam);
            if(!preprocess) neconCamUpgrade(ip, port, id, password, urlPath, modelId);
        }catch (JSONException e){
            MLog.e("Error: "+e.getMessage());
        }
    }

    /**
     * Returns true, after starting the SD card check, only for model "1" with type "2" when the
     * second dot part moves from below "69fm" to "69fm" or above.
     */
    private boolean checkApexisFirmwareVersion_69fm(JSONObject ipcam){
        boolean ret = false;
        try{
            String modelId = ipcam.getString("model_id");
            String modelType = ipcam.getString("type");
            String present = ipcam.getString("present");
            String newest = ipcam.getString("newest");

            // upgrading across version 69fm needs an SD card check first
            if(modelId.equals("1") && modelType.equals("2")){
                String[] p = present.split("\\.");
                String[] n = newest.split("\\.");

                String curSubVer = p[1];
                String newSubVer = n[1];
                // String.compareTo orders text character by character: "68fm" is below "69fm" and
                // "70fm" is above it, but "7fm" is also above it, because '7' sorts after '6'.
                if(curSubVer.compareTo("69fm") < 0 && newSubVer.compareTo("69fm") >= 0) {
                    ret = true;
                    neconCamGetSdcardStatus(ipcam);
                }
            }
        }catch (JSONException e){
            MLog.e("Error: "+e.getMessage());
        }
        return ret;
    }

    /**
     * Asks the camera for its SD card status. A flagged card leads to a format prompt; any other
     * answer goes straight to the upgrade.
     */
    private void neconCamGetSdcardStatus(final JSONObject ipcam){
        try{
            app().showProgressDialog(this,null,true);
            final String ip = ipcam.getString("ip");
            final String port = ipcam.getString("port");
            final String modelId = ipcam.getString("model_id");
            final String upgradeUrl = ipcam.getString("upgrade_url");
            final String connectId = ipcam.getString("connect_id");
            final String connectPw = ipcam.getString("connect_pw");

            String url = String.format(Locale.US, "http://%s:%s/cgi-bin/get_sdc_status.cgi?user=%s&pwd=%s", ip, port, connectId, connectPw);
            // For model "2", the URL template is passed through VolleyQue.getEveryXcamUrl and
            // formatted with only ip and port, without the credentials.
            if(modelId.equals("2")) url = String.format(Locale.US, VolleyQue.getEveryXcamUrl("http://%s:%s/cgi-bin/get_sdc_status.cgi?user=%s&pwd=%s"), ip, port);
            MLog.d("necon cam get sdcard status url : " + url);
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    MLog.i("response=" + s);
                    app().dismissDialog();

                    // The prompt appears only when the result field is 1 and the normal field is
                    // not 0; every other response, including one without these fields, upgrades
                    // directly.
                    if(s.contains("ret_sdc_status_result=1") && !s.contains("ret_sdc_status_normal=0")){
                        new MDialogAlertYESNO(self)
                                .setTitle(getString(R.string.alert))
                                .setDescription(getString(R.string.cam_need_sdcard_format_upgrade))
                                .setOnClick(new MDialogAlertYESNO.IMDialogAlertListener() {
                                    @Override
                                    public void onClickOk() {
                                        neconCamSdcardFormat(ipcam);
                                    }

                                    @Override
                                    public void onClickCancel() {}
                                }).show();
                        }else
                            neconCamUpgrade(ip, port, connectId, connectPw, upgradeUrl, modelId);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    app().dismissDialog();
                    app().showToast(SettingVersionInfoActivity.this, R.string.the_task_failed_desc);
                    MLog.e("Error: "+volleyError.getMessage());
                }
            });
            // The URL template and the credentials are handed to the digest queue separately from
            // the built request.
            app().addToRequestQueueDigest(request, "http://%s:%s/cgi-bin/get_sdc_status.cgi?user=%s&pwd=%s", connectId, connectPw);
        }catch (JSONException e){
            app().dismissDialog();
            app().showToast(this, R.string.the_task_failed_desc);
            MLog.e("Error: "+e.getMessage());
        }
    }

    /**
     * Formats the camera's SD card and, only when the reply contains "ok.", continues to
     * neconCamUpgrade with the same fields.
     */
    private void neconCamSdcardFormat(final JSONObject ipcam){
        try{
            app().showProgressDialog(this,null,true);
            final String ip = ipcam.getString("ip");
            final String port = ipcam.getString("port");
            final String modelId = ipcam.getString("model_id");
            final String upgradeUrl = ipcam.getString("upgrade_url");
            final String connectId = ipcam.getString("connect_id");
            final String connectPw = ipcam.getString("connect_pw");

            String url = String.format(Locale.US, "http://%s:%s/cgi-bin/format_sdc.cgi?user=%s&pwd=%s", ip, port, connectId, connectPw);
            if(modelId.equals("2")) url = String.format(Locale.US, VolleyQue.getEveryXcamUrl("http://%s:%s/cgi-bin/format_sdc.cgi?user=%s&pwd=%s"), ip, port);
            MLog.d("necon cam sdcard format url : " + url);
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    MLog.i("response=" + s);
                    app().dismissDialog();

                    if(s.contains("ok.")) {
                        neconCamUpgrade(ip, port, connectId, connectPw, upgradeUrl, modelId);
                    }else
                        app().showToast(SettingVersionInfoActivity.this, R.string.the_task_failed_desc);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    app().dismissDialog();
                    app().showToast(SettingVersionInfoActivity.this, R.string.the_task_failed_desc);
                    MLog.e("Error: "+volleyError.getMessage());
                }
            });
            // Queued through the no-timeout digest variant, unlike the status check.
            app().addToRequestQueueNoTimeoutDigest(request, "http://%s:%s/cgi-bin/format_sdc.cgi?user=%s&pwd=%s", connectId, connectPw);
        }catch (JSONException e){
            app().dismissDialog();
            app().showToast(this, R.string.the_task_failed_desc);
            MLog.e("Error: "+e.getMessage());
        }
    }

    /**
     * Gives the camera the firmware URL. On a zero status it runs a ProgressPopup for a fixed time
     * and then closes the screen.
     */
    private void neconCamUpgrade(final String ip, final String port, String id, String pw, final String upgradeUrl, final String modelId){
        app().showProgressDialog(SettingVersionInfoActivity.this, null, true);

        String url = String.format(Locale.US, "http://%s:%s/cgi-bin/set_upgrade_fileurl.cgi?user=%s&pwd=%s&url=%s", ip, port, id, pw, upgradeUrl);
        // Minutes of waiting for the progress popup: 2 by default, 3 for model "2".
        int sec = 2;

        if(modelId.equals("2")) {
            url = String.format(Locale.US, VolleyQue.getEveryXcamUrl("http://%s:%s/cgi-bin/set_upgrade_fileurl.cgi?user=%s&pwd=%s&url=%s"), ip, port, upgradeUrl);
            sec = 3; // longer upgrade timeout for this model
        }
        MLog.d("necon cam upgrade url : " + url);

        final int finalSec = sec;
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                MLog.i("response=", s);
                try{
                    // Example reply "var ret_upgrade_file_status=0;\n": the newline is removed,
                    // splitting on ';' leaves "var ret_upgrade_file_status=0", and splitting on
                    // the marker gives "0". A reply without the marker makes index 1 throw, which
                    // the catch reports as an error.
                    String[] result = s.replace("\n", "").split(";");
                    String returnStatus = result[0].split("var ret_upgrade_file_status=")[1];

                    if(!returnStatus.equals("0")) throw new Exception("response error");

                    String title = getString(R.string.upgrade);
                    // The timeout is in milliseconds: 120000 by default, 180000 for model "2", and
                    // 160000 for any URL ending in ".apc", whatever the model.
                    int timeOut = finalSec *60000;
                    if (upgradeUrl.endsWith(".apc"))
                        timeOut = 160000;

                    ProgressPopup progressPopup = new ProgressPopup(self, title, timeOut, new ProgressPopup.IProgressPopup() {
                        @Override
                        public void onComplete() {
                            // Closes the screen once the popup's countdown ends.
                            finish();
                        }
                    });
                    progressPopup.execute();
                }catch (Exception e){
                    e.printStackTrace();
                    app().dismissDialog();
                    app().showToast(SettingVersionInfoActivity.this, R.string.error_has_occurred_desc);
                    // The return skips the shared dismiss below, which the catch has already done.
                    return;
                }
                app().dismissDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                app().dismissDialog();
                app().showToast(SettingVersionInfoActivity.this, R.string.the_task_failed_desc);
                MLog.d("Error: "+volleyError.getMessage());
            }
        });
        app().addToRequestQueueDigest(request, "http://%s:%s/cgi-bin/set_upgrade_fileurl.cgi?user=%s&pwd=%s&url=%s", id, pw);
    }

    /**
     * Starts a Wi-Fi module upgrade. If no station IP is known, it first tries to connect using
     * the saved router MAC and the internal and external IPs on port 7001, then reads the IP
     * again.
     */
    private void neconWifiFirmwareUpgrade(String wifiURL){
        String neconIp = app().socketManager().getIP();
        MLog.w("IP ==> "+neconIp);

        if(neconIp == null || neconIp.equals("")){
            String mac = app().prefs().get("latest_necon_router_mac");
            String internal = app().prefs().get("latest_necon_internal_ip");
            String external = app().prefs().get("latest_necon_external_ip");
            app().connectNecon(SettingVersionInfoActivity.this, mSID, mac, internal, external, 7001);
        }

        boolean wifiConnected;
        neconIp = app().socketManager().getIP();
        wifiConnected = app().wifi().isWIFIConnected();

        // Downloads only when the phone reports a Wi-Fi connection and Utils.isValidPublicIp
        // rejects the station address; otherwise the user is told to join the same Wi-Fi.
        if(wifiConnected && !Utils.isValidPublicIp(neconIp)) new WiFiFirmwareDownloadFromURL().execute(wifiURL);
        else                                                app().showToast(this, R.string.must_connect_same_wifi);
    }

    /**
     * Uploads the downloaded file to the station on a worker thread. Dialog and toast work is
     * posted to the main looper. On success it sends a reboot command, deletes the downloaded
     * files and closes the screen.
     */
    private void neconWiFiUploadAndReboot(){
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Uploading... Please wait...");
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(false);
        mDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                String update = UPDATE_URL_OLD;
                // Chooses the upload path from the Wi-Fi version parsed in getVersionList.
                if(mWIFIVersion > 16) update = UPDATE_URL_NEW;

                String ip = app().socketManager().getIP();
                String urlString = HTTP+ip+update;
                MLog.d("uploadURL:"+urlString);
                File file = new File(mUpdateFilePath);

                try {
                    // Any exception from the upload ends the thread early, without rebooting or
                    // deleting the file.
                    List<String> responses = NeconWiFiUpdator.update(urlString, file);
                    for(String response : responses) MLog.i(response);
                } catch (Exception e) {
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mDialog.dismiss();
                            app().showToast(SettingVersionInfoActivity.this, R.string.error_has_occurred_desc);
                        }
                    });
                    return;
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.dismiss();
                        if(app().getIsMQTT())
                            MToast.show(self, "업데이트를 위해 잠시후 네콘스테이션 연결이 종료 됩니다.");
                    }
                });

                // The reboot is sent only after the upload returned without an exception.
                app().send(app().neconJNI().reBoot());

                //image 삭제
                File d = new File(mUpdateFileFolderPath);
                // Deletes only the files inside the folder; the folder itself remains for the next
                // download.
                if(d.isDirectory()){
                    String[] children = d.list();
                    for (int i = 0; i < children.length; i++) new File(d, children[i]).delete();
                }

                finish();
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Extra gate checked after the grade and status checks; true shows the not-available alert. It
     * returns false here, and as a protected method it can be overridden by a subclass.
     */
    protected boolean etcCheck(){
        return false;
    }

    /**
     * Downloads the Wi-Fi firmware with a 0–100 progress dialog. The result 1 leads to
     * neconWiFiUploadAndReboot, and 0 to an error toast.
     */
    class WiFiFirmwareDownloadFromURL extends AsyncTask<String, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = new ProgressDialog(SettingVersionInfoActivity.this);
            mDialog.setMessage("Loading... Please wait...");
            mDialog.setIndeterminate(false);
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDialog.setCancelable(false);
            mDialog.setMax(100);
            mDialog.show();
        }

        /*
         * params[0] : firmware url
         * 호출 예제 : WiFiFirmwareDownloadFromURL().execute(url);
         */
        @Override
        protected Integer doInBackground(String... params) {
            int count;
            OutputStream output = null;
            InputStream input = null;

            try {
                // 파일이름만 추출해서 띄우는 작업.
                mUpdateFileName = params[0].substring(params[0].lastIndexOf("/")+1, params[0].length());

                mUpdateFileFolderPath = mUpdateStoragePath+File.separator+UPDATE_FOLDER;
                File mUpdateFileFolder = new File(mUpdateStoragePath+File.separator+UPDATE_FOLDER);
                // Creates the folder and any missing parents on first use.
                if(!mUpdateFileFolder.exists()) mUpdateFileFolder.mkdirs();

                mUpdateFilePath = mUpdateFileFolderPath+File.separator+mUpdateFileName;

                MLog.d("server URL : " + params[0]);
                MLog.d("local  URL : " + mUpdateFilePath);

                URL url = new URL(params[0]);
                URLConnection conexion = url.openConnection();
                // This connection is used for the content length; url.openStream below opens a
                // separate connection for the data.
                conexion.connect();

                // this will be useful so that you can show a tipical 0-100% progress bar
                int lenghtOfFile = conexion.getContentLength();

                // download the file
                input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream
                output = new FileOutputStream(mUpdateFilePath);
                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress((int)(total*100/lenghtOfFile));
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                MLog.e(Log.getStackTraceString(e));
                // Any failure, including a bad URL or a write error, returns 0 so that
                // onPostExecute shows the error toast.
                return 0;
            } finally {
                // Closes whichever stream an exception left open; each close is guarded on its
                // own.
                try { if(output != null) output.close(); } catch (Exception ignored) {}
                try { if(input != null) input.close(); } catch (Exception ignored) {}
            }

            return 1;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the main thread with the value from publishProgress.
            mDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The dialog is closed before either branch, since the upload creates its own dialog
            // in the same field.
            mDialog.dismiss();
            if(result == 0) app().showToast(SettingVersionInfoActivity.this, R.string.error_has_occurred_desc);
            else            neconWiFiUploadAndReboot();
        }
    }
}
