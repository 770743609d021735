/*
 * Shows the lamp-control screen. Each time it resumes, it asks the server for the current lamp
 * mode and then swaps in a child fragment for that mode. getLampMode posts an encrypted uid/sid
 * request tagged "get_lamp_mode.php"; its response handler stores the mode in the static
 * sCurrentMode and calls replaceCurrentFragment, which fills R.id.led_container. onPause cancels
 * any pending request under that tag and removes the child fragment, so every resume rebuilds it
 * from a fresh server answer.
 */
package com.teltevex.necon.main;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;
import com.teltevex.necon.led.LEDNormal2;
import com.teltevex.necon.led.LEDTemperature;
import com.teltevex.necon.led.LEDWeather;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainLED extends AbstractFragment {

	public static final int MODE_NORMAL = 1;
	public static final int MODE_WEATHER = 2;
	public static final int MODE_TEMPERATURE = 3;


	/**
	 * Static, so the last mode read outlives this fragment instance. It is set only by
	 * getLampMode's response handler, read to choose the child fragment, and sent as the "MODE"
	 * extra; it starts at MODE_NORMAL so the menu has a value before any response.
	 */
	public static int sCurrentMode = MODE_NORMAL;

	/**
	 * Child fragment currently placed in R.id.led_container, or null before the first successful
	 * response.
	 */
	private AbstractFragment mLEDFragment = null;




	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.led_main, container, false);
	}

	@Override
	public void onResume(){
		super.onResume();
		// The child fragment appears only after a response arrives; on a network error the error
		// listener just dismisses the dialog, so the container stays empty.
		getLampMode();
	}




	@Override
	public void onPause() {
		// The tag must match the one passed to addToRequestQueue, or a late response could still
		// call replaceCurrentFragment after the fragment has paused.
		app().cancelPendingRequests("get_lamp_mode.php");

		if(mLEDFragment != null)
			getFragmentManager().beginTransaction().remove(mLEDFragment).commitAllowingStateLoss();


		super.onPause();
	}



	//멤버변수 mLEDFragment에 새로 생성된 fragment를 할당 후 교체한다.
	private void replaceCurrentFragment(){
		// Only 1 to 3 pick a fragment. Any other value keeps whatever mLEDFragment already
		// holds, or shows the normal fragment when it holds none.
		switch(sCurrentMode){
		case MODE_NORMAL:
			MLog.i("램프모드_일반");
			mLEDFragment = new LEDNormal2();
			break;
		case MODE_WEATHER:
			MLog.i("램프모드_날씨");
			mLEDFragment = new LEDWeather();
			break;
		case MODE_TEMPERATURE:
			MLog.i("램프모드_온도");
			mLEDFragment = new LEDTemperature();
			break;
		default:
			if(mLEDFragment == null)
				mLEDFragment = new LEDNormal2();
			break;
		}

		// This runs from a network callback that can arrive at any point in the lifecycle, so the
		// commit allows state loss instead of throwing after state is saved.
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.led_container, mLEDFragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.commitAllowingStateLoss();

	}



	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_led, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_led_mode) {
			// The target activity is named by a string resource rather than a class, and the
			// current mode goes with it as the int extra "MODE".
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(getActivity().getApplicationContext(),
					getString(R.string.activity_led_menu)));
			Bundle bundle = new Bundle();
			bundle.putInt("MODE", sCurrentMode);
			intent.putExtras(bundle);
			startActivity(intent);


		}


		// Falls through to the superclass even after handling the mode item.
		return super.onOptionsItemSelected(item);
	}

	//=====네트워크 관련======================================================
	// 조명의 모드를 서버에서 가져온다.
	private void getLampMode() {
		// The progress dialog is dismissed in both the success path and the error listener.
		app().showProgressDialog(getActivity(), null, false);
		String url = app().serverURL() + "get_lamp_mode.php";

		StringRequest jsonReq = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				MLog.i("response=", response);
				try {
					JSONObject jobj = new JSONObject(response.toString());
					// When rcode is not "0", an alert is shown but the method still goes on to
					// replaceCurrentFragment, using the mode left from before.
					if (jobj.getString("rcode").equals("0")) {

						JSONObject dataObj = jobj.getJSONObject("data");
						String mode = dataObj.getString("lamp_mode");
						MLog.d("현재 램프모드는 ", mode);

						// For example, "2" becomes MODE_WEATHER. A non-numeric value throws
						// NumberFormatException and resets to MODE_NORMAL, while a numeric value
						// outside 1 to 3 is stored as is.
						sCurrentMode =  Integer.valueOf(mode);
					} else {
						app().showAlert(getActivity(),
								R.string.alert,
								R.string.failed_to_connect_to_server);
					}

				} catch (JSONException e) {
					// A malformed body leaves sCurrentMode unchanged, and the fragment is still
					// replaced using the previous mode.
					e.printStackTrace();
				}catch(NumberFormatException nx){
					nx.printStackTrace();
					sCurrentMode = MODE_NORMAL;
				}


				app().dismissDialog();

				replaceCurrentFragment();
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError e) {
				app().dismissDialog();
				MLog.d("Error: " + e.getMessage());

			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				// mUID and mSID come from the superclass; the whole query string is encrypted with
				// the app key and sent as the single form field "p".
				String param = String.format(Locale.US, "uid=%s&sid=%s",
						mUID, mSID);
				MLog.i("param=" + param);
				Map<String, String> params = new HashMap<String, String>();
				params.put("p", Utils.encrypt(param, app().encryptKey()));
				return params;
			}
		};
		app().addToRequestQueue(jsonReq, "get_lamp_mode.php");

	}
	//=====네트워크 관련 END====================================================


}
