/*
 * Lets the user pick a location on a map and save it to the server as the station location. On
 * start it asks the server for the saved location and moves the camera there; if the server
 * reports none, it listens for a device location fix and centers on that instead. Once the map is
 * ready with location permission, each camera move reverse-geocodes the map center in a background
 * task, which fills the address label and the shared fields mLatitude, mLongitude and mCityName. A
 * typed search geocodes text through a web service and moves the camera, and tapping the address
 * label posts the stored coordinates and returns them with the name to the caller.
 */
package com.teltevex.necon.setting;

import android.Manifest.permission;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.IntroActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingNeconGuideSecurityMapActivity extends AbstractActivity implements LocationListener {

	/**
	 * Extra keys of the result Intent built in setStationLocation: two doubles and one String.
	 */
	public static final String RESULT_LATI = "LATI";
	public static final String RESULT_LONG = "LONG";
	public static final String RESULT_NAME = "NAME";
	
    private ImageButton mCitySearchButton;
    private EditText mCitySearchEditText;
    /**
     * The latest reverse-geocode task; updateAddress cancels it and replaces it with a new one on
     * every call.
     */
    private GetCityNameSyncTask mGetCityName;
	
    private GoogleMap mMap;
    
    private TextView mAddressText;
    private ProgressBar mProgressBar;
    
	/**
	 * Written by GetCityNameSyncTask on its background thread before the lookup runs, so they hold
	 * the last center sent for lookup even when that lookup failed; these are what
	 * setStationLocation sends and returns.
	 */
	private double mLatitude;
	private double mLongitude;
	
	/**
	 * Assigned only when the server reports no saved location, so it can still be null in
	 * onDestroy.
	 */
	private LocationManager mLocationManager = null;	
	/**
	 * Refers to the activity inside anonymous listeners, where "this" is the listener.
	 */
	private SettingNeconGuideSecurityMapActivity self;	
	private String mCityName;
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		self = this;
		
		setContentView(R.layout.led_weather_map);
		getActionBar().setTitle(R.string.location_setting);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setIcon(R.drawable.gnb_icon_lamp_on);
	
		mAddressText = (TextView) findViewById(R.id.led_weather_map_address);
		mAddressText.setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {
				// Tapping the address saves the stored coordinates; there is no separate confirm
				// button.
				setStationLocation();					
			}
		});
		
        mCitySearchEditText = (EditText) findViewById(R.id.led_weather_map_edittext);
        mCitySearchButton = (ImageButton) findViewById(R.id.led_weather_map_button);
        mCitySearchButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Empty text sends no request.
				if ( !mCitySearchEditText.getText().toString().equals("") ) {
					getGeoByAddress(mCitySearchEditText.getText().toString());
				}
				
			}
		});
	
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.led_weather_map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
			
			@Override
			public void onMapReady(GoogleMap googleMap) {
				mMap = googleMap;
				
		        // With neither permission granted it requests them and returns before the camera
		        // listener is attached, so camera moves do not update the address from this
		        // callback.
		        if (ActivityCompat.checkSelfPermission(self,
				permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(self, permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {   
			        ActivityCompat.requestPermissions(self, new String[] { permission.ACCESS_FINE_LOCATION,
			        		permission.ACCESS_COARSE_LOCATION }, 0);
			        return;
		        }		        
		        mMap.setMyLocationEnabled(true); // 내 위치로 오기 버튼 사용		        
		        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);		        
		        mMap.setOnCameraChangeListener(new OnCameraChangeListener() {
				
					@Override
					public void onCameraChange(CameraPosition position) {					
						updateAddress(position.target.latitude, position.target.longitude);				
					}
				});
			}
		});

        mProgressBar = (ProgressBar) findViewById(R.id.led_weather_map_progress);
        mProgressBar.setVisibility(View.INVISIBLE);
        // An unstarted placeholder so updateAddress can call cancel without a null check.
        mGetCityName = new GetCityNameSyncTask();
		
		// Runs without waiting for the map; the response handler skips the camera move while mMap
		// is still null.
		getStationLocation();
	}

	@Override 
	protected void onPause() {
		// The tags match the ones given to addToRequestQueue, so pending requests from this screen
		// are dropped when it leaves the foreground.
		app().cancelPendingRequests("get_station_location.php");
		app().cancelPendingRequests("set_station_location.php");
		app().cancelPendingRequests("get_geo_by_cityname");
		app().dismissDialog();
		
		super.onPause();
	}
 
	@Override
	protected void onDestroy() {
		// Also covers the case where no fix ever arrived, since onLocationChanged removes updates
		// only after a fix.
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
		super.onDestroy();
	}

	private void updateAddress(double latitude, double longitude) {
		
		// 이전 AsyncTask를 취소한다.
		if (!mGetCityName.isCancelled()) {
			mGetCityName.cancel(true);
		}
			
		mGetCityName = new GetCityNameSyncTask();
		// The label stays hidden and the spinner visible until onPostExecute finds an address; a
		// failed or empty lookup leaves it that way until the next camera move.
		mAddressText.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		mGetCityName.execute(latitude, longitude);     
	}
	

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				// Leaving through the home button returns RESULT_CANCELED with no data.
				setResult(RESULT_CANCELED);
				finish();
			}	break;
		}
	
		return super.onOptionsItemSelected(item);
	}
	

	// to find the address of a location
	public class GetCityNameSyncTask extends AsyncTask<Double, Void, Void> {
		
		private List<Address> list = null;
		private String add1;
		private String add2;
		private String add3;



		@Override
		protected Void doInBackground(Double... params) {
			// Geocoder lookups block, which is why this runs in doInBackground.
			final Geocoder geocoder = new Geocoder( SettingNeconGuideSecurityMapActivity.this, Locale.getDefault() );
			
			try {
				mLatitude = params[0];
				mLongitude = params[1];
				// Asks for at most one address; any exception leaves list null.
				list = geocoder.getFromLocation( mLatitude, mLongitude,	1 );
			} catch ( Exception e ) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			 
			// Both null and empty results skip the UI update.
			if ( (list != null) && (list.size() > 0) ) {
				final Address address = list.get(0);
					
				// The parts are joined with no separator, e.g. "Seoul", "Sejong-daero" and "1"
				// become "SeoulSejong-daero1"; a missing part is simply skipped.
				mCityName = "";
				add1 = address.getLocality();
				add2 = address.getThoroughfare();
				add3 = address.getFeatureName();
	
				if(add1!=null) {mCityName += add1;}
				if(add2!=null) {mCityName += add2;}
				if(add3!=null) {mCityName += add3;}
				
				mAddressText.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.INVISIBLE);
				mAddressText.setText(mCityName);	
	      } 
		}
	}
    
	@Override
	public void onLocationChanged(Location location) {
		MLog.i("onLocationChanged");
		app().dismissDialog();
		// Zoom 18, the same level used for the server and search locations.
		CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 18);
		if (mMap != null) mMap.animateCamera(update);	
		
		// One listener was registered with all three providers, so this single call stops them all
		// after the first fix.
		mLocationManager.removeUpdates(this); // stop after the first location fix
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
    

	private void getStationLocation() {
		app().showProgressDialog( this, null, false );
		
		String url = app().serverURL() + "get_station_location.php";
		
		StringRequest vrequest = new StringRequest(
			Request.Method.POST,
			url,
			new Response.Listener<String>() {
				
				@Override
				public void onResponse(String response) {
					MLog.i("response=", response);
					
					try {
						JSONObject json = new JSONObject( response.toString() );
						
						String rcode = json.getString("rcode");
						// "0" means a saved location exists, "2" means none is saved and the
						// device location is used, and any other code shows a server alert.
						if ( rcode.equals("0") ) {	
							
							JSONObject data = json.getJSONObject("data");
							
							// The server sends coordinates as strings, so they are read with
							// getString and parsed.
							double lat = Double.parseDouble(data.getString("lat"));
							double lon = Double.parseDouble(data.getString("lon"));
								
							CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 18);
							// The map comes through getMapAsync and may not be ready yet.
							if (mMap != null) mMap.animateCamera(update); 
						}
						else if ( rcode.equals("2") ) {
							MLog.i("지정된 위치 없음 LocationManager 작동");
							
				        	mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			        		
					        if (ActivityCompat.checkSelfPermission(self, 
					        permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED 
					        && ActivityCompat.checkSelfPermission(self, permission.ACCESS_COARSE_LOCATION) 
					        != PackageManager.PERMISSION_GRANTED) { 
					        	// Dismissed here because the return skips the dismissDialog at the
					        	// end of this handler.
					        	app().dismissDialog();
					        	ActivityCompat.requestPermissions(self, new String[] { permission.ACCESS_FINE_LOCATION,
					        			permission.ACCESS_COARSE_LOCATION }, 0);
					        	return;
					        }
					        
					        // Each provider reports to the same listener with at least 400 ms and
					        // 1 m between updates; whichever fix arrives first centers the map.
					        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
					        		400, 1, self);
					        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 
					        		400, 1, self);
					        mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 
					        		400, 1, self);
			        	}						
						else {
							app().showAlert(SettingNeconGuideSecurityMapActivity.this, R.string.alert, 
									R.string.failed_to_connect_to_server);
						}
					} catch ( JSONException e ) {
						e.printStackTrace();
					}
					
					// Reached after success, the fallback path and JSON errors alike.
					app().dismissDialog();
				}
			}, 
			new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					app().dismissDialog();
					MLog.d("Error: " + error.getMessage());
				}
			}
		) {
			@Override
			protected Map<String, String> getParams() {
				// Both fields are formatted as a query string, then encrypted into the single POST
				// field "p".
				String param = String.format(Locale.US, "sid=%s&uid=%s", mSID, mUID);
				MLog.i("param=", param);
				Map<String, String> params = new HashMap<String, String>();
				params.put("p", Utils.encrypt( param, app().encryptKey() ) );
				
				return params;
			}
		};
		
		app().addToRequestQueue(vrequest, "get_station_location.php");
	}


	private void getGeoByAddress(String address) {     	
		app().showProgressDialog(this, null, false);
	
		String encodedAddress = "";
		
		try {
			// URL-encoded so spaces and non-ASCII text survive in the query string.
			encodedAddress = URLEncoder.encode(address, "UTF-8" );
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		String url = String.format(Locale.US, "http://maps.google.com/maps/api/geocode/json?address=%s&sensor=false", encodedAddress);
	
		StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
				
			@Override
			public void onResponse(String response) {

				MLog.i(response);
				
				try {
					JSONObject json = new JSONObject( response.toString() );
					// Any status other than "OK" shows the server alert.
					if (json.getString("status").equals("OK")) {
						JSONArray results = json.getJSONArray("results");
						// Only the first match is used.
						JSONObject result = results.getJSONObject(0);
						JSONObject geo = result.getJSONObject("geometry");
						JSONObject location = geo.getJSONObject("location");
						
						MLog.d(result.getString("formatted_address"), location.getDouble("lng"), location.getDouble("lat"));
						// Refreshes the stored coordinates and label directly, since the camera
						// may not move while mMap is null.
						updateAddress(location.getDouble("lat"), location.getDouble("lng"));
						
						CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getDouble("lat"), location.getDouble("lng")), 18);
					    if (mMap != null) mMap.animateCamera(update);
					}
					else {
						app().showAlert(SettingNeconGuideSecurityMapActivity.this, R.string.alert, R.string.failed_to_connect_to_server);
					}
				} catch ( JSONException e ) {
					e.printStackTrace();
				}
					
				app().dismissDialog();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				
				app().dismissDialog();		
				MLog.d("Error: " + error.getMessage());
			}
		});
	
		app().addToRequestQueue(request, "get_geo_by_cityname");
	}


	private void setStationLocation() {
		app().showProgressDialog(this, null, false);
		
		String url = app().serverURL() + "set_station_location.php";

		StringRequest vrequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				// Dismissed before parsing so both the success and alert branches leave it closed.
				app().dismissDialog();
				MLog.i(response);
            
				try {
					JSONObject json = new JSONObject(response.toString());	       
					
					String rcode = json.getString("rcode");   
					if (rcode.equals("0")) {	          	
						Intent intent = new Intent();      
						// Returns the values from the last reverse-geocode, which track the map
						// center, not the search text; mCityName stays null if no lookup has
						// succeeded yet.
						intent.putExtra(RESULT_LATI, mLatitude);
						intent.putExtra(RESULT_LONG, mLongitude);
						intent.putExtra(RESULT_NAME, mCityName);
						setResult(RESULT_OK, intent);
						finish();                               		
					}
					else {
						app().showAlert( SettingNeconGuideSecurityMapActivity.this, R.string.alert, R.string.failed_to_connect_to_server );
					}	          
				} catch (JSONException e) {
					e.printStackTrace();
				}   
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				
				app().dismissDialog();		
				MLog.d("Error: " + error.getMessage());
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				// %f under Locale.US writes six decimals with a dot, e.g. 37.5665 becomes
				// "37.566500".
				String param = String.format(Locale.US, "sid=%s&uid=%s&lat=%f&lon=%f", mSID, mUID, mLatitude, mLongitude);
	  			MLog.i("param=" + param);
	  			Map<String, String> params = new HashMap<String, String>();
	  			params.put("p", Utils.encrypt(param , app().encryptKey() ) );
				
				return params;
			}
		};

		app().addToRequestQueue(vrequest, "set_station_location.php");
	}
}
