/*
 * Personal-information screen. It shows the stored email, name and phone, fetches the country
 * dialing code, and offers password change, logout and withdrawal. Leaving by back or the home
 * button saves edits: if neither field changed the screen just closes, otherwise a change request
 * is posted and the stored values are updated on success. Logout posts a request and, on success,
 * wipes the stored account data, removes a guide proximity alert, stops the speech service and
 * opens the login screen. Each server call is queued under a tag that onPause cancels.
 */
package com.teltevex.necon.setting;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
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

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingAccountActivity extends AbstractActivity implements
		View.OnClickListener {

	/**
	 * These two codes are passed to setResult by the change, logout and country-code responses.
	 */
	public static final int REQUEST_CODE_JOIN_SUCCESS = 0;
	public static final int REQUEST_CODE_JOIN_FAIL = 1;

	private SettingAccountActivity self;
	private EditText mPhoneNum, mName;
	private TextView mCountry;

	/**
	 * Snapshot of the stored name and phone taken in initDisplay; changeAccount compares the edit
	 * fields against it to decide whether a server call is needed.
	 */
	private String mCurrentName, mCurrentPhoneNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	protected void init() {
		setContentView(R.layout.setting_account);
		initDisplay();
	}

	protected void initDisplay() {
		self = this;

		getActionBar().setTitle(getString(R.string.personal_information));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setIcon(R.drawable.gnb_icon_settings_on);

		mCurrentName = app().prefs().get("name");
		mCurrentPhoneNum = app().prefs().get("pnum");
		((TextView) findViewById(R.id.setting_account_email)).setText(app()
				.prefs().get("email"));

		mName = (EditText) findViewById(R.id.setting_account_name);
		mName.setText(mCurrentName);
		mCountry = (TextView) findViewById(R.id.setting_account_country);
		mPhoneNum = (EditText) findViewById(R.id.setting_account_phonenum);
		mPhoneNum.setText(mCurrentPhoneNum);

		((ComponentButtonStyle1) findViewById(R.id.setting_account_change_pw))
				.setOnClickListener(this);
		((ComponentButtonStyle1) findViewById(R.id.setting_account_logout))
				.setOnClickListener(this);
		((ComponentButtonStyle1) findViewById(R.id.setting_account_withdrawal))
				.setOnClickListener(this);

		// Runs once per display setup. A non-zero rcode in its reply closes the screen with
		// REQUEST_CODE_JOIN_FAIL.
		getCountryCode();
	}

	@Override
	protected void onPause() {
		// 취소
		app().cancelPendingRequests("change_user_info.php"); // 설정 > 사용자 정보 수정
		app().cancelPendingRequests("logout.php"); // 설정 > 로그아웃
		app().cancelPendingRequests("get_country_code.php"); // 지역번호 가져오기
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_account_change_pw:
			Intent iPW = new Intent(getApplicationContext(),
					SettingPWChangeActivity.class);
			startActivity(iPW);
			break;
		case R.id.setting_account_logout:
			logOut();
			break;
		case R.id.setting_account_withdrawal:
			Intent withdrawalIntent = new Intent(getApplicationContext(),
					SettingAccountWithdrawalActivity.class);
			startActivity(withdrawalIntent);
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button takes the same save path as back, and then the event still goes on
			// to super.
			changeAccount();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// super is not called, so the screen closes only through a finish call inside
		// changeAccount.
		changeAccount();
	}

	// 사용자 정보 변경
	private void changeAccount() {
		// Both fields must equal the snapshot to skip the request. For example, if the name is
		// untouched but one digit of the phone is edited, the POST is sent.
		if (mCurrentPhoneNum.equals(mPhoneNum.getText().toString())
				&& mCurrentName.equals(mName.getText().toString())) {
			finish();
		} else {
			String url = app().serverURL() + "change_user_info.php";
			StringRequest strReq = new StringRequest(Request.Method.POST, url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							MLog.i(response);
							JSONObject jsonObj;
							try {
								jsonObj = new JSONObject(response.toString());
								// An rcode of "0" means success. Only then are the edited values
								// written to prefs, so a later visit shows them as the new
								// snapshot.
								if (jsonObj.getString("rcode").equals("0")) {
									MLog.i("사용자 정보 변경 성공");
									app().prefs().put("name",
											mName.getText().toString());
									app().prefs().put("pnum",
											mPhoneNum.getText().toString());
									// 사용자 정보 변경 성공
									setResult(REQUEST_CODE_JOIN_SUCCESS);
								} else {
									// 서버에서 사용자 정보 변경이 안되었음
									MLog.e("사용자 정보 변경 실패");
									setResult(REQUEST_CODE_JOIN_FAIL);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// finish runs after success, after a server-side failure, and after a
							// JSON parse error. In the parse-error case setResult was never called
							// here.
							finish();
							return;
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// A network error is only logged, so no finish runs and the screen
							// stays open with the edits in place.
							MLog.d("Error: " + error.getMessage());
						}
					}) {
				@Override
				protected Map<String, String> getParams() {
					// Both values are URL-encoded before being joined into the query string, so a
					// name like "A&B" becomes "A%26B" and cannot split into another field. If
					// encoding throws, the raw text is used.
					String name = mName.getText().toString();
					String pnum = mPhoneNum.getText().toString();
					try {
						name = URLEncoder.encode(name, "UTF-8");
						pnum = URLEncoder.encode(pnum, "UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
					String params = String.format(Locale.US,
							"uid=%s&name=%s&pnum=%s", mUID, name, pnum);
					MLog.i(params);
					Map<String, String> req_params = new HashMap<String, String>();
					// The whole query string goes through Utils.encrypt with the app key and is
					// sent as the single form field "p".
					req_params.put("p",
							Utils.encrypt(params, app().encryptKey()));
					return req_params;
				}
			};
			app().addToRequestQueue(strReq, "change_user_info.php");
		}
	}

	// 로그아웃
	private void logOut() {
		// The disconnect happens before the request is sent, whatever the server later answers.
		app().disconnectNecon();
		String url = app().serverURL() + "logout.php";
		StringRequest strReq = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						JSONObject jsonObj;
						try {
							jsonObj = new JSONObject(response.toString());

							if (jsonObj.getString("rcode").equals("0")) {
								MLog.i("로그아웃 성공 - 모든 유저 데이터 삭제");
								app().prefs().del("email");
								app().prefs().del("uid");
								app().prefs().del("pw");
								app().prefs().del("name");
								app().prefs().del("pnum");
								app().prefs().del("lock_password");
								app().prefs().del("latest_necon_name");
								app().prefs().del("latest_necon_sid");
								app().prefs().del("latest_necon_external_ip");
								app().prefs().del("latest_necon_external_port");
								app().prefs().del("latest_necon_grade");
								// Every stored account key listed above and the necon list are
								// cleared only after the server confirms with rcode "0".
								app().neconManager().delNecons();
								if (app().prefs().get(
										"necon_guide_"
												+ mSID, false)) {
									// The request code is the hex value of mSID from index 6
									// onward plus PROXIMITY_ID. For example, "ABCDEF0010" gives
									// 0x10 = 16 + PROXIMITY_ID. An mSID shorter than 6 characters
									// or with non-hex digits there throws an exception that the
									// JSONException catch does not handle.
									int id = Integer
											.valueOf(
													mSID.substring(6),
													16)
											+ SettingNeconGuideSecuritySettingActivity.PROXIMITY_ID;
									MLog.d("necon guide delete - id:"
											+ id);
									Intent guideBroadcast = new Intent(getPackageName() + ".GUIDE");
									guideBroadcast.putExtra("UID", mUID);
									guideBroadcast.putExtra("SID", mSID);
									PendingIntent guidePendingIntent = PendingIntent
											.getBroadcast(
													self, id,
													guideBroadcast,
													PendingIntent.FLAG_CANCEL_CURRENT);
									LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

									locationManager
											.removeProximityAlert(guidePendingIntent);
								}

								// The service is looked up by its full class name as a string, so
								// a rename of STTService must also change this literal.
								boolean isRunDumpingSttService = ApplicationClass.isRunning(self , "com.teltevex.necon.speechrecognition.STTService");
								MLog.w("==> 로그아웃 : " + isRunDumpingSttService);
								if (isRunDumpingSttService) {
									MLog.w("==> 로그아웃" );
									Intent stopSttService = new Intent(self ,STTService.class);
									stopSttService.setAction(self.getPackageName() + ".START_SERVICE");
									self.stopService(stopSttService);
								}

								// The login activity is resolved from a class name stored in a
								// string resource. NEW_TASK with CLEAR_TASK empties the task, so
								// back cannot return to the logged-in screens.
								Intent i = new Intent().setComponent(new ComponentName(self, getString(R.string.activity_login)));
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(i);
								finish();
								// 로그아웃 성공 후, 로그인 화면으로 전환
							} else {
								// 서버에서 로그아웃이 처리되지 않았음
								setResult(REQUEST_CODE_JOIN_FAIL);
								finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						return;
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						MLog.d("Error: " + error.getMessage());
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				// The stored udid goes in as device_id next to mUID. Like the change request, the
				// pair is encrypted into field "p".
				String tUDID = app().prefs().get("udid");
				String params = String.format(Locale.US,
						"uid=%s&device_id=%s", mUID, tUDID);

				MLog.i(params);
				Map<String, String> req_params = new HashMap<String, String>();
				req_params.put("p",
						Utils.encrypt(params, app().encryptKey()));

				return req_params;
			}
		};

		app().addToRequestQueue(strReq, "logout.php");
	}

	private void getCountryCode() {
		final String url = app().serverURL() + "get_country_code.php";
		StringRequest strReq = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						MLog.d(response.toString());
						JSONObject jsonObj;
						try {
							jsonObj = new JSONObject(response.toString());
							final String result = jsonObj.getString("rcode");
							MLog.d("result=" + result);
							if (result.equals("0")) {
								// On success the code is read from data.pcode and shown with a
								// leading "+", e.g. "82" is shown as "+82".
								String code = jsonObj.getJSONObject("data").getString("pcode");
								MLog.d("내 지역의 전화번호는 ", code);
								mCountry.setText("+"+code);
							} else {
								// A non-zero rcode ends the whole screen with
								// REQUEST_CODE_JOIN_FAIL, not just the country display.
								setResult(REQUEST_CODE_JOIN_FAIL);
								finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A network error only logs and leaves the country field as the layout set
						// it.
						MLog.d("Country Code Error: " + error.getMessage());
					}
				});
		app().addToRequestQueue(strReq, "get_country_code.php");
	}
}
