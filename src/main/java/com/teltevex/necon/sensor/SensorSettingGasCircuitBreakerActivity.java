/*
 * Shows and controls a gas circuit breaker sensor: the valve state, the temperature setting and
 * the shutoff timer. State arrives from the server's sensor info (extensionSensorSetting) and from
 * push strings (getSensorPush), which fill the shared fields and the valve view. User actions send
 * commands through app().send, and the results come back as broadcasts to mGasReceiver, which
 * commits the pending mGASSAVE values only on a "00" result. A TimerHandler loop starts after
 * sensor info loads, redraws the remaining timer minutes each second from the stored deadline, and
 * stops in onDestroy.
 */
package com.teltevex.necon.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.views.ComponentButtonStyle1;
import com.teltevex.necon.views.ComponentButtonStyle4;
import com.teltevex.necon.views.MDialogWheel;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

public class SensorSettingGasCircuitBreakerActivity extends SensorSettingAbstract {
    /**
     * Confirmed temperature setting as a decimal string; the temperature wheel's start position is
     * derived from it.
     */
    private String mGASTempSetting;
    /**
     * Timer deadline as UTC epoch seconds in a string, read by getRemainMinutes; it comes from the
     * "timer" key, push field index 2, or a confirmed timer command.
     */
    private String mGASRemainTime;
    /**
     * Pending values chosen in the wheels; they are copied into the confirmed fields only when the
     * matching broadcast reports "00".
     */
    private String mGASSAVETemp;
    private String mGASSAVERemainTime;

    private ImageView mGasValveImage;
    private TextView mGasValveText;

    private Button mGasControl;
    private ComponentButtonStyle4 mGasValveTempAlert;
    private ComponentButtonStyle1 mGasTimerButton;

    /**
     * Drives the once-per-second redraw of the timer button; its messages must be removed before
     * the activity goes away.
     */
    private TimerHandler mGasTimerHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // self is assigned before setLayout so that anything the base class runs during layout
        // setup can use it.
        self = this;

