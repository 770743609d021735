/*
 * Shows and controls a smart door lock sensor: it fetches the lock's detail from the server, fills
 * a SmartDoorLockInfo, and renders the door, lock and status fields from it. Tapping the lock
 * button sends a lock or unlock command over the app connection, and an ACTION_SMART_DOOR_LOCK
 * broadcast with a success code triggers a reload. The two alert checkboxes post both push
 * settings to the server and roll the changed box back on failure. While the door or lock is
 * reported open, a Handler re-fetches the detail every 60 seconds and stops once both are closed.
 * onDestroy unregisters the receiver and cancels that timer.
 */
package com.teltevex.necon.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.R;
import com.teltevex.necon.remocon.SmartDoorLockInfo;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.ComponentButtonStyle1;
import com.teltevex.necon.views.ComponentButtonStyle5;
import com.teltevex.necon.views.MDialogAlert;
import com.teltevex.necon.views.MDialogAlertYESNO;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorSettingSmartDoorActivity extends SensorSettingAbstract  implements View.OnClickListener , CompoundButton.OnCheckedChangeListener {
    
    /**
     * Delay in milliseconds between automatic re-fetches while the door or lock is open: 60000 ms
     * = 60 s.
     */
    private static final int REFRESH_SECOND = 60000;
    private Button mDoorControl;
    private CheckBox mDoorNoti;
    private CheckBox mLockNoti;
    private TextView mDoorText;
    
    /**
     * Latest parsed server state; setRefreshHandler creates it, each extensionSensorSetting call
     * refills it in place, and the click, send and dialog paths read it.
     */
    private SmartDoorLockInfo mDoorLockInfo;

    private ComponentButtonStyle1 mDoorStatusBtn;
    private ComponentButtonStyle5 mDoorDeadVoltBtn;
    private ComponentButtonStyle5 mDoorInDoubleLockBtn;
    private ComponentButtonStyle5 mDoorOutDoubleLockBtn;
    private ComponentButtonStyle5 mDoorTrespassBtn;
    private ComponentButtonStyle5 mDoorFireDetectBtn;

    private Handler mRefreshHandler;
    private Runnable mRunner;
    /**
     * Acts as a 0/1 flag for the refresh timer: 0 means no run is scheduled, and 1 means mRunner
     * keeps reposting itself every REFRESH_SECOND.
     */
    private int mRunnerCnt = 0;
    
    private boolean isOnceCreate = true;

    private MDialogAlert mStatusDialog;
    private MDialogAlertYESNO mConfirmDialog;
    
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		self = this;
		setLayout(R.layout.sensor_setting_smart_door_lock);
	}

    @Override
    protected void initView()
    {
        super.initView();

        // mDoorLockInfo is null only until setRefreshHandler has run, so the handler and runnable
        // are built once even if initView runs again.
        if(mDoorLockInfo == null)
            setRefreshHandler();

        mTitle.setCompoundDrawablesWithIntrinsicBounds( R.drawable.se_icon_doorlock, 0, 0, 0);
        mSNotiCheck = (CheckBox)findViewById(R.id.sensor_setting_noti_check);
        mSNotiCheck.setText(getString(R.string.doorlock_all_alert));
        setSNotiCheckOnCheckedChangeListener(mPushCheckListener);
        mNotificationType = (ComponentButtonStyle1)findViewById(R.id.sensor_setting_noti_type);
        mNotificationType.setOnClickListener(notitypeListener);

        setNotificationTypeString(app().prefs().getNotificationInfo(mUID, mSID, mSensor.getID(), 1));

        // 다이어로그용 어댑터
        mAdapter = new CommonDialogListAdapter();

        // 도어락용 멤버 변수
        mDoorNoti = (CheckBox)findViewById(R.id.sensor_setting_door_noti_check);
        mLockNoti = (CheckBox)findViewById(R.id.sensor_setting_lock_noti_check);
        mDoorText = (TextView)findViewById(R.id.sensor_door_state_text);
        mDoorControl = (Button)findViewById(R.id.sensor_setting_door_loock);
        mDoorControl.setOnClickListener(this);

        mDoorStatusBtn = (ComponentButtonStyle1)findViewById(R.id.sensor_door_status);
        mDoorDeadVoltBtn = (ComponentButtonStyle5)findViewById(R.id.sensor_door_dead_volt);
        mDoorInDoubleLockBtn = (ComponentButtonStyle5)findViewById(R.id.sensor_door_in_double_lock);
        mDoorOutDoubleLockBtn = (ComponentButtonStyle5)findViewById(R.id.sensor_door_out_double_lock);
        mDoorTrespassBtn = (ComponentButtonStyle5)findViewById(R.id.sensor_door_trespass);
        mDoorFireDetectBtn = (ComponentButtonStyle5)findViewById(R.id.sensor_door_fire_detect);

        // All five status rows go to onClick, which maps each one to its own description dialog.
        mDoorDeadVoltBtn.setOnClickListener(this);
        mDoorInDoubleLockBtn.setOnClickListener(this);
        mDoorOutDoubleLockBtn.setOnClickListener(this);
        mDoorTrespassBtn.setOnClickListener(this);
        mDoorFireDetectBtn.setOnClickListener(this);


        IntentFilter tmpFilter = new IntentFilter();
        tmpFilter.addAction("com.teltevex.necon.ACTION_SMART_DOOR_LOCK");
        // Registered here and unregistered in onDestroy; the receiver handles result broadcasts
        // for the lock commands issued by send.
        registerReceiver(mSmartDoorLockReceiver, tmpFilter);
    }

    @Override
    public void onClick(View selectedView)
    {
        if(selectedView == mDoorDeadVoltBtn)
        {
            showStatusInfoDialog(mDoorDeadVoltBtn.getTitle(),getString(R.string.doorlock_dead_bolt_desc));
        }
        else if(selectedView == mDoorOutDoubleLockBtn)
        {
            showStatusInfoDialog(mDoorOutDoubleLockBtn.getTitle(), getString(R.string.doorlock_outgoing_mode_desc));
        }
        else if(selectedView == mDoorInDoubleLockBtn)
        {
            showStatusInfoDialog(mDoorInDoubleLockBtn.getTitle(), getString(R.string.doorlock_double_locking_desc));
        }
        else if(selectedView == mDoorTrespassBtn)
        {
            showStatusInfoDialog(mDoorTrespassBtn.getTitle(), getString(R.string.doorlock_trespassing_desc));
        }
        else if(selectedView == mDoorFireDetectBtn)
        {
            showStatusInfoDialog(mDoorFireDetectBtn.getTitle(), getString(R.string.doorlock_fire_detection_desc));
        }
        else if(selectedView == mDoorControl)
        {
            // A door-and-lock status of 1 asks for confirmation before sending, and any other
            // value sends at once; either way the command toggles the current lock state.
            if(mDoorLockInfo.getDoorNLockStatus() == 1)
            {
                showComfirmDialog();
            }
            else
            {
                send(mDoorLockInfo.isLockOpen());
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Both current box states are posted together, and the changed box's ID tells
        // setSmartDoorAlertStatus which box to roll back on failure.
        setSmartDoorAlertStatus(buttonView.getId(),mDoorNoti.isChecked(),mLockNoti.isChecked());
    }

    /**
     * Used for the first load, broadcast success, incoming pushes and every timer tick, so every
     * refresh path hits the same doorlock endpoint.
     */
    @Override
	protected void loadSensorInfo()
	{
		// 상세정보 조회
		getSensorInfo(app().serverURL() + "get_sensor_info_doorlock.php");
	}

    @Override
	protected void autoActionSensorSetting(JSONObject response)
	{
	    // The door lock has no auto-action settings, so this override does nothing.
	    return;
	}

	@Override
	protected void extensionSensorSetting(JSONObject response)
	{
        try
        {
            // Guards against a response arriving before setRefreshHandler has created the object.
            if(mDoorLockInfo == null)
                mDoorLockInfo = new SmartDoorLockInfo();

            mDoorLockInfo.setResponse(response);	// 보고 온 값 세팅.

            setDoorAlertInfo();
            setControlInfo();
            setStatusInfo();
            
            // Example: with the door open and mRunnerCnt at 0, the count becomes 1 and mRunner is
            // scheduled in 60 s. mRunner reloads and, because the count is still 1, reschedules
            // itself. A later response with both closed resets the count to 0 and cancels the
            // pending run. An open response that arrives while the count is already 1 schedules
            // nothing, so only one chain ever exists.
            if(!mDoorLockInfo.isLockOpen() && !mDoorLockInfo.isDoorOpen())
            {
                // 문과 락이 모두 닫힌 경우 갱신 타이머 중지
                if(mRunner != null)
                {
                  if(mRunnerCnt > 0)
                      mRunnerCnt = 0;                  
                  
                  mRefreshHandler.removeCallbacks(mRunner);
                }
            }
            else if(mRunnerCnt == 0)
            {
                // 열린 상태이고 타이머가 걸려있지 않은 경우 60초 타이머 작동
                mRunnerCnt++;
                mRefreshHandler.postDelayed(mRunner, REFRESH_SECOND);
            }
        } catch (Exception e)
        {
            // Any exception is only printed; fields already updated keep their new values and the
            // rest keep their previous ones.
            e.printStackTrace();
        }
	}

	private void setDoorAlertInfo()
	{
	    mDoorNoti.setOnCheckedChangeListener(null);
	    mLockNoti.setOnCheckedChangeListener(null);
	    // Only the exact string "on" checks a box; "off", null or any other value leaves it
	    // unchecked.
	    mDoorNoti.setChecked("on".equals(mDoorLockInfo.getmDoor_alert()));
	    mLockNoti.setChecked("on".equals(mDoorLockInfo.getmLock_alert()));
	    
	    // Listeners are attached only after the server state is applied, so loading or refreshing
	    // the screen doesn't post the settings back.
	    if(isOnceCreate)
	    {
	        isOnceCreate = false;
	    }
	    mDoorNoti.setOnCheckedChangeListener(this);
	    mLockNoti.setOnCheckedChangeListener(this);
	}
	
    private void setControlInfo()
    {
        // Status 1 means unlocked, so the button offers Lock; 2 means locked, so the button offers
        // Unlock. Any other value only logs a warning and leaves both texts as they were.
        if (mDoorLockInfo.getLockStatus() == 1)
        {
            mDoorControl.setText(getString(R.string.doorlock_lock));
            mDoorText.setText(getString(R.string.doorlock_unlocked));
        }
        else if (mDoorLockInfo.getLockStatus() == 2)
        {
            mDoorControl.setText(getString(R.string.doorlock_unlock));
            mDoorText.setText(getString(R.string.doorlock_locked));
        }
        else {
            MLog.w("락 상태 값 이상");
        }
    }
	
    private void setStatusInfo()
	{
	    mDoorStatusBtn.setTextStyle(Typeface.BOLD);
	    // Each field counts as open or on only for the string "1"; any other value, including
	    // null, shows closed or off. An open door is shown in red and a closed one in blue.
	    if("1".equals(mDoorLockInfo.getmDoor()))
	    {
	        mDoorStatusBtn.setText(getString(R.string.doorlock_open));
	        mDoorStatusBtn.setTextColor(Color.RED);
	    }
	    else
	    {
	        mDoorStatusBtn.setText(getString(R.string.doorlock_close));
	        mDoorStatusBtn.setTextColor(Color.parseColor("#2480cd"));
	    }

	    if("1".equals(mDoorLockInfo.getmDead()))
	        mDoorDeadVoltBtn.setText(getString(R.string.doorlock_status_on));
	    else
	        mDoorDeadVoltBtn.setText(getString(R.string.doorlock_status_off));

	    if("1".equals(mDoorLockInfo.getmOut()))
            mDoorOutDoubleLockBtn.setText(getString(R.string.doorlock_status_on));
        else
            mDoorOutDoubleLockBtn.setText(getString(R.string.doorlock_status_off));

	    if("1".equals(mDoorLockInfo.getmDouble_Lock()))
            mDoorInDoubleLockBtn.setText(getString(R.string.doorlock_status_on));
        else
            mDoorInDoubleLockBtn.setText(getString(R.string.doorlock_status_off));

	    if("1".equals(mDoorLockInfo.getmInvasion()))
            mDoorTrespassBtn.setText(getString(R.string.doorlock_status_on));
        else
            mDoorTrespassBtn.setText(getString(R.string.doorlock_status_off));

	    if("1".equals(mDoorLockInfo.getmFire()))
            mDoorFireDetectBtn.setText(getString(R.string.doorlock_status_on));
        else
            mDoorFireDetectBtn.setText(getString(R.string.doorlock_status_off));
	}
	
    /**
     * Result codes: "00" means success and reloads the detail to show the new state, "04" means
     * the device is busy with another task, and anything else shows a generic error alert. The
     * progress dialog is dismissed first in every case.
     */
    protected BroadcastReceiver mSmartDoorLockReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			if( intent.getAction().equals("com.teltevex.necon.ACTION_SMART_DOOR_LOCK") )
			{
				app().dismissDialog();
				String strResultData = intent.getExtras().getString("RESULT");
				if( strResultData.equals("00") )
				{
					MLog.i("스마트 도어락 제어 성공");
					loadSensorInfo();
				}
				else
				if( strResultData.equals("04") )
				{
					app().showToast(SensorSettingSmartDoorActivity.this, R.string.necon_is_working_in_other_taks);
				}
				else
				{
					MLog.i("스마트 도어락 제어 실패");
					app().showAlert(SensorSettingSmartDoorActivity.this, R.string.alert, R.string.error_has_occurred_desc);
				}
			}
		}
	};

	/**
	 * Sends the opposite of bLockOpen: a closed lock (false) sends "1" and an open lock sends "0".
	 * This method does not wait for a reply.
	 */
	public void send(boolean bLockOpen)
	{
		if( app().isConnected() )
		{
			app().vibrator().vibrate(100);
			if( !bLockOpen )
			{
				app().send(app().neconJNI().smartDoorLock(mDoorLockInfo.getmSensor_id(), "1", mUID));
			}
			else
			{
				app().send(app().neconJNI().smartDoorLock(mDoorLockInfo.getmSensor_id(), "0", mUID));
			}
		}
		else
		{
		    // Without a connection nothing is sent; a reconnect is started and the user is asked
		    // to check the network, so the command has to be tapped again.
		    app().connectNecon(this);
			app().showToast(this, R.string.please_check_your_internet_connection);
		}
	}

	private void showComfirmDialog()
	{
	    // A new dialog is built on every call and stored so that onDestroy can dismiss the latest
	    // one.
	    mConfirmDialog = new MDialogAlertYESNO(this);
	    mConfirmDialog
        .setTitle(getString(R.string.alert))
        .setDescription(getString(R.string.doorlock_door_open_lock_confirm))
        .setOnClick(new MDialogAlertYESNO.IMDialogAlertListener()
        {
            public void onClickOk()
            {
                // The lock state is read when OK is tapped, not when the dialog opened, so a
                // refresh in between changes which command is sent.
                send(mDoorLockInfo.isLockOpen());
            }
            // Cancel sends nothing.
            public void onClickCancel(){}
        })
        .show();
	}
	
	private void showStatusInfoDialog(String title, String desc)
	{
        mStatusDialog = new MDialogAlert(this);
        mStatusDialog.setTitle(title).setDescription(desc).setAlign(Gravity.CENTER_VERTICAL).show();
	}
	
	/**
	 * 스마트 도어락 알림 설정
	 * @param id : 변경된 체크박스 ID
	 * @param d : 문 열림 알림 설정 상태
	 * @param l : 락 알림 설정 상태
	 */
	protected void setSmartDoorAlertStatus(final int id, final boolean d, final boolean l)
	{
		// The progress dialog opened here is dismissed on every response and error path below.
		app().showProgressDialog(SensorSettingSmartDoorActivity.this, null, true);
		String url = app().serverURL() + "set_sensor_push_status_doorlock.php";

		StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				MLog.i("set_sensor_push_status_doorlock.php:" + response);

				try
				{
					JSONObject jObj = new JSONObject(response.toString());
					String rcode = jObj.getString("rcode");
					// Only rcode "0" counts as success and keeps the box's new state; any other
					// code reverts it.
					if (!rcode.equals("0"))
					{
						setAlertCheckBoxRollBack(id, d, l);
						app().showToast(SensorSettingSmartDoorActivity.this, R.string.error_has_occurred_desc);
					}
				}
				catch (final JSONException e)
				{
					MLog.w(Log.getStackTraceString(e));
					setAlertCheckBoxRollBack(id, d, l);
					app().showToast(SensorSettingSmartDoorActivity.this, R.string.error_has_occurred_desc);
				}
				app().dismissDialog();
			}
		}, new Response.ErrorListener()
		{

			@Override
			public void onErrorResponse(VolleyError error)
			{
				MLog.d("Error: " + error.getMessage());
				setAlertCheckBoxRollBack(id, d, l);
				app().showToast(SensorSettingSmartDoorActivity.this, R.string.error_has_occurred_desc);
				app().dismissDialog();
			}
		}) {

			@Override
			protected Map<String, String> getParams()
			{
				// Example: the door box checked and the lock box unchecked give
				// "...door_push=on&lock_push=off". The whole string is encrypted and sent as the
				// single parameter p.
				String strData = String.format(Locale.US, "uid=%s&sid=%s&sensor_id=%s&door_push=%s&lock_push=%s", mUID, mSID, mSensor.getID(), d ? "on" : "off", l ? "on" : "off");

				MLog.i(strData);

				// Posting parameters
				Map<String, String> params = new HashMap<String, String>();
				params.put("p", Utils.encrypt(strData, app().encryptKey()));
				return params;
			}

		};
		// Adding request to request queue
		app().addToRequestQueue(strReq, "set_sensor_push_status_doorlock.php");
	}
	
    /**
     * d and l are the values after the user's change, so the reverted box is set to their
     * negation. Only the box matching id is touched, and its listener is detached meanwhile so the
     * revert doesn't post again.
     */
    private void setAlertCheckBoxRollBack(int id, boolean d, boolean l)
    {
        if(id == mDoorNoti.getId())
        {
            mDoorNoti.setOnCheckedChangeListener(null);
            mDoorNoti.setChecked(!d);
            mDoorNoti.setOnCheckedChangeListener(this);
        }
        else if(id == mLockNoti.getId())
        {
            mLockNoti.setOnCheckedChangeListener(null);
            mLockNoti.setChecked(!l);
            mLockNoti.setOnCheckedChangeListener(this);
        }
    }
	
    private void setRefreshHandler()
    {
     // 핸들러 설정
        mDoorLockInfo = new SmartDoorLockInfo();
        mRefreshHandler = new Handler();
        // Reloads first, then reposts itself only while mRunnerCnt is non-zero; setting the count
        // to 0 ends the loop after the current run.
        mRunner = new Runnable() {
            @Override
            public void run() 
            {
                MLog.i("RUN RUNNER");
                loadSensorInfo();
                if(mRunnerCnt != 0)
                    mRefreshHandler.postDelayed(this, REFRESH_SECOND); // 60*1000 = 1분
            }
        };
    }
    
    @Override
    protected void getSensorPush(String str)
    {
        MLog.d(str);
        // A push for this sensor reloads the whole detail instead of parsing str.
        loadSensorInfo();
    }
    

    @Override
    protected void onDestroy()
    {
        // The receiver is unregistered and pending runs are cancelled before super.onDestroy, so
        // no broadcast or timer tick reaches the destroyed screen.
        unregisterReceiver(mSmartDoorLockReceiver);

        if(mRefreshHandler != null)
            mRefreshHandler.removeCallbacks(mRunner);
        if(mStatusDialog != null)
            mStatusDialog.dismiss();
        if(mConfirmDialog != null)
            mConfirmDialog.dismiss();
        super.onDestroy();
    }
}
