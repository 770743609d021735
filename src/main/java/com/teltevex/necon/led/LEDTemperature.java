/*
 * Fragment that shows the lamp's temperature sensors in a list and a dial for the selected one. On
 * resume it posts to the server for the sensor list, refills the list, checks the active sensor,
 * turns the dial to its temperature and sends that sensor's colour to the lamp. Tapping a row asks
 * the server to make that sensor active and then updates the dial and lamp the same way. Requests
 * carry the session ids encrypted in one parameter, show a progress dialog, and are cancelled by
 * tag on pause. mTempItem is shared by the responses, the tap handler and the adapter.
 */
package com.teltevex.necon.led;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.util.colorpicker.ColorPickerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LEDTemperature extends AbstractFragment {

    private TextView mTemp;
    private ImageView mCursor;
    private ArrayList<LEDTemperatureItem> mTempItem;
    private ListView mListView;
    private TempItemAdapter mListAdapter;

    /**
     * Angle in degrees where the last dial animation ended; the first animation starts from -150.
     */
    private int mPrevAngle = -150;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTempItem = new ArrayList<>();

        View view = inflater.inflate(R.layout.led_temperature, container, false);

        mCursor = (ImageView) view.findViewById(R.id.led_temp_cursor);
        mTemp = (TextView) view.findViewById(R.id.led_temp);

        mListView = (ListView) view.findViewById(R.id.led_temp_list);
        mListView.setSoundEffectsEnabled(true);
        // A tap selects that sensor on the server only while the lamp is connected; otherwise it
        // starts a connection and the tap is not repeated afterwards.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (app().isConnected())
                    setLampTemp(position);
                else
                    app().connectNecon(getActivity());
            }
        });

        // The adapter wraps mTempItem itself, so the list refilled in getLampTemp appears after
        // notifyDataSetChanged.
        mListAdapter = new TempItemAdapter(getActivity(), mTempItem);
        mListView.setAdapter(mListAdapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sensors are reloaded each time the fragment resumes.
        getLampTemp();
    }

    @Override
    public void onPause() {
        // Uses the same tags the requests are queued with in getLampTemp and setLampTemp.
        app().cancelPendingRequests("get_lamp_temperature.php");
        app().cancelPendingRequests("set_lamp_temperature_sensor.php");
        super.onPause();
    }

    private void rotateCursor(String temp) {
        temp = temp.replace("+", "");
        mTemp.setText(temp);

        int t = 0;
        try {
            // A value that is not a plain integer, such as "21.5", leaves t at 0 and puts the dial
            // at its lowest position.
            t = Integer.parseInt(temp);
        } catch (Exception e) {
        }

        // 9 degrees per unit, clamped to the dial range
        if (t < 0) t = 0;
        // Example: 20 gives 45 degrees, 30 gives 135, and 40 would give 225, which is clamped to
        // 135.
        int angle = (t * 9) - 135;
        if (angle < -135) angle = -135;
        if (angle > 135) angle = 135;

        // Starts from the previous angle so the cursor sweeps from where it stopped, pivoting on
        // its own centre.
        RotateAnimation ra = new RotateAnimation(mPrevAngle, angle,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        ra.setInterpolator(new LinearInterpolator());
        ra.setRepeatCount(0);
        ra.setDuration(600);
        // fillAfter keeps the cursor at the end angle once the 600 ms animation finishes.
        ra.setFillAfter(true);

        mCursor.setAnimation(ra);
        mCursor.startAnimation(ra);

        // Stored so the next call animates from here.
        mPrevAngle = angle;
    }

    private void getLampTemp() {
        app().showProgressDialog(getActivity(), null, false);

        String url = app().serverURL() + "get_lamp_temperature.php";
        StringRequest sr = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        MLog.i(response);
                        try {
                            // The list is emptied before parsing, so a successful response fully
                            // replaces the previous sensors.
                            mTempItem.clear();

                            JSONObject obj = new JSONObject(response.toString());
                            // An rcode of "0" means success; any other code is shown as having no
                            // temperature sensor.
                            if (obj.getString("rcode").equals("0")) {
                                JSONArray dataArr = obj.getJSONArray("data");

                                int index = 0;
                                // cur_color ends as the colour of the last item with status 1;
                                // with no active item and several items it stays "ffffff", which
                                // is then sent to the lamp, as it is for empty data.
                                String cur_color = "ffffff";
                                // Overwritten by every item, so after the loop it holds the last
                                // item's colour; with exactly one item that colour is used
                                // whatever its status.
                                String temp_color = "255255255";
                                int dataArrSize = dataArr.length();
                                for (int i = 0; i < dataArrSize; i++) {
                                    JSONObject tempitem = dataArr.getJSONObject(i);

                                    String id = tempitem.getString("id");
                                    String name = tempitem.getString("name");
                                    String temp = tempitem.getString("temp");
                                    Boolean status = (tempitem.getInt("status") == 1) ? true : false;
                                    String color = tempitem.getString("color");
                                    temp_color = color;

                                    mTempItem.add(new LEDTemperatureItem(id, name, temp, status, color));

                                    if (status) {
                                        index = i;
                                        cur_color = color;
                                    }
                                }
                                // fall back to the last item's colour
                                if (cur_color.isEmpty() || dataArrSize == 1)
                                    cur_color = temp_color;

                                mListAdapter.notifyDataSetChanged();
                                // With no active sensor, index stays 0, so the first row is
                                // checked and shown on the dial.
                                mListView.setItemChecked(index, true);
                                mListView.smoothScrollToPosition(index);

                                // Index 0 is read even without an active sensor, so the dial is
                                // only updated when data holds at least one item.
                                if (!mTempItem.isEmpty()) {
                                    mTemp.setText(mTempItem.get(index).getTemp());
                                    rotateCursor(mTempItem.get(index).getTemp());
                                }

                                if (app().isConnected()) {
                                    app().vibrator().vibrate(100);
                                    // The lamp receives the chosen colour converted from its hex
                                    // string by hexToInt.
                                    app().send(app().neconJNI().lampTemp(ColorPickerUtil.hexToInt(cur_color)));
                                } else
                                    app().connectNecon(getActivity());
                            } else
                                app().showAlert(getActivity(), R.string.alert, R.string.led_no_temp_sensor);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after success, a non-zero rcode or a JSON failure alike, since it
                        // follows the catch.
                        app().dismissDialog();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network errors only close the dialog and log, leaving the list as it
                        // was.
                        app().dismissDialog();
                        MLog.d("Error: " + error.getMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Parameters travel as one encrypted string under the key "p" instead of as
                // separate fields.
                String param = String.format(Locale.US, "uid=%s&sid=%s", mUID, mSID);

                Map<String, String> params = new HashMap<>();
                params.put("p", Utils.encrypt(param, app().encryptKey()));

                return params;
            }
        };
        app().addToRequestQueue(sr, "get_lamp_temperature.php");
    }

    /**
     * position indexes mTempItem as it stood at the tap; getParams reads the sensor id from that
     * entry when Volley builds the body.
     */
    private void setLampTemp(final int position) {
        app().showProgressDialog(getActivity(), null, false);

        String url = app().serverURL() + "set_lamp_temperature_sensor.php";
        StringRequest sr = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        MLog.i(response);
                        try {
                            JSONObject obj = new JSONObject(response.toString());
                            if (obj.getString("rcode").equals("0")) {
                                // The dial and lamp follow the tapped item locally; the list is
                                // not reloaded, so status values stay as last fetched.
                                String temp = mTempItem.get(position).getTemp();
                                String color = mTempItem.get(position).getColor();

                                rotateCursor(temp);

                                if (app().isConnected()) {
                                    app().vibrator().vibrate(100);
                                    app().send(app().neconJNI().lampTemp(ColorPickerUtil.hexToInt(color)));
                                } else
                                    app().connectNecon(getActivity());
                            } else
                                app().showAlert(getActivity(), R.string.alert, R.string.error_has_occurred_desc);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        app().dismissDialog();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        app().dismissDialog();
                        MLog.d("Error: " + error.getMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                String param = String.format(Locale.US, "sid=%s&uid=%s&sensor_id=%s", mSID, mUID, mTempItem.get(position).getId());

                Map<String, String> params = new HashMap<>();
                params.put("p", Utils.encrypt(param, app().encryptKey()));

                return params;
            }
        };
        app().addToRequestQueue(sr, "set_lamp_temperature_sensor.php");
    }

    /**
     * Shares mTempItem with the fragment; resource id 0 is passed because getView inflates its own
     * rows.
     */
    public class TempItemAdapter extends ArrayAdapter<LEDTemperatureItem> {
        private LayoutInflater mInflater;

        public TempItemAdapter(Context context, ArrayList<LEDTemperatureItem> list) {
            super(context, 0, list);
            mInflater = LayoutInflater.from(getContext());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new row is inflated only when none is offered, and its text
            // views are cached in a ViewHolder set as the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.led_temperature_item, parent, false);
                holder = new ViewHolder();
                holder.temp = (TextView) convertView.findViewById(R.id.led_temp_item_temp);
                holder.name = (TextView) convertView.findViewById(R.id.led_temp_item_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            LEDTemperatureItem item = this.getItem(position);
            // The leading "+" is dropped for display, matching rotateCursor.
            holder.temp.setText(item.getTemp().replace("+", ""));
            holder.name.setText(item.getName());

            return convertView;
        }

        private class ViewHolder {
            TextView temp;
            TextView name;
        }
    }
}
