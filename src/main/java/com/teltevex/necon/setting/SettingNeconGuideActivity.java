/*
 * Builds a settings screen that lets the user open guide screens and switch push notifications,
 * air alerts and lock-screen speech on or off. onCreate calls init, which inflates the layout,
 * hides entries according to the product code, locale, DEBUG flag and stored prefs, queues server
 * reads of the push and air-alert states, and then calls onClickEvent to attach the listeners.
 * Every server call is a Volley POST whose query string is encrypted into one "p" parameter, with
 * a progress dialog shown until the response or error arrives. Responses with rcode "0" set the
 * checkboxes while mApplyingServerState is true, so the change listeners do not send the same
 * value back as a set request.
 */
package com.teltevex.necon.setting;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.R;
import com.teltevex.necon.lockspeech.LockService;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.MDialogAlert;
import com.teltevex.necon.views.MDialogAlertYESNO;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 네콘 사용방법 설정
 */
public class SettingNeconGuideActivity extends AbstractActivity {

	/*************************************************
	 *   
	 *    Private Globals
	 *    
	 *************************************************/
	
	public Context mSelf;
	private Button mSecurityMode;
	protected CheckBox mLockScreenSpeech;
	protected CheckBox mPushMode;
	protected CheckBox mAiMode;
	protected Button mSpeechMode;
	protected Button mExternalDevice;
	/**
	 * Set only while a server response is writing a checkbox; the push and air-alert listeners
	 * return early when it is true, so applying server state does not queue a set request.
	 */
	private boolean mApplyingServerState = false;
	
	/*************************************************
	 *   
	 *    Override Methods
	 *    
	 *************************************************/

	//----------------
	// LifeCycle
	//----------------
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Kept as the Context for intents, dialogs and services created inside the anonymous
		// listeners.
		mSelf = this;
		
