/*
 * Drives one page of a camera-registration flow that gives the camera the router's Wi-Fi settings
 * in one of two ways: a smart Wi-Fi search through SmartConnector under a countdown, or a set of
 * three QR pages, the last of which shows those settings as a QR code. settingInfo builds one
 * colon-separated settings string from the host IPCamRegistXcam0Activity, and both ways use it.
 * setUserVisibleHint picks the way when the page is shown. A CountDownTimer then checks each
 * second for the latest status the connector callback has left. textChangeAndSmartWiFiStop stops
 * the connector and timer and puts the page into one of three text states. The host must be
 * IPCamRegistXcam0Activity, which moves between steps through setNextStep and setPrevStep.
 */
package com.teltevex.necon.ipcam;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;
import com.teltevex.necon.util.CountDownTimer;
import com.teltevex.necon.util.MLog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.zennedex.smartconnector.SmartConnector;

import java.util.Locale;

public class IPCamRegistXcam4SmartWIFI extends AbstractFragment implements View.OnClickListener {
	private TextView mText1;
	private TextView mText2;
	private TextView mText3;
	private Button mSmartQR;
	private Button mSmartNext;
	private Button mSmartBack;
	
	private Button mQrNext1;
	private Button mQrBack1;
	private Button mQrNext2;
	private Button mQrBack2;
	private Button mQrNext3;
	private Button mQrBack3;
	
	private LinearLayout mSmartWiFip;
	private LinearLayout mQrCode1p;
	private LinearLayout mQrCode2p;
	private LinearLayout mQrCode3p;
	
	private ProgressBar mSearchProgress;
	
	private SmartConnector mSmartConnector;
	/**
	 * Holds the latest status from the connector callback until the next timer tick handles it and
	 * clears it.
	 */
	private SmartConnector.TrueSmartWiFiStatus mSmartWiFimsg;
	
	private CountDownTimer mTimer;
	/**
	 * Stays true while a search runs or the camera is found or waiting, and turns false after a
	 * complete or failed status; when false, Next moves on to the next step instead of searching
	 * again.
	 */
	private boolean mSearchedCamBln;
	/**
	 * True when the page opened straight on the QR pages because smart Wi-Fi was off in the host,
	 * so the first QR Back button leaves the page instead of going back to the search.
	 */
	private boolean mJumpQRCodeBln = false;
	
