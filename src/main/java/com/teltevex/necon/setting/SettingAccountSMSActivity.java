/*
 * Shows the account settings screen: email read-only, name editable, phone number changeable only
 * through the SMS auth dialog, plus buttons for password change, logout and withdrawal. Leaving by
 * back or up runs changeAccount. It compares the fields with the values loaded from prefs at start
 * and either finishes at once or posts an encrypted change_user_info.php request, saving the new
 * values on rcode "0". Logout disconnects first, then posts logout.php. On success it deletes
 * stored user data, stops the speech service and restarts at the intro screen with a cleared task.
 * Both requests are tagged with their script name so onPause can cancel them.
 */
package com.teltevex.necon.setting;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.R;
import com.teltevex.necon.speechrecognition.STTService;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.ComponentButtonStyle1;
import com.teltevex.necon.views.MDialogSMSAuth;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingAccountSMSActivity extends AbstractActivity implements View.OnClickListener{
	/**
	 * Passed to setResult: 0 after the server accepts a changed name or number, 1 when the change
	 * or logout is rejected.
	 */
	public static final int REQUEST_CODE_JOIN_SUCCESS = 0;
	public static final int REQUEST_CODE_JOIN_FAIL = 1;
	
	/**
	 * Lets the anonymous listeners and dialogs reach this activity, since inside them `this` is
	 * the listener.
	 */
	private SettingAccountSMSActivity self;
	
	/**
	 * Snapshot of the stored values taken in initDisplay; changeAccount calls equals on them, so
	 * they must not be null.
	 */
	private String mCurrentName;
	private String mCurrentPhoneNum;
	
	private EditText mName;
	/**
	 * A Button rather than an EditText, so only the MDialogSMSAuth callback can change the number.
	 */
	private Button mPhoneNum;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}
	
	protected void init() {
		setContentView(R.layout.setting_account_sms);
		initDisplay();
	}
	
	/**
	 * 화면 설정
	 */
	protected void initDisplay() {
		self = this;
		
		getActionBar().setTitle(getString(R.string.personal_information)); //액션바 타이틀 설정
		getActionBar().setDisplayHomeAsUpEnabled(true); //업버튼 추가
		getActionBar().setIcon(R.drawable.gnb_icon_settings_on);//액션바 아이콘 설정
		
		mCurrentName = app().prefs().get(SettingData.NAME);
		mCurrentPhoneNum = app().prefs().get(SettingData.PNUM);
		
		((TextView) findViewById(R.id.setting_account_email)).setText(app().prefs().get(SettingData.EMAIL));
		mName = (EditText) findViewById(R.id.setting_account_name);
		mName.setText(mCurrentName);
		mPhoneNum = (Button) findViewById(R.id.setting_account_phonenum);
		mPhoneNum.setText(mCurrentPhoneNum);
		mPhoneNum.setOnClickListener(this);
		((ComponentButtonStyle1) findViewById(R.id.setting_account_change_pw)).setOnClickListener(this);
		((ComponentButtonStyle1) findViewById(R.id.setting_account_logout)).setOnClickListener(this);
		((ComponentButtonStyle1) findViewById(R.id.setting_account_withdrawal)).setOnClickListener(this);
	}
	
	@Override
	protected void onPause() {
		// These tags match the ones given to addToRequestQueue in changeAccount and logOut.
		app().cancelPendingRequests("change_user_info.php");
		app().cancelPendingRequests("logout.php");
		super.onPause();
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.setting_account_change_pw){ // 비밀번호 변경 버튼 클릭
			startActivity(new Intent(getApplicationContext(), SettingPWChangeActivity.class));
		}else if(id == R.id.setting_account_logout){ // 로그아웃 버튼 클릭
			logOut();
		}else if(id == R.id.setting_account_withdrawal){ // 회원 탈퇴 버튼 클릭
			startActivity(new Intent(this, SettingAccountWithdrawalActivity.class));
		}else if(id == R.id.setting_account_phonenum){ // 전화번호 수정 버튼 클릭
			// The verified number only replaces the button text; it reaches prefs and the server
			// only when changeAccount runs on leaving.
			new MDialogSMSAuth(self).setOnResult(new MDialogSMSAuth.IMDialogAuthListener() {
				
				@Override
				public void onResult(String phoneNum) {
					mPhoneNum.setText(phoneNum);
				}
			}).show();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			// changeAccount may finish now or only after a response; super is called either way.
			changeAccount();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * 뒤로가기 버튼 처리 - 액션바의 업버튼 클릭과 동일한 동작 수행
	 */
	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so the screen closes only through changeAccount's
		// finish; after a network error the error listener only logs and the screen stays open.
		changeAccount();
	}
	
	/**
	 * 사용자 정보(성명, 전화번호) 바뀌었을 때 
	 * 서버로 사용자 정보 변경정보 전송.
	 */
	private void changeAccount(){
		// Example: stored name "Kim", field still "Kim", number unchanged → finish with no
		// request; editing either field sends the request.
		if(mCurrentPhoneNum.equals(mPhoneNum.getText().toString())
				&& mCurrentName.equals(mName.getText().toString())){
			finish();
			return;
		}
		String url = app().serverURL() + "change_user_info.php";
		StringRequest apiRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				MLog.i("change_user_info.php:" + response.toString());
				JSONObject jobj;
				try {
					jobj = new JSONObject(response.toString());
					// Only rcode "0" saves the new values; any other code sets the fail result,
					// and unparsable JSON is logged with no result set.
					if(jobj.getString("rcode").equals("0")){
						MLog.i("사용자 정보 변경 성공");
						app().prefs().put(SettingData.NAME, mName.getText().toString());
						app().prefs().put(SettingData.PNUM, mPhoneNum.getText().toString());
						setResult(REQUEST_CODE_JOIN_SUCCESS);
					}else{
						MLog.e("사용자 정보 변경 실패");
						setResult(REQUEST_CODE_JOIN_FAIL);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Reached on success, failure and JSONException alike, so any server response
				// closes the screen.
				finish();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MLog.d("Error: " + error.getMessage());
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				// The whole query string is encrypted and sent as the single POST field "p".
				String strBag = "p";
				String name = mName.getText().toString();
				String phonenum = mPhoneNum.getText().toString();
				
				try {
					// Encoding before building the query keeps a '&' or '=' in the name from
					// splitting fields, e.g. "A&B" becomes "A%26B" and a space becomes "+".
					name = URLEncoder.encode(name, "UTF-8");
					phonenum = URLEncoder.encode(phonenum, "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Locale.US keeps the formatting independent of the device locale.
				String param = String.format(Locale.US, "uid=%s&name=%s&pnum=%s",
						mUID, name, phonenum);
				MLog.i(param);
				Map<String, String> params = new HashMap<String, String>();
				params.put(strBag, Utils.encrypt(param, app().encryptKey()));
				return params;
			}
		};
		app().addToRequestQueue(apiRequest, "change_user_info.php");
		
	}
	
	/**
	 * 로그아웃 - 로그아웃 정보를 서버로 전달한다.
	 */
	private void logOut(){
		// Runs before the request is sent, so the device connection is dropped whatever the server
		// answers.
		app().disconnectNecon();
		
		String url = app().serverURL() + "logout.php";
		StringRequest apiRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				JSONObject jobj;
				try {
					jobj = new JSONObject(response.toString());
					if(jobj.getString("rcode").equals("0")){
						MLog.i("로그아웃 성공 - 모든 유저 데이터 삭제");
						// On success deletes login, lock and latest-device keys, including several
						// keys given as literals rather than SettingData constants.
						app().prefs().del(SettingData.EMAIL);
						app().prefs().del(SettingData.UID);
						app().prefs().del(SettingData.PW);
						app().prefs().del(SettingData.NAME);
						app().prefs().del(SettingData.PNUM);
						app().prefs().del(SettingData.LOCK_PASSWORD);
						app().prefs().del(SettingData.LATEST_NECON_NAME);
						app().prefs().del(SettingData.LATEST_NECON_SID);
						app().prefs().del(SettingData.LATEST_NECON_EXTERNAL_IP);
						app().prefs().del(SettingData.LATEST_NECON_EXTERNAL_PORT);
						app().prefs().del(SettingData.LATEST_NECON_GRADE);
						app().prefs().del("2");
						app().prefs().del(SettingData.UDID);
						app().prefs().del("s_key");
						app().prefs().del("latest_necon_router_cust_id");
						app().prefs().del("latest_necon_selected_idx");
						app().prefs().del(SettingData.LATEST_NECON_INTERNAL_IP);
						app().prefs().del(SettingData.LATEST_NECON_ROUTER_MAC);
						
						
						// The service is looked up by its class name and stopped only if it is
						// running.
						if(ApplicationClass.isRunning(self, "com.teltevex.necon.speechrecognition.STTService")) {
							Intent sttintent = new Intent(self, STTService.class);
							sttintent.setAction(self.getPackageName() + ".START_SERVICE");
							self.stopService(sttintent);
						}
						Intent intent = new Intent().setComponent(new ComponentName(self, "com.teltevex.necon.IntroActivity"));
						// NEW_TASK with CLEAR_TASK leaves the intro screen as the only activity,
						// so back cannot return to settings.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						self.finish();
						// Ends the app's own process right after the intro is launched, dropping
						// all in-memory state.
						android.os.Process.killProcess(android.os.Process.myPid()); // 앱 종료

					}else{
						// On a rejected logout the screen closes with the fail result.
						setResult(REQUEST_CODE_JOIN_FAIL);
						self.finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MLog.d("Error: " + error.getMessage());
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				String strBag = "p";
				// The device id is read from prefs when the request is built and sent as
				// device_id.
				String udid = app().prefs().get(SettingData.UDID);
				String param = String.format(Locale.US, "uid=%s&device_id=%s",
						mUID, udid);
				MLog.i(param);
				Map<String, String> params = new HashMap<String, String>();
				params.put(strBag, Utils.encrypt(param,app().encryptKey()));
				return params;
			}
		};
		app().addToRequestQueue(apiRequest, "logout.php");
		
	}
}
