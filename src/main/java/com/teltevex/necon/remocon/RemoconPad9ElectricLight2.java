/*
 * Drives a light-switch remote pad fragment in one of two modes chosen by the device ID: above
 * 100000 it is a networked sensor switch, otherwise an infrared switch whose button count comes
 * from the device ID. In sensor mode, the server supplies button names and on/off states. A press
 * updates the icon at once and sends a command through the native bridge. A broadcast receiver
 * then confirms the result, or undoes the change on failure. A timeout handler posts a fake
 * failure broadcast when no reply arrives in time. With exactly four switches the layout uses view
 * slots 1, 2, 4 and 5, so slot numbers and the server's switch order are translated back and forth
 * in several places.
 */
package com.teltevex.necon.remocon;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.R;
import com.teltevex.necon.sensor.Sensor;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.MDialogEditText;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the all-on and all-off buttons and as the long-click listener
 * that opens the per-button menu in sensor mode.
 */
public class RemoconPad9ElectricLight2 extends RemoconPad implements View.OnLongClickListener , View.OnClickListener
{

    /**
     * "1" and "0" are compared directly with the status strings from the server and passed as the
     * state argument of the native switch command.
     */
    private final String LEMP_ON = "1";
    private final String LEMP_OFF = "0";

    /**
     * Becomes false only when the saved sensor flag is "0". While it is false, loaded states never
     * paint an "on" icon.
     */
    private boolean mSensorNormal = true;

    /**
     * Created once in the constructor and registered only in sensor mode, between onResume and
     * onPause.
     */
    protected BroadcastReceiver mReceiver;

    private String mSensorID;
    /**
     * Maps a view slot number as a string ("1".."6") to "1" or "0". A missing key makes
     * sensorDataSend throw and abort the press.
     */
    private LinkedHashMap<String, String> mBtnState = new LinkedHashMap<String, String>();

    /**
     * Number of visible switches. The value 4 triggers the slot remapping that skips slot 3.
     */
    private int mButtonCnt = 0;
    /**
     * Milliseconds to wait for a switch reply before the timeout broadcast reports failure.
     */
    private static int RESPONSE_DEALY = 7000;
    /**
     * Holds the fragment weakly, so a pending timeout message does not keep a destroyed fragment
     * alive. A message delivered after collection does nothing.
     */
    private static class TimeOutHandler extends Handler
    {
        private final WeakReference<RemoconPad9ElectricLight2> mLightSwitch;

        public TimeOutHandler(RemoconPad9ElectricLight2 controller)
        {
            mLightSwitch = new WeakReference<RemoconPad9ElectricLight2>(controller);
        }

        @Override public void handleMessage(Message msg)
        {
            RemoconPad9ElectricLight2 lightSwitch = mLightSwitch.get();
            if (lightSwitch != null)
            {
                lightSwitch.timeoutMessage();
            }
        }
    }

    private TimeOutHandler mTimeoutHandler;

    private Button mAllTurnOn, mAllTurnOff;

    /**
     * Requested direction of the last press: true for on. The failure path restores the opposite
     * state.
     */
    private boolean mPressAction;
    /**
     * Slot of the last single-button press, or 0 for an all-switch press. After sensorDataSend it
     * holds the server order, so in a four-switch layout slot 5 is stored as 4.
     */
    private int mPressIndex;

    /**
     * Packs the remote ID, name and device ID into the fragment arguments. Arguments survive
     * fragment recreation, whereas constructor parameters would not.
     */
    public static RemoconPad9ElectricLight2 newInstance(int rid, String name, int did)
    {
        RemoconPad9ElectricLight2 remoconPad = new RemoconPad9ElectricLight2();

        Bundle args = new Bundle();
        args.putInt("RID", rid);
        args.putString("NAME", name);
        args.putInt("RDID", did);
        remoconPad.setArguments(args);

        return remoconPad;
    }

