/*
 * Sensor lists, pairing and deletion for a station, driven by the fragment's lifecycle. onResume
 * registers mStationReceiver for the station's broadcasts and reloads the list, and onPause undoes
 * this. Pairing and deleting each send one command through app().send and post a timeout on
 * mTimeoutHandler. Whichever comes first, the station's answer or the timeout, clears the state
 * (mPairing or mDeletingSensor), so the other one then does nothing. A successful pairing or
 * delete reloads the list, which replaces mSensors and mSensorRemotes before updateSensorView
 * runs; renaming instead goes through the server and then reloads the same way.
 */
package com.teltevex.necon.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;
import com.teltevex.necon.conn.NeconJNI;
import com.teltevex.necon.conn.VolleyQue;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.MDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the sensor and remote screens (through remocon/RemoconSensor). It keeps the station's
 * sensors from get_sensor_list.php, pairs, cancels and deletes sensors through the station
 * (NeconJNI sensorPairing, sensorPairingCancel, deleteSensor) and renames them on the server
 * (change_sensor_name.php). Every successful load ends in updateSensorView().
 */
public class Pairing extends AbstractFragment {
    /**
     * How long the station may take to report a paired sensor before pairing is cancelled.
     */
    private static final int PAIRING_TIMEOUT = 60 * 1000;
    /**
     * How long the station has to confirm a delete (10 s) before mDeleteTimeout drops the pending
     * delete and shows an error toast.
     */
    private static final int DELETE_TIMEOUT = 10 * 1000;

    /**
     * All sensors of the station, in the server's order.
     */
    protected ArrayList<Sensor> mSensors = new ArrayList<Sensor>();

    /**
     * The sensors that also appear as remote tabs (stored in the remote DB as rdid 100000+type).
     */
    protected List<Sensor> mSensorRemotes = new ArrayList<Sensor>();

    /**
     * Gets an empty message when a pairing succeeds. Screens that show their own pairing guide set
     * it to close the guide.
     */
    protected Handler successHandler;

    /**
     * True from the moment pairing() sends the command until stopPairing, onPairingResult or the
     * timeout clears it, so only one of those three acts on a given pairing.
     */
    private boolean mPairing = false;
    /**
     * Remembers whether pairing() opened the progress dialog, so the dialog is dismissed only in
     * that case and a screen's own guide is left alone.
     */
    private boolean mPairingProgress = false;
    /**
     * The sensor whose delete awaits the station's answer; null means none is pending. Only one
     * delete is tracked, so a second sendDeleteSensor replaces the first.
     */
    private Sensor mDeletingSensor;
    /**
     * Lets onPause unregister only after onResume has actually registered the receiver.
     */
    private boolean mReceiverRegistered = false;
    /**
     * Runs both timeouts on the Looper of the thread that constructed the fragment;
     * removeCallbacks is always called with a specific Runnable, so cancelling one timeout leaves
     * the other armed.
     */
    private final Handler mTimeoutHandler = new Handler();

    private final Runnable mPairingTimeout = new Runnable() {
        @Override
        public void run() {
            MLog.w("sensor pairing timed out");
            // stopPairing clears mPairing first, so a station answer arriving after the timeout is
            // ignored, and it also sends a cancel when connected.
            stopPairing();
            if (getActivity() != null) {
                app().showAlert(getActivity(), R.string.alert, R.string.models_sensor_pairing_timeout);
            }
        }
    };

