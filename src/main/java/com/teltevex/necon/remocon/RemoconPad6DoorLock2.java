package com.teltevex.necon.remocon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.R;
import com.teltevex.necon.sensor.Sensor;
import com.teltevex.necon.sensor.SensorSettingSmartDoorActivity;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.MDialogAlertYESNO;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Smart door lock pad. It shows lock and door state fetched from the server, sends lock and unlock
 * commands, and polls once a minute while the lock or the door is open.
 */
public class RemoconPad6DoorLock2 extends RemoconPad implements View.OnClickListener, View.OnLongClickListener{

	public static final String DOORLOCK_NAME = "DoorLock";
	public static final String IRCODE_OPEN = "MDOOROPENEND";
	public static final String IRCODE_SET = "MDOORSETEND";
	public static final String BUTTON_TAG = "DOORLOCK_OPEN";
	
	public static RemoconPad6DoorLock2 newInstance(int rid,String rname, int did) {
		RemoconPad6DoorLock2 fragment = new RemoconPad6DoorLock2();
		Bundle args = new Bundle();
		args.putInt("RID", rid);
		args.putString("NAME", rname);
		args.putInt("RDID", did);
		fragment.setArguments(args);
		return fragment;
	}
	
	public static RemoconPad6DoorLock2 newInstance(int rid,String rname, int did,String sid) {
		RemoconPad6DoorLock2 fragment = new RemoconPad6DoorLock2();
		Bundle args = new Bundle();
		args.putInt("RID", rid);
		args.putString("NAME", rname);
		args.putInt("RDID", did);
		args.putString("SID", sid);
		fragment.setArguments(args);
		return fragment;
	}
	
	// 도어센서 데이터
	private SmartDoorLockInfo mDoorLockInfo;
	
	private String mSensorID;
	
	// 상태 갱신을 위한 핸들러 및 러너
	private Handler mRefreshHandler;
	private Runnable mRunner;
	
	/**
	 * Milliseconds despite the name: 60000 ms gives one poll per minute.
	 */
	private static final int REFRESH_SECOND = 60000;
	/**
	 * Used as a flag. 0 means no poll is scheduled; nonzero lets the runner repost itself.
	 */
	private int mRunnerCnt	= 0;
	
	// UI 컴포넌트
	private FrameLayout 	mLyrStatusRefreshArea;	// 새로고침 레이어
	private TextView	mTvTopDoorStatus;			// 잠금/열림 상태 텍스트
	private TextView	mTvBottomDoorStatus;		// 도어센서 상태 텍스트
	private ImageView	mDoorStatusIcon;			// 도어 잠금 및 열림 상태 아이콘
	private ImageView	mBtnDoorLockChange;			// 도어록 제어 버튼(열림 및 잠금)
	private Button		mBtnHiddenPairing;			// 도어센서 연동 버튼
	private Button		mBtnHiidenExit;				// 도어제어 나가기 버튼
	private Button		mBtnMoveDetail;				// 스마트 도어 제어 상세 버튼
	private MDialogAlertYESNO	mConfirmDialog;		// 잠금 확인 대화상자
	
