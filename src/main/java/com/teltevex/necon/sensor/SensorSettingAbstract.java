/*
 * Base activity for one sensor's settings screen: it builds the sensor from the launching intent's
 * extras and reloads that sensor's settings from the server on every resume. Subclasses pass their
 * layout to setLayout, assign mNotificationType, mSNotiCheck and mAutoAction, pick the alert
 * checkbox listener, and fill the two empty hooks. Each server call is a Volley POST whose
 * parameters are formatted as a query string, encrypted and sent as a single "p" field; each shows
 * a progress dialog that its response or error handler dismisses. Turning the alert on or off is a
 * two-step exchange: a device command is sent, a 10-second timeout is armed, and a broadcast
 * result then either reverts the checkbox or sends the push status to the server. Each time the
 * code sets a checkbox itself, it first detaches the listener, so the change is not sent back as a
 * user action.
 */
package com.teltevex.necon.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.ComponentButtonStyle1;
import com.teltevex.necon.views.MDialogList;
import com.teltevex.necon.views.MDialogListAdapter;
import com.teltevex.necon.views.MDialogRadioListYESNO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the UI and the request logic shared by the sensor settings screens; subclasses supply the
 * layout and the views that vary per sensor type.
 */
public class SensorSettingAbstract extends AbstractActivity {

    /**
     * Context handed to the dialogs and to the adapter's LayoutInflater.
     */
    protected SensorSettingAbstract self;
    /**
     * Built in onCreate from the intent extras; its ID goes into every request and is used to
     * filter incoming broadcasts.
     */
    protected Sensor mSensor;

    /**
     * Backs the auto-action choice dialog; getAutoActionCamList calls notifyDataSetChanged on it
     * after filling mPresetList.
     */
    protected CommonDialogListAdapter mAdapter;
    /**
     * Replaced by a new list on every successful camera fetch; the row position picked in the
     * dialog indexes into it.
     */
    protected ArrayList<Preset> mPresetList;
    protected Button mOK;
    protected ComponentButtonStyle1 mNotificationType;
    protected CheckBox mSNotiCheck;
    protected CheckBox mAutoAction;

    protected TextView mTitle;
    protected TextView mBattery;
    protected TextView mSensorID;

    /**
     * Created in onCreate; runs mAlertTimeOutAction when the device does not answer an alert
     * command in time.
     */
    protected Handler mAlertTimeOutHandler;

