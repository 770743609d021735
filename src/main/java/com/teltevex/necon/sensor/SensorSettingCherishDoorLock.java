/*
 * Screen with one button that asks the server to open the door lock and waits for the result as a
 * broadcast. A tap sends the open command, shows a progress dialog and arms a three-second
 * timeout. A real reply and the timeout both arrive through the same broadcast action. The
 * receiver dismisses the dialog, cancels the timeout and logs the outcome, and it listens only
 * between onResume and onPause.
 */
package com.teltevex.necon.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;

import java.lang.ref.WeakReference;

public class SensorSettingCherishDoorLock extends SensorSettingAbstract implements View.OnClickListener{
	private Button mOpenBtn;
	private TimeOutHandler mTimeoutHandler;
	private SensorSettingCherishDoorLock self;

	/**
	 * The handler is a static nested class holding a weak reference, so a pending timeout does not
	 * keep the activity reachable. If the activity has been collected, the message is ignored.
	 */
	private static class TimeOutHandler extends Handler {
        private final WeakReference<SensorSettingCherishDoorLock> mCherishDoorLock;

        public TimeOutHandler(SensorSettingCherishDoorLock cherishDoorLockRemocon) {
        	mCherishDoorLock = new WeakReference<SensorSettingCherishDoorLock>(cherishDoorLockRemocon);
        }

        @Override
        public void handleMessage(Message message) {
        	SensorSettingCherishDoorLock cherishDoorLock = mCherishDoorLock.get();

            if (cherishDoorLock != null) {
            	cherishDoorLock.timeoutMessage();
            }
        }
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	self = this;
    	setContentView(R.layout.sensor_setting_cherish_door_lock);
    	
    	mOpenBtn = (Button) findViewById(R.id.sensor_setting_cherish_door_lock_on);
        mOpenBtn.setOnClickListener(self);
        mTimeoutHandler = new TimeOutHandler(self);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		IntentFilter filter = new IntentFilter("com.teltevex.necon.ACTION_CHERISH_DOOR_LOCK");
		registerReceiver(mReceiver, filter);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		
		// Must pair with the registration in onResume; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void loadSensorInfo() {
		//NOP
	}

	/**
	 * 서버로 메세지 보낸다, time out을 띄운다.
	 */
	@Override
	public void onClick(View v) {
        //Open
    	app().send(app().neconJNI().cherishDoorlock(mSensor.getID(), "1", mUID));
    	app().showProgressDialog(this, null, false);

        // Clears any earlier timeout, so repeated taps leave a single one pending, due 3000 ms
        // after the latest tap.
        mTimeoutHandler.removeMessages(0);
        mTimeoutHandler.sendEmptyMessageDelayed(0, 3000);
	}

    /**
     * 시간 아웃 되었을때 메세지 전달
     */
	private void timeoutMessage(){
        Intent intent = new Intent("com.teltevex.necon.ACTION_CHERISH_DOOR_LOCK");
        // Reuses the reply action with code "01", so a timeout is handled exactly like a failure
        // reply.
        intent.putExtra("RESULT","01");
		sendBroadcast(intent);
	}
	
	protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if(action.equals("com.teltevex.necon.ACTION_CHERISH_DOOR_LOCK")){
            	app().dismissDialog();
            	// Cancels the timeout so that a real reply is not followed by a second, timed-out
            	// broadcast.
            	mTimeoutHandler.removeMessages(0);

            	String result = intent.getStringExtra("RESULT");
            	
            	MLog.d("result:"+result);
            	// Only "00" counts as success; any other code, including the timeout's "01", is
            	// logged as a failure.
            	if(result.equals("00")){
            		MLog.d("문열기 성공");
            	}else{
            		MLog.d("문열기 실패");
            	}
			}
        }
    };
}