    private final Runnable mDeleteTimeout = new Runnable() {
        @Override
        public void run() {
            // Clearing the pending sensor makes onDeleteResult ignore a late answer from the
            // station.
            mDeletingSensor = null;
            app().dismissDialog();
            if (getActivity() != null) {
                app().showToast(getActivity(), R.string.error_has_occurred_desc);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(NeconJNI.ACTION_SENSOR_PAIRING);
        filter.addAction(NeconJNI.ACTION_SENSOR_PAIRING_CANCEL);
        filter.addAction(NeconJNI.ACTION_SENSOR_DELETE);
        // From API 33 a receiver registered at runtime must say whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts sent from within the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mStationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mStationReceiver, filter);
        }
        mReceiverRegistered = true;

        // The list reloads on every resume, after the receiver is in place.
        loadSensors();
    }

    @Override
    public void onPause() {
        // Cancels the list request by its tag so it does not complete for a screen that has left.
        app().cancelPendingRequests(VolleyQue.GET_SENSOR_LIST);
        // Leaving the screen ends a pairing in progress.
        stopPairing();
        // A pending delete is dropped as well; if the station answers later, onDeleteResult finds
        // null and does nothing.
        mTimeoutHandler.removeCallbacks(mDeleteTimeout);
        mDeletingSensor = null;
        if (mReceiverRegistered) {
            // unregisterReceiver throws if the receiver is not registered, so the error is logged
            // instead of ending onPause.
            try {
                getActivity().unregisterReceiver(mStationReceiver);
            } catch (Exception e) {
                MLog.w(Log.getStackTraceString(e));
            }
            mReceiverRegistered = false;
        }
        super.onPause();
    }

    /**
     * Called after every successful sensor load. Subclasses build their views from mSensors and
     * mSensorRemotes here.
     */
    protected void updateSensorView() {
    }

    /**
     * Loads the sensor list. A failed request keeps the previous lists and does not call
     * updateSensorView, so the remote DB is never reconciled against a list that did not load.
     */
    protected void loadSensors() {
        String url = app().serverURL() + VolleyQue.GET_SENSOR_LIST;
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                MLog.i("get_sensor_list.php:" + response);
                // The response can arrive after the fragment has been detached; the lists then
                // stay as they were.
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response);
                    // Sensors are parsed into a new list first, so a JSONException partway through
                    // the array skips setSensors and keeps the previous lists whole.
                    ArrayList<Sensor> sensors = new ArrayList<Sensor>();
                    // Any other rcode means the station has no sensors.
                    if (json.getString("rcode").equals("0")) {
                        JSONArray array = json.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject o = array.getJSONObject(i);
                            Sensor sensor = new Sensor(o.getString("sensor_id"), o.getString("stype"),
                                    o.getString("name"), o.getString("value"));
                            // Missing keys fall back to alert "on", status "1" and battery "0",
                            // that is, a working sensor with a good battery.
                            sensor.setAlert(o.optString("alert", "on"));
                            // status "1" = working; battery "0" = good.
                            sensor.setStatus(o.optString("status", "1"));
                            sensor.setBattery(o.optString("battery", "0"));
                            sensors.add(sensor);
                        }
                    }
                    setSensors(sensors);
                } catch (JSONException e) {
                    MLog.w(Log.getStackTraceString(e));
                    // Returning here skips updateSensorView, so views are never rebuilt from a
                    // list that failed to parse.
                    return;
                }
                updateSensorView();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MLog.d("Error: " + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                String udid = app().prefs().get("udid");
                // For example, uid "u1", sid "s1" and udid "d1" give "uid=u1&sid=s1&device_id=d1",
                // which is encrypted with the app key and sent as the single parameter "p".
                String query = String.format(Locale.US, "uid=%s&sid=%s&device_id=%s", mUID, mSID, udid);
                MLog.i(query);
                Map<String, String> params = new HashMap<String, String>();
                params.put("p", Utils.encrypt(query, app().encryptKey()));
                return params;
            }
        };
        // The tag is what onPause cancels by.
        app().addToRequestQueue(request, VolleyQue.GET_SENSOR_LIST);
    }

    /**
     * Replaces both lists. The remote pads read pref REMOTE_SENSOR_<id> ("0" or missing = not
     * working), so it is written with each remote sensor's status.
     */
    private void setSensors(ArrayList<Sensor> sensors) {
        // The lists are replaced, not merged: a response whose rcode is not "0" empties both.
        mSensors.clear();
        mSensorRemotes.clear();
        for (Sensor sensor : sensors) {
            mSensors.add(sensor);
            if (isRemoteType(sensor.getType())) {
                mSensorRemotes.add(sensor);
                // The pref holds the status string itself; for example, sensor "12" with status
                // "1" stores REMOTE_SENSOR_12 = "1". Only onDeleteResult removes such a key.
                app().prefs().put("REMOTE_SENSOR_" + sensor.getID(), sensor.getStatus());
            }
        }
        MLog.i("sensors: " + mSensors.size(), "remote sensors: " + mSensorRemotes.size());
    }

    /**
     * The types RemoconSensor turns into remote tabs.
     */
    private boolean isRemoteType(String type) {
        // Nine sensor types count as remote types; any other type appears only in mSensors.
        return type.equals(Sensor.TYPE_DOOR_LOCK) || type.equals(Sensor.TYPE_SMART_PLUG)
                || type.equals(Sensor.TYPE_GAS_BREAKER) || type.equals(Sensor.TYPE_LIGHT_SWITCH_THREE_LINE)
                || type.equals(Sensor.TYPE_ZIGBEE_PET_FEEDER) || type.equals(Sensor.TYPE_SMART_DOOR_LOCK)
                || type.equals(Sensor.TYPE_CHERISH_MOTION_BED) || type.equals(Sensor.TYPE_RECLINER_SOFA)
                || type.equals(Sensor.TYPE_LIGHT_SWITCH_TWO_LINE);
    }

    /**
     * Puts the station into pairing mode behind a progress dialog (for screens without their own
     * pairing guide).
     */
    public void startPairing() {
        pairing(true);
    }

    /**
     * Puts the station into pairing mode while the caller's guide stays on screen.
     */
    public void startPairing2() {
        pairing(false);
    }

    private void pairing(boolean showProgress) {
        // When not connected, no flag or timer is set: a reconnect is started and the user is told
        // that the connection failed.
        if (!app().isConnected()) {
            app().connectNecon(getActivity());
            app().showToast(getActivity(), R.string.connect_fail);
            return;
        }
        mPairing = true;
        mPairingProgress = showProgress;
        if (showProgress) {
            app().showProgressDialog(getActivity(), getString(R.string.models_sensor_pairing_wait), true);
        }
        // Removing before posting keeps a single timer, so calling pairing again restarts the 60 s
        // wait.
        mTimeoutHandler.removeCallbacks(mPairingTimeout);
        mTimeoutHandler.postDelayed(mPairingTimeout, PAIRING_TIMEOUT);
        // The answer arrives as an ACTION_SENSOR_PAIRING broadcast and is handled in
        // onPairingResult.
        app().send(app().neconJNI().sensorPairing(mUID));
    }

    /**
     * Takes the station out of pairing mode. Does nothing when no pairing is running.
     */
    public void stopPairing() {
        // This guard makes repeated calls harmless; onPause calls it on every pause.
        if (!mPairing) {
            return;
        }
        mPairing = false;
        mTimeoutHandler.removeCallbacks(mPairingTimeout);
        if (mPairingProgress) {
            app().dismissDialog();
        }
        // The cancel command is sent only while connected; otherwise just the local state and
        // dialog are cleared.
        if (app().isConnected()) {
            app().send(app().neconJNI().sensorPairingCancel());
        }
    }

    private void onPairingResult(String result) {
        // An answer after a cancel or timeout is ignored.
        if (!mPairing) {
            return;
        }
        // The flag and timer are cleared before reacting, so the timeout cannot also fire for this
        // pairing.
        mPairing = false;
        mTimeoutHandler.removeCallbacks(mPairingTimeout);
        if (mPairingProgress) {
            app().dismissDialog();
        }
        // Success notifies successHandler and reloads the list so the new sensor appears through
        // updateSensorView. Two known failure codes get their own alerts; any other value,
        // including a null result, gets the generic error.
        if (NeconJNI.RESULT_SUCCESS.equals(result)) {
            if (successHandler != null) {
                successHandler.sendEmptyMessage(0);
            }
            app().showToast(getActivity(), R.string.models_sensor_pairing_success);
            loadSensors();
        } else if (NeconJNI.RESULT_SENSOR_CONNECT_OTHER.equals(result)) {
            app().showAlert(getActivity(), R.string.alert, R.string.models_sensor_connected_other);
        } else if (NeconJNI.RESULT_SENSOR_BUYER_MISS_MATCH.equals(result)) {
            app().showAlert(getActivity(), R.string.alert, R.string.sensor_pairing_miss_match);
        } else {
            app().showAlert(getActivity(), R.string.alert, R.string.error_has_occurred_desc);
        }
    }

    /**
     * Asks for confirmation, then removes the sensor from the station. The list is reloaded when
     * the station confirms.
     */
    protected void deleteSensor(final Sensor sensor) {
        String description = String.format(Locale.US, getString(R.string.models_delete_sensor_desc), sensor.getName());
        new MDialog(getActivity()).setTitle(getString(R.string.delete)).setDescription(description)
                .setOnClickOk(new MDialog.IMDialogListener() {
                    @Override
                    public void onClickOk() {
                        sendDeleteSensor(sensor);
                    }
                }).show();
    }

    private void sendDeleteSensor(Sensor sensor) {
        if (!app().isConnected()) {
            app().connectNecon(getActivity());
            app().showToast(getActivity(), R.string.connect_fail);
            return;
        }
        // The sensor is kept so that the answer, which carries only a result, can be matched to
        // it.
        mDeletingSensor = sensor;
        app().showProgressDialog(getActivity(), null, false);
        mTimeoutHandler.removeCallbacks(mDeleteTimeout);
        // Restarts the 10 s wait even if an earlier delete was still pending.
        mTimeoutHandler.postDelayed(mDeleteTimeout, DELETE_TIMEOUT);
        app().send(app().neconJNI().deleteSensor(mUID, sensor.getID()));
    }

    private void onDeleteResult(String result) {
        if (mDeletingSensor == null) {
            return;
        }
        Sensor sensor = mDeletingSensor;
        mDeletingSensor = null;
        mTimeoutHandler.removeCallbacks(mDeleteTimeout);
        app().dismissDialog();
        if (NeconJNI.RESULT_SUCCESS.equals(result)) {
            // The remote pad's status pref is dropped only when the station confirms the delete.
            app().prefs().prefsRemove("REMOTE_SENSOR_" + sensor.getID());
            loadSensors();
        } else {
            app().showAlert(getActivity(), R.string.alert, R.string.error_has_occurred_desc);
        }
    }

    /**
     * Renames the sensor on the server and reloads the list, which also renames its remote tab.
     */
    protected void changeSensorName(final Sensor sensor, final String name) {
        // A null, empty or whitespace-only name is rejected before any request is made.
        if (name == null || name.trim().isEmpty()) {
            app().showAlert(getActivity(), R.string.alert, R.string.input_sensor_name);
            return;
        }
        app().showProgressDialog(getActivity(), null, true);
        String url = app().serverURL() + VolleyQue.CHANGE_SENSOR_NAME;
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                MLog.i("change_sensor_name.php:" + response);
                // The dialog is dismissed first in both listeners, even when the fragment has been
                // detached.
                app().dismissDialog();
                if (getActivity() == null) {
                    return;
                }
                try {
                    String rcode = new JSONObject(response).getString("rcode");
                    if (rcode.equals("0")) {
                        // The local object is renamed at once; the reload that follows then
                        // replaces it with the server's copy.
                        sensor.setName(name);
                        loadSensors();
                    } else if (rcode.equals("1")) {
                        app().showToast(getActivity(), R.string.sensor_is_not_registered);
                    } else if (rcode.equals("2")) {
                        app().showToast(getActivity(), R.string.administrator_only);
                    } else {
                        app().showToast(getActivity(), R.string.error_has_occurred_desc);
                    }
                } catch (JSONException e) {
                    MLog.w(Log.getStackTraceString(e));
                    app().showToast(getActivity(), R.string.error_has_occurred_desc);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app().dismissDialog();
                if (getActivity() != null) {
                    app().showToast(getActivity(), R.string.failed_to_connect_to_server);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // For example, uid "u1", sid "s1", sensor "12" and name "Hall" give
                // "uid=u1&sid=s1&sensor_id=12&name=Hall" before encryption.
                String query = String.format(Locale.US, "uid=%s&sid=%s&sensor_id=%s&name=%s", mUID, mSID, sensor.getID(), name);
                MLog.i(query);
                Map<String, String> params = new HashMap<String, String>();
                params.put("p", Utils.encrypt(query, app().encryptKey()));
                return params;
            }
        };
        app().addToRequestQueue(request, VolleyQue.CHANGE_SENSOR_NAME);
    }

    private final BroadcastReceiver mStationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null) {
                return;
            }
            String action = intent.getAction();
            // The result is null when the extra is absent, which the handlers treat as a failure.
            String result = intent.getStringExtra(NeconJNI.CALLBACK_RESULT);
            MLog.i(action, "RESULT:" + result);
            // Only pairing and delete answers are dispatched; any other registered action reaches
            // just the log line above.
            if (NeconJNI.ACTION_SENSOR_PAIRING.equals(action)) {
                onPairingResult(result);
            } else if (NeconJNI.ACTION_SENSOR_DELETE.equals(action)) {
                onDeleteResult(result);
            }
        }
    };
}