    /**
     * Opens the notification type chooser; subclasses attach it to mNotificationType.
     */
    protected View.OnClickListener notitypeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            openNotificationTypeList();
        }
    };

    /**
     * Checking the box fetches the camera preset list and opens the choice dialog; unchecking
     * sends the "off" status to the server at once.
     */
    protected OnCheckedChangeListener autoActionListener = new OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked) {
                getAutoActionCamList();
            } else {
                offAutoAction();
            }
        }
    };

    /**
     * The listener reattached after every silent checkbox change; it is set only through
     * setSNotiCheckOnCheckedChangeListener, so the same listener returns each time.
     */
    private OnCheckedChangeListener mSNotiCheckOnCheckedChangeListener;

    /**
     * Alert listener that goes through the device: it sends an on or off command and waits for an
     * ACTION_SENSOR_ALERT_ON or ACTION_SENSOR_ALERT_OFF broadcast before updating the server.
     */
    protected OnCheckedChangeListener mNotiCheckListener = new OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // With no connection it starts connecting, puts the box back and stops, so the user
            // has to toggle again once connected.
            if(!app().isConnected()) {
                app().connectNecon(SensorSettingAbstract.this);

                // Detaching first stops the reverting setChecked from running this listener again.
                mSNotiCheck.setOnCheckedChangeListener(null);
                mSNotiCheck.setChecked(!isChecked);
                mSNotiCheck.setOnCheckedChangeListener(mSNotiCheckOnCheckedChangeListener);

                app().showToast(SensorSettingAbstract.this, R.string.connect_fail);
                return;
            }

            // The dialog stays up until the broadcast result, the follow-up push request or the
            // timeout dismisses it.
            app().showProgressDialog(SensorSettingAbstract.this, null, false);

            // Removing before posting leaves only one pending timeout, so a second toggle restarts
            // the 10000 ms window rather than adding another.
            mAlertTimeOutHandler.removeCallbacks(mAlertTimeOutAction);
            mAlertTimeOutHandler.postDelayed(mAlertTimeOutAction, 10000);

            if (isChecked) {
                app().send(app().neconJNI().setSensorAlertON(mSensor.getID(), mUID));
            } else {
                app().send(app().neconJNI().setSensorAlertOFF(mSensor.getID(), mUID));
            }
        }

    };

    /**
     * Alert listener that skips the device command and sends the push status straight to the
     * server.
     */
    protected OnCheckedChangeListener mPushCheckListener = new OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setSensorPushStatus(isChecked);
        }
    };

    /**
     * Runs when no result broadcast arrives within 10 seconds; the user's toggle already changed
     * the box, so inverting it restores the state from before the toggle.
     */
    protected Runnable mAlertTimeOutAction = new Runnable() {

        @Override
        public void run() {
            app().dismissDialog();

            mSNotiCheck.setOnCheckedChangeListener(null);
            mSNotiCheck.setChecked(!mSNotiCheck.isChecked());
            mSNotiCheck.setOnCheckedChangeListener(mSNotiCheckOnCheckedChangeListener);

            app().showToast(SensorSettingAbstract.this, R.string.necon_does_not_respond);
        }

    };

    /**
     * Reads the sensor from the extras and registers the broadcast receiver before any view
     * exists; views are bound later, when the subclass calls setLayout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The activity expects these extras; a launch without extras throws NullPointerException
        // here.
        Bundle extras = getIntent().getExtras();
        String id = extras.getString(Sensor.ID);
        String type = extras.getString(Sensor.TYPE);
        String name = extras.getString(Sensor.NAME);
        String value = extras.getString(Sensor.VALUE);

        MLog.i("SENSOR ID:" + id + " TYPE:" + type + " NAME:" + name + " VALUE:" + value);
        mSensor = new Sensor(id, type, name, value);

        // The receiver listens for the three alert actions, the push action and the plain action
        // "1"; onDestroy unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.teltevex.necon.ACTION_SENSOR_ALERT_ON");
        filter.addAction("com.teltevex.necon.ACTION_SENSOR_ALERT_OFF");
        filter.addAction("com.teltevex.necon.ACTION_CHANGE_SENSOR_ALERT");
        filter.addAction("com.teltevex.necon.ACTION_SENSOR_PUSH");
        filter.addAction("1");
        // From API 33 a receiver registered at runtime must say whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(mReceiver, filter);
        }

        mAlertTimeOutHandler = new Handler();

    }

    /**
     * Subclasses call this with their layout; initView must come after setContentView, because
     * findViewById finds nothing before the views are inflated.
     */
    protected void setLayout(int layout){

        setContentView(layout);

        initView();
    }

    /**
     * Binds the views every sensor screen shares; subclasses that override it should call super so
     * that mTitle, mBattery and mSensorID are set.
     */
    protected void initView(){

        mTitle = (TextView) findViewById(R.id.sensor_setting_title);
        mTitle.setText(mSensor.getName());

        mBattery = (TextView) findViewById(R.id.sensor_setting_battery);

        mSensorID = (TextView) findViewById(R.id.sensor_setting_id);

    }

    @Override
    protected void onResume() {
        super.onResume();

        MLog.d("!~~~~~~~~~~~~~~~~~~~");

        // Reloading on every resume refreshes the screen after returning from another activity.
        loadSensorInfo();
    }

    protected void loadSensorInfo() {
        getSensorInfo(app().serverURL() + "get_sensor_info.php");
    }

    /**
     * The list order sets the stored integer: 0 silent, 1 sound, 2 vibration, 3 sound with
     * vibration, the same mapping setNotificationTypeString uses.
     */
    protected void openNotificationTypeList() {
        String title = getString(R.string.notification_type);
        ArrayList<String> arrayList = new ArrayList<String>();
        arrayList.add(getString(R.string.silent));
        arrayList.add(getString(R.string.sound));
        arrayList.add(getString(R.string.vibration));
        arrayList.add(getString(R.string.sound_vibration));
        MDialogListAdapter adapter = new MDialogListAdapter(self, arrayList);
        new MDialogList(self).setTitle(title).setAdapter(adapter)
                .setMSelectedListener(new MDialogList.IMDialogListListener() {
                    @Override
                    public void onSelectedItem(View v, int position, String text) {
                        // The choice is stored only in local preferences, keyed by uid, sid and
                        // sensor id; no server request is made.
                        app().prefs().setNotificationInfo(mUID, mSID, mSensor.getID(),
                                position);
                        MLog.d("UID:" + mUID, "SID:" + mSID, "SEID:" + mSensor.getID(),
                                position);
                        setNotificationTypeString(position);
                    }
                })
                .show();
    }

    /**
     * Any value outside 0 to 3 keeps the default label, so 7 displays as "sound".
     */
    protected void setNotificationTypeString(int notificationType) {
        String type = getString(R.string.sound);
        switch (notificationType) {
            case 0:
                type = getString(R.string.silent);
                break;
            case 1:
                type = getString(R.string.sound);
                break;
            case 2:
                type = getString(R.string.vibration);
                break;
            case 3:
                type = getString(R.string.sound_vibration);
                break;
        }
        mNotificationType.setText(type);
    }

    /**
     * mSNotiCheck must already be bound, so this belongs after initView; storing the listener lets
     * every silent update reattach the same one.
     */
    protected void setSNotiCheckOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.mSNotiCheckOnCheckedChangeListener = listener;
        this.mSNotiCheck.setOnCheckedChangeListener(listener);
    }

    /**
     * Unregisters the receiver, removes the pending timeout and cancels the requests queued under
     * the two sensor info tags, so their callbacks do not reach the views of a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        mAlertTimeOutHandler.removeCallbacks(mAlertTimeOutAction);
        app().cancelPendingRequests("get_sensor_info.php");
        app().cancelPendingRequests("set_sensor_info.php");
        super.onDestroy();
    }


    /**
     * A null or empty url skips the network and shows the ID and battery held by mSensor.
     * loadSensorInfo always passes a non-empty url, since a fixed file name is appended, so only a
     * direct caller can reach that branch.
     */
    protected void getSensorInfo(String url)
    {
        if(url != null && !url.equals("")) {
            app().showProgressDialog(this, null, true);

            // The response is parsed as JSON; only rcode "0" updates the views, while any other
            // rcode or an unparsable body just closes the dialog.
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response) {
                            MLog.i("get_sensor_info.php:"+response);
                            try {
                                JSONObject obj = new JSONObject(response.toString());

                                if (obj.getString("rcode").equals("0")) {

                                    // The three steps run in order on the same data object; the
                                    // first two catch their own JSONException, so a missing
                                    // auto_action block does not stop extensionSensorSetting.
                                    defaultSensorSetting(obj.getJSONObject("data"));
                                    autoActionSensorSetting(obj.getJSONObject("data"));
                                    extensionSensorSetting(obj.getJSONObject("data"));

                                }
                            } catch (JSONException e) {
                                MLog.w(Log.getStackTraceString(e));
                            }
                            app().dismissDialog();
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            app().dismissDialog();
                            app().showToast(SensorSettingAbstract.this, R.string.error_has_occurred_desc);
                            MLog.d("Error: " + error.getMessage());
                        }
                    }
            ) {
                // Volley calls this while building the request body, so mUID, mSID and the sensor
                // fields are read at send time. Example: "uid=U&sid=S&sensor_id=5&stype=T" is
                // encrypted with app().encryptKey() and sent as the single field "p".
                @Override
                protected Map<String, String> getParams() {
                    String param = String.format(Locale.US, "uid=%s&sid=%s&sensor_id=%s&stype=%s", mUID, mSID, mSensor.getID(), mSensor.getType());
                    MLog.i(param);
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("p",  Utils.encrypt(param, app().encryptKey()));
                    return params;
                }
            };

            app().addToRequestQueue(postRequest, "get_sensor_info.php");
        }
        else {
            mSensorID.setText(mSensor.getID());
            setBattery(mSensor.getBattery());
        }
    }

    /**
     * An alert of "on" checks the box and any other value unchecks it. If a key is missing, the
     * JSONException skips every step after it, so a missing "battery" also leaves the sensor ID
     * unshown.
     */
    protected void defaultSensorSetting(JSONObject data) {
        try {
            String alert = data.getString("alert");
            mSNotiCheck.setOnCheckedChangeListener(null);
            mSNotiCheck.setChecked(alert.equals("on"));
            mSNotiCheck.setOnCheckedChangeListener(mSNotiCheckOnCheckedChangeListener);

            String battery = data.getString("battery");
            setBattery(battery);
            String sensor_id = data.getString("sensor_id");
            mSensorID.setText(sensor_id);
        } catch (JSONException e) {
        }
    }

    /**
     * Stores the action type on mSensor even when the screen has no auto-action view. Types "0",
     * "1" and "2" choose the left icon; any other type keeps the current drawables.
     */
    protected void autoActionSensorSetting(JSONObject data) {
        try {

            JSONObject auto = data.getJSONObject("auto_action");

            String type = auto.getString("type");
            String name = auto.getString("name");
            String status = auto.getString("status");

            String ipcam_name = "";

            // ipcam_name is optional; without it the label begins with a space, for example "
            // Preset1".
            try{
                ipcam_name = auto.getString("ipcam_name");
            } catch(Exception e) {
            }

            mSensor.setAutoAction(type);

            if(mAutoAction != null) {

                if (type.equals("0"))
                {
                    mAutoAction.setCompoundDrawablesWithIntrinsicBounds(R.drawable.re_icon_dvd, 0, R.drawable.sensor_select_checkbox, 0);
                }
                else if (type.equals("1"))
                {
                    mAutoAction.setCompoundDrawablesWithIntrinsicBounds(R.drawable.re_icon_set, 0, R.drawable.sensor_select_checkbox, 0);
                }
                else if (type.equals("2"))
                {
                    mAutoAction.setCompoundDrawablesWithIntrinsicBounds(R.drawable.re_icon_vcr, 0, R.drawable.sensor_select_checkbox, 0);
                }
                // Example: ipcam_name "Door" and name "Preset1" give the label "Door Preset1".
                mAutoAction.setText(ipcam_name+" "+name);

                // Set silently, so showing the stored status does not start a fetch or an "off"
                // request.
                mAutoAction.setOnCheckedChangeListener(null);
                mAutoAction.setChecked(status.equals("on"));
                mAutoAction.setOnCheckedChangeListener(autoActionListener);
            } else {
                MLog.w("==> mAutoAction null");
            }
        } catch (JSONException e) {
        }
    }

    /**
     * "0" shows the good-battery text; any other value shows the low text in red. A null level
     * throws NullPointerException in equals, which is caught and logged, leaving the text as it
     * was.
     */
    protected void setBattery(String blevel)
    {
        try{
            if (blevel.equals("0"))
            {
                mBattery.setText(R.string.battery_good_msg);
            } else {
                mBattery.setText(R.string.battery_low_msg);
                mBattery.setTextColor(Color.RED);
            }
        } catch (NullPointerException e) {
            MLog.w("Senseor Battery Error : "+e.getMessage());
        }
    }

    /**
     * Fetches the camera presets that can be bound to this sensor, then opens a dialog for
     * choosing a preset and a picture or video action.
     */
    protected void getAutoActionCamList()
    {
        app().showProgressDialog(this, null, false);
        String url = app().serverURL() + "get_sensor_ipcam.php";

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        MLog.i("get_sensor_ipcam.php:" + response);
                        try {
                            JSONObject obj = new JSONObject(response.toString());
                            if (obj.getString("rcode").equals("0")) {

                                // A new list is assigned before parsing; the adapter reads the
                                // field on every call, so notifyDataSetChanged shows the new rows.
                                mPresetList = new ArrayList<Preset>();

                                JSONArray presetarr = obj.getJSONArray("data");

                                int cnt = presetarr.length();
                                // An empty list produces a toast and unchecks the box silently,
                                // because there is nothing to bind.
                                if (cnt > 0) {

                                    for (int i = 0; i < cnt; ++i) {
                                        JSONObject presetobj = presetarr.getJSONObject(i);

                                        String cam_id = presetobj.getString("ipcam_id");
                                        String cam_name = presetobj.getString("ipcam_name");
                                        String preset_num = presetobj.getString("preset_num");
                                        String preset_name = presetobj.getString("preset_name");

                                        mPresetList.add(new Preset(cam_id, cam_name, preset_num, preset_name));
                                    }

                                    mAdapter.notifyDataSetChanged();

                                    String title = getString(R.string.auto_action);
                                    String text1 = getString(R.string.picture);
                                    String text2 = getString(R.string.video);
                                    new MDialogRadioListYESNO(self)
                                            .setTitle(title)
                                            .setRadioText(text1, text2)
                                            .setAdapter(mAdapter)
                                            .setOnClickOK(new MDialogRadioListYESNO.IMDialogRadioListYESNOListener() {
                                                @Override
                                                public void onClickOk(int type, int position) {
                                                    // position indexes mPresetList, which the adapter
                                                    // shows in the same order.
                                                    String cam_id = mPresetList.get(position).camId;
                                                    String preset_num = mPresetList.get(position).presetNum;
                                                    String preset_name = mPresetList.get(position).presetName;

                                                    // The dialog's type is shifted up by one before it
                                                    // is sent, so 0 goes out as 1 and 1 as 2.
                                                    type++;
                                                    setAutoAction(preset_name, cam_id, preset_num, type);
                                                }

                                                @Override
                                                public void onClickCancel() {
                                                }

                                                @Override
                                                public void onClickItem(int index, int type) {

                                                }
                                            }).show();

                                } else {
                                    app().showToast(SensorSettingAbstract.this, getString(R.string.no_preset_desc));
                                    mAutoAction.setOnCheckedChangeListener(null);
                                    mAutoAction.setChecked(false);
                                    mAutoAction.setOnCheckedChangeListener(autoActionListener);
                                }
                            }
                        } catch (JSONException e) {
                            MLog.w(Log.getStackTraceString(e));
                        }
                        app().dismissDialog();
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        app().dismissDialog();
                        app().showToast(SensorSettingAbstract.this, R.string.error_has_occurred_desc);
                        MLog.d("Error: " + error.getMessage());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Same encryption scheme as the other requests, carrying only uid, sid and
                // sensor_id.
                String param = String.format(Locale.US, "uid=%s&sid=%s&sensor_id=%s", mUID, mSID, mSensor.getID());
                MLog.i(param);
                Map<String, String> params = new HashMap<String, String>();
                params.put("p",  Utils.encrypt(param, app().encryptKey()));
                return params;
            }
        };

        app().addToRequestQueue(postRequest, "get_sensor_ipcam.php");
    }

    /**
     * Lists mPresetList rows in the choice dialog, each shown as "camera name : preset name"; the
     * item id is just the position.
     */
    class CommonDialogListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public CommonDialogListAdapter() {
            mInflater = LayoutInflater.from(self);
        }

        @Override
        public int getCount() {
            return mPresetList.size();
        }

        @Override
        public Preset getItem(int position) {
            return mPresetList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // Reuses a recycled row's ViewHolder, so findViewById runs only when a row is first
            // inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.dialog_common_list_item, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView) convertView
                        .findViewById(R.id.dialog_common_list_item_text);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.title
                    .setText(mPresetList.get(position).camName + " : " + mPresetList.get(position).presetName);
            return convertView;
        }

        private class ViewHolder {
            TextView title;
        }
    }

    /**
     * Binds the chosen preset and action type to this sensor on the server. On rcode "0" the label
     * becomes the preset name and the icon becomes re_icon_vcr; any other rcode shows an error
     * toast.
     */
    protected void setAutoAction(final String name, final String cam_id, final String preset_num, final int type)
    {
        app().showProgressDialog(this, null, true);

        String url = app().serverURL() + "set_sensor_ipcam.php";

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        MLog.i("set_sensor_ipcam.php:" + response);
                        try {
                            JSONObject obj = new JSONObject(response.toString());

                            if (obj.getString("rcode").equals("0")) {
                                mAutoAction.setText(name);
                                mAutoAction.setCompoundDrawablesWithIntrinsicBounds(R.drawable.re_icon_vcr, 0, R.drawable.sensor_select_checkbox, 0);

                            } else {
                                app().showToast(SensorSettingAbstract.this, R.string.error_has_occurred_desc);
                            }

                        } catch (JSONException e) {
                            MLog.w(Log.getStackTraceString(e));
                        }
                        app().dismissDialog();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        app().dismissDialog();
                        app().showToast(SensorSettingAbstract.this, R.string.error_has_occurred_desc);
                        MLog.d("Error: " + error.getMessage());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {

                // The storage location comes from a string resource and is sent with the preset.
                String location = getString(R.string.neconcam_autoaction_file_repository);

                // Example: camera "7", preset "2", type 1 give
                // "...&ipcam_id=7&preset_num=2&type=1&location=..." before encryption.
                String param = String.format(Locale.US, "uid=%s&sid=%s&sensor_id=%s&ipcam_id=%s&preset_num=%s&type=%d&location=%s", mUID, mSID, mSensor.getID(), cam_id, preset_num, type, location);
                MLog.i(param);

                Map<String, String> params = new HashMap<String, String>();
                params.put("p",  Utils.encrypt(param, app().encryptKey()));
                return params;
            }
        };

        app().addToRequestQueue(postRequest, "set_sensor_ipcam.php");
    }

    /**
     * Sends status "off" for this sensor's auto action. On a non-zero rcode the box is flipped
     * back to checked, because the user had just unchecked it.
     */
    protected void offAutoAction()
    {
        app().showProgressDialog(this, null, true);

        String url = app().serverURL() + "set_sensor_ipcam_status.php";

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        MLog.i("set_sensor_ipcam.php:" + response);
                        try {
                            JSONObject obj = new JSONObject(response.toString());

                            if(!obj.getString("rcode").equals("0")) {
                                mAutoAction.setOnCheckedChangeListener(null);
                                mAutoAction.setChecked(!mAutoAction.isChecked());
                                mAutoAction.setOnCheckedChangeListener(autoActionListener);

                                app().showToast(SensorSettingAbstract.this, R.string.error_has_occurred_desc);
                            }

                        } catch (JSONException e) {
                            MLog.w(Log.getStackTraceString(e));
                        }
                        app().dismissDialog();
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        app().dismissDialog();
                        app().showToast(SensorSettingAbstract.this, R.string.error_has_occurred_desc);
                        MLog.d("Error: " + error.getMessage());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                String param = String.format(Locale.US, "uid=%s&sid=%s&sensor_id=%s&status=%s", mUID, mSID, mSensor.getID(), "off");
                MLog.i(param);
                Map<String, String> params = new HashMap<String, String>();
                params.put("p",  Utils.encrypt(param, app().encryptKey()));
                return params;
            }
        };

        app().addToRequestQueue(postRequest, "set_sensor_ipcam_status.php");
    }

    /**
     * Called from mPushCheckListener, or after a successful device alert broadcast. A non-zero
     * rcode, an unparsable body and a network error each reset the box to the opposite of
     * push_status and show an error toast.
     */
    protected void setSensorPushStatus(final boolean push_status) {

        app().showProgressDialog(SensorSettingAbstract.this, null, true);

        String url = app().serverURL() + "set_sensor_push_status.php";

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        MLog.i("set_sensor_push_status.php:" + response);
                        try {
                            JSONObject obj = new JSONObject(response.toString());

                            if (!obj.getString("rcode").equals("0")) {

                                mSNotiCheck.setOnCheckedChangeListener(null);
                                mSNotiCheck.setChecked(!push_status);
                                mSNotiCheck.setOnCheckedChangeListener(mSNotiCheckOnCheckedChangeListener);

                                app().showToast(SensorSettingAbstract.this, R.string.error_has_occurred_desc);
                            }
                        } catch (JSONException e) {
                            mSNotiCheck.setOnCheckedChangeListener(null);
                            mSNotiCheck.setChecked(!push_status);
                            mSNotiCheck.setOnCheckedChangeListener(mSNotiCheckOnCheckedChangeListener);

                            app().showToast(SensorSettingAbstract.this, R.string.error_has_occurred_desc);

                            MLog.w(Log.getStackTraceString(e));
                        }
                        app().dismissDialog();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        app().dismissDialog();

                        mSNotiCheck.setOnCheckedChangeListener(null);
                        mSNotiCheck.setChecked(!push_status);
                        mSNotiCheck.setOnCheckedChangeListener(mSNotiCheckOnCheckedChangeListener);

                        app().showToast(SensorSettingAbstract.this, R.string.error_has_occurred_desc);
                        MLog.d("Error: " + error.getMessage());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Here the type field is named sensor_type, and the flag is sent as "on" or "off".
                String param = String.format(Locale.US, "uid=%s&sid=%s&sensor_id=%s&sensor_type=%s&push_status=%s", mUID, mSID, mSensor.getID(), mSensor.getType(), push_status? "on" : "off");
                MLog.i(param);

                Map<String, String> params = new HashMap<String, String>();
                params.put("p",  Utils.encrypt(param, app().encryptKey()));
                return params;
            }
        };

        app().addToRequestQueue(postRequest, "set_sensor_push_status.php");
    }

    /**
     * Handles device alert results, alert changes made elsewhere and push events. Each branch
     * except the alert results first checks that SEID matches this sensor.
     */
    protected BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The timeout is removed first, so it cannot flip the box after a real result has
            // arrived.
            if (action.equals("com.teltevex.necon.ACTION_SENSOR_ALERT_ON")) {
                mAlertTimeOutHandler.removeCallbacks(mAlertTimeOutAction);

                String result = intent.getExtras().getString("RESULT");
                // Only RESULT "00" counts as success; any other value dismisses the dialog,
                // alerts, and unchecks the box, because turning on failed.
                if (!result.equals("00")) {
                    app().dismissDialog();

                    app().showAlert(SensorSettingAbstract.this, R.string.alert, R.string.error_has_occurred_desc);

                    mSNotiCheck.setOnCheckedChangeListener(null);
                    mSNotiCheck.setChecked(false);
                    mSNotiCheck.setOnCheckedChangeListener(mSNotiCheckOnCheckedChangeListener);
                } else {

                    // On success the progress dialog stays open; setSensorPushStatus shows its own
                    // and dismisses it when the server replies.
                    setSensorPushStatus(true);
                }
            } else if (action.equals("com.teltevex.necon.ACTION_SENSOR_ALERT_OFF")) {
                mAlertTimeOutHandler.removeCallbacks(mAlertTimeOutAction);

                String result = intent.getExtras().getString("RESULT");
                // Mirrors the "on" branch: a failed turn-off puts the box back to checked.
                if (!result.equals("00")) {
                    app().dismissDialog();

                    app().showAlert(SensorSettingAbstract.this, R.string.alert, R.string.error_has_occurred_desc);

                    mSNotiCheck.setOnCheckedChangeListener(null);
                    mSNotiCheck.setChecked(true);
                    mSNotiCheck.setOnCheckedChangeListener(mSNotiCheckOnCheckedChangeListener);
                } else {

                    setSensorPushStatus(false);
                }
            } else if (action.equals("com.teltevex.necon.ACTION_CHANGE_SENSOR_ALERT")) {
                Bundle bundle = intent.getExtras();
                String value = bundle.getString("VALUE");
                String seID = bundle.getString("SEID");
                MLog.d("seID" + seID, "VALUE:" + value);

                if (mSensor.getID().equals(seID)) {
                    if (value != null) {

                        mSNotiCheck.setOnCheckedChangeListener(null);
                        mSNotiCheck.setChecked(value.equals("on"));
                        mSNotiCheck.setOnCheckedChangeListener(mSNotiCheckOnCheckedChangeListener);
                    }
                }
            }
            else if(action.equals("com.teltevex.necon.ACTION_SENSOR_PUSH") || action.equals("1") || action.equals("11")) {
                String seID = intent.getExtras().getString("SEID");
                String value = intent.getExtras().getString("VALUE");

                if(mSensor.getID().equals(seID)) {
                    getSensorPush(value);
                }
            }
        }
    };

    /**
     * Hook for subclasses that react to live push values; empty here.
     */
    protected void getSensorPush(String value) {

    }

    /**
     * Hook for sensor-specific fields; it receives the same data object after the default and
     * auto-action fields have been applied.
     */
    protected void extensionSensorSetting(JSONObject data) {

    }

    /**
     * One camera preset from get_sensor_ipcam.php; camId and presetNum are sent back by
     * setAutoAction.
     */
    class Preset {
        public String camId;
        public String camName;
        public String presetNum;
        public String presetName;

        public Preset(String camId, String camName, String presetNum, String presetName) {
            this.camId = camId;
            this.camName = camName;
            this.presetNum = presetNum;
            this.presetName = presetName;
        }
    }
}