	/**
	 * Set only by state 2 and cleared by every other stop; it makes the next search use a 60 s
	 * timer instead of 80 s.
	 */
	private boolean mWaitingBln = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.ipcam_regist_xcam_4_0_smart_wifi, container, false);
		
		mSmartQR = (Button) rootView.findViewById(R.id.ipcam_regist_xcam_4_0_qrcode);
		mSmartQR.setOnClickListener(this);
		mSmartNext = (Button) rootView.findViewById(R.id.ipcam_regist_xcam_4_0_next);
		mSmartNext.setOnClickListener(this);
		mSmartBack = (Button) rootView.findViewById(R.id.ipcam_regist_xcam_4_0_back);
		mSmartBack.setOnClickListener(this);
		
		mText1 = (TextView) rootView.findViewById(R.id.ipcam_regist_xcam_4_0_text_1);
		mText2 = (TextView) rootView.findViewById(R.id.ipcam_regist_xcam_4_0_text_2);
		mText3 = (TextView) rootView.findViewById(R.id.ipcam_regist_xcam_4_0_text_3);
		
		mSearchProgress = (ProgressBar) rootView.findViewById(R.id.xcam_progress);
		
		mSmartWiFip = (LinearLayout) rootView.findViewById(R.id.xcam_smart_wifi);
		
		mQrCode1p = (LinearLayout) rootView.findViewById(R.id.xcam_qrcode_1);
		mQrCode2p = (LinearLayout) rootView.findViewById(R.id.xcam_qrcode_2);
		mQrCode3p = (LinearLayout) rootView.findViewById(R.id.xcam_qrcode_3);
		
		// The QR buttons are looked up inside the three QR layouts, so these calls must come after
		// those layouts are found.
		qrCode1page();
		qrCode2page();
		qrCode3page();
		
		return rootView;
	}
	
	private void mSmartWiFipage() {
		// The string is rebuilt on each search so that it reflects the host's current settings.
		String qrCodeID = settingInfo();
		
		smartWiFiConnecter(qrCodeID);
	}
	
	private void qrCode1page() {
		mQrBack1 = (Button) mQrCode1p.findViewById(R.id.ipcam_regist_xcam_4_1_back);
		mQrBack1.setOnClickListener(this);
		mQrNext1 = (Button) mQrCode1p.findViewById(R.id.ipcam_regist_xcam_4_1_next);
		mQrNext1.setOnClickListener(this);
	}

	private void qrCode2page() {
		mQrBack2 = (Button) mQrCode2p.findViewById(R.id.ipcam_regist_xcam_4_2_back);
		mQrBack2.setOnClickListener(this);
		mQrNext2 = (Button) mQrCode2p.findViewById(R.id.ipcam_regist_xcam_4_2_next);
		mQrNext2.setOnClickListener(this);
	}

	private void qrCode3page() {
		mQrBack3 = (Button) mQrCode3p.findViewById(R.id.ipcam_regist_xcam_4_3_back);
		mQrBack3.setOnClickListener(this);
		mQrNext3 = (Button) mQrCode3p.findViewById(R.id.ipcam_regist_xcam_4_3_next);
		mQrNext3.setOnClickListener(this);
	}
	
	/**
	 * SSID and password are escaped and joined with ':'. In AUTO mode, SSID "a:b" and password
	 * "p%1" give "a%:b:p%%1". In any other mode, IP, subnet, gateway and DNS follow unescaped,
	 * with DNS written twice, for seven fields in all.
	 */
	private String settingInfo() {
		StringBuffer QROutputMsg = new StringBuffer();
		
		String routerName = ((IPCamRegistXcam0Activity)getActivity()).getRouterSSID();
		String routerPW = ((IPCamRegistXcam0Activity)getActivity()).getRouterPW();
		QROutputMsg.append(repace(routerName));
		QROutputMsg.append(":");
		QROutputMsg.append(repace(routerPW));
		if(!autoModeCheck()){
        	String ip = ((IPCamRegistXcam0Activity)getActivity()).getRouterIP();
        	String subnet = ((IPCamRegistXcam0Activity)getActivity()).getSubnetMask();
        	String gateway = ((IPCamRegistXcam0Activity)getActivity()).getGateWay();
        	String dns = ((IPCamRegistXcam0Activity)getActivity()).getRouterDNS();
        	QROutputMsg.append(":");
        	QROutputMsg.append(ip);
        	QROutputMsg.append(":");
        	QROutputMsg.append(subnet);
        	QROutputMsg.append(":");
        	QROutputMsg.append(gateway);
        	QROutputMsg.append(":");
        	QROutputMsg.append(dns);
        	QROutputMsg.append(":");
        	QROutputMsg.append(dns);
        }
		
		return QROutputMsg.toString();
	}
	
	/**
	 * Escapes ':' as "%:" and '%' as "%%", so "x:%" becomes "x%:%%". All other characters pass
	 * through unchanged.
	 */
	private String repace(String value) {
		StringBuffer retString = new StringBuffer();
		
	    int strLen = value.length();
	    for (int i = 0; i < strLen; i++) {
	    	char c = value.charAt(i);
	    	if (c == ':') {
	    		retString.append("%:");
	    	} else if (c == '%') {
	    		retString.append("%%");
	    	} else {
	    		retString.append(c);
	    	}
	    }
	    
	    return retString.toString();
	}
	
	private void qrCodeGenerator(final String setInfo) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ImageView QRcodeIV = (ImageView) mQrCode3p.findViewById(R.id.ipcam_regist_xcam_qrcode_img);
				try { 
					MultiFormatWriter writer = new MultiFormatWriter();
	    			// The UTF-8 bytes are read back as ISO-8859-1, which maps each byte to one
	    			// char, so the QR payload carries the UTF-8 bytes as they are.
	    			String writeString = new String(setInfo.getBytes("UTF-8"), "ISO-8859-1");
					// The pager width sets both sides of the square image; for example, 1080 gives
					// 1080×1080 and about 1.17 million setPixel calls below.
					int mWidth = ((IPCamRegistXcam0Activity)getActivity()).mPager.getWidth();
	    			int grayColor = getResources().getColor(R.color.setting_bg);
	    			BitMatrix bitMatrix = writer.encode(writeString, BarcodeFormat.QR_CODE, mWidth, mWidth);
	    			Bitmap bm = Bitmap.createBitmap(mWidth, mWidth, Bitmap.Config.ARGB_8888); 
		    		
		    		for(int i = 0; i < mWidth; i++) { 
		    			for(int j = 0; j < mWidth; j++) { 
		    				// Set modules are drawn black and the rest in the setting background
		    				// colour.
		    				bm.setPixel(i, j, (bitMatrix.get(i, j)) ? Color.BLACK : grayColor); 
		    			} 
		    		}
		    		QRcodeIV.setImageBitmap(bm); 
		    		QRcodeIV.invalidate();
				} catch (Exception e) { 
					// On any failure, such as an encoding error or a zero width, the image is left
					// as it was.
					e.printStackTrace(); 
				}
			}
		});
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		// Runs only when the page is both attached and shown, so the activity and views exist. The
		// QR image is built on either path so the QR pages are always ready. When the shown page is
		// hidden, a running search stops; showing the page again starts a new one.
		if(isVisible() && isVisibleToUser) {
			String oMsg = settingInfo();

			// The host flag decides whether the page starts a search or opens on the first QR page
			// without any animation.
			if (((IPCamRegistXcam0Activity)getActivity()).getSmartWiFiwork()) {
				mJumpQRCodeBln = false;
				layoutSelect(mSmartWiFip, true);
				smartWiFiConnecter(oMsg);
			} else {
				mJumpQRCodeBln = true;
				mSmartWiFip.setVisibility(View.GONE);
				mQrCode1p.setVisibility(View.VISIBLE);
			}
			
			qrCodeGenerator(oMsg);
		} else if (isVisible()) {
			textChangeAndSmartWiFiStop(0);
		}
	}
	
	/**
	 * Clears the previous connector, timer and status, then starts a new search. The callback and
	 * timer are set up only if StartSmartWiFi returns SUCCESSED; any other code goes straight to
	 * state 1.
	 */
	private void smartWiFiConnecter(final String info) {
		mTimer = null;
		int maxTimer = 0;
		mSmartConnector = null;
		mSmartWiFimsg = null;
		mSearchedCamBln = true;
		
		String ssid = ((IPCamRegistXcam0Activity)getActivity()).getRouterSSID();
		String pass = ((IPCamRegistXcam0Activity)getActivity()).getRouterPW();
		mSmartConnector = new SmartConnector();
		SmartConnector.TrueSmartWiFiErrorCode retCode = mSmartConnector.StartSmartWiFi(getActivity(), ssid, pass, info, 20);
		MLog.d(" SmartWiFi RetCode : " + retCode);
		if (retCode.equals(SmartConnector.TrueSmartWiFiErrorCode.SUCCESSED)) {
			mSmartConnector.SetTrueSmartWiFiCallbackListener(new SmartConnector.TrueSmartWiFiCallback() {
				@Override
				public void GetCurrentStatus(SmartConnector.TrueSmartWiFiStatus msg) {
					mSmartWiFimsg = msg;
				}
			});

			if (!mWaitingBln) {
	            maxTimer = 80000;
			} else {
				maxTimer = 60000;
			}

			mTimer = new CountDownTimer(maxTimer, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					// With 75000 ms left, time is 75 and minute is 1, so the text shows "01" and
					// "15".
					long time =  (millisUntilFinished / 1000);
					long minute = time / 60;
					String timeM = String.format("%02d", minute); 
					String timeS = String.format("%02d", (time - (minute * 60)) ); 
					String set = String.format(Locale.US, getString(R.string.remaining_valid_time), timeM, timeS);
					mText2.setText(set);
					MLog.w("time " + time);

					if (mSmartWiFimsg != null) {
						MLog.w("mSmartWiFimsg : " + String.valueOf(mSmartWiFimsg));
						// On completion the page waits one second, then stops the search and moves
						// on to the next step.
						if (mSmartWiFimsg == SmartConnector.TrueSmartWiFiStatus.COMPLELTE) {
							mSearchedCamBln = false;
							
							Handler mHandler = new Handler();
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									textChangeAndSmartWiFiStop(0);
									((IPCamRegistXcam0Activity)getActivity()).setNextStep();
								}
							}, 1000);
						} else if (mSmartWiFimsg == SmartConnector.TrueSmartWiFiStatus.SEARCHED_CAMERA) {
							mSearchedCamBln = true;
						} else if (mSmartWiFimsg == SmartConnector.TrueSmartWiFiStatus.WAITING) {
							mSearchedCamBln = true;
						} else {
							// Any other status ends the search at once: onFinish is called
							// directly and shows state 1, which also cancels this timer.
							MLog.w("검색 실패");
							mSearchedCamBln = false;
							mTimer.onFinish();
						}

						// Clearing the status stops the same status from being handled again on
						// later ticks.
						mSmartWiFimsg = null;
					}
				}
				@Override
				public void onFinish() {
					MLog.d("Timer onFinish");
					textChangeAndSmartWiFiStop(1);
				}
			}.start();
		} else {
			MLog.w("Smart WiFi 시작 실패");
			textChangeAndSmartWiFiStop(1);
		}
	}
	
	/**
	 * First resets the shared UI: stops the connector and timer, clears mWaitingBln, shows both
	 * texts, turns on Next and shows the progress bar. It then applies the state: 1 means not
	 * found, with Next as retry and the progress bar hidden; 2 means talking to the camera, with
	 * Next turned off and mWaitingBln set; 0 or any other value shows the searching text. Any
	 * exception is logged, and the steps after it are skipped.
	 */
	private void textChangeAndSmartWiFiStop(int state) {
		try {
			if (mSmartConnector != null) {
				mSmartConnector.StopSmartWiFi();
			}
			
			if (mTimer != null) {
				mTimer.cancel();
			}

			mWaitingBln = false;
			mText2.setVisibility(View.VISIBLE);
			mText3.setVisibility(View.VISIBLE);
			
			mSmartNext.setEnabled(true);
			mSmartNext.setAlpha(1.0f);
			
			mSearchProgress.setVisibility(View.VISIBLE);
			switch (state) {
			default:
				mText1.setText(R.string.searching_a_camera);
				mText3.setText(R.string.if_you_hear_beep_sound_from_camera);
				mSmartNext.setText(R.string.next);
				break;
			case 1:
				mText1.setText(R.string.can_not_find_a_camera);
				mText2.setVisibility(View.INVISIBLE);
				mText3.setText(R.string.smart_wifi_registration_may_be_difficult);
				mSmartNext.setText(R.string.retry);
				mSearchProgress.setVisibility(View.INVISIBLE);
				break;
			case 2:
				mText1.setText(R.string.trying_to_communicate_with_the_camera);
				mText3.setVisibility(View.INVISIBLE);
				mSmartNext.setEnabled(false);
				mSmartNext.setAlpha(0.5f);
				mWaitingBln = true;
				break;
			}
		} catch (Exception e) {
			MLog.w("Exception : " + e.getStackTrace());
		}
	}

	@Override
	public void onDestroy() {
		// Stops any running search and timer before the fragment is torn down.
		textChangeAndSmartWiFiStop(0);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v == mSmartBack) {
			textChangeAndSmartWiFiStop(0);
			((IPCamRegistXcam0Activity)getActivity()).setPrevStep();
		}else if (v == mSmartNext) {
			// The Next button's action depends on its label. Retry restarts the search. Next
			// either switches to state 2 and searches again, which gives a 60 s timer because
			// state 2 sets mWaitingBln first, or moves on once no search is needed.
			if (mSmartNext.getText().equals(getString(R.string.retry))) {
				textChangeAndSmartWiFiStop(0);
				mSmartWiFipage();
			} else if (mSmartNext.getText().equals(getString(R.string.next))) {
				if (mSearchedCamBln) {
					textChangeAndSmartWiFiStop(2);
					mSmartWiFipage();
				} else {
					((IPCamRegistXcam0Activity)getActivity()).setNextStep();
				}
			}
		} else if (v == mSmartQR) {
			// Opens the first QR page, which layoutSelect slides in from below.
			layoutSelect(mQrCode1p, true);
		} else if (v == mQrNext1) {
			layoutSelect(mQrCode2p, true);
		} else if (v == mQrNext2) {
			layoutSelect(mQrCode3p, true);
		} else if (v == mQrNext3) {
			((IPCamRegistXcam0Activity)getActivity()).setNextStep();
		} else if (v == mQrBack1) {
			textChangeAndSmartWiFiStop(0);
			// If the page opened straight on the QR pages, smart Wi-Fi is turned back on in the
			// host and the flow goes to the previous step; otherwise the page slides back to the
			// search and starts it again.
			if (mJumpQRCodeBln) {
				((IPCamRegistXcam0Activity)getActivity()).setSmartWiFiwork(true);
				((IPCamRegistXcam0Activity)getActivity()).setPrevStep();
			} else {
				layoutSelect(mSmartWiFip, false);
				mSmartWiFipage();
			}
		} else if (v == mQrBack2) {
			layoutSelect(mQrCode1p, false);
		} else if (v == mQrBack3) {
			layoutSelect(mQrCode2p, false);
		}
	}

	/**
	 * Hides all four layouts, shows the target one and slides it in for 180 ms. Forward moves come
	 * from the right by the pager width, so a width of 1080 gives TranslateAnimation(1080, 0, 0,
	 * 0); back moves come from the left. The first QR page going forward comes up from the bottom
	 * instead, and the search page going back comes down from the top.
	 */
	private void layoutSelect(LinearLayout layout, boolean state) {
		mSmartWiFip.setVisibility(View.GONE);
		mQrCode1p.setVisibility(View.GONE);
		mQrCode2p.setVisibility(View.GONE);
		mQrCode3p.setVisibility(View.GONE);
		
		layout.setVisibility(View.VISIBLE);
		
		float xPos = ((IPCamRegistXcam0Activity)getActivity()).mPager.getWidth();
		float yPos = 0.0f;
		
		if (!state) {
			xPos = xPos * -1;
		}
		
		if (layout == mQrCode1p && state) {
			yPos = ((IPCamRegistXcam0Activity)getActivity()).mPager.getHeight();
			xPos = 0.0f;
		} else if (layout == mSmartWiFip && !state) {
			yPos = ((IPCamRegistXcam0Activity)getActivity()).mPager.getHeight() * -1;
			xPos = 0.0f;
		}
		
    	TranslateAnimation t = new TranslateAnimation(xPos, 0, yPos, 0);
		t.setDuration(180);
		layout.startAnimation(t);
	}
	
	private boolean autoModeCheck(){
    	// Any mode string other than exactly "AUTO" counts as manual, which adds the address
    	// fields to the settings string.
    	String baseLine = ((IPCamRegistXcam0Activity)getActivity()).getCurrentMode();
        if(baseLine.equals("AUTO")){
        	return true;
        }else{
        	return false;
        }
    }
}
