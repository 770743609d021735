/*
 * Controls a curtain sensor with open, close and halt buttons. Commands go out through app().send,
 * and their results come back as ACTION_LIGHT_SWITCH broadcasts handled by Result. An open or
 * close press toggles its button, shows a progress dialog and arms mTimeoutHandler. A reply other
 * than "00", including the "01" that TimeOut broadcasts, restores the button and the matching
 * mButtons entry. The up and down buttons use channels 2 and 3, LightOne sets channel 1 on at each
 * resume and off at each pause, and the back key sends status "0" on channel "00" before leaving
 * on success or a second press.
 */
package com.teltevex.necon.sensor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.DigiButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SensorSettingSompyCurtainActivity extends SensorSettingAbstract implements View.OnClickListener, ISensorSettingSompyBlindReceiver, ITimeOutHandler
{
	public enum CURTAIN
	{
		OPEN, CLOSE, HALT;
	}
	/**
	 * Delay given to every sendEmptyMessageDelayed call; a command with no result by then ends in
	 * the "01" failure from TimeOut.
	 */
	private static int RESPONSE_DEALY = 7000;
	private ArrayList<LightSwitchButton>  mButtons;
	private TimeOutHandler 		mTimeoutHandler;
	private SensorBroadcastReceiver mReceiver;
	/**
	 * Set from sending a command until Result handles its reply; while it is set, onResume re-arms
	 * the timeout and onBackPressed ignores the key.
	 */
	private boolean             isLoadingNow = false;
	/**
	 * Set once the back key has sent its off command; then a success in Result, or the next back
	 * press, finishes through super.onBackPressed.
	 */
	private boolean             isDestory    = false;
	/**
	 * Checked state of the last open or close button, which Result inverts to roll back on
	 * failure.
	 */
	private boolean mPressAction;
	/**
	 * OPEN or CLOSE after a press, HALT after halt or a failure; onClick refuses open and close
	 * presses unless it is HALT.
	 */
	private CURTAIN   curtain = CURTAIN.HALT;
	/**
	 * Channel of the last open or close press, equal to the tag plus one: 2 for up, 3 for down,
	 * and 0 before any press.
	 */
	private int     mPressIndex;
	
	
	/**
	 * Sends status "1" or "0" on channel "01" for a curtain sensor. It shows the progress dialog
	 * but neither arms the timeout nor sets isLoadingNow, so the dialog closes only if a result
	 * broadcast reaches Result.
	 */
	public void LightOne( boolean on )
	{
		app().showProgressDialog( this , null, false);
		if(on)
		{
			String num = String.format( Locale.US, "%02d", 1 );
			if(mSensor.getType().equals( Sensor.TYPE_SOMPY_CURTAIN ))
			{
				app().send( app().neconJNI().lightSwitch( mSensor.getID(), num , "1", mUID));
			}
		}else
		{
			String num = String.format( Locale.US, "%02d", 1 );
			if(mSensor.getType().equals( Sensor.TYPE_SOMPY_CURTAIN ))
			{
				app().send( app().neconJNI().lightSwitch( mSensor.getID(), num , "0", mUID));
			}
		}
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setLayout( R.layout.sensor_setting_sompy_curtain );
		mButtons = new ArrayList<LightSwitchButton>();
		mTimeoutHandler = new TimeOutHandler( this );
		// The receiver is built with this activity, and its onReceive hands each broadcast to
		// blind_listener.Result.
		mReceiver = new SensorBroadcastReceiver( this )
		{
			@Override
			public void onReceive( Context context, Intent intent )
			{
				blind_listener.Result( context, intent );
			}
		};
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		IntentFilter filter = new IntentFilter("com.teltevex.necon.ACTION_LIGHT_SWITCH");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver( mReceiver, filter, Context.RECEIVER_NOT_EXPORTED );
		}else
		{
			registerReceiver( mReceiver, filter );
		}
		if(isLoadingNow)
		{
			mTimeoutHandler.clean();
			mTimeoutHandler.sendEmptyMessageDelayed( 0 , RESPONSE_DEALY );
		}
		// Runs after the receiver is registered, so a result broadcast for this command can reach
		// Result.
		LightOne(true);
	}
	
	
	@Override
	protected void onPause()
	{
		super.onPause();
		unregisterReceiver( mReceiver );
		// Drops a pending timeout while the receiver is off. onResume schedules it again if a
		// command is still pending.
		mTimeoutHandler.clean();
		// Sent after unregisterReceiver, so a result broadcast for this off command finds no
		// receiver from this activity.
		LightOne(false);
	}
	
	@Override
	public void onBackPressed()
	{
		// After the off command has been sent, the key leaves. When no command is pending, it
		// sends the off command and waits. While a command is pending, it does nothing.
		if(isDestory)
		{
			super.onBackPressed();
		}else if(!isLoadingNow)
		{
			isDestory = true;
			isLoadingNow = true;
			app().showProgressDialog( this , null, false);
			mTimeoutHandler.clean();
			mTimeoutHandler.sendEmptyMessageDelayed( 0 , RESPONSE_DEALY );
			// The channel here is fixed at 0, giving "00" rather than the last pressed channel.
			String num = String.format( Locale.US, "%02d", 0 );
			if(mSensor.getType().equals( Sensor.TYPE_SOMPY_CURTAIN ))
			{
				app().send( app().neconJNI().lightSwitch( mSensor.getID(), num, "0", mUID));
			}
		}
	}
	
	@Override
	protected void initView()
	{
		super.initView();
		mTitle.setCompoundDrawablesWithIntrinsicBounds( R.drawable.sensor_blind , 0,0,0);
		findViewById( R.id.sensor_setting_id_layout ).setBackgroundResource( R.drawable.gnb_button_round );
		findViewById( R.id.sensor_setting_line ).setVisibility( View.GONE );
		findViewById( R.id.sensor_setting_battery_layout).setVisibility( View.GONE );
		
		DigiButton up = (DigiButton)findViewById( R.id.up);
		up.setOnClickListener( this );
		// Tag 1 becomes mPressIndex 2 in onClick, which maps to OPEN.
		up.setTag( new Integer( 1) );
		
		DigiButton halt = (DigiButton)findViewById( R.id.halt);
		// Sends status "0" on the last pressed channel, unchecks the button of the current
		// direction and resets curtain to HALT. It runs in any state, so before any press it sends
		// channel "00".
		halt.setOnClickListener( new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				isLoadingNow = true;
				app().showProgressDialog( SensorSettingSompyCurtainActivity.this, null, false);
				mTimeoutHandler.clean();
				mTimeoutHandler.sendEmptyMessageDelayed( 0 , RESPONSE_DEALY );
				switch(curtain )
				{
					case OPEN:
						((DigiButton)findViewById( R.id.up)).setChecked( false );
						break;
					case CLOSE:
						((DigiButton)findViewById( R.id.down)).setChecked( false );
						break;
					default:
						break;
				}
				String num = String.format( Locale.US, "%02d", mPressIndex );
				
				// For any other sensor type nothing is sent, but the timeout is still armed, so
				// TimeOut later drives the failure path.
				if(mSensor.getType().equals( Sensor.TYPE_SOMPY_CURTAIN ))
				{
					app().send( app().neconJNI().lightSwitch( mSensor.getID(), num, "0", mUID));
				}
				curtain = CURTAIN.HALT;
			}
		} );
		
		DigiButton down = (DigiButton)findViewById( R.id.down);
		// Tag 2 becomes mPressIndex 3, which maps to CLOSE.
		down.setTag( new Integer( 2) );
		down.setOnClickListener( this );
		
	}
	

	@Override
	protected void loadSensorInfo()
	{
		mSensorID.setText( mSensor.getID() );		
		getSensorInfo( app().serverURL() + "get_sensor_info_ls.php" );
	}
	
	
	@Override
	protected void getSensorInfo(String url )
	{
		app().showProgressDialog( this , null, true);
		StringRequest  strReq = new StringRequest(Request.Method.POST, url,
	                new Response.Listener<String>()
	                {
	                    @Override
	                    public void onResponse(String response)
	                    {
	                    	MLog.i( "get_sensor_info_ls.php:" + response );
	                    	 try {
	                    		 JSONObject result = new JSONObject(response);
                                 // On rcode "0", mButtons is rebuilt in data order, and entry i
                                 // matches mPressIndex i+1. Open therefore writes entry 1 only
                                 // when data has at least 2 items, and close writes entry 2 only
                                 // when it has at least 3. A JSONException is only logged and
                                 // keeps the entries added so far.
                                 if ( result.getString("rcode").equals("0") )
                                 {
                                	 mButtons.clear();
                                	 
                                     JSONArray data = result.getJSONArray("data");
                                  	 for (int i = 0, s = data.length(); i < s; i++)
                                  	 {
                                  		 JSONObject c = data.getJSONObject(i);
                                  		 mButtons.add( new LightSwitchButton(c.getString("name"), c.getString( "status")) );
                                  	 }
                                 }else
                                 {
                            		 app().showToast( SensorSettingSompyCurtainActivity.this, R.string.error_has_occurred_desc);
                                 }
                             } catch (JSONException e) {
                                 MLog.w(Log.getStackTraceString(e));
                             }
	                    	 // dismiss the dialog if it's showing
							app().dismissDialog();
	                    }
	                }, new Response.ErrorListener() {
	                    @Override
	                    public void onErrorResponse(VolleyError error) {
	                    	app().dismissDialog();
	                    	app().showToast( SensorSettingSompyCurtainActivity.this, R.string.error_has_occurred_desc);
	                        MLog.d("Error: " + error.getMessage());
	                        
	                    }
	                }
	        ) {

	        	@Override
	        	protected Map<String, String> getParams() {
	        		// The three values are joined into one query-style string and sent encrypted
	        		// as the single field "p".
	        		String body = String.format( Locale.US, "uid=%s&sid=%s&sensor_id=%s"
	        				, mUID
	        				, mSID
	        				, mSensor.getID()
	        			);
	        		MLog.i( body);
	                Map<String, String> params = new HashMap<String, String>();
	                params.put("p", Utils.encrypt( body, app().encryptKey()) );
	                return params;
	            };
	            
	        };

	        // Adding request to request queue
	        app().addToRequestQueue(strReq, url);
		
	}

	@Override
	public void onClick(View v)
	{
	    // Blocks any new press while the curtain is moving, even on the same button, and asks the
	    // user to press halt first.
	    if(curtain == CURTAIN.OPEN || curtain == CURTAIN.CLOSE)
	    {
	    	app().showToast( this , R.string.sensor_sompy_blind_halt_btn_press);
	    	return;
	    }	        
		isLoadingNow = true;
		app().showProgressDialog( this , null, false);
		// For example, down has tag 2, so mPressIndex is 3, curtain becomes CLOSE and num is "03".
		mPressIndex = ((Integer)v.getTag()).intValue() + 1;
		switch( mPressIndex)
		{
			case 2:
				curtain =  CURTAIN.OPEN;
				break;
			case 3: 
				curtain =  CURTAIN.CLOSE;
				break;
			default: break;
				
		}

		DigiButton digiButton = ((DigiButton)v);
		// Toggles the button: going from unchecked to checked sends status "1", and going from
		// checked to unchecked sends "0".
		if(digiButton.getChecked())
		{
			digiButton.setChecked(false);
		}else
		{
			digiButton.setChecked( true );
		}
		mTimeoutHandler.clean();
		mTimeoutHandler.sendEmptyMessageDelayed( 0 , RESPONSE_DEALY );
		mPressAction = digiButton.getChecked();
		
		String status = mPressAction ? "1": "0";
		String num = String.format( Locale.US, "%02d", mPressIndex );
		// Stored only when mButtons has mPressIndex entries. The status is stored before the result
		// and reverted on failure.
		if( mPressIndex <= mButtons.size() )
			mButtons.get( mPressIndex - 1).status = status;
		if(mSensor.getType().equals( Sensor.TYPE_SOMPY_CURTAIN ))
		{
			app().send( app().neconJNI().lightSwitch( mSensor.getID(), num, status , mUID));
		}
		MLog.d( "id:" + mSensor.getID(), "num:" + num, "status:" + status, "uid:" + mUID );
	}
	

	@Override
	public void Result(Context context, Intent intent)
	{
		if(intent.getAction().equals( "com.teltevex.necon.ACTION_LIGHT_SWITCH"))
		{
			String ret = intent.getStringExtra( "RESULT");
			// Only "00" counts as success; a missing extra or the "01" from TimeOut takes the
			// failure branch.
			if("00".equals( ret ))
			{
				// When the back key's off command succeeds, onBackPressed now sees isDestory and
				// finishes the activity.
				if(isDestory && isLoadingNow)
				{
					onBackPressed();
				}else
				{
					isLoadingNow = false;
				}
			}else
			{
				app().showToast( this,  R.string.error_has_occurred_desc);
				// Cleared before the rollback, so it is false even if the try block throws.
				isLoadingNow = false;
				try
				{
					MLog.d("실패 : mPressIndex:" + mPressIndex);
					// A value of 0 means no open or close press yet, so nothing is rolled back. In
					// the lookup below, 2 maps to up and any other value to down.
					if(mPressIndex != 0 )
					{
						((DigiButton)findViewById( mPressIndex == 2 ? R.id.up : R.id.down)).setChecked( !mPressAction );
						// For example, a failed close with mPressIndex 3 restores entry 2 only
						// when mButtons has at least 3 entries.
						if( mPressIndex <= mButtons.size() )
							mButtons.get( mPressIndex - 1).status = mPressAction ? "0" : "1";
					}
					curtain = CURTAIN.HALT;
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			// Runs after both success and failure: it stops the pending timeout and closes the
			// progress dialog.
			mTimeoutHandler.clean();
			app().dismissDialog();
			
		}
	}
	@Override
	public void TimeOut(Message msg)
	{
		// The timeout becomes a broadcast with RESULT "01", so it reaches Result only through
		// mReceiver while that receiver is registered.
		Intent intent = new Intent("com.teltevex.necon.ACTION_LIGHT_SWITCH");
		intent.putExtra( "RESULT", "01");
		sendBroadcast( intent );
		
	}
	
}