	/**
	 * The sensor id is looked up only for device ids above 100000. The info object and handler are
	 * created only while mDoorLockInfo is null, so a recreated view keeps the same runner and
	 * data.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {		
		// 센서와 연동되는 원격 장치인 경우
		if (mDID > 100000) {
			// 센서 아이디 가져오기
			setSensorID(app().remoconManager().getSensorRemoteTag(mRID));
		}
		
		// 도어록 데이터 및 리프레쉬 처리를 위한 핸들러 생성
		if (mDoorLockInfo == null) setRefreshHandler();
		
		// 기본 뷰 설정
		mRootView 	= inflater.inflate(R.layout.remocon_buttons, container, false);
		mScrollView = (ScrollView) mRootView.findViewById(R.id.remocon_buttons_scrollview);
		mButtons 	= (LinearLayout) inflater.inflate(R.layout.remocon_6_doorlock2, mScrollView, false);
		mScrollView.addView(mButtons);

		mMenuPanel = inflater.inflate(
						R.layout.remocon_hidden_panel_doorlock, (RelativeLayout) mRootView, false);
		((RelativeLayout) mRootView).addView(mMenuPanel);

		// 상태 새로고침 부분
		// 갱신을 위한 프레임 부분 
		mLyrStatusRefreshArea = (FrameLayout)mButtons.findViewById(R.id.lyr_status_refresh_area);
		// 도어 상태 텍스트 상단부
		mTvTopDoorStatus = (TextView)mButtons.findViewById(R.id.remocon_door_status);
		// 도어 상태 텍스트 하단부
		mTvBottomDoorStatus = (TextView)mButtons.findViewById(R.id.remocon_status_tv);
		// 도어 상태 아이콘
		mDoorStatusIcon = (ImageView)mButtons.findViewById(R.id.img_status_icon);
		// 도어록 제어 버튼
		mBtnDoorLockChange = (ImageView)mButtons.findViewById(R.id.remocon_door_button_1);
		// 히든 패널 도어센서 연동버튼
		mBtnHiddenPairing = (Button)mMenuPanel.findViewById(R.id.remocon_hidden_button_pairing);
		// 히든 패널 나가기 버튼
		mBtnHiidenExit = (Button)mMenuPanel.findViewById(R.id.remocon_hidden_button_exit);
		// 스마트 도어 상세 설정 버튼
		mBtnMoveDetail = (Button)mButtons.findViewById(R.id.remocon_door_button_detail);
		
		// 버튼 이벤트 리스너 받아오기
		mLyrStatusRefreshArea.setOnClickListener(this);
		mBtnDoorLockChange.setOnLongClickListener(this);
		mBtnDoorLockChange.setOnClickListener(this);
		mBtnHiddenPairing.setOnClickListener(this);
		mBtnHiidenExit.setOnClickListener(this);
		mBtnMoveDetail.setOnClickListener(this);

		mMenuPanel.setVisibility(View.GONE);
		
		// 도어제어 초기값 전달 받기
		getDoorSensorInfo();
		return mRootView;
	}
	
	// Remocon Refresh Runner Setting 
	private void setRefreshHandler() {
		// Created together with the handler. onClick, send and the response listener use
		// mDoorLockInfo without a null check after this.
		mDoorLockInfo = new SmartDoorLockInfo();
		mRefreshHandler = new Handler();
		
		// 스마트 도어 상태 갱신을 위해 
		mRunner = new Runnable() {
			
			@Override
			public void run() {
				MLog.i("RUN RUNNER");
				getDoorSensorInfo();
				// Reposts only while mRunnerCnt is nonzero. The response listener sets it back to
				// 0 to end the loop.
				if (mRunnerCnt != 0)
					mRefreshHandler.postDelayed(this, REFRESH_SECOND);
			}
		};
	}
	
	// 버튼 이벤트 처리 
	@Override
	public void onClick(View v) {
		
		if (v == mBtnDoorLockChange) {
			// 데이터가 없는경우 액션을 수행할 수 없음
			if (mDoorLockInfo != null) {
				// Status 1 (door open) asks for confirmation first. Any other status sends the
				// toggle command at once.
				if (mDoorLockInfo.getDoorNLockStatus() == SmartDoorLockInfo.DOOR_STATUS_DOOR_OPEN)
					showComfirmDialog();
				else
					send(mDoorLockInfo.isLockOpen());
			}
		} else if (v == mBtnHiddenPairing || v == mBtnHiidenExit)
			showMenuPanel(false);
		else if (v == mLyrStatusRefreshArea)
			getDoorSensorInfo();
		// 스마트 도어 상세 설정 클릭시 
		else if (v == mBtnMoveDetail) {
			Intent sdlIntent = new Intent(getActivity(), SensorSettingSmartDoorActivity.class);
			sdlIntent.putExtra(Sensor.ID, mSensorID);
			sdlIntent.putExtra(Sensor.TYPE, Sensor.TYPE_SMART_DOOR_LOCK);
			sdlIntent.putExtra(Sensor.NAME, mRname);
			sdlIntent.putExtra(Sensor.VALUE, mDoorLockInfo.getmDoor());
			sdlIntent.putExtra(Sensor.BATTERY, mDoorLockInfo.getmBattery());
			startActivity(sdlIntent);
		}
	}
	
	// 버튼 롱이벤트는 소비만 함
	@Override
	public boolean onLongClick(View v) {
		// Returning true consumes the long press, so it neither fires a click nor opens the hidden
		// panel.
		return true;
	}

	// 도어가 열린 상태에서 제어 전에 확인 대화상자를 띄움
	private void showComfirmDialog() {
		mConfirmDialog = new MDialogAlertYESNO( getActivity());
		mConfirmDialog.setTitle(getString(R.string.alert))
											 .setDescription(getString(R.string.doorlock_door_open_lock_confirm))
											 .setOnClick(new MDialogAlertYESNO.IMDialogAlertListener() {
		
		@Override
		public void onClickOk() {
			// The lock state is read when OK is pressed, not when the dialog opened. A refresh in
			// between changes which command goes out.
			send(mDoorLockInfo.isLockOpen());
		}

		@Override
		public void onClickCancel() {
		}
	}).show();
	}

	private void setSensorID(String sensorID) {
		mSensorID = sensorID;
	}

	/**
	 * 도어 락 제어를 수행한다.
	 * @param param 현재 잠금 열림 상태를 전달 받아서 이값에 따라서 수행한다.
	 * 
	 */
	public void send(boolean param) {
		if(app().isConnected()) {
			app().vibrator().vibrate(VIBRATE_DELAY);
			// param is the current lock-open state. false sends "1" and true sends "0", so each
			// call requests the opposite state.
			if (!param)
				app().send(app().neconJNI().smartDoorLock(mDoorLockInfo.getmSensor_id(), "1", mUID));
			else
				app().send(app().neconJNI().smartDoorLock(mDoorLockInfo.getmSensor_id(), "0", mUID));
		} else {
			// The command is dropped, not retried, after the connection attempt.
			app().connectNecon(getActivity());
			app().showToast(getActivity(), R.string.please_check_your_internet_connection);
		}
	}
	