        setLayout(R.layout.sensor_setting_gas_circuit_breaker);
    }

    @Override
    protected void initView() {
        super.initView();
        mTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.se_icon_gas,0,0,0);

        mSNotiCheck = (CheckBox) findViewById(R.id.sensor_setting_noti_check);

        setSNotiCheckOnCheckedChangeListener(mPushCheckListener);

        mNotificationType = (ComponentButtonStyle1) findViewById(R.id.sensor_setting_noti_type);

        mNotificationType.setOnClickListener(notitypeListener);

        // The trailing 1 is passed through as given to the stored notification info lookup.
        setNotificationTypeString(app().prefs().getNotificationInfo(mUID, mSID, mSensor.getID(), 1));

        mAdapter = new CommonDialogListAdapter();

        mGasValveImage = (ImageView) findViewById(R.id.sensor_setting_gas_circuit_breaker_state);
        mGasValveText = (TextView) findViewById(R.id.sensor_gas_valve_state);

        mGasControl = (Button) findViewById(R.id.sensor_setting_gas_circuit_breaker_close);

        // The command is sent only when connected; otherwise a connection is started and the close
        // command is not sent by this click.
        mGasControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app().isConnected()) {
                    app().send(app().neconJNI().gasCircuitBreaker(mSensor.getID(), mUID));
                } else {
                    app().connectNecon(SensorSettingGasCircuitBreakerActivity.this);
                }
            }
        });

        mGasValveTempAlert = (ComponentButtonStyle4) findViewById(R.id.sensor_setting_gas_circuit_breaker_temp);
        mGasValveTempAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wheel position is the temperature minus 50, so a setting of 65 opens the wheel
                // at position 15.
                int startNum = Integer.valueOf(mGASTempSetting) - 50;

                new MDialogWheel(mContext).setLimit(50, 80, "%d℃").setCurrent(startNum).setOnClickOk(new MDialogWheel.IMDialogWheelListener() {
                    @Override
                    public void onClickOk(int pos) {
                        // Maps the position back, so position 15 gives "65"; this stays pending
                        // until the TEMP broadcast succeeds.
                        mGASSAVETemp = String.valueOf(pos + 50);

                        if (app().isConnected()) {
                            app().send(app().neconJNI().gasCircuitBreakerTemp(mSensor.getID(), mUID, mGASSAVETemp));
                        } else {
                            app().connectNecon(SensorSettingGasCircuitBreakerActivity.this);
                        }
                    }
                }).show();
            }
        });

        mGasTimerButton = (ComponentButtonStyle1) findViewById(R.id.sensor_setting_gas_circuit_breaker_timer);
        mGasTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String unit = getString(R.string.minutes);

                int remainMinutes = getRemainMinutes();

                int startNum = 0;
                if (remainMinutes > 0) {
                    // Wheel positions start at 0 for 1 minute, so 10 remaining minutes opens at
                    // position 9, and no timer opens at 1 minute.
                    startNum = remainMinutes - 1;
                }

                new MDialogWheel(mContext).setLimit(1, 300, "%d" + unit).setCurrent(startNum).setOnClickOk(new MDialogWheel.IMDialogWheelListener() {
                    @Override
                    public void onClickOk(int pos) {
                        // Same UTC epoch-seconds clock that getRemainMinutes compares against.
                        long currentTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;
                        // Stores an absolute deadline, e.g. position 9 at time 1000 gives 1000 +
                        // 10 * 60 = 1600, while the device is sent only the minute count "10".
                        mGASSAVERemainTime = String.valueOf(currentTime + (pos + 1) * 60);

                        if (app().isConnected()) {
                            app().send(app().neconJNI().gasCircuitBreakerTimer(mSensor.getID(), mUID, String.valueOf(pos+1)));
                        } else {
                            app().connectNecon(SensorSettingGasCircuitBreakerActivity.this);
                        }
                    }
                }).show();
            }
        });

        mGasTimerHandler = new TimerHandler(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.teltevex.necon.ACTION_GAS_CIRCUIT_BREAKER");
        filter.addAction("com.teltevex.necon.ACTION_GAS_CIRCUIT_BREAKER_TEMP");
        filter.addAction("com.teltevex.necon.ACTION_GAS_CIRCUIT_BREAKER_TIMER");
        // From Android 13 on, the receiver is registered as not exported so only broadcasts from
        // this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mGasReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mGasReceiver, filter);
        }
    }

    @Override
    protected void loadSensorInfo() {
        getSensorInfo(app().serverURL() + "get_sensor_info_gcb.php");
    }

    /**
     * Each call reschedules itself one second later, so one message starts a loop that runs until
     * the messages are removed or the activity is collected.
     */
    private void updateSecond() {
        setRemainTime();
        mGasTimerHandler.sendEmptyMessageDelayed(0, 1000);
    }

    @Override
    protected void getSensorPush(String data) {
        updateView(data);
    }

    /**
     * Push data is colon separated: field 0 is "1" for an open valve, field 2 is the timer
     * deadline.
     */
    private void updateView(String data) {
        String[] dataArry;
        boolean valveState;

        try {
            dataArry = data.split(":");

            if(dataArry[0].equals("1")) {
                valveState = true;
            } else {
                valveState = false;
            }

            mGASRemainTime = dataArry[2];
        } catch (Exception e) {
            valveState = false;
            mGASRemainTime = "0";
        }

        setValveState(valveState);
    }

    /**
     * The close button is only usable while the valve is open; when closed it is disabled and
     * drawn at half opacity.
     */
    private void setValveState(Boolean valveState) {
        if (valveState) {
            mGasControl.setEnabled(true);
            mGasControl.setAlpha(1f);
            mGasValveImage.setImageResource(R.drawable.se_img_gas_open);
            mGasValveText.setText(R.string.gas_valve_is_opened);
        } else {
            mGasControl.setEnabled(false);
            mGasControl.setAlpha(0.5f);
            mGasValveImage.setImageResource(R.drawable.se_img_gas_close);
            mGasValveText.setText(R.string.gas_valve_is_closed);
        }
    }

    private void setRemainTime() {
        String remainStr;

        int remain = getRemainMinutes();

        // Pads to two digits, so 5 minutes shows "05" and 120 shows "120".
        if (remain < 10) {
            remainStr = "0" + remain;
        } else {
            remainStr = "" + remain;
        }

        mGasTimerButton.setText(remainStr + getString(R.string.minutes));
    }

    private int getRemainMinutes() {
        long currentTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis()/1000;
        long remainTime = 0;
        int remainSeconds;

        try {
            // A missing or non-numeric deadline leaves remainTime at 0, which makes the difference
            // negative and clamps to 0 minutes.
            remainTime = Long.valueOf(mGASRemainTime);
        } catch(Exception e) {
            // donothing
        }
        // Seconds until the deadline, narrowed to int after the subtraction.
        remainSeconds = (int) (remainTime - currentTime);
        if (remainSeconds < 0) {
            remainSeconds = 0;
        }

        // Any nonzero remainder adds one to the whole-minute count, so 59 s shows 1, 60 s shows 1,
        // 61 s shows 2, and only 0 s shows 0.
        int remainMinutes = remainSeconds/60;
        // any remaining seconds count as one more minute
        if (remainSeconds % 60 != 0) {
            remainMinutes += 1;
        }

        return remainMinutes;
    }

    @Override
    protected void extensionSensorSetting(JSONObject jsonObject) {
        boolean valveState;
        try {
            // A missing key throws and skips the rest of the block, so the fields keep their
            // earlier values.
            String data = jsonObject.getString("status");
            if(data.equals("1")) {
                valveState = true;
            } else {
                valveState = false;
            }
            setValveState(valveState);

            mGASTempSetting = jsonObject.getString("set_temp");
            mGASRemainTime = jsonObject.getString("timer");
        } catch (Exception e) {
            // donothing
        }

        // The label and timer restart run even when parsing above failed.
        mGasValveTempAlert.setText(mGASTempSetting + "\u00b0C >");

        // Removing pending messages first keeps a single one-second loop when sensor info is
        // loaded again.
        mGasTimerHandler.removeMessages(0);
        mGasTimerHandler.sendEmptyMessage(0);
    }

    @Override
    protected void autoActionSensorSetting(JSONObject jsonObject) {
    }

    /**
     * Handles results of the three commands: "00" applies the change, "04" shows the busy toast,
     * and any other value reports an error.
     */
    protected BroadcastReceiver mGasReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals("com.teltevex.necon.ACTION_GAS_CIRCUIT_BREAKER")) {
                // Only the close command's result dismisses the app dialog here.
                app().dismissDialog();

                String RESULT = intent.getExtras().getString("RESULT");
                if(RESULT.equals("00")) {
                    MLog.i("가스벨브 닫기 성공");
                    // 서버에 성공 푸시가 날라오기 전까진 성공했다고 판단한다.
                    if(!mSNotiCheck.isChecked()) {
                        // Marks the valve closed locally only when push notifications are off.
                        updateView("0:0");
                    }
                } else if(RESULT.equals("04")) {
                    app().showToast(SensorSettingGasCircuitBreakerActivity.this, R.string.necon_is_working_in_other_taks);
                } else {
                    MLog.i("가스벨브 닫기 실패");
                    app().showToast(SensorSettingGasCircuitBreakerActivity.this, R.string.error_has_occurred_desc);
                }
            } else if (action.equals("com.teltevex.necon.ACTION_GAS_CIRCUIT_BREAKER_TEMP")) {
                String RESULT = intent.getExtras().getString("RESULT");
                if(RESULT.equals("00")) {
                    MLog.i("온도설정 성공");
                    // Commits the pending temperature only after the device accepted it.
                    mGASTempSetting = mGASSAVETemp;
                    mGasValveTempAlert.setText(mGASTempSetting + "\u00b0C >");
                } else if(RESULT.equals("04")) {
                    app().showToast(SensorSettingGasCircuitBreakerActivity.this, R.string.necon_is_working_in_other_taks);
                } else {
                    MLog.i("온도설정 실패");
                    app().showAlert(SensorSettingGasCircuitBreakerActivity.this, R.string.alert, R.string.error_has_occurred_desc);
                }
            } else if (action.equals("com.teltevex.necon.ACTION_GAS_CIRCUIT_BREAKER_TIMER")) {
                String RESULT = intent.getExtras().getString("RESULT");
                if(RESULT.equals("00")) {
                    MLog.i("타이머설정 성공");
                    // Commits the pending deadline, and the redraw loop keeps counting it down
                    // from here.
                    mGASRemainTime = mGASSAVERemainTime;
                    setRemainTime();
                } else if(RESULT.equals("04")) {
                    app().showToast(SensorSettingGasCircuitBreakerActivity.this, R.string.necon_is_working_in_other_taks);
                } else {
                    MLog.i("타이머설정 실패");
                    app().showAlert(SensorSettingGasCircuitBreakerActivity.this, R.string.alert, R.string.error_has_occurred_desc);
                }
            }
        }

    };

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in initView and stops the timer loop so no redraw
        // runs after the views are gone.
        unregisterReceiver(mGasReceiver);
        mGasTimerHandler.removeMessages(0);
        super.onDestroy();
    }

    /**
     * Static with a weak reference so queued messages do not keep the activity alive; once it is
     * collected, handleMessage does nothing and the loop ends.
     */
    private static class TimerHandler extends Handler {
        private final WeakReference<SensorSettingGasCircuitBreakerActivity> mGAS;

        public TimerHandler(SensorSettingGasCircuitBreakerActivity gas) {
            mGAS = new WeakReference<>(gas);
        }

        @Override
        public void handleMessage(Message msg) {
            SensorSettingGasCircuitBreakerActivity gas = mGAS.get();
            if (gas != null) {
                gas.updateSecond();
            }
        }
    }
}
