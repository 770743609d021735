/*
 * A portrait screen lets the user pick one of three lamp modes with radio buttons. The current
 * mode arrives as the int extra MODE (1, 2 or 3) and preselects the matching button; checking
 * another button maps it back to 1–3 and posts it to set_lamp_mode.php through the app's request
 * queue. A response rcode of "0" closes the screen, "1" shows an administrator-only alert and any
 * other value a general error; requests under the same tag are cancelled in onPause.
 */
package com.teltevex.necon.led;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LEDMenuActivity extends AbstractActivity {

    private RadioGroup mModeGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.led_menu);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActionBar().setTitle(app().prefs().get("latest_necon_name"));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setIcon(android.R.color.transparent);
        // Extras must be present, because MODE is read from them below.
        Bundle bundle = this.getIntent().getExtras();

        int id = 0;
        switch (bundle.getInt("MODE")) {
            case 1:
                id = R.id.led_mode_normal_rb;
                break;
            case 2:
                id = R.id.led_mode_weather_rb;
                break;
            case 3:
                id = R.id.led_mode_temperature_rb;
                break;
            default:
                id = 1;
        }
        // Checked before the listener is attached, so the preselection sends no request.
        RadioButton selectedRB = ((RadioButton)findViewById(id));
        selectedRB.setChecked(true);

        mModeGroup = ((RadioGroup)findViewById(R.id.led_mode_group));
        mModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An id outside the three cases leaves mode 0, which is still sent.
                int mode = 0;
                switch (checkedId){
                    case R.id.led_mode_normal_rb:
                        mode = 1;
                        break;
                    case R.id.led_mode_weather_rb:
                        mode = 2;
                        break;
                    case R.id.led_mode_temperature_rb:
                        mode = 3;
                }
                setLampMode(mode);
            }
        });
    }

    @Override
    protected void onPause() {
        app().cancelPendingRequests("set_lamp_mode.php");
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow finishes, returning to the previous screen.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setLampMode(final int mode) {
        // This dialog is dismissed in both the response and the error listener.
        app().showProgressDialog(this, null, false);
        String url = app().serverURL() + "set_lamp_mode.php";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        MLog.i("setLampMode response=", response);
                        try {
                            // A reply that is not JSON or lacks rcode is only printed; the dialog
                            // is still dismissed below.
                            JSONObject jobj = new JSONObject(response.toString());
                            String rcode = jobj.getString("rcode");
                            if (rcode.equals("0")) {
                                LEDMenuActivity.this.finish();
                            } else if(rcode.equals("1")){
                                app().showAlert(LEDMenuActivity.this, R.string.alert, R.string.administrator_only);
                            } else {
                                app().showAlert(LEDMenuActivity.this, R.string.alert, R.string.error_has_occurred_desc);
                            }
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
                }
        ) {
            @Override
            protected Map<String, String> getParams() {

                // e.g. mode 2 gives uid=<mUID>&sid=<mSID>&mode=2; Locale.US keeps the digits
                // ASCII.
                String param = String.format(Locale.US, "uid=%s&sid=%s&mode=%d", mUID, mSID, mode);
                MLog.i("param=", param);
                Map<String, String> params = new HashMap<String, String>();
                params.put("p", Utils.encrypt(param, app().encryptKey())); // key
                return params;
            }
        };
        // Tagged with the script name, the same string onPause cancels by.
        app().addToRequestQueue(postRequest, "set_lamp_mode.php");
    }
}
