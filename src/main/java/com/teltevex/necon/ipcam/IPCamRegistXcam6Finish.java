/*
 * Runs the last step of the camera registration wizard and, in AUTO mode with install result "4",
 * sets up port forwarding for the camera. When the page becomes visible, initView registers mRcv
 * and calls startNeconPortFowarding, which checks the phone is on the same router or network as
 * the NECON before SendNeconPortFowardingData sends the camera's LAN IP as hex. If no connection
 * is open, the mDoStartPortFowarding flag lets the ACTION_CONNECTED broadcast resume the send. The
 * ACTION_NECONCAM_PORTFOWARDING broadcast carries hex ports, which setNeconCamPort posts encrypted
 * to the server. The Next button unregisters the receiver and calls completeStep on the host
 * activity.
 */
package com.teltevex.necon.ipcam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;
import com.teltevex.necon.necon.NECON;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.MacFinder;
import com.teltevex.necon.util.ProgressPopup;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.MDialog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IPCamRegistXcam6Finish extends AbstractFragment implements View.OnClickListener {
	
	private TextView mResultMsg;
	/**
	 * Set when a send had to wait for a connection; the ACTION_CONNECTED branch of mRcv reads it
	 * to resume once and clears it.
	 */
	private boolean mDoStartPortFowarding;
	private ProgressPopup mProgressPopup;
	private MDialog mRetryDialog;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        View view = inflater.inflate(R.layout.ipcam_regist_lan_4_finish, container, false);
        mResultMsg = (TextView)view.findViewById(R.id.ipcam_regist_lan_4_finish_text);
        
        Button btn = (Button)view.findViewById(R.id.ipcam_regist_lan_4_finish_next);
        btn.setOnClickListener(this);
        
        // In AUTO mode a new view starts with no send pending, so an early ACTION_CONNECTED does
        // not start one.
        if(autoModeCheck()) {
        	mDoStartPortFowarding = false;
        }
        return view;
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.ipcam_regist_lan_4_finish_next:
				IPCamRegistXcam0Activity mAct = (IPCamRegistXcam0Activity)getActivity();
				// The receiver is dropped before the activity moves on; unregisterRcv logs and
				// ignores the error if it was never registered.
				unregisterRcv();
				mAct.completeStep();
				break;

		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);			
		// isVisible() is false until the fragment is added and shown, so hint changes that come
		// before that do nothing.
		if(isVisible()) {
			if (isVisibleToUser) {
				if(autoModeCheck()) {
					initView();
				} else {
					try {
						IPCamRegistXcam0Activity mAct = (IPCamRegistXcam0Activity)getActivity();
						// In manual mode the message changes only for the manual install result;
						// any exception here is swallowed and the default text stays.
						if(mAct.getNeconInstallResult() == IPCamRegist.RESULT_MESSAGE_WAY_MANUAL) {
							mResultMsg.setText(getString(R.string.cam_manual_install_finish));
						}
					} catch(Exception e) {
						
					}
				}
			} else {
				if(autoModeCheck()) {
					// registered only when the result was "4" (port forwarding)
					try {
						getActivity().unregisterReceiver(mRcv);
					} catch (IllegalArgumentException e) {
						MLog.e(e);
					}
				}
			}
		}
	}
	
	private BroadcastReceiver mRcv = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only resumes a send that was deferred by SendNeconPortFowardingData, and clears the
			// flag so later reconnects do not resend.
			if(action.equals("com.teltevex.necon.ACTION_CONNECTED")) {
				if(mDoStartPortFowarding) {
					SendNeconPortFowardingData();
					mDoStartPortFowarding = false;
				}
			} else if(action.equals("com.teltevex.necon.ACTION_NECONCAM_PORTFOWARDING")) {
				// The listener is detached before stopping, so the popup's onComplete toast is not
				// tied to this stop when a result has arrived.
				mProgressPopup.removeListener();
				mProgressPopup.stop();
				String result = intent.getExtras().getString("RESULT");
				String port = intent.getExtras().getString("NECONCAM_PORT_HTTP");
				String rtspPort = intent.getExtras().getString("NECONCAM_PORT_RTSP");
				String audioPort = intent.getExtras().getString("NECONCAM_PORT_AUDIO");

				// "00" means success and "10" means forwarding failed but local use still works.
				// Any other code offers a retry through reTryPopup.
				if(result.equals("00")) {
					// ports arrive as hex strings
					int portIntValue = Integer.parseInt(port, 16);
					// For example, a port string of "1F90" parses to 8080.
					int rtspPortIntValue = Integer.parseInt(rtspPort, 16);
					int audioPortIntValue = Integer.parseInt(audioPort, 16);
					
					//****************************************************
					//카메라 포트정보를 서버에 저장 
					//****************************************************
					setNeconCamPort(portIntValue, rtspPortIntValue, audioPortIntValue);
				} else if(result.equals("10")) {
					app().showToast(getActivity(), "포트포워딩을 실패 하였습니다. 로컬에서만 사용이 가능합니다.");
				} else {
					reTryPopup();
				}
			}
		}
	};
	
	private void initView() {
		IPCamRegistXcam0Activity mAct = (IPCamRegistXcam0Activity)getActivity();
		String currentState = mAct.getNeconCamInstallResult();
		// Only install result "4" starts forwarding, and the receiver is registered first so the
		// broadcasts the send triggers are caught.
		if(currentState != null && currentState.equals("4")) {
			//포트포워딩 시작작업
			IntentFilter filter = new IntentFilter("com.teltevex.necon.ACTION_CONNECTED");
			filter.addAction("com.teltevex.necon.ACTION_NECONCAM_PORTFOWARDING");
			getActivity().registerReceiver(mRcv, filter);
			
			startNeconPortFowarding();
		}
	}
	
	private void startNeconPortFowarding() {
		//접속정보 검사부터 한다.
		//1. 카메라가 같은 라우터에 있는지 여부확인
		if(!app().wifi().isWIFIConnected()) {
			//WIFI가 연결되어있지 않습니다.
			app().showToast(getActivity(), R.string.neconcam_necon_port_fowarding_desc2);
		} else {
			// The BSSID has its colons removed and is upper-cased, for example "aa:bb:cc:dd:ee:ff"
			// becomes "AABBCCDDEEFF", so it can be compared with the router MAC held for this
			// NECON.
			final NECON necon = app().neconManager().get(mUID, mSID);
			
			//wifi가 연결되있다면 같은 wifi안에서 등록시킨 것이다.
			if(app().wifi().getBSSID().replace(":", "").toUpperCase(Locale.US).equals(necon.getRouterMAC())) {
				MLog.i("현재 넥콘과 같은 공유기");
				SendNeconPortFowardingData();
			} else {
				// 그래도 같은 공유기 일수 있으니까 그때는 네트워크가 같은지 다른지 알아오자.
				new MacFinder(necon.getInternalIP(), 7001, new MacFinder.MacDiscoverListener() {
					
					@Override
					public void onGetMacAddress(String macAddress) {
						// For "00:11:22:33:44:55" this yields "22334455": the last eight hex
						// digits, matched against the first eight characters of the NECON's SID.
						String deviceMAC = macAddress.replace(":", "").toUpperCase(Locale.US).substring(4);
						if(deviceMAC.equals(necon.getSID().substring(0, 8))) {
							MLog.i("같은 네트워크 다른 스위치 공유기");
							SendNeconPortFowardingData();
						} else {
							//같은 네콘에 있는 장치가 아닙니다
							app().showToast(getActivity(), R.string.neconcam_necon_port_fowarding_desc1);
						}
					}
				}).execute();
			}
		}
	}
	
	private void SendNeconPortFowardingData() {
		if(!app().isConnected()) {
			//접속이 안되어있으면 접속시켜놓고 리턴한다. 접속이 완료되면 다시 여기를 태울거다.
			mDoStartPortFowarding = true;
			// Returns without sending. Once the connection is made, the ACTION_CONNECTED broadcast
			// calls this method again because the flag is set.
			app().connectNecon(getActivity());
		} else {
			String btnDesc = getString(R.string.neconcam_necon_port_fowarding_desc3);
            mProgressPopup = new ProgressPopup(getActivity(), btnDesc, 300000, new ProgressPopup.IProgressPopup() {
				@Override
				public void onComplete() {
					app().showToast(getActivity(), R.string.neconcam_necon_port_fowarding_desc4);
				}
			});
            mProgressPopup.execute();
            
            String internalIP = ((IPCamRegistXcam0Activity)getActivity()).getNeconCamInternalIP();
            MLog.d("ip:"+internalIP);
    		String[] ipArray = internalIP.split("\\.");
    		MLog.d("ipArrayLength:"+ipArray.length);
    		String ipResult = decToHex(Integer.valueOf(ipArray[0]));
    		ipResult += decToHex(Integer.valueOf(ipArray[1]));
    		ipResult += decToHex(Integer.valueOf(ipArray[2]));
    		ipResult += decToHex(Integer.valueOf(ipArray[3]));
    		MLog.d(decToHex(Integer.valueOf(ipArray[0]))+"."+
    					  decToHex(Integer.valueOf(ipArray[1]))+"."+
    					  decToHex(Integer.valueOf(ipArray[2]))+"."+
    					  decToHex(Integer.valueOf(ipArray[3])));
    		
            app().send(app().neconJNI().neconCamPortFowarding(ipResult));
		}
	}
	
	/**
	 * Formats n as upper-case hex padded to at least two digits: 10 becomes "0A" and 255 becomes
	 * "FF". Only values 0 to 255 give exactly two digits.
	 */
	public static String decToHex(int n) {
		
		return String.format(Locale.US, "%02X", n);
	
	}
	
	private void reTryPopup() {
		String title = getString(R.string.fail_portforwarding);
		String desc = getString(R.string.will_you_retry);
		mRetryDialog = new MDialog(getActivity());
		mRetryDialog.setTitle(title).setDescription(desc).setOnClickOk(new MDialog.IMDialogListener() {
			
			@Override
			public void onClickOk() {
				// A retry goes back through the connection check, so a dropped connection is
				// reopened before the send.
				SendNeconPortFowardingData();
			}
		}).show();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mRetryDialog != null) {
			mRetryDialog.dismiss();
		}
		// Also called from the Next button and when the page is hidden, so a second unregister
		// raises IllegalArgumentException, which is only logged.
		unregisterRcv();
	}
	
	private void unregisterRcv() {
		try {
			getActivity().unregisterReceiver(mRcv);
		} catch (IllegalArgumentException e) {
			MLog.e(e);
		}
	}
	
	/**
	 * Posts the decimal ports, for example port=8080, together with the camera ID and LAN IP to
	 * set_ipcam_port.php. rcode "0" shows a completion toast, and "1" or "2" put an error text
	 * into mResultMsg.
	 */
	private void setNeconCamPort(final int port, final int rtspPort, final int audioPort) {
		app().showProgressDialog(getActivity(), null, true);
		final String url = app().serverURL() + "set_ipcam_port.php";
    	
		StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				MLog.i("set_ipcam_port.php:" + response);
				
				try {
					JSONObject jObject = new JSONObject(response.toString());
					String rcode = jObject.getString("rcode");
					if(rcode.equals("0")) {
						app().showToast(getActivity(), R.string.neconcam_regist_complete);
					} else if(rcode.equals("1")) {
						//등록되지 않은 카메라 입니다.
						mResultMsg.setText(R.string.the_camera_is_not_registered);
					} else if(rcode.equals("2")) {
						//오류가 발생 했습니다.
						mResultMsg.setText(R.string.error_has_occurred_desc);
					}
					
					// Reached for every rcode, including codes not handled above, so the progress
					// dialog is always closed after a parsed reply.
					app().dismissDialog();
				} catch (JSONException e) {
					e.printStackTrace();
					app().showToast(getActivity(), R.string.failed_to_connect_to_server);
					app().dismissDialog();
				}
			}		
		}, new Response.ErrorListener() {
 			@Override
			public void onErrorResponse(VolleyError error) {
				app().dismissDialog();
				app().showAlert(getActivity(), R.string.alert,
						R.string.failed_to_connect_to_server);				
			}
		}) {
	         @Override
	         protected Map<String,String> getParams() {            
	        	 String camID = ((IPCamRegistXcam0Activity)getActivity()).getNeconCamID();
	        	 String camLanIP = ((IPCamRegistXcam0Activity)getActivity()).getNeconCamInternalIP();
	        	 String query = String.format(Locale.US, "uid=%s&sid=%s&ipcam_id=%s&internal_ip=%s&port=%d&rtsp_port=%d&audio_port=%d", mUID, mSID, camID, camLanIP, port, rtspPort, audioPort);
	             MLog.i("set_ipcam_port.php/" + query);
	        	 // The whole query is encrypted with the app key and sent as the single form field
	        	 // "p".
	        	 String value = Utils.encrypt(query, app().encryptKey());
	        	 
	             Map<String,String> params = new HashMap<String, String>();  
	             params.put("p", value);
	 
	             return params;
	         }
	    };
    	
    	app().addToRequestQueue(request, "set_ipcam_port.php");
	}
	
	private boolean autoModeCheck() {
		IPCamRegistXcam0Activity mAct = (IPCamRegistXcam0Activity)getActivity();
		String currentMode = mAct.getCurrentMode();
		// Returns true only for the exact string "AUTO"; every other mode counts as manual.
		if(currentMode.equals("AUTO")) {
			return true;
		} else {
			return false;
		}
	}
	
}