    /**
     * Same as the overload above, but also stores the sensor ID under "SID".
     */
    public static RemoconPad9ElectricLight2 newInstance(int rid, String name, int did, String sensorID)
    {
        RemoconPad9ElectricLight2 remoconPad = new RemoconPad9ElectricLight2();

        Bundle args = new Bundle();
        args.putInt("RID", rid);
        args.putString("NAME", name);
        args.putInt("RDID", did);
        args.putString("SID", sensorID);
        remoconPad.setArguments(args);

        return remoconPad;
    }

    public RemoconPad9ElectricLight2()
    {
        // Any broadcast with this action counts as the single answer to the pending press, whether
        // it comes from the device or from timeoutMessage.
        mReceiver = new BroadcastReceiver()
        {

            @Override
            public void onReceive(Context context, Intent intent)
            {
                if(intent.getAction().equals("com.teltevex.necon.ACTION_LIGHT_SWITCH"))
                {
                    // Cancels the pending timeout so a real reply is not followed by a second,
                    // fake failure broadcast.
                    mTimeoutHandler.removeMessages(0);
                    app().dismissDialog();
                    // "00" means success. A single-button success needs no work because
                    // sensorDataSend already repainted the button.
                    if(intent.getStringExtra("RESULT").equals("00")){

                        if(mPressIndex == 0)
                        {
                            // The loop runs over server orders 1..size. With four switches, orders
                            // 3 and 4 are shifted to slots 4 and 5: i=1,2,3,4 gives slots 1,2,4,5.
                            int max = mBtnState.size()+1;
                            // An all-switch press (mPressIndex 0) repaints every tracked button
                            // with the requested state.
                            for(int i= 1 ;i <max; i++)
                            {
                                String cur_stute;
                                if(mPressAction)
                                {
                                    cur_stute = LEMP_ON;
                                }else
                                {
                                    cur_stute = LEMP_OFF;
                                }

                                int mtemp_btn_index = i;
                                if(mButtonCnt == 4) {
                                    if (mtemp_btn_index == 3 || mtemp_btn_index == 4) {
                                        mtemp_btn_index += 1;
                                    }
                                }
                                mBtnState.put(String.valueOf(mtemp_btn_index),  cur_stute);
                                if(cur_stute.equals(LEMP_ON))
                                {
                                    ((Button)mRootView.findViewById(BUTTONS[mtemp_btn_index]))
                                            .setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                                                    .getDrawable(R.drawable.remocon_electric_light_zigbee_on), null, null);

                                }else
                                {
                                    ((Button)mRootView.findViewById(BUTTONS[mtemp_btn_index]))
                                            .setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                                                    .getDrawable(R.drawable.remocon_electric_light_ir), null, null);
                                }
                            }
                        }
                    }else
                    {
                        // On failure, or on timeout ("01"), only a single-button press is rolled
                        // back. The all-switch buttons keep no per-switch state to restore.
                        app().showToast(getActivity(), R.string.error_has_occurred_desc);
                        try{

                            MLog.d("실패 : mPressIndex:"+mPressIndex);
                            if(mPressIndex != 0)
                            {
                                String cur_stute;
                                // The optimistic flip in sensorDataSend is reversed here. A press
                                // that asked for off (mPressAction false) restores the on state.
                                if(!mPressAction)
                                {
                                    cur_stute = LEMP_ON;
                                }else
                                {
                                    cur_stute = LEMP_OFF;
                                }
                                int btn_index = mPressIndex;
                                // Turns the server order back into a slot. For example, slot 5 was
                                // sent as order 4, and here 4+1 gives slot 5 again.
                                if(mButtonCnt == 4 && (btn_index == 3 || btn_index == 4))
                                {
                                    btn_index += 1;
                                }
                                mBtnState.put(String.valueOf(btn_index),  cur_stute);

                                if(cur_stute.equals(LEMP_ON))
                                {
                                    ((Button)mRootView.findViewById(BUTTONS[btn_index]))
                                            .setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                                                    .getDrawable(R.drawable.remocon_electric_light_zigbee_on), null, null);

                                }else
                                {
                                    ((Button)mRootView.findViewById(BUTTONS[btn_index]))
                                            .setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                                                    .getDrawable(R.drawable.remocon_electric_light_ir), null, null);
                                }                            }
                        }catch (Exception e)
                        {
                            // Catching the exception keeps a missing view or a detached fragment
                            // from crashing the broadcast callback.
                            e.printStackTrace();
                        }

                    }
                }
            }
        };
    }

    /**
     * Each switch count from 1 to 6 is reached by exactly two device IDs; for example, 5877 or
     * 5885 gives 4. Any other ID returns 0, which buttonSetting shows as the full six-button
     * layout.
     */
    public static int irButtonCountCheck(int did){
        switch (did){
            case 5874:
            case 5882:
                return 1;
            case 5875:
            case 5883:
                return 2;
            case 5876:
            case 5884:
                return 3;
            case 5877:
            case 5885:
                return 4;
            case 5878:
            case 5886:
                return 5;
            case 5879:
            case 5887:
                return 6;
            default:
                return 0;
        }
    }

    private void setSensorID(String sensorID)
    {
        mSensorID = sensorID;
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Index 0 is the infrared all-switch button and indexes 1 to 6 are the light buttons, so a
        // switch number can index this array directly.
        BUTTONS = new int[] {
                R.id.sensor_setting_light_switch_all_ir,
                R.id.remocon_electric_light_button_1,
                R.id.remocon_electric_light_button_2,
                R.id.remocon_electric_light_button_3,
                R.id.remocon_electric_light_button_4,
                R.id.remocon_electric_light_button_5,
                R.id.remocon_electric_light_button_6
        };
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The base class inflates the layout and sets mRootView, which every later view lookup
        // needs.
        onSetButtonsView(inflater, container, savedInstanceState, R.layout.remocon_9_electric_light2);
        RelativeLayout parentLayout = (RelativeLayout)mRootView;

        // The menu panel is added over the pad and kept hidden until a long press opens it.
        mMenuPanel = inflater.inflate(R.layout.remocon_hidden_panel_electric_light2, parentLayout, false);
        parentLayout.addView(mMenuPanel);
        addHiddenPanelAction();
        mMenuPanel.setVisibility(View.GONE);

        return mRootView;
    }

    private void addHiddenPanelAction()
    {
        // Sensor switches get the rename action and infrared switches get the learn action.
        // Exactly one of the two is shown.
        if(mDID > 100000)
        {
            mMenuPanel.findViewById(R.id.remocon_hidden_button_study).setVisibility(View.GONE);
            mMenuPanel.findViewById(R.id.remocon_hidden_button_rename).setVisibility(View.VISIBLE);
        }else
        {
            mMenuPanel.findViewById(R.id.remocon_hidden_button_study).setVisibility(View.VISIBLE);
            mMenuPanel.findViewById(R.id.remocon_hidden_button_rename).setVisibility(View.GONE);
        }
        ((Button) mMenuPanel.findViewById(R.id.remocon_hidden_button_exit)).setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                showMenuPanel(false);
            }
        });

        ((Button) mMenuPanel.findViewById(R.id.remocon_hidden_button_study)).setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                startStudy();
            }
        });

        ((Button) mMenuPanel.findViewById(R.id.remocon_hidden_button_rename)).setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                updateButtonName();
                showMenuPanel(false);
            }
        });
    }

    private void updateButtonName()
    {
        String title = getString(R.string.rename);
        String message = ((Button) mSelectedBtn).getText().toString();
        // The slot number comes from the long-pressed button's tag, normalised by tagCheck.
        int btnTag = Integer.parseInt(tagCheck(mSelectedBtn.getTag().toString()));
        // Converts slot 4 or 5 to server order 3 or 4 when four switches are shown, matching how
        // getSensorInfo placed the names.
        if(mButtonCnt == 4 && (btnTag == 4 || btnTag == 5))
        {
            btnTag -= 1;
        }
        final int tag = btnTag;

        MDialogEditText dialog = new MDialogEditText(getActivity());
        dialog.setTitle(title).setDescription(message).setOnClickOk(new MDialogEditText.IMDialogEditTextListener()
        {
            @Override public void onClickOk(String text)
            {
                // The final copy of the tag is captured for the callback. The entered text goes to
                // the server unchanged.
                changeLightSwitch(app().serverURL()+"change_sensor_name_ls.php", tag, text);
            }
        }).show();

        showMenuPanel(false);
    }


    @SuppressLint("StringFormatMatches")@Override protected void addButtonAction()
    {
        // Both panels stay invisible until buttonSetting reveals them. In sensor mode that only
        // happens after the server reply, which avoids flashing the wrong button count.
        mRootView.findViewById(R.id.sensor_setting_light_switch_all_Layout).setVisibility(View.INVISIBLE);
        mRootView.findViewById(R.id.sensor_setting_light_switch_button_Layout).setVisibility(View.INVISIBLE);

        super.addButtonAction();

        // Sensor mode: the sensor ID, timeout handler and all-on/off listeners must exist before
        // sensorNormalCheck and any click use them.
        if(mDID > 100000)
        {
            setSensorID(app().remoconManager().getSensorRemoteTag(mRID));
            mTimeoutHandler = new TimeOutHandler(this);
            mRootView.findViewById(R.id.sensor_setting_light_switch_all_zigbee).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.sensor_setting_light_switch_all_ir).setVisibility(View.GONE);

            mAllTurnOn = (Button)mRootView.findViewById(R.id.sensor_setting_light_switch_all_on);
            // The Boolean tags are read in onClick as the requested direction.
            mAllTurnOn.setTag(true);

            mAllTurnOn.setOnClickListener(this);

            mAllTurnOff = (Button)mRootView.findViewById(R.id.sensor_setting_light_switch_all_off);
            mAllTurnOff.setTag(false);
            mAllTurnOff.setOnClickListener(this);
            sensorNormalCheck();//센서 동작 확인후 버튼 설정
            getSensorInfo();
        }else{
            int i = 0;
            for(int buttonID : BUTTONS)
            {
                // Slot 0 is the all-switch button, so only slots 1 to 6 get numbered labels. Slot
                // 1 is labelled with number 1.
                if(i != 0) {
                    ((Button)mRootView.findViewById(buttonID))
                            .setText(String.format(Locale.US, getString(R.string.light_switch_number), i));
                }
                ++i;
            }
            mRootView.findViewById(R.id.sensor_setting_light_switch_all_zigbee).setVisibility(View.GONE);
            mRootView.findViewById(R.id.sensor_setting_light_switch_all_ir).setVisibility(View.VISIBLE);

            // The button count comes only from the device ID, because infrared switches have no
            // server state.
            buttonSetting(irButtonCountCheck(mDID));
        }
    }

    private boolean sensorNormalCheck()
    {
        // A missing preference counts as "0", so an unknown sensor is treated as not working.
        // Every button is dimmed and stripped of its listeners.
        if(app().prefs().get("REMOTE_SENSOR_"+mSensorID, "0").equals("0"))
        {
            mSensorNormal = false;
            mAllTurnOn.setOnClickListener(null);
            mAllTurnOff.setOnClickListener(null);
            mAllTurnOn.setAlpha(BUTTON_DISABLE_ALPHA);
            mAllTurnOff.setAlpha(BUTTON_DISABLE_ALPHA);

            int max = BUTTONS.length;
            for(int i =0; i< max; i++)
            {
                int buttonID = BUTTONS[i];
                ((Button)mRootView.findViewById(buttonID)).setAlpha(BUTTON_DISABLE_ALPHA);
                ((Button)mRootView.findViewById(buttonID)).setOnClickListener(null);
                ((Button)mRootView.findViewById(buttonID)).setOnLongClickListener(null);
            }
        }else
        {
            // A working sensor keeps the base click handling and gains this fragment's long-press
            // menu on every button.
            for(int buttonID : BUTTONS)
            {
                ((Button)mRootView.findViewById(buttonID)).setOnLongClickListener(this);
            }
        }

        return mSensorNormal;
    }

    @SuppressLint("NewApi")
    private void buttonSetting(int btnCount)
    {
        // Stored before the layout switch because the receiver, sensorDataSend, updateButtonName
        // and getSensorInfo all branch on it.
        mButtonCnt = btnCount;
        switch(btnCount)
        {
            // A single switch hides every all-switch control and uses a larger icon and 17sp text
            // on slot 1.
            case 1:
                mRootView.findViewById(R.id.sensor_setting_light_switch_all_zigbee).setVisibility(View.GONE);
                mRootView.findViewById(R.id.sensor_setting_light_switch_all_ir).setVisibility(View.INVISIBLE);
                mRootView.findViewById(R.id.remocon_electric_light_button_1).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.remocon_electric_light_button_2).setVisibility(View.GONE);
                mRootView.findViewById(R.id.remocon_electric_light_button_3).setVisibility(View.GONE);
                mRootView.findViewById(R.id.remocon_electric_light_button_4).setVisibility(View.GONE);
                mRootView.findViewById(R.id.remocon_electric_light_button_5).setVisibility(View.GONE);
                mRootView.findViewById(R.id.remocon_electric_light_button_6).setVisibility(View.GONE);

                ((Button)mRootView.findViewById(R.id.remocon_electric_light_button_1))
                        .setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                                .getDrawable(R.drawable.remocon_electric_light_ir_one), null, null);
                ((Button)mRootView.findViewById(R.id.remocon_electric_light_button_1)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
                break;
            case 2:
                mRootView.findViewById(R.id.remocon_electric_light_button_1).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.remocon_electric_light_button_2).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.remocon_electric_light_button_3).setVisibility(View.GONE);
                mRootView.findViewById(R.id.remocon_electric_light_button_4).setVisibility(View.GONE);
                mRootView.findViewById(R.id.remocon_electric_light_button_5).setVisibility(View.GONE);
                mRootView.findViewById(R.id.remocon_electric_light_button_6).setVisibility(View.GONE);
                break;
            case 3:
                mRootView.findViewById(R.id.remocon_electric_light_button_1).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.remocon_electric_light_button_2).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.remocon_electric_light_button_3).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.remocon_electric_light_button_4).setVisibility(View.GONE);
                mRootView.findViewById(R.id.remocon_electric_light_button_5).setVisibility(View.GONE);
                mRootView.findViewById(R.id.remocon_electric_light_button_6).setVisibility(View.GONE);
                break;
            // The four-switch layout skips slot 3 and uses slots 4 and 5, which creates the
            // order/slot offset handled elsewhere.
            case 4:
                mRootView.findViewById(R.id.remocon_electric_light_button_1).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.remocon_electric_light_button_2).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.remocon_electric_light_button_3).setVisibility(View.GONE);
                mRootView.findViewById(R.id.remocon_electric_light_button_4).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.remocon_electric_light_button_5).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.remocon_electric_light_button_6).setVisibility(View.GONE);
                break;
            case 5:
                mRootView.findViewById(R.id.remocon_electric_light_button_1).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.remocon_electric_light_button_2).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.remocon_electric_light_button_3).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.remocon_electric_light_button_4).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.remocon_electric_light_button_5).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.remocon_electric_light_button_6).setVisibility(View.GONE);
                break;
            case 6:
                mRootView.findViewById(R.id.remocon_electric_light_button_1).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.remocon_electric_light_button_2).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.remocon_electric_light_button_3).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.remocon_electric_light_button_4).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.remocon_electric_light_button_5).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.remocon_electric_light_button_6).setVisibility(View.VISIBLE);
                break;
            // Counts 0 and above 6 fall back to all six buttons plus the infrared all-switch
            // button.
            default:
                mRootView.findViewById(R.id.sensor_setting_light_switch_all_ir).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.sensor_setting_light_switch_all_zigbee).setVisibility(View.GONE);
                mRootView.findViewById(R.id.remocon_electric_light_button_1).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.remocon_electric_light_button_2).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.remocon_electric_light_button_3).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.remocon_electric_light_button_4).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.remocon_electric_light_button_5).setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.remocon_electric_light_button_6).setVisibility(View.VISIBLE);
                break;
        }
        // Reveals the panels hidden at the start of addButtonAction.
        mRootView.findViewById(R.id.sensor_setting_light_switch_all_Layout).setVisibility(View.VISIBLE);
        mRootView.findViewById(R.id.sensor_setting_light_switch_button_Layout).setVisibility(View.VISIBLE);
    }

    private void getSensorInfo()
    {
        app().showProgressDialog(getActivity(), null, true);

        String url = app().serverURL() + "get_sensor_info_ls.php";
        StringRequest requestUpdate = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
        {
            @Override public void onResponse(String response)
            {

                MLog.i("get_sensor_info_ls.php:" + response);
                try
                {
                    JSONObject jObj = new JSONObject(response);

                    // Any rcode other than "0" leaves the layout hidden and only shows an error
                    // toast.
                    if (jObj.getString("rcode").equals("0"))
                    {
                        JSONArray dataArray = jObj.getJSONArray("data");
                        int size = dataArray.length();

                        // The button count is the number of entries in the data array. An empty
                        // array gives 0 and therefore the default six-button layout.
                        buttonSetting(size);

                        // Cleared before refilling so that stale slots from an earlier fetch, such
                        // as after a rename, do not stay in the map.
                        mBtnState.clear();
                        for (int i = 0; i < size; i++)
                        {
                            JSONObject dataObj = dataArray.getJSONObject(i);
                            String name = dataObj.getString("name");
                            String status = dataObj.getString("status");
                            Button btn = ((Button)mRootView.findViewById(BUTTONS[i+1]));
                            // With four switches, array entries 2 and 3 (orders 3 and 4) go to
                            // slots 4 and 5 instead of 3 and 4.
                            if(mButtonCnt == 4)
                            {
                                if(i == 2 || i == 3)
                                {
                                    btn = ((Button)mRootView.findViewById(BUTTONS[i+2]));
                                }
                            }
                            mBtnState.put(tagCheck(btn.getTag().toString()),status); //상태 조회후 저장
                            btn.setText(name);

                            // Only "on" icons are painted here. "Off" buttons keep the icon from
                            // the layout.
                            if(status.equals("1") && mSensorNormal)
                            {
                                if(mButtonCnt == 1)
                                {
                                    btn.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                                            .getDrawable(R.drawable.remocon_electric_light_zigbee_one_on), null, null);
                                }else {
                                    btn.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                                            .getDrawable(R.drawable.remocon_electric_light_zigbee_on), null, null);
                                }
                            }
                        }
                    }else
                    {
                        app().showToast(getActivity(), R.string.error_has_occurred_desc);
                    }
                } catch (JSONException e)
                {
                    // A malformed reply is only logged, but the dialog below is still dismissed.
                    MLog.w(android.util.Log.getStackTraceString(e));
                }

                app().dismissDialog();
            }
        }, new Response.ErrorListener()
        {
            @Override public void onErrorResponse(VolleyError error)
            {
                app().dismissDialog();
                app().showToast(getActivity(), R.string.error_has_occurred_desc);
                MLog.d("Error: " + error.getMessage());
            }
        })
        {
            @Override protected Map<String, String> getParams()
            {
                // The IDs are joined into one query-style string. The whole string is encrypted
                // with the app key and posted as the single "p" field.
                String params = String.format(Locale.US, "uid=%s&sid=%s&sensor_id=%s", mUID, mSID, mSensorID);

                MLog.i(params);
                Map<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("p", Utils.encrypt(params, app().encryptKey()));

                return hashMap;
            }
        };
        app().addToRequestQueue(requestUpdate, url);
    }

    @Override public void onClick(View v)
    {
        // Restarts the timeout so that only one timeout is ever pending, counting from the latest
        // press.
        mTimeoutHandler.removeMessages(0);
        mTimeoutHandler.sendEmptyMessageDelayed(0, RESPONSE_DEALY);

        // Index 0 tells the receiver that this was an all-switch press, and "00" is sent as the
        // switch index.
        mPressIndex = 0;
        mPressAction = (Boolean)v.getTag();

        String turnOnOff ="";
        if(mPressAction)
        {
            turnOnOff = LEMP_ON;
        }else
        {
            turnOnOff = LEMP_OFF;
        }
        // The sensor type is offset by 100000 to compare with mDID. A device ID matching neither
        // type sends nothing, so the timeout later reports a failure.
        if(mDID == Integer.parseInt(Sensor.TYPE_LIGHT_SWITCH_TWO_LINE) + 100000)
        {
            app().send(app().neconJNI().lightSwitchTwoLine(mSensorID, "00", turnOnOff, mUID));
        }else if(mDID == Integer.parseInt(Sensor.TYPE_LIGHT_SWITCH_THREE_LINE) + 100000)
        {
            app().send(app().neconJNI().lightSwitch(mSensorID, "00", turnOnOff, mUID));
        }
        app().showProgressDialog(getActivity(), null, false);
    }

    @Override protected void sensorDataSend(String spId)
    {
        mTimeoutHandler.removeMessages(0);
        mTimeoutHandler.sendEmptyMessageDelayed(0, RESPONSE_DEALY);

        try {
            // spId is the pressed slot. It indexes BUTTONS and keys mBtnState before any
            // remapping.
            mPressIndex = Integer.parseInt(spId);

            String cur_stute;
            // The state is flipped and the icon repainted before the device answers. The receiver
            // rolls it back if the reply fails.
            if (mBtnState.get(spId).equals(LEMP_ON)) {
                mBtnState.put(spId, LEMP_OFF);
                cur_stute = LEMP_OFF;
                mPressAction = false;
                if(mButtonCnt == 1)
                {
                    ((Button) mRootView.findViewById(BUTTONS[mPressIndex]))
                            .setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                                    .getDrawable(R.drawable.remocon_electric_light_ir_one), null, null);
                }else {
                    ((Button) mRootView.findViewById(BUTTONS[mPressIndex]))
                            .setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                                    .getDrawable(R.drawable.remocon_electric_light_ir), null, null);
                }
            } else {
                mBtnState.put(spId, LEMP_ON);
                cur_stute = LEMP_ON;
                mPressAction = true;

                if (mButtonCnt == 1) {
                    ((Button) mRootView.findViewById(BUTTONS[mPressIndex]))
                            .setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                                    .getDrawable(R.drawable.remocon_electric_light_zigbee_one_on), null, null);
                } else {
                    ((Button) mRootView.findViewById(BUTTONS[mPressIndex]))
                            .setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                                    .getDrawable(R.drawable.remocon_electric_light_zigbee_on), null, null);
                }
            }

            // The slot becomes the server order only after the icon is repainted, so BUTTONS was
            // indexed with the real slot.
            if(mButtonCnt == 4)
            {
                if(mPressIndex ==4 || mPressIndex ==5){
                    mPressIndex -=1;
                }
            }

            // The order is sent as two digits; for example, order 3 becomes "03".
            String indexString = String.format(Locale.US, "%02d", mPressIndex);
            if (mDID == Integer.parseInt(Sensor.TYPE_LIGHT_SWITCH_TWO_LINE) + 100000) {
                app().send(app().neconJNI().lightSwitchTwoLine(mSensorID, indexString, cur_stute, mUID));
            } else if (mDID == Integer.parseInt(Sensor.TYPE_LIGHT_SWITCH_THREE_LINE) + 100000) {
                app().send(app().neconJNI().lightSwitch(mSensorID, indexString, cur_stute, mUID));
            }
            app().showProgressDialog(getActivity(), null, false);
        }catch (NullPointerException e)
        {
            mTimeoutHandler.removeMessages(0);
            e.printStackTrace();
        }
    }

    @Override public void onResume()
    {
        super.onResume();

        // Only sensor switches get broadcast replies, so infrared pads never register the
        // receiver.
        if(mDID > 100000)
        {
            IntentFilter filter = new IntentFilter("com.teltevex.necon.ACTION_LIGHT_SWITCH");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                // On Android 13 and later the receiver must declare whether it is exported. Not
                // exported limits delivery to this app.
                getActivity().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }else
            {
                getActivity().registerReceiver(mReceiver, filter);
            }
        }
    }

    @Override public void onPause()
    {
        super.onPause();

        if(mDID > 100000)
        {
            // Mirrors onResume. A pending timeout is also cancelled so it cannot fire while the
            // receiver is unregistered.
            getActivity().unregisterReceiver(mReceiver);
            mTimeoutHandler.removeMessages(0);
        }
    }

    @Override public boolean onLongClick(View view)
    {

        // The menu opens only when the host activity's simple class name is MainActivity. The
        // pressed view is remembered for the rename action.
        if (getActivity().getClass().getSimpleName().equals("MainActivity"))
        {
            mSelectedBtn = view;
            showMenuPanel(true);
        }
        // Always consumes the long press, so a normal click does not also fire.
        return true;
    }

    /**
     * order is the server's 1-based switch order, not the view slot. rcode "0" reloads all names
     * and states through getSensorInfo.
     */
    protected void changeLightSwitch(String url, final int order, final String  name)
    {
        app().showProgressDialog(getActivity(), null, true);

        StringRequest requestUpdate = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
        {
            @Override public void onResponse(String response)
            {

                MLog.i("get_sensor_info_ls.php:" + response);
                try
                {
                    JSONObject jObj = new JSONObject(response);

                    // Codes "1" and "2" map to specific messages. Any other code is ignored apart
                    // from closing the dialog.
                    if (jObj.getString("rcode").equals("0"))
                    {
                        getSensorInfo();
                    }else if(jObj.getString("rcode").equals("1"))
                    {
                        app().showToast(getActivity(), R.string.sensor_is_not_registered);
                    }else if(jObj.getString("rcode").equals("2"))
                    {
                        app().showToast(getActivity(), R.string.administrator_only);
                    }
                } catch (JSONException e)
                {
                    MLog.w(android.util.Log.getStackTraceString(e));
                }

                app().dismissDialog();
            }
        }, new Response.ErrorListener()
        {
            @Override public void onErrorResponse(VolleyError error)
            {
                app().dismissDialog();
                app().showToast(getActivity(), R.string.error_has_occurred_desc);
                MLog.d("Error: " + error.getMessage());
            }
        })
        {
            @Override protected Map<String, String> getParams()
            {
                String params = String.format(Locale.US, "uid=%s&sid=%s&sensor_id=%s&order=%d&name=%s",
                        mUID, mSID, mSensorID, order, name);

                MLog.i(params);
                Map<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("p", Utils.encrypt(params, app().encryptKey()));

                return hashMap;
            }
        };
        app().addToRequestQueue(requestUpdate, url);
    }

    private void timeoutMessage()
    {
        // Imitates a device reply so that the same receiver path handles a timeout.
        Intent intentTimeout = new Intent("com.teltevex.necon.ACTION_LIGHT_SWITCH");
        // An explicit package makes the broadcast reach this app, which a receiver registered as
        // not exported requires.
        intentTimeout.setPackage(getActivity().getPackageName());
        // Any value other than "00" takes the failure branch.
        intentTimeout.putExtra("RESULT", "01");
        getActivity().sendBroadcast(intentTimeout);
    }
}