	// 도어락 상태값 수신 
	public void getDoorSensorInfo() {
		// Every fetch path (status area tap, onResume, broadcast, runner) shows this dialog. Both
		// the success and error listeners dismiss it.
		app().showProgressDialog(getActivity(), null, true);
		
		String url = app().serverURL() + "get_sensor_info_doorlock.php";
		
		StringRequest stringRequest = new StringRequest(Method.POST, url, 
				new Response.Listener<String>() {
					@Override
					public void onResponse(String strResponse) {
						/**
						 * json데이터 수신
						 * 
						 * 수신한 json내용을 SmartDoorLockInfo 객체에 기입하며 
						 * rcode 내용이 0인 값이 아닐경우는 서버 에러임
						 * rcode 가 0인 경우에는 refreshUI() 메소드를 호출하며 UI를 변경하고 
						 * 잠금 해제 또는 도어 열림 상태이면 mRunner를 설정하며 그 외에는 mRunner 를 제거함 
						 */
						MLog.i("get_sensor_info_doorlock.php" + ":" + strResponse);
						
						try {
							JSONObject jObj = new JSONObject(strResponse);
							// A missing rcode or data field throws JSONException. It is caught
							// below, and the dialog is still closed.
							if (jObj.getString("rcode").equals("0")) {
								
								// 데이터를 정리
								mDoorLockInfo.setResponse(jObj.getJSONObject("data"));
								
								// 정리된 데이터를 기반으로 UI 정리 
								refreshUI();
								
								// 잠금 해제 또는 도어 열림 상태인경우 러너 실행 
								if (mDoorLockInfo.isLockOpen() || mDoorLockInfo.isDoorOpen()) {
									// 상태가 열림상태이고 runnerCnt 가 0인경우 실행
									if (mRunnerCnt == 0) {
										// Posts only when no poll is pending, so repeated open
										// responses never stack extra runners.
										mRunnerCnt ++;
										mRefreshHandler.postDelayed(mRunner, REFRESH_SECOND);
									}
								} else {
									// 그 외의 경우 러너 삭제
									if (mRunner != null) {
										// Resetting the count stops a runner that is already
										// executing from reposting. removeCallbacks drops the
										// pending one.
										if (mRunnerCnt > 0)
											mRunnerCnt = 0;
										mRefreshHandler.removeCallbacks(mRunner);
									}
								}
							} else {
								// 요청 하였던 데이터의 처리에 문제가 생겨서 리턴한 경우 
								app().showToast(getActivity(), R.string.error_has_occurred_desc);
							}
						} catch (JSONException e) {
							// A malformed response is only logged, with no toast.
							MLog.w(Log.getStackTraceString(e));
						}
						
						// Kept outside the try so the dialog also closes after a parse failure.
						app().dismissDialog();
					}
			
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						app().dismissDialog();
						app().showToast(getActivity(), R.string.error_has_occurred_desc);
						MLog.d("Error: " + error.getMessage());
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				// Locale.US keeps formatting independent of the device locale. A null id is
				// formatted as the text "null". All three values travel encrypted in the single
				// field "p".
				String data = String.format(Locale.US, "uid=%s&sid=%s&sensor_id=%s", mUID, mSID, mSensorID);
	            MLog.i(data);
	            Map<String, String> params = new HashMap<String, String>();
	            params.put("p", Utils.encrypt(data, app().encryptKey()));
	            return params;
	        }
		};
		
		app().addToRequestQueue(stringRequest, url);
	}

