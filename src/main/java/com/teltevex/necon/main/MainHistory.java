/*
 * Shows a paged list of sensor activity records for one chosen month and a chosen set of sensors.
 * When the view is created it fetches the registered sensors, builds a checkbox list from them and
 * then requests the first page of history. Each later page is requested when the list is scrolled
 * to the bottom, until the server reports the end. Choosing sensors or a month clears the list,
 * resets paging and fetches again. Both requests send an encrypted query string as one POST field,
 * and the history request matches checkbox items to sensors by their shared index.
 */
package com.teltevex.necon.main;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;
import com.teltevex.necon.sensor.Sensor;
import com.teltevex.necon.sensor.SensorManager;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.MDialogCheckboxList;
import com.teltevex.necon.views.MDialogCheckboxListAdapter;
import com.teltevex.necon.views.MDialogCheckboxListItem;
import com.teltevex.necon.views.MDialogList;
import com.teltevex.necon.views.MDialogListAdapter;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainHistory extends AbstractFragment implements AbsListView.OnScrollListener, MDialogCheckboxList.IMDialogCheckboxListListener, MDialogList.IMDialogListListener {
    /**
     * Reference to this fragment for use inside the anonymous click listeners, where "this" is the
     * listener; it is passed to the dialogs as their callback.
     */
    private MainHistory mSelf;
    private ListView mList;
    /**
     * Rows of the list, shared with mAdapter, which was built on this same list object; pages are
     * appended here and it is cleared whenever paging restarts.
     */
    private ArrayList<Sensor> mHistory;
    private HistoryAdapter mAdapter;
    /**
     * Registered sensors in server order; index i here must match checkbox item i in
     * mSensorSelected.
     */
    private ArrayList<Sensor> mSensors;
    /**
     * Item count at which the last load-more was triggered, so repeated onScroll calls at the same
     * bottom position do not send duplicate requests; reset to 0 with the list.
     */
    private int mListLast;
    /**
     * Taken from the server's "isend" flag, and only when a page contained records.
     */
    private boolean mIsLastPage = false;
    private int mPageSize = 10;
    /**
     * One-based page number sent with each history request; incremented by onScroll and reset to 1
     * on every new query.
     */
    private int mPage = 1;

    private Button mSensorSelectButton;
    private Button mDateSelectButton;

    private SensorManager mSensorManager;

    /**
     * Checkbox state per sensor, index-aligned with mSensors; replaced by the dialog's list on OK.
     */
    private ArrayList<MDialogCheckboxListItem> mSensorSelected;
    private MDialogCheckboxListAdapter mSensorCheckedAdapter;

    /**
     * Month filter as four-digit year followed by two-digit month, sent as the "date" parameter.
     */
    private String mSelectedDate;
    private MDialogCheckboxList mSensorDialog;
    private MDialogList mDateDialog;

    /**
     * Re-enables both buttons 500 ms after a dialog is opened.
     */
    private TimerHandler mTimerHandler;

    /**
     * Holds the fragment through a weak reference, so a pending delayed message does not keep the
     * fragment reachable.
     */
    private static class TimerHandler extends Handler {
        private final WeakReference<MainHistory> mThis;

        public TimerHandler(MainHistory aThis) {
            mThis = new WeakReference<MainHistory>(aThis);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the fragment has already been collected, the message is dropped.
            MainHistory thiz = mThis.get();
            if (thiz != null) {
                thiz.updateButtonsEnable();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSelf = this;
        mHistory = new ArrayList<Sensor>();
        mSensors = new ArrayList<Sensor>();

        // US locale keeps the digits ASCII, so the value can later be parsed and sent as-is; the
        // default filter is the current month.
        SimpleDateFormat simpleDateFormatTime = new SimpleDateFormat("yyyyMM", Locale.US);
        mSelectedDate = simpleDateFormatTime.format(Calendar.getInstance().getTime());

        mSensorManager = SensorManager.getInstance(getActivity());
        // Created here rather than in onCreateView so the button click handlers always have it.
        mTimerHandler = new TimerHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.history, container, false);

        mList = (ListView) v.findViewById(R.id.sensor_history_list2);
        mList.setOnScrollListener(this);
        // The adapter wraps mHistory directly, so appending to or clearing mHistory and then
        // calling notifyDataSetChanged refreshes the rows.
        mAdapter = new HistoryAdapter(getActivity(), R.layout.history_list_row, mHistory);
        mList.setAdapter(mAdapter);

        /***************************************************************************
         * 이력화면 센서 선택 버튼 클릭 이벤트
         **************************************************************************/
        mSensorSelectButton = (Button) v.findViewById(R.id.history_btn_sensor);
        mSensorSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mSensors is empty until the sensor list has loaded with at least one entry, and
                // mSensorCheckedAdapter exists only from that point on, so the dialog is shown
                // only in that case.
                if (mSensors.size() > 0) {
                    try {
                        // Disables both buttons so a second tap cannot open another dialog;
                        // removing pending messages first restarts the 500 ms window instead of
                        // stacking re-enables.
                        mSensorSelectButton.setEnabled(false);
                        mDateSelectButton.setEnabled(false);
                        mTimerHandler.removeMessages(0);
                        mTimerHandler.sendEmptyMessageDelayed(0, 500);

                        // Refreshes the shared adapter so the dialog shows the current checked
                        // state.
                        mSensorCheckedAdapter.notifyDataSetChanged();

                        String title = getString(R.string.sensor);
                        MDialogCheckboxList dialog = mSensorDialog = new MDialogCheckboxList(getActivity());
                        // The OK result goes to onClickOk through mSelf.
                        dialog.setTitle(title).setAdapter(mSensorCheckedAdapter).setOK(getString(R.string.ok)).setOnClickOK(mSelf).show();
                    } catch (Exception e) {
                        // Failures are only logged; the buttons are still re-enabled by the timer
                        // message already queued.
                        MLog.w(Log.getStackTraceString(e));
                    }

                } else {
                    app().showAlert(getActivity(), R.string.alert, R.string.sensor_is_not_registered);
                }
            }
        });

        /***************************************************************************
         * 이력화면 날짜선택 버튼 클릭 이벤트
         **************************************************************************/
        mDateSelectButton = (Button) v.findViewById(R.id.history_btn_date);
        mDateSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSensors.size() > 0) {
                    ArrayList<String> data = new ArrayList<String>();
                    // Builds six labels: the current month, marked as this month, then the five
                    // months before it. For example, if the current month is 2, the labels are
                    // months 2, 1, 12, 11, 10 and 9, and the last four fall in the previous year.
                    int year = Integer.parseInt(getYear());
                    int month = Integer.parseInt(getMonth());
                    String dateStr = year + " . " + String.format(Locale.US, "%02d", month) + " (" + getString(R.string.this_month) + ")";
                    data.add(dateStr);
                    // A label's position equals the number of months back from now, which
                    // onSelectedItem relies on when it rebuilds the date from the index.
                    for (int i = 5; i > 0; i--) {
                        month--;
                        // Month 0 wraps to December of the previous year.
                        if (month == 0) {
                            month = 12;
                            year--;
                        }
                        dateStr = year + " . " + String.format(Locale.US, "%02d", month);
                        data.add(dateStr);
                    }
                    MDialogListAdapter dialog2Adapter = new MDialogListAdapter(getActivity(), data);
                    String title = getString(R.string.select_month);
                    // Same double-tap guard as the sensor button.
                    mSensorSelectButton.setEnabled(false);
                    mDateSelectButton.setEnabled(false);
                    mTimerHandler.removeMessages(0);
                    mTimerHandler.sendEmptyMessageDelayed(0, 500);

                    (mDateDialog = new MDialogList(getActivity())).setTitle(title).setAdapter(dialog2Adapter).setMSelectedListener(mSelf).show();

                } else {
                    app().showAlert(getActivity(), R.string.alert, R.string.sensor_is_not_registered);
                }
            }
        });
        /***************************************************************************
         * 탭 바 아이콘
         **************************************************************************/
        getActivity().getActionBar().setIcon(R.drawable.gnb_icon_history_on);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs each time the view is recreated, so paging restarts and the sensor list is fetched
        // again; that response in turn triggers the history request.
        mPage = 1;
        mListLast = 0;
        mHistory.clear();
        getSensorsList();
    }

    @Override
    public void onPause() {
        // Cancels by the same tags used in addToRequestQueue, so no response is handled while the
        // fragment is paused.
        app().cancelPendingRequests("get_sensor_list.php");
        app().cancelPendingRequests("get_sensor_history.php");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The dialogs are created in click handlers and may still be showing.
        if (mSensorDialog != null) mSensorDialog.dismiss();
        if (mDateDialog != null) mDateDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Current year as four digits; parsed with Integer.parseInt by the callers.
     */
    private String getYear() {
        SimpleDateFormat simpleDateFormatTime = new SimpleDateFormat("yyyy", Locale.US);
        return simpleDateFormatTime.format(Calendar.getInstance().getTime());
    }

    /**
     * Current month as two digits, "01" to "12"; Integer.parseInt turns "03" into 3.
     */
    private String getMonth() {
        SimpleDateFormat simpleDateFormatTime = new SimpleDateFormat("MM", Locale.US);
        return simpleDateFormatTime.format(Calendar.getInstance().getTime());
    }

    /**
     * Maps a sensor type, and for some types its value, to a row icon. A station uses one icon for
     * "on" and another for everything else. A gas breaker shows the open icon only for
     * GAS_OPEN_BY_OFFLINE. A light switch shows the on icon for VALUE_ON and
     * LIGHT_SWITCH_VALUE_ALL_ON and the off icon for anything else. Unlisted types get the door
     * icon. type, and value for the types that read it, must be non-null because equals is called
     * on them.
     */
    public int getSensorTypeIcon(String type, String value) {
        if (type.equals(Sensor.TYPE_STATION)) {
            return value.equals("on") ? R.drawable.se_his_s_icon : R.drawable.se_his_sc_icon;
        } else if (type.equals(Sensor.TYPE_MOTION) || type.equals(Sensor.TYPE_HASTECH_MOTION)) {
            return R.drawable.se_his_m_icon;
        } else if (type.equals(Sensor.TYPE_DOOR) || type.equals(Sensor.TYPE_HASTECH_DOOR)) {
            return R.drawable.se_his_d_icon;
        } else if (type.equals(Sensor.TYPE_FIRE)) {
            return R.drawable.se_his_f_icon;
        } else if (type.equals(Sensor.TYPE_TEMP)) {
            return R.drawable.se_his_t_icon;
        } else if (type.equals(Sensor.TYPE_GAS_BREAKER)) {
            if (value.equals(Sensor.GAS_OPEN_BY_OFFLINE)) {
                return R.drawable.se_his_gas_open_icon;
            } else {
                return R.drawable.se_his_gas_close_icon;
            }
        } else if (type.equals(Sensor.TYPE_LIGHT_SWITCH_THREE_LINE) || type.equals(Sensor.TYPE_LIGHT_SWITCH_TWO_LINE)) {
            if (value.equals(Sensor.VALUE_ON)) {
                return R.drawable.se_his_light_icon_on;
            } else if (value.equals(Sensor.VALUE_OFF)) {
                return R.drawable.se_his_light_icon_off;
            } else if (value.equals(Sensor.LIGHT_SWITCH_VALUE_ALL_OFF)) {
                return R.drawable.se_his_light_icon_off;
            } else if (value.equals(Sensor.LIGHT_SWITCH_VALUE_ALL_ON)) {
                return R.drawable.se_his_light_icon_on;
            } else {
                return R.drawable.se_his_light_icon_off;
            }
        } else if (type.equals(Sensor.TYPE_ZIGBEE_PET_FEEDER)) {
            return R.drawable.se_his_pet_icon;
        } else if (type.equals(Sensor.TYPE_CHERISH_MOTION_BED)) {
            return R.drawable.se_his_motion_bed_icon;
        } else if (type.equals(Sensor.TYPE_RECLINER_SOFA)) {
            return R.drawable.se_his_sofa_icon;
        } else if (type.equals(Sensor.TYPE_SMART_DOOR_LOCK)) {
            return R.drawable.se_his_doorlock_icon;
        } else {
            return R.drawable.se_his_d_icon;
        }

    }

    /**
     * Picks the small bullet image per type. Pet feeder and motion bed reuse the door bullet, and
     * every other unlisted type, station included, gets the fire bullet.
     */
    public int getSensorTypeBullet(String type) {
        if (type.equals(Sensor.TYPE_MOTION) || type.equals(Sensor.TYPE_HASTECH_MOTION)) {
            return R.drawable.se_his_bullet_m;
        } else if (type.equals(Sensor.TYPE_DOOR) || type.equals(Sensor.TYPE_HASTECH_DOOR)) {
            return R.drawable.se_his_bullet_d;
        } else if (type.equals(Sensor.TYPE_FIRE)) {
            return R.drawable.se_his_bullet_f;
        } else if (type.equals(Sensor.TYPE_TEMP)) {
            return R.drawable.se_his_bullet_t;
        } else if (type.equals(Sensor.TYPE_ZIGBEE_PET_FEEDER)) {
            return R.drawable.se_his_bullet_d;
        } else if (type.equals(Sensor.TYPE_CHERISH_MOTION_BED)) {
            return R.drawable.se_his_bullet_d;
        } else {
            return R.drawable.se_his_bullet_f;
        }

    }

    /**
     * Shows a progress dialog and posts to get_sensor_list.php. On rcode "0" with data, it
     * rebuilds mSensors and mSensorSelected in the same order, creates the checkbox adapter,
     * closes the dialog and chains into getSensorsHistory. Empty data or another rcode closes the
     * dialog and shows the not-registered alert.
     */
    private void getSensorsList() {
        /***************************************************************************
         * 로딩 팝업 노출
         **************************************************************************/
        app().showProgressDialog(getActivity(), R.string.getting_sensor_info, true);

        /***************************************************************************
         * 등록된 센서 조회
         **************************************************************************/
        String URL = app().serverURL() + "get_sensor_list.php";
        StringRequest request = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                MLog.d(response);
                try {
                    JSONObject jObj = new JSONObject(response.toString());
                    if (jObj.getString("rcode").equals("0")) {
                        // mSensors is cleared for any rcode "0", but mSensorSelected and the
                        // checkbox adapter are replaced only when data is non-empty.
                        mSensors.clear();
                        JSONArray array = jObj.getJSONArray("data");
                        int length = array.length();
                        if (length > 0) {
                            mSensorSelected = new ArrayList<MDialogCheckboxListItem>();
                            for (int i = 0; i < length; i++) {
                                JSONObject object = array.getJSONObject(i);
                                String sid = object.getString("sensor_id");
                                String name = object.getString("name");
                                String type = object.getString("stype");
                                String value = object.getString("value");
                                String alert = object.getString("alert");

                                MLog.d("name=" + name, "sid=" + sid, "type=" + type, "value=" + value, "alert=" + alert);

                                Sensor sensor = new Sensor(sid, type, name, value);
                                sensor.setAlert(alert);

                                // The checkbox label is the sensor name, and every sensor starts
                                // checked except temperature sensors.
                                MDialogCheckboxListItem item = new MDialogCheckboxListItem(sensor.getName(), !sensor.getType().equals(Sensor.TYPE_TEMP));
                                mSensorSelected.add(item);
                                mSensors.add(sensor);
                            }
                            mSensorCheckedAdapter = new MDialogCheckboxListAdapter(getActivity(), mSensorSelected);
                            app().dismissDialog();
                            // getSensorsHistory opens its own progress dialog, so this one is
                            // closed first.
                            getSensorsHistory();
                        } else {
                            /***************************************************************************
                             * 로딩 팝업 닫음
                             **************************************************************************/
                            app().dismissDialog();
                            app().showAlert(getActivity(), R.string.alert, R.string.sensor_is_not_registered);
                        }
                    } else {
                        /***************************************************************************
                         * 로딩 팝업 닫음
                         **************************************************************************/
                        app().dismissDialog();
                        app().showAlert(getActivity(), R.string.alert, R.string.sensor_is_not_registered);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MLog.d("Error: " + error.getMessage());
                // On a network error the loading dialog is closed and nothing else is shown.
                app().dismissDialog();
            }
        }) {
            /**
             * Encrypted request parameters
             */
            @Override
            protected Map<String, String> getParams() {
                String udid = app().prefs().get("udid");
                // Joins mUID, mSID and the stored device id into one query string, encrypts it
                // with the app key and sends it as the single field "p".
                String params = String.format(Locale.US, "uid=%s&sid=%s&device_id=%s", mUID, mSID, udid);
                MLog.i(params);
                Map<String, String> postParams = new HashMap<String, String>();
                postParams.put("p", Utils.encrypt(params, app().encryptKey()));
                return postParams;

            }

        };
        // This tag is what onPause cancels by.
        app().addToRequestQueue(request, "get_sensor_list.php");
    }

    /**
     * Fetches the page mPage of history for the checked sensors and mSelectedDate, and appends its
     * records to mHistory without clearing, so callers that start a new query must clear the list
     * and reset mPage first.
     */
    private void getSensorsHistory() {

        /***************************************************************************
         * 로딩 팝업 노출
         **************************************************************************/
        app().showProgressDialog(getActivity(), R.string.is_loading, true);

        /***************************************************************************
         * 센서 활동 이력 조회
         **************************************************************************/
        String URL = app().serverURL() + "get_sensor_history.php";
        StringRequest request = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                MLog.i(response);
                try {
                    JSONObject jObj = new JSONObject(response.toString());
                    if (jObj.getString("rcode").equals("0")) {
                        JSONArray array = jObj.getJSONArray("data");
                        int length = array.length();
                        if (length > 0) {
                            for (int i = 0; i < length; i++) {
                                JSONObject object = array.getJSONObject(i);
                                String stype = object.getString("stype");
                                String status = object.getString("status");
                                String name = object.getString("name");
                                String uname = object.getString("uname");
                                String created = object.getString("created");
                                String isSchedule = object.getString("is_schedule");

                                // Records carry no sensor id; the server's "status" is stored as
                                // the value used for the icon and the message text.
                                Sensor history = new Sensor("", stype, name, status);
                                history.setCreated(created);
                                history.setUname(uname);
                                history.setIsSchedule(isSchedule);
                                mHistory.add(history);
                            }
                            // If a page comes back empty, this is not read and mIsLastPage keeps
                            // its earlier value.
                            mIsLastPage = jObj.getBoolean("isend");
                        }
                    } else {
                        // Any other rcode shows the no-history alert, and the list is still
                        // refreshed below.
                        app().showAlert(getActivity(), R.string.alert, R.string.history_does_not_exist);
                    }
                    // Called even when nothing was added, so a list cleared before the request
                    // appears empty.
                    mAdapter.notifyDataSetChanged();
                    app().dismissDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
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
                // Builds a comma-separated id list of checked sensors, reading the id from
                // mSensors at the same index as the checked item. For example, with three sensors
                // where items 0 and 2 are checked, the result is the first and third ids joined by
                // one comma. If nothing is checked, the parameter is empty.
                StringBuilder sb = new StringBuilder();
                String sensorID;
                int size = mSensorSelected.size();
                boolean first = true;
                for (int i = 0; i < size; i++) {
                    if (mSensorSelected.get(i).getChecked()) {
                        if (!first) {
                            sb.append(",");
                        }
                        first = false;

                        sensorID = mSensors.get(i).getID();
                        sb.append(sensorID);
                    }
                }
                // %d fills psize and page; the string is encrypted like the sensor list request.
                String params = String.format(Locale.US, "sid=%s&sensor_id=%s&uid=%s&date=%s&psize=%d&page=%d", mSID, sb.toString(), mUID, mSelectedDate, mPageSize, mPage);
                MLog.i(params);
                Map<String, String> postParams = new HashMap<String, String>();
                postParams.put("p", Utils.encrypt(params, app().encryptKey()));
                return postParams;

            }

        };
        // This tag is what onPause cancels by.
        app().addToRequestQueue(request, "get_sensor_history.php");
    }

    /**
     * 히스토리 리스트뷰 아답터
     */
    public class HistoryAdapter extends ArrayAdapter<Sensor> {

        private int layout;
        private LayoutInflater inflater;

        /**
         * Keeps the inflater and row layout for getView.
         */
        public HistoryAdapter(Context context, int resource, ArrayList<Sensor> objects) {
            super(context, resource, objects);
            inflater = LayoutInflater.from(context);
            layout = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Uses the ViewHolder pattern: a row view passed back for reuse already carries its
            // child views in its tag.
            ViewHolder holder = null;

            if (convertView == null) {
                // A new row is inflated, and its child views are looked up once and stored as the
                // tag.
                convertView = inflater.inflate(layout, parent, false);
                holder = new ViewHolder();
                holder.header = (TextView) convertView.findViewById(R.id.sensor_history_list_row_header_date);
                holder.bullet = (ImageView) convertView.findViewById(R.id.sensor_history_list_row_bullet);
                holder.icon = (ImageView) convertView.findViewById(R.id.sensor_history_list_row_icon);
                holder.name = (TextView) convertView.findViewById(R.id.sensor_history_row_module_name);
                holder.created = (TextView) convertView.findViewById(R.id.sensor_history_row_module_date);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Reads mHistory directly; it is the same list the adapter was built on.
            String name = mHistory.get(position).getName();
            String stype = mHistory.get(position).getType();
            String value = mHistory.get(position).getValue();
            String uname = mHistory.get(position).getUname();
            String isSchedule = mHistory.get(position).getIsSchedule();
            // The timestamp is converted to local time, and its first 10 characters are taken as
            // the day.
            String created = Utils.changeUtcToLocal(mHistory.get(position).getCreated());
            // Row 0 has no previous record, so prevCreated keeps this fixed eleven-character
            // string, long enough for substring(0, 10).
            String prevCreated = "00000000000";
            if (position != 0) {
                prevCreated = Utils.changeUtcToLocal(mHistory.get(position - 1).getCreated());
            }

            // The date header is shown only when this row's day differs from the previous row's
            // day, grouping consecutive records under one header; both strings must have at least
            // 10 characters.
            if (created.substring(0, 10).equals(prevCreated.substring(0, 10))) {
                holder.header.setVisibility(View.GONE);
            } else {
                holder.header.setVisibility(View.VISIBLE);
                holder.header.setText(created.substring(0, 10));
            }
            holder.bullet.setImageResource(getSensorTypeBullet(stype));
            holder.icon.setImageResource(getSensorTypeIcon(stype, value));
            MLog.w("@@@@@@ " + value);
            String messageActivity = "";
            // Chooses the message builder by type. Door lock and smart door lock share a builder,
            // and unlisted types use the default. The light switch call passes value before uname,
            // unlike the others.
            if (stype.equals(Sensor.TYPE_STATION)) {
                messageActivity = mSensorManager.getMessageStation(name, uname, value);
            } else if (stype.equals(Sensor.TYPE_MOTION) || stype.equals(Sensor.TYPE_HASTECH_MOTION)) {
                messageActivity = mSensorManager.getMessageMotionSensor(name, uname, value);
            } else if (stype.equals(Sensor.TYPE_DOOR) || stype.equals(Sensor.TYPE_HASTECH_DOOR)) {
                messageActivity = mSensorManager.getMessageDoorSensor(name, uname, value);
            } else if (stype.equals(Sensor.TYPE_FIRE)) {
                messageActivity = mSensorManager.getMessageFireSensor(name, uname, value);
            } else if (stype.equals(Sensor.TYPE_TEMP)) {
                messageActivity = mSensorManager.getMessageTempSensor(name, uname, value);
            } else if (stype.equals(Sensor.TYPE_SMART_PLUG)) {
                messageActivity = mSensorManager.getMessageSmartPlugSensor(name, uname, value);
            } else if (stype.equals(Sensor.TYPE_GAS_BREAKER)) {
                messageActivity = mSensorManager.getMessageGasCircuitBreakerSensor(name, uname, value);
            } else if (stype.equals(Sensor.TYPE_LIGHT_SWITCH_THREE_LINE) || stype.equals(Sensor.TYPE_LIGHT_SWITCH_TWO_LINE)) {
                messageActivity = mSensorManager.getMessageLightSwitch(name, value, uname, isSchedule);
            } else if (stype.equals(Sensor.TYPE_ZIGBEE_PET_FEEDER)) {
                messageActivity = mSensorManager.getMessagePetFeeder(name, uname, value);
            } else if (stype.equals(Sensor.TYPE_CHERISH_MOTION_BED)) {
                messageActivity = mSensorManager.getMessageMotionBed(name, uname, value);
            } else if (stype.equals(Sensor.TYPE_RECLINER_SOFA)) {
                messageActivity = mSensorManager.getMessageReclinerSofa(name, uname, value);
            } else if (stype.equals(Sensor.TYPE_DOOR_LOCK)) {
                messageActivity = mSensorManager.getMessageDoorLookSensor(name, uname, value);
            } else if (stype.equals(Sensor.TYPE_SMART_DOOR_LOCK)) {
                messageActivity = mSensorManager.getMessageDoorLookSensor(name, uname, value);
            } else {
                messageActivity = mSensorManager.getMessageDefault(name, uname, value);
            }
            MLog.d("@@@@@@@@@@@@@@@@@@@@@@", name, value, uname);

            // The name field shows the built activity message, not just the sensor name.
            holder.name.setText(messageActivity);
            holder.created.setText(created);

            return convertView;
        }

        /**
         * Caches a row's child views so recycled rows skip findViewById.
         */
        class ViewHolder {
            public TextView header = null;
            public ImageView bullet = null;
            public ImageView icon = null;
            public TextView name = null;
            public TextView created = null;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * firstVisibleItem + visibleItemCount equals totalItemCount when the last row is visible. For
     * example, 5 + 5 against 10 rows triggers once and records 10 in mListLast; further calls at
     * 10 do nothing until a new page makes the total 20. With an empty list, 0 + 0 equals 0 but
     * matches mListLast's 0, so nothing is sent. A first page short enough to fit on screen
     * triggers the next page right away.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int lastItem = firstVisibleItem + visibleItemCount;
        if (lastItem == totalItemCount) {
            if (mListLast != lastItem) {
                mListLast = lastItem;
                if (!mIsLastPage) {
                    MLog.i("다음 페이지 로드!!!");
                    mPage++;
                    getSensorsHistory();
                } else {
                    // After the last page this toast appears once per new bottom position.
                    app().showToast(getActivity(), R.string.history_last_page);
                }
            }

        }
    }

    /**
     * Uses the dialog's checkbox list as the new selection, then restarts paging and reloads
     * history from page 1.
     */
    @Override
    public void onClickOk(ArrayList<MDialogCheckboxListItem> datas) {
        mSensorSelected = datas;

        mPage = 1;
        mListLast = 0;
        mHistory.clear();
        getSensorsHistory();
    }

    @Override
    public void onClickItem(int index) {

    }

    @Override
    public void onClickCancel() {

    }

    /**
     * index is the number of months back from the current month, matching the label order built in
     * the date button handler. For example, if the current month is 1 of year Y and index is 2,
     * the loop steps to 12 of Y-1 and then 11, so the button shows "Y-1 . 11" and mSelectedDate
     * becomes Y-1 followed by "11".
     */
    @Override
    public void onSelectedItem(View v, int index, String msg) {
        int year = Integer.parseInt(getYear());
        int month = Integer.parseInt(getMonth());
        for (int i = 0; i < index; i++) {
            month--;
            if (month == 0) {
                year--;
                month = 12;
            }
        }
        mDateSelectButton.setText(year + " . " + String.format(Locale.US, "%02d", month));
        // Same four-digit-year plus two-digit-month format as set in onCreate.
        mSelectedDate = String.valueOf(year) + String.valueOf(String.format(Locale.US, "%02d", month));

        MLog.d("Position:" + index, "selectedDate:" + mSelectedDate);

        // A new month starts a new query, so paging and the list are reset before fetching.
        mPage = 1;
        mListLast = 0;
        mHistory.clear();
        getSensorsHistory();

    }

    /**
     * Called from TimerHandler on the thread that owns the handler, which is the thread that
     * created it in onCreate.
     */
    public void updateButtonsEnable() {
        mSensorSelectButton.setEnabled(true);
        mDateSelectButton.setEnabled(true);
    }

}
