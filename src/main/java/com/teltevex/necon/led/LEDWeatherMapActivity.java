/*
 * Lets the user pick a location on a map for the lamp's weather display and returns it to the
 * calling screen. On creation it asks the server for the last saved location. If one exists the
 * map centers there; otherwise it waits for a device location fix and centers on that. Every
 * camera movement starts a background reverse-geocoding task that fills the address label and the
 * shared latitude, longitude and city fields, and a search box geocodes a typed address through a
 * web API. Tapping the label posts those shared fields to the server and, on success, finishes
 * with them as the result, while map moves that arrive before the map is ready are held in a
 * pending field and applied in onMapReady.
 */
package com.teltevex.necon.led;

import android.Manifest;
import android.app.Activity;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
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

public class LEDWeatherMapActivity extends AbstractActivity implements LocationListener {

    /**
     * Holds the activity for the anonymous listeners, where "this" would refer to the listener
     * object instead.
     */
    private LEDWeatherMapActivity self;
    private GoogleMap mMap;
    private CameraUpdate mPendingCenter; // a move that arrived before the map was ready
    private LocationManager mLocationManager = null;

    /**
     * Written by GetCityNameSyncTask from the coordinates it was given, then sent to the server
     * and put in the result intent when the label is tapped.
     */
    private double mLatitude;
    private double mLongitude;
    /**
     * Built in onPostExecute from the first geocoded address; stays null until a lookup returns at
     * least one address.
     */
    private String mCityName;

    private TextView mAddressText;
    private EditText mCitySearchEditText;
    private ImageButton mCitySearchButton;
    private ProgressBar mProgressBar;

    /**
     * The current reverse-geocoding task; a new one is created for every lookup because an
     * AsyncTask instance can be executed only once.
     */
    private GetCityNameSyncTask mGetCityName;

    /**
     * Result intent keys: latitude and longitude are stored as doubles, the name as a string.
     */
    public final static String RESULT_LATI = "LATI";
    public final static String RESULT_LONG = "LONG";
    public final static String RESULT_NAME = "NAME";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        setContentView(R.layout.led_weather_map);


        getActionBar().setTitle(R.string.led_set_location);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setIcon(R.drawable.gnb_icon_lamp_on);