	// UI 변경
	private void refreshUI() {
		// wait() must hold this object's monitor, hence the synchronized block. Volley delivers
		// responses on the main thread, so the UI thread pauses 50 ms here.
		synchronized (this) {
			try {
				// UI 변경 전에 50 ms 대기
				wait(50);
				// 상단 Text 설정 및 아이콘 설정 
				if (mDoorLockInfo.getDoorNLockStatus() == SmartDoorLockInfo.DOOR_STATUS_DOOR_OPEN) 				{	// 열림 상태로 설정
					mTvTopDoorStatus.setText(getString(R.string.doorlock_door_open));
					mDoorStatusIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.re_doorlock_dooropen));
				} else if (mDoorLockInfo.getDoorNLockStatus() == SmartDoorLockInfo.DOOR_STATUS_DOORLOCK_OPEN) {			// 잠금해제 로 설정
					mTvTopDoorStatus.setText(getString(R.string.doorlock) + " " + getString(R.string.doorlock_unlocked));
					mDoorStatusIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.re_doorlock_unlock));
				} else if (mDoorLockInfo.getDoorNLockStatus() == SmartDoorLockInfo.DOOR_STATUS_DOORLOCK_CLOSE) {			// 잠금 상태 로 설정
					mTvTopDoorStatus.setText(getString(R.string.doorlock) + " " + getString(R.string.doorlock_locked));
					mDoorStatusIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.re_doorlock_lock));
				} else if (mDoorLockInfo.getDoorNLockStatus() == SmartDoorLockInfo.DOOR_STATUS_DOORLOCK_CLOSE_DOOR_OPEN) {			// 잠금 상태, 도어 상태 : 열림 으로 설정
					mTvTopDoorStatus.setText(getString(R.string.doorlock) + " " + getString(R.string.doorlock_locked) 
															+ System.getProperty("line.separator") + "[" + getString(R.string.doorlock_door_open) + "]");
					mDoorStatusIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.re_doorlock_dooropen));
				} else {
					MLog.w("도어락 상태 값 이상");
				}
				
				// 하단 Text 설정 
				if (mDoorLockInfo.getLockStatus() == SmartDoorLockInfo.LOCK_OPEN) 					// 잠금상태 값이 1인경우 
					mTvBottomDoorStatus.setText(getString(R.string.doorlock_lock));				
				else if(mDoorLockInfo.getLockStatus() == SmartDoorLockInfo.LOCK_CLOSE) 				// 잠금해제 상태 값이 2인경우 
					mTvBottomDoorStatus.setText(getString(R.string.doorlock_unlock));
				else
					MLog.w("락 상태 값 이상");
			} catch(Exception e) {
				// Any failure is only logged, including getString or getResources throwing when
				// the fragment is detached.
				MLog.e(e.getMessage());
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered only for sensor-linked devices (id above 100000). onPause tests the same
		// condition, so register and unregister stay paired.
		if (mDID > 100000) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.teltevex.necon.ACTION_SMART_DOOR_LOCK");
			filter.addAction("com.teltevex.necon.ACTION_SENSOR_PUSH");
			filter.addAction("1");
			getActivity().registerReceiver(mReceiver, filter);
		}
		
		// Refreshes on every resume, including for devices without a linked sensor.
		getDoorSensorInfo();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mDID > 100000)
			getActivity().unregisterReceiver(mReceiver);
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The handler exists only if setRefreshHandler ran. Removing the runner stops the
		// per-minute poll after destruction.
		if (mRefreshHandler != null)
			mRefreshHandler.removeCallbacks(mRunner);
		
		if (mConfirmDialog != null)
			mConfirmDialog.dismiss();
	}
	
	/**
	 * Active only between onResume and onPause.
	 */
	protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// The progress dialog closes whatever the result. Only RESULT "00" triggers a new
			// fetch.
			if (action.equals("com.teltevex.necon.ACTION_SMART_DOOR_LOCK")) {
				app().dismissDialog();
				if (intent.getStringExtra("RESULT").equals("00")) {
					getDoorSensorInfo();
				}
			}
			
			// Action "1" refreshes without checking any extra.
			if (action.equals("1")) {
				getDoorSensorInfo();
			}
		}
	};
	
}
