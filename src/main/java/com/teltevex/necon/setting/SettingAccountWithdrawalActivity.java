/*
 * Runs account withdrawal: the OK button works only when the checkbox is ticked, then asks for the
 * current password. checkUsercode asks the server whether the account has an identity-verification
 * code. "0" opens the verification web view, "2" goes straight to withdrawal and "1" is only
 * logged. A successful verification stores the returned code in danalusercode before withdrawal
 * runs. withdrawal posts uid, email, password, language and that code, and on "0" shows an alert
 * whose OK clears stored keys and opens the login screen. mPassword and danalusercode are set
 * before withdrawal reads them in getParams.
 */
package com.teltevex.necon.setting;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.login.LoginActivity;
import com.teltevex.necon.login.danalWebView;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.MToast;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.MDialogAlert;
import com.teltevex.necon.views.MDialogEditText;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingAccountWithdrawalActivity extends AbstractActivity {

	private String mPassword;
	private SettingAccountWithdrawalActivity self;
	/**
	 * Request code for the verification screen; the two result codes are compared in
	 * onActivityResult with what that screen passes back.
	 */
	private int DANAL_SIGNOUT = 3300; /* 회원탈퇴 본인인증 창 */
	private int RESULT_DANAL_OK = 3001; /* 인증성공 */
	private int RESULT_DANAL_ERROR = 3002; /* 인증 실패 */
	
	/**
	 * Sent as user_code; stays "1" when no verification ran, else holds the returned code. It also
	 * picks the alert text: "1" uses the string resource, anything else the fixed Korean text.
	 */
	public String danalusercode = "1";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		setContentView(R.layout.setting_account_withdrawal);
		
		getActionBar().setTitle(getString(R.string.personal_information)); //액션바 타이틀 설정
		getActionBar().setDisplayHomeAsUpEnabled(true); //업버튼 추가
		
		getActionBar().setIcon(R.drawable.gnb_icon_settings_on);//액션바 아이콘 설정
		
		Button btn_ok = (Button) findViewById(R.id.setting_account_withdrawal_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 체크박스 체크 확인
				CheckBox cb = (CheckBox) findViewById(R.id.setting_account_withdrwal_cb);
				// With the box unticked the click does nothing.
				if(cb.isChecked()){
					String title = getString(R.string.withdrawal);
					String description = getString(R.string.input_current_password);
					
					MDialogEditText dialog = new MDialogEditText(self).setTitle(title).setDescription(description);
					dialog.setOnClickOk(new MDialogEditText.IMDialogEditTextListener() {
						@Override
						public void onClickOk(String edittextValue) {
							// Kept in a field because the password is read later, when withdrawal
							// builds its parameters.
							mPassword = edittextValue;
							//본인인증 여부 체크	
							checkUsercode();
						}
					});
					dialog.show();
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	/**
	 * 본인인증 유무 조회 - 가입할때 사용한 인증아이디값이 db에 있는지 확인
	 */
	private void checkUsercode() {
		String url = app().serverURL() + "get_danal_auth_user.php";
		StringRequest apiRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				MLog.i(response);
				JSONObject jObj;
				try {
					jObj = new JSONObject(response);
					String rcode = jObj.getString("rcode");
					
					// Other rcode values fall through with no action, and "1" gives the user no
					// feedback.
					if (rcode.equals("0")) {
						MLog.d("인증코드 있는 회원");
						// The flow continues in onActivityResult once the verification screen
						// returns.
						Intent intent = new Intent (SettingAccountWithdrawalActivity.this, danalWebView.class);
						startActivityForResult(intent,DANAL_SIGNOUT);
						
						
					} else if (rcode.equals("1")) {
						MLog.d("없는 이메일");
					} else if (rcode.equals("2")) {
						MLog.d("인증코드 없는 회원");
						withdrawal();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MLog.d("Error: " + error.getMessage());
				app().showToast(self, R.string.failed_to_connect_to_server);
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				String strBag = "p";
				String bcid = getString(R.string.buyer_code);
				String mail = app().prefs().get(SettingData.EMAIL);
				// Email and buyer code are joined into one query string, encrypted into the POST
				// field "p".
				String param = String.format(Locale.US, "email=%s&bcid=%s", mail, bcid);
				Map<String, String> params = new HashMap<String, String>();
				params.put(strBag, Utils.encrypt(param, app().encryptKey()));
				return params;
			}
		};
		app().addToRequestQueue(apiRequest, "get_danal_auth_user.php");
	}
	
	/**
	 * 회원 탈퇴 - 서버에 회원 탈퇴 정보를 전달한다.
	 */
	private void withdrawal() {
		String url = app().serverURL() + "signout.php";
		StringRequest apiRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				JSONObject jobj;
				try {
					jobj = new JSONObject(response.toString());
					String resCode = jobj.getString("rcode");
					MLog.i("회원탈퇴 : " + resCode);
					if(resCode.equals("0")){
						MLog.i("회원탈퇴 성공 - 모든 유저 데이터 삭제");
						String alertTitle = getString(R.string.alert);
						// Example: after verification returned "A12", the description is the fixed
						// Korean text; without verification it stays "1" and uses
						// service_leave_alert.
						String alertDesc = (danalusercode.equals("1")) ? getString(R.string.service_leave_alert) : "탈퇴가 완료되었습니다.";
						MDialogAlert alert = new MDialogAlert(self).setTitle(alertTitle).setDescription(alertDesc);
						
						alert.setOnClickOk(new MDialogAlert.IMDialogAlertListener() {
							
							@Override
							public void onClickOk() {
								// The guide flag is stored per device under "necon_guide_" plus
								// mSID.
								if (app().prefs().get("necon_guide_" + mSID, false)) {
									// Takes mSID from index 6 on as hex and adds PROXIMITY_ID;
									// e.g. "ABCDEF0010" gives 0x10 = 16 plus PROXIMITY_ID. mSID
									// needs at least 6 characters and hex digits after them.
									int guideId = Integer.valueOf(mSID.substring(6), 16) + SettingNeconGuideSecuritySettingActivity.PROXIMITY_ID;
									MLog.d("necon guide delete - id:" + guideId);
									Intent intent = new Intent(getPackageName() + ".GUIDE");
									intent.setPackage(getPackageName());
									intent.putExtra("UID", mUID);
									intent.putExtra("SID", mSID);
									// Removal matches the registered alert by action, package and
									// request code guideId; the extras play no part in that match.
									PendingIntent pi = PendingIntent.getBroadcast(self, guideId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
									LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
									lm.removeProximityAlert(pi);
								}
								
								// Deletes login, lock and latest-device keys; EMAIL stays stored.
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
									
								MLog.d("서비스 탈퇴 성공....");
								Intent intent = new Intent(self, LoginActivity.class);
								// Clearing the task keeps back from returning to the deleted
								// account's screens.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
							}
						});
						alert.show();
						
						
					}else if(resCode.equals("1")) {
						// Codes "1" and "2" both show the wrong-password alert; any other code
						// does nothing.
						app().showAlert(SettingAccountWithdrawalActivity.this, R.string.alert, R.string.the_password_is_incorrect);
					}else if(resCode.equals("2")) {
						app().showAlert(SettingAccountWithdrawalActivity.this, R.string.alert, R.string.the_password_is_incorrect);
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MLog.d("Error: " + error.getMessage());
				app().showToast(self, R.string.failed_to_connect_to_server);
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				String strBag = "p";
				String bcid = getString(R.string.buyer_code);
				String mail = app().prefs().get(SettingData.EMAIL);
				// The device language code, such as "ko" or "en", is sent as lang.
				String domain = Locale.getDefault().getLanguage();
				String param = String.format(Locale.US, "uid=%s&bcid=%s&email=%s&pass=%s&lang=%s&user_code=%s", mUID, bcid, mail, mPassword,domain,danalusercode);
				Map<String, String> params = new HashMap<String, String>();
				params.put(strBag, Utils.encrypt(param, app().encryptKey()));
				return params;
			}
		};
		app().addToRequestQueue(apiRequest, "signout.php");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode==DANAL_SIGNOUT) {
			if(resultCode==RESULT_DANAL_OK) {
				MLog.d("회원탈퇴 인증 성공");
				
				// Replaces the default "1" with the code from the verification screen before the
				// request is built.
				danalusercode = data.getStringExtra("usercode");
				
                withdrawal();
				
			}else if(resultCode==RESULT_DANAL_ERROR) {
				MLog.d("회원탈퇴 인증 실패");
				// Failure only shows a toast and no withdrawal is sent; any other result code is
				// ignored.
				MToast.show(this, "회원 탈퇴 인증실패");
			}
		}
	}
}