        // led_weather_map_address 선택 시 서버에 LED 날씨 정보 설정 요청
        mAddressText = (TextView) findViewById(R.id.led_weather_map_address);
        // Tapping the address label commits the location currently shown rather than opening
        // anything.
        mAddressText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLampWeatherLocation(); //서버에 LED 날씨 표시 위치 설정 요청
            }
        });

        // 주소 검색어 입력 EditText
        mCitySearchEditText = (EditText) findViewById(R.id.led_weather_map_edittext);

        // 주소 검색 버튼
        mCitySearchButton = (ImageButton)findViewById(R.id.led_weather_map_button);
        mCitySearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an exactly empty field is ignored; whitespace-only text is still sent to
                // the geocode request.
                if(!mCitySearchEditText.getText().toString().equals("")) {
                    getGeoByAddress(mCitySearchEditText.getText().toString());
                }
            }
        });

        // 지도 초기화
        MapFragment mapFrag = (MapFragment) getFragmentManager().findFragmentById(R.id.led_weather_map);
        // The map is delivered asynchronously, so mMap stays null until this callback runs and
        // moves requested earlier go through mPendingCenter.
        mapFrag.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                mMap = map; //mMap 초기화
                // 위치 서비스 권한 확인
                if (ActivityCompat.checkSelfPermission(self, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(self, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Without either location permission the map is kept but no camera listener is
                    // installed, so camera moves never update the label and a pending center is
                    // left unapplied.
                    return;
                }
                mMap.setMyLocationEnabled(true);
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL); // 일반 지도
                // 지도 센터 변경 이벤트: 지도를 움직이면 자동으로 실시간 주소가 뜸
                mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        // 지도 Center 변경
                        updateAddress(cameraPosition.target.latitude, cameraPosition.target.longitude);
                    }
                });
                // Applies the move queued by moveMap before the map existed, then clears it so it
                // is not replayed.
                if (mPendingCenter != null) {
                    mMap.animateCamera(mPendingCenter);
                    mPendingCenter = null;
                }

            }
        });

        // 지도의 center 변경될때 ProgressBar 표시
        mProgressBar = (ProgressBar) findViewById(R.id.led_weather_map_progress);
        // Hidden until updateAddress starts a lookup, and hidden again when a lookup yields an
        // address.
        mProgressBar.setVisibility(View.INVISIBLE);

        // AsyncTask 객체 생성 (지도의 center 위치의 GPS 좌표를 주소로 변경)
        mGetCityName = new GetCityNameSyncTask();
        // The server answer decides the first map center; it goes through moveMap because the map
        // may not be ready yet.
        getLampLocation();
    }

    @Override
    protected void onPause() {
        // Cancels in-flight requests queued under the same tags that getLampLocation,
        // setLampWeatherLocation and getGeoByAddress use.
        app().cancelPendingRequests("get_lamp_weather_location.php");
        app().cancelPendingRequests("set_lamp_weather_location.php");
        app().cancelPendingRequests("get_geo_by_cityname");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // mLocationManager is only assigned when the server reported no saved location, so it is
        // null in every other case.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    // Moves the map, or keeps the move for onMapReady while the map is not ready yet.
    private void moveMap(CameraUpdate center) {
        if (mMap != null) {
            mMap.animateCamera(center);
        } else {
            // Only the latest early move is kept; a second move before the map is ready overwrites
            // the first.
            mPendingCenter = center;
        }
    }

    // 위도,경도로 주소 정보 획득 및 표현
    private void updateAddress(double lati, double longi){
        // mGetCityName 객체 즉, AsyncTask의 인스턴스 새로 반환
        if(!mGetCityName.isCancelled()){
            // Cancels the previous lookup so a slower, older result cannot overwrite the label; a
            // cancelled AsyncTask skips onPostExecute.
            mGetCityName.cancel(true);
        }
        mGetCityName = new GetCityNameSyncTask();
        // Label hidden and spinner shown until onPostExecute; if geocoding finds nothing they stay
        // this way until the next camera change.
        mAddressText.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        mGetCityName.execute(lati, longi); //AsyncTask 실행
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { //back 버튼이 눌렸을 때
            // Leaving through the Up button returns RESULT_CANCELED, so the caller receives no
            // coordinates.
            setResult(RESULT_CANCELED);
            finish(); //Activity 종료
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reverse-geocodes one coordinate pair off the UI thread; the arguments are passed as latitude
     * first and longitude second.
     */
    public class GetCityNameSyncTask extends AsyncTask<Double, Void, Void> {
        private List<Address> list = null;

        @Override
        protected Void doInBackground(Double... coor) { //thread에게 넘겨줄 위도,경도 좌표
            Geocoder geocoder = new Geocoder(LEDWeatherMapActivity.this, Locale.getDefault()); // Geocoder: 지오 지역 사용 (위도,경도와 같은 것들)
            try {
                // The shared coordinates are stored before geocoding, so they change even when the
                // geocoder then throws.
                mLatitude = coor[0]; //위도 저장
                mLongitude = coor[1]; //경도 저장
                // At most one address is requested; any exception is only printed, leaving list
                // null so onPostExecute does nothing.
                list = geocoder.getFromLocation(mLatitude, mLongitude, 1); // 경도와 위도를 통한 위치 정보 전환
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        private String add1;
        private String add2;
        private String add3;

        @Override
        protected void onPostExecute(Void result) { //doInBackground 작업 종료 후 호출
            super.onPostExecute(result);
            // A null or empty list leaves the label, the spinner and mCityName untouched.
            if (list != null && list.size() > 0) {
                Address addr = list.get(0);
                mCityName = ""; //mCityName 초기화
                add1 = addr.getLocality(); //위도,경도로부터 불러온 '구' 정보 담기
                add2 = addr.getThoroughfare(); //위도,경도로부터 불러온 '동' 정보 담기
                add3 = addr.getFeatureName(); //위도,경도로부터 불러온 번지 정보 담기

                // 스트링을 연결해서 '구' + '동' + 번지 문자열 만들기
                if (add1 != null && !isInteger(add1)) { //add1이 null이 아니고, '서울' 같이 숫자가 아닐 때(?),
                    // Parts are joined with no separator and missing ones are skipped, e.g.
                    // locality "A", thoroughfare "B", feature "12" gives "AB12"; a locality that
                    // parses as an integer, or no locality, goes to the fallback below.
                    mCityName += add1;
                    if (add2 != null) {
                        mCityName += add2;
                    }
                    if (add3 != null) {
                        mCityName += add3;
                    }
                } else { //위도,경도를 통한 주소 변환이 불가능할 때, '서울특별시'로 성공 시키기
                    // The fallback only replaces the displayed name; mLatitude and mLongitude keep
                    // the coordinates that were looked up.
                    add1 = "";
                    mCityName = "서울특별시";
                }

                mAddressText.setVisibility(View.VISIBLE); // TextView 표시처리
                mProgressBar.setVisibility(View.INVISIBLE);
                mAddressText.setText(mCityName); //화면에 구 + 동 + 번지 문자열 표시
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        MLog.i("onLocationChanged");

        app().dismissDialog();

        // Uses the same zoom level 18 as the server-supplied location.
        CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 18);
        moveMap(center);
        // Only the first fix is used; removing updates stops later fixes from both providers from
        // moving the map again.
        mLocationManager.removeUpdates(this);
    }

    /**
     * Provider status and enable/disable events are ignored; only the first location fix matters
     * here.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * 가장 최근에 선택한 위치를 서버로부터 얻어오는 API 예) get_lamp_weather_location.php
     * 결과는 0이면 데이타가 있는 경우이고 데이타를 이용하여 지도의 좌표가 변경된다.
     * 1이면 설정된 값이 없으므로 디폴트(현재 위치)로 지도의 좌표가 변경된다.
     * 에러이면 에러 메시지를 표시한다.
     */
    private void getLampLocation() {

        // The dialog stays up until the response or error handler dismisses it.
        app().showProgressDialog(self, null, false);

        /*
         * 서버 URL
         */
        String url = app().serverURL() + "get_lamp_weather_location.php";

        StringRequest jsObjRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        MLog.i("response=", response);

                        try {
                            JSONObject objson = new JSONObject(response.toString());

                            String rcode = objson.getString("rcode");

                            if( rcode.equals("0")) {    // 정상
                                //center latitude 가져오기 시작
                                JSONObject mdata = objson.getJSONObject("data");
                                // Coordinates arrive as strings and are parsed to doubles before
                                // building the camera move.
                                String lat = mdata.getString("lat");
                                String lon = mdata.getString("lon");
                                double lati = Double.parseDouble(lat);
                                double longi = Double.parseDouble(lon);

                                CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(lati, longi), 18);
                                // Routed through moveMap because this response can arrive before
                                // onMapReady.
                                moveMap(center);

                            } else if (rcode.equals("1")) { // 지정된 위치 없음

                                MLog.i("지정된 위치 없음 LocationManager 작동");

                                // Acquire a reference to the system Location Manager
                                mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                                // Without location permission no listener is registered, so the
                                // map stays at its default camera.
                                if (ActivityCompat.checkSelfPermission(self, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(self, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    app().dismissDialog();
                                    return;
                                }
                                // Network and GPS providers share this listener, minimum 400 ms
                                // and 1000 m between updates; whichever fix arrives first wins,
                                // since onLocationChanged removes all updates.
                                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                        400,          // 400ms보다 짧은 간격을 발생 시키지 마라
                                        1000,                     // 1000m 보다 작으면 알리지 마라
                                        self);

                                // Register the listener with the Location Manager to receive location updates from GPS
                                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 400, 1000, self);

                            } else { // 에러
                                // Any rcode other than "0" or "1" is treated as a server failure.
                                app().showAlert(LEDWeatherMapActivity.this, R.string.alert, R.string.failed_to_connect_to_server);
                            }
                        } catch (JSONException e) {
                            // Malformed JSON is only printed; the dialog is still dismissed below.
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
        }) {
            @Override
            protected Map<String, String> getParams() {

                // The plain "sid=...&uid=..." string, built with mSID and mUID from
                // AbstractActivity, is encrypted with the app key and sent as the single form
                // field "p".
                String param = String.format(java.util.Locale.US,
                        "sid=%s&uid=%s",
                        mSID,
                        mUID);

                MLog.i("param=", param);
                Map<String, String> params = new HashMap<String, String>();
                params.put("p", Utils.encrypt(param, app().encryptKey()));
                return params;
            }
        };
        app().addToRequestQueue(jsObjRequest, "get_lamp_weather_location.php");
    }

    /**
     * 주소 명으로 검색하여 해당 위치로 카메라를 이동시키는 기능 함수
     * 주소 명으로 해당 좌표를 받아오기 위해, google geocode Web API 이용
     */
    private void getGeoByAddress (String address) {

        app().showProgressDialog(self, null, false);

        // UTF-8 is a charset every Java platform must support, so the catch below is not expected
        // to run and strAdd is normally the encoded address.
        String strAdd = "";

        try {
            strAdd = URLEncoder.encode(address, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        /*
         * 구글 Geocode API 활용
         */
        String url = String.format(java.util.Locale.US,
                "http://maps.google.com/maps/api/geocode/json?address=%s&sensor=false",
                strAdd);

        StringRequest jsObjRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        MLog.i("response=", response);

                        try {
                            JSONObject objson = new JSONObject(response.toString());
                            String status = objson.getString("status");

                            // Any status other than "OK", including a search with no results,
                            // shows the same connection alert.
                            if( status.equals("OK")) {    // 정상

                                JSONArray data = objson.getJSONArray("results");
                                // Only the first result is used when the address matches several
                                // places.
                                JSONObject item = data.getJSONObject(0);
                                JSONObject geometry = item.getJSONObject("geometry");
                                JSONObject location = geometry.getJSONObject("location");

                                MLog.d(item.getString("formatted_address"), location.getDouble("lng"), location.getDouble("lat"));

                                // The camera animation below also fires onCameraChange, which
                                // cancels this lookup and starts another for the final center.
                                updateAddress(location.getDouble("lat"), location.getDouble("lng"));    // 텍스트 갱신

                                CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getDouble("lat"), location.getDouble("lng")), 18);
                                mMap.animateCamera(center);

                            } else { // 에러
                                app().showAlert(LEDWeatherMapActivity.this, R.string.alert, R.string.failed_to_connect_to_server);
                            }
                        } catch (JSONException e) {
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
        app().addToRequestQueue(jsObjRequest, "get_geo_by_cityname");
    }

    /**
     * LED 날씨 표시 위치 설정 함수 (Response.Listener 참고)
     *
     */
    private void setLampWeatherLocation() {

        app().showProgressDialog(self, null, false);

        /*
         * 서버 URL (파라메터에 한글이 포함되므로 POST로 진행)
         */
        String url = app().serverURL() + "set_lamp_weather_location.php";

        StringRequest jsObjRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        MLog.i("response=", response);

                        try {
                            JSONObject objson = new JSONObject(response.toString());

                            String rcode = objson.getString("rcode");

                            // Only rcode "0" counts as saved; any other value keeps the activity
                            // open with an alert.
                            if( rcode.equals("0")) {    // 정상

                                // The result carries the shared fields last written by
                                // GetCityNameSyncTask, the same values just posted to the server.
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra(RESULT_LATI,mLatitude);
                                returnIntent.putExtra(RESULT_LONG,mLongitude);
                                returnIntent.putExtra(RESULT_NAME, mCityName);
                                setResult(Activity.RESULT_OK,returnIntent);
                                finish();

                            } else { // 에러
                                app().showAlert(LEDWeatherMapActivity.this, R.string.alert, R.string.failed_to_connect_to_server);
                            }
                        } catch (JSONException e) {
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
        }) {
            @Override
            protected Map<String, String> getParams() {

                // Two-letter language code of the device locale, sent so the server knows the
                // language of the city name.
                String language = Locale.getDefault().getLanguage();

                // Under Locale.US each %f prints six decimals with a dot, e.g. 37.5 becomes
                // "37.500000"; the whole string is then encrypted like in getLampLocation.
                String param = String.format(java.util.Locale.US,
                        "sid=%s&uid=%s&lat=%f&lon=%f&city=%s&lang=%s",
                        mSID,
                        mUID,
                        mLatitude,
                        mLongitude,
                        mCityName,
                        language);

                MLog.i("param=", param);
                Map<String, String> params = new HashMap<String, String>();
                params.put("p", Utils.encrypt(param, app().encryptKey()));
                return params;
            }
        };
        app().addToRequestQueue(jsObjRequest, "set_lamp_weather_location.php");
    }

    //문자열이 정수인지 확인
    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
            return true;
        }
        catch(NumberFormatException e)
        {
            e.printStackTrace();
            return false;
        }
        catch(NullPointerException e)
        {
            e.printStackTrace();
            return false;
        }
    }
}