		init();
	}
	
	
	/*************************************************
	 *   
	 *    UI initialization - SettingNeconGuideActivity
	 *    
	 *************************************************/

	protected void init() {

		setContentView(R.layout.setting_necon_guide);

		// Fixes the screen to portrait regardless of device rotation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Optional, react to user's click on logo on top left
		getActionBar().setTitle(getString(R.string.necon_guide));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setIcon(R.drawable.gnb_icon_settings_on);
		
		mSecurityMode = (Button) findViewById(R.id.setting_necon_guide_security_mode);
		
		mPushMode = (CheckBox) findViewById(R.id.setting_necon_guide_push);
		
		// This only queues the request; Volley delivers the response on the main thread after init
		// has returned, so by then onClickEvent has attached the push listener and the
		// mApplyingServerState guard is needed.
		getPush();
		
		mAiMode = (CheckBox) findViewById(R.id.setting_necon_guide_ai_mode);
		
		// The AI checkbox stays visible only for the listed product codes, the last of them only
		// in DEBUG builds; in that case its current state is read from the server.
		if(!app().getProduct().equals("PRODUCT_A_MOBILE") && !app().getProduct().equals("PRODUCT_SMARTLENTAL") && !app().getProduct().equals("PRODUCT_TELTEVEX") && !app().getProduct().equals("PRODUCT_HAANIOT") && !(app().getProduct().equals("PRODUCT_WINGUARD") && (ApplicationClass.DEBUG))) {
			mAiMode.setVisibility(View.GONE);
		} else {
			getAirAlert();
		}
		
		mSpeechMode = (Button) findViewById(R.id.setting_necon_guide_speech_mode);
		
		Locale l = getResources().getConfiguration().locale;
		// The speech guide needs both a Korean locale and one of the same product codes as the AI
		// checkbox.
		if(!l.getLanguage().equals("ko")) {
			mSpeechMode.setVisibility(View.GONE);
		} else {
			if(!app().getProduct().equals("PRODUCT_A_MOBILE") && !app().getProduct().equals("PRODUCT_SMARTLENTAL") && !app().getProduct().equals("PRODUCT_TELTEVEX") && !app().getProduct().equals("PRODUCT_HAANIOT") && !(app().getProduct().equals("PRODUCT_WINGUARD") && (ApplicationClass.DEBUG))) {
				mSpeechMode.setVisibility(View.GONE);
			}
		}
		
		mExternalDevice = (Button) findViewById(R.id.setting_necon_guide_external_device);
		
		String extraDevice = app().prefs().get("latest_necon_extra_device");
		MLog.w("외부 장치 " + extraDevice);
		// Without a stored external device the button is hidden, except in DEBUG builds where it
		// always stays visible.
		if(TextUtils.isEmpty(extraDevice)) {
			if(!ApplicationClass.DEBUG) {
				mExternalDevice.setVisibility(View.GONE);
			}
		}
		
		mLockScreenSpeech = (CheckBox) findViewById(R.id.setting_necon_guide_LockScreenSpeech);
		// Only this product shows the lock-screen option; its state lives under the pref key "0" +
		// mUID, e.g. uid "123" gives key "0123", where "1" means on and the default "0" means off.
		if(app().getProduct().equals("PRODUCT_TELTEVEX")) {
			if(app().prefs().get("0" + mUID, "0").equals("0")) {
				// This runs before onClickEvent, so restoring the box fires no listener and does
				// not start or stop LockService.
				mLockScreenSpeech.setChecked(false);
			} else {
				mLockScreenSpeech.setChecked(true);
			}
		} else {
			mLockScreenSpeech.setVisibility(View.GONE);
		}
		
		onClickEvent();
	}

	/**
	 * Reads the push on/off state for this uid and sid and copies it into mPushMode.
	 */
	protected void getPush() {

		app().showProgressDialog(this, null, true);

		String serverUrl = String.format("%s%s", app().serverURL(),
				"get_whether_push.php");

		StringRequest PushRequest = new StringRequest(Request.Method.POST, serverUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				MLog.i("get_whether_push.php:" + response);
				try {
					JSONObject json = new JSONObject(response.toString());
					String rcode = json.getString("rcode");

					// Only rcode "0" updates the box; any other code just closes the progress
					// dialog with no message.
					if (rcode.equals("0")) {
						JSONObject data = json.getJSONObject("data");
						boolean on = data.getString("push").equals("on");
						mApplyingServerState = true;
						if(on) {
							mPushMode.setChecked(true);
						} else {
							mPushMode.setChecked(false);
						}
						mApplyingServerState = false;
					}

					app().dismissDialog();
				} catch (JSONException e) {
					e.printStackTrace();
					app().showToast(SettingNeconGuideActivity.this,
							R.string.error_has_occurred_desc);
					app().dismissDialog();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Volley network or HTTP failure: the dialog is closed and a connection-failure
				// toast shown.
				app().dismissDialog();
				app().showToast(SettingNeconGuideActivity.this,
						R.string.failed_to_connect_to_server);
			}
		}) {
			@Override
			protected Map<String, String> getParams() {

				// Volley calls getParams when it builds the POST body, so mUID and mSID are read
				// at send time; e.g. uid 7 and sid abc become "uid=7&sid=abc" before encryption.
				String enc = String.format(Locale.US, "uid=%s&sid=%s",
						mUID, mSID);

				Map<String, String> params = new HashMap<String, String>();
				params.put("p",
						Utils.encrypt(enc, app().encryptKey()));
				return params;
			}
		};

		// Adding request to request queue
		app().addToRequestQueue(PushRequest, "get_whether_push.php");
	}

	/**
	 * Sends the new push state; the response is only parsed for rcode, and the checkbox is not
	 * changed back if the server rejects the value or the call fails.
	 */
	protected void setPushMode(final boolean mode) {

		app().showProgressDialog(this, null, true);

		String serverUrl = String.format("%s%s", app().serverURL(),
				"set_whether_push.php");

		StringRequest PushRequest = new StringRequest(Request.Method.POST, serverUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				MLog.i("set_whether_push.php:" + response);
				try {
					JSONObject json = new JSONObject(response.toString());
					String rcode = json.getString("rcode");

					if (rcode.equals("0")) {

					}

					app().dismissDialog();
				} catch (JSONException e) {
					e.printStackTrace();
					app().showToast(SettingNeconGuideActivity.this,
							R.string.error_has_occurred_desc);
					app().dismissDialog();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				app().dismissDialog();
				app().showToast(SettingNeconGuideActivity.this,
						R.string.failed_to_connect_to_server);
			}
		}) {
			@Override
			protected Map<String, String> getParams() {

				getRegID();
				String push = "on";
				if(!mode) {
					push = "off";
				}

				// For mode false, uid 7 and sid abc this gives "uid=7&sid=abc&push=off".
				String enc = String.format(Locale.US, "uid=%s&sid=%s&push=%s", mUID, mSID, push);

				Map<String, String> params = new HashMap<String, String>();
				params.put("p",
						Utils.encrypt(enc, app().encryptKey()));
				return params;
			}
		};

		// Adding request to request queue
		app().addToRequestQueue(PushRequest, "set_whether_push.php");
	}
	
	// 대기모니터링
	protected void getAirAlert() {

		// Reads the air-alert state for this uid, sid and push registration id and copies it into
		// mAiMode, using the same dialog, rcode and error handling as getPush.
		app().showProgressDialog(this, null, true);

		String serverUrl = String.format("%s%s", app().serverURL(),
				"get_air_alert.php");

		StringRequest AiRequest = new StringRequest(Request.Method.POST, serverUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				MLog.i("get_air_alert.php:" + response);
				try {
					JSONObject json = new JSONObject(response.toString());
					String rcode = json.getString("rcode");

					if (rcode.equals("0")) {
						JSONObject data = json.getJSONObject("data");
						// Any value other than "on" leaves the box unchecked.
						boolean on = data.getString("air_alert").equals("on");
						mApplyingServerState = true;
						if(on) {
							mAiMode.setChecked(true);
						} else {
							mAiMode.setChecked(false);
						}
						mApplyingServerState = false;
					}

					app().dismissDialog();
				} catch (JSONException e) {
					e.printStackTrace();
					app().showToast(SettingNeconGuideActivity.this,
							R.string.error_has_occurred_desc);
					app().dismissDialog();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				app().dismissDialog();
				app().showToast(SettingNeconGuideActivity.this,
						R.string.failed_to_connect_to_server);
			}
		}) {
			@Override
			protected Map<String, String> getParams() {

				// The registration id comes from whichever push service getRegID selects.
				String regId = getRegID();
				String enc = String.format(Locale.US, "uid=%s&sid=%s&reg_id=%s", mUID, mSID, regId);

				Map<String, String> params = new HashMap<String, String>();
				params.put("p",
						Utils.encrypt(enc, app().encryptKey()));
				return params;
			}
		};

		// Adding request to request queue
		app().addToRequestQueue(AiRequest, "get_air_alert.php");
	}

	/**
	 * Sends the air-alert state together with the push registration id; as in setPushMode, a
	 * failure leaves the checkbox as the user set it.
	 */
	private void setAirAlert(final boolean mode) {

		app().showProgressDialog(this, null, true);

		String serverUrl = String.format("%s%s", app().serverURL(),
				"set_air_alert.php");

		StringRequest AiRequest = new StringRequest(Request.Method.POST, serverUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				MLog.i("set_air_alert.php:" + response);
				try {
					JSONObject json = new JSONObject(response.toString());
					String rcode = json.getString("rcode");

					if (rcode.equals("0")) {

					}

					app().dismissDialog();
				} catch (JSONException e) {
					e.printStackTrace();
					app().showToast(SettingNeconGuideActivity.this,
							R.string.error_has_occurred_desc);
					app().dismissDialog();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				app().dismissDialog();
				app().showToast(SettingNeconGuideActivity.this,
						R.string.failed_to_connect_to_server);
			}
		}) {
			@Override
			protected Map<String, String> getParams() {

				String regId = getRegID();
				String alert = "on";
				if(!mode) {
					alert = "off";
				}
				// The value goes under the name "alert", unlike the "air_alert" field read back by
				// getAirAlert.
				String enc = String.format(Locale.US, "uid=%s&sid=%s&reg_id=%s&alert=%s", mUID, mSID, regId, alert);

				Map<String, String> params = new HashMap<String, String>();
				params.put("p",
						Utils.encrypt(enc, app().encryptKey()));
				return params;
			}
		};

		// Adding request to request queue
		app().addToRequestQueue(AiRequest, "set_air_alert.php");
	}
	
	/**
	 * Picks the push token by the stored push_mode: "2" reads baidu_push_id, "4" reads
	 * fcm_token_id and any other value reads gcm_reg_id.
	 */
	private String getRegID() {
		
		String regId = app().prefs().get("push_mode");
		if(regId.equals("2")) {
			regId = app().prefs().get("baidu_push_id");
		} else if(regId.equals("4")) {
			regId = app().prefs().get("fcm_token_id");
		} else {
			regId = app().prefs().get("gcm_reg_id");
		}
		
		return regId;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
           finish();
        }
        return super.onOptionsItemSelected(item);
    }
	
	
	/*************************************************
	 *   
	 *    UI event handling - SettingNeconGuideActivity
	 *    
	 *************************************************/

	public void onClickEvent() {

		mSecurityMode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The target activity's class name is taken from a string resource, not from a
				// class reference.
				startActivity(new Intent().setComponent(new ComponentName(
						mSelf, getString(R.string.activity_setting_guide_security))));
			}
		});

		mPushMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Changes made by getPush while applying server state stop here.
				if (mApplyingServerState) return;
				// Turning push off asks for confirmation first; turning it on sends the request at
				// once.
				if (!isChecked) {
					new MDialogAlertYESNO(SettingNeconGuideActivity.this)
						.setTitle(getString(R.string.alert))
						.setDescription(getString(R.string.push_disable_msg))
						.setOnClick(new MDialogAlertYESNO.IMDialogAlertListener() {
							@Override
							public void onClickOk() {
								setPushMode(false);
							}

							@Override
							public void onClickCancel() {
								// Re-checking the box runs this listener again with isChecked
								// true, so it sends an "on" request.
								mPushMode.setChecked(true);
							}
						})
						.show();
				} else {
					setPushMode(true);
				}
			}

		});
		
		mAiMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (mApplyingServerState) return;
				// Each user toggle sends its state at once, with no confirmation.
				setAirAlert(isChecked);
			}
		});

		mSpeechMode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startActivity(new Intent(mSelf, SettingNeconGuideSpeechRecognitionActivity.class));
			}
		});
		
		mExternalDevice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startActivity(new Intent(mSelf, SettingNeconGuideExtraDeviceActivity.class));
			}
		});
						
		mLockScreenSpeech.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    		@Override
    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    			// The same explicit intent serves both startService and stopService.
    			Intent i = new Intent(mSelf, LockService.class);
            	
    			if (isChecked) {
	            	// On API 23 and above, drawing over other apps needs the user's grant, so the
	            	// user is told and can open the system permission screen.
	            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(mSelf)) {
	        			new MDialogAlert(mSelf)
	        			.setTitle("권한 허용 안내")
	        			.setDescription("잠금화면 기능 사용을 위해서 다른 앱 위에 표시 권한을 허용해주셔야합니다.")
	        			.setOnClickOk(new MDialogAlert.IMDialogAlertListener() {
	        				@Override
	        				public void onClickOk() {
	        					Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION" , Uri.parse("package:" + getPackageName()));
	        					// 9999 is the request code for the overlay-permission screen.
	        					startActivityForResult(intent, 9999);
	        				}
	        			})
	        			.show();
	            	}
	            	// Runs whether or not the permission dialog was shown, so the service starts
	            	// and the pref becomes "1" before the user answers.
	            	startService(i);
	            	app().prefs().put("0" + mUID, "1");
            	} else {
            		// Unchecking stops LockService and stores "0" under the same per-uid key.
            		stopService(i);
            		app().prefs().put("0" + mUID, "0");
            	}	            	
        	}
        });		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
