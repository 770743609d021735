/*
 * A wizard step fragment whose cancel and next buttons move the hosting NeconRegistAP0Activity
 * back or forward one step. The first time it becomes visible, it checks whether the device's
 * Wi-Fi poor-network test is on. If it is, a dialog is shown whose OK opens a Wi-Fi settings
 * screen and shows a toast. The check can start from onCreateView or setUserVisibleHint, and the
 * warned flag makes it run at most once per fragment instance. The direct settings check runs
 * first, and the reflection-based check runs only when the first returns false.
 */
package com.teltevex.necon.necon;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;
import com.teltevex.necon.views.MDialog;

import java.lang.reflect.Field;

public class NeconRegistAP1Reset extends AbstractFragment implements View.OnClickListener{

	/**
	 * Set before either check runs, so a second visibility event cannot show the dialog again.
	 */
	private boolean warned = false;

    @Override    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    }
					

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
    	
    	View v = inflater.inflate(R.layout.necon_regist_ap_1_reset, container, false);

    	
    	//버튼 리스너 등록
		((Button)v.findViewById(R.id.necon_regist_ap_1_cancel)).setOnClickListener(this);
		((Button)v.findViewById(R.id.necon_regist_ap_1_next)).setOnClickListener(this);
    	
		// Covers the case where the page is already visible when its view is built, since
		// setUserVisibleHint may have fired earlier with no activity.
		if(getUserVisibleHint())checkPoorNetworkOnce();
        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    	super.setUserVisibleHint(isVisibleToUser);
    	// Both checks need getActivity() for the content resolver, so a hint that arrives before
    	// attach is skipped and left to onCreateView.
    	if(isVisibleToUser && getActivity() != null)checkPoorNetworkOnce();
    }

    private void checkPoorNetworkOnce() {
    	if(warned)return;
    	warned = true;
    	// The fallback runs only when the first check showed no dialog, so at most one dialog
    	// appears.
    	if(!samsungSmartNetworkSwitch())isPoorNetworkAvoidanceEnabled();
    }
    

    
    @Override 
    public void onClick(View v) {
    	int id = v.getId();
    	// The host must be a NeconRegistAP0Activity, or these casts throw.
    	if (id == R.id.necon_regist_ap_1_cancel) {
    		((NeconRegistAP0Activity)getActivity()).setPrevStep();
    	} else if (id == R.id.necon_regist_ap_1_next) {
    		((NeconRegistAP0Activity)getActivity()).setNextStep();
    	}
    }

    
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	

	/*
	 * 인터넷이 연결되지 않을 때 wlan을 꺼버리는 삼성폰 대비
	 */
	
	private boolean samsungSmartNetworkSwitch() {
		ContentResolver cr = getActivity().getContentResolver();
		int result = 0;
		// API 17 and up read the global table, 15 to 16 the secure table, and older versions leave
		// result at 0, which returns false; -1 means the key is absent.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			result = Settings.Global.getInt(cr, "wifi_watchdog_poor_network_test_enabled", -1);
		} else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
			result = Settings.Secure.getInt(cr, "wifi_watchdog_poor_network_test_enabled", -1);
		}
		
		if( result == 1 ){
			String title = getString(R.string.alert);
			String desc  = getString(R.string.uncheck_poor_connect);
			new MDialog(getActivity()).setTitle(title).setDescription(desc).setOnClickOk(new MDialog.IMDialogListener() {
				@Override
				public void onClickOk() {
					
					startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS ) );
					app().showToast(getActivity(), R.string.please_back_after_check_off);
					
				}
			}).show();
			
			// True tells checkPoorNetworkOnce that a dialog is already shown.
			return true;
		}
		else
			return false;
		
	}
	
	
	
	
	private void isPoorNetworkAvoidanceEnabled() {
		// Below API 17 nothing changes this, so the dialog is always shown there.
		boolean enable = true;
			
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			// Starts as false so that a failed reflection lookup with no stored setting shows no
			// dialog.
			enable = false;
			try {
	            Class<?> wifiWatchdogStatemachineClass = Class.forName("android.net.wifi.WifiWatchdogStateMachine");
	            Field field = wifiWatchdogStatemachineClass.getField("DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED");
	            if (!field.isAccessible())  field.setAccessible(true);
	            enable = field.getBoolean(null);
	            
	        }
	        catch(Exception e) {
	            
	        }
			// The user's current setting, when stored, takes precedence over the default.
			int setting = Settings.Global.getInt(getActivity().getContentResolver(), "wifi_watchdog_poor_network_test_enabled", -1);
			// The first check already read this same key and found it was not 1, so here it is 0,
			// which gives false, or -1, which keeps the reflected default.
			if (setting != -1) enable = setting == 1;
		}
	    
	    if( enable ){
			String title = getString(R.string.alert);
			String desc  = getString(R.string.uncheck_poor_connect);
			new MDialog(getActivity()).setTitle(title).setDescription(desc).setOnClickOk(new MDialog.IMDialogListener() {
				@Override
				public void onClickOk() {
					
					// Opens the Wi-Fi IP settings screen rather than the main Wi-Fi list used by
					// the first dialog.
					startActivity(new Intent("android.settings.WIFI_IP_SETTINGS" ) );
					app().showToast(getActivity(), R.string.please_back_after_check_off);
					
				}
			}).show();
			
		}
	}
	
}
