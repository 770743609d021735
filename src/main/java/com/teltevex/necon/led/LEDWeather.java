/*
 * Runs the LED weather screen: eight weather tiles, each with its own color dot, plus the current
 * city, date and weather label over a colored ring. Each onResume calls getLampWeather, which
 * posts to the server and fills the current weather id, the city, the per-tile colors and the
 * popup palette, then calls setUIUpdate. setUIUpdate paints every tile, colors the ring and label
 * with the current weather's tile color, and sends that color to the lamp when connected. Tapping
 * a tile stores its index in mWID and opens a palette dialog; a confirmed choice posts
 * set_lamp_weather_color and, on success, stores the color and reruns setUIUpdate. onPause cancels
 * both requests by their tags.
 */
package com.teltevex.necon.led;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.MDialogListYESNO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LEDWeather extends AbstractFragment {

	/**
	 * Request code given to startActivityForResult when the map screen is opened from the menu.
	 */
	private static final int WEATHER_MAP = 0;
	/**
	 * Zero-based index of the tile last tapped; setLampWeatherColor reads it when its response
	 * arrives and sends it as wid plus one.
	 */
	private int mWID;
	/**
	 * Exactly eight tiles, in the order item1 to item8, so index i also matches entry i of
	 * led_weather_text.
	 */
	private ArrayList<LEDWeatherItem> mWeatherItems;
	private LEDWeatherBG mWeatherBG;
	private TextView mCityName, mToday;
	private TextView mWeatherIDTextView;
	/**
	 * One-based weather id from the server; setUIUpdate uses mWeatherID-1 to pick the label, the
	 * icon and the tile whose color becomes current.
	 */
	private int mWeatherID;
	private String mWeatherCity;
	/**
	 * Tile colors from weather_list, where entry i colors tile i; rebuilt on every successful
	 * load.
	 */
	private ArrayList<Integer> mWeatherItemsColor;
	private CommonDialogListAdapter mColorAdapter;
	/**
	 * Palette colors and their names from color_list, kept as parallel lists: one index gives a
	 * row's color, name and the cid sent to the server.
	 */
	private ArrayList<Integer> mWeatherPopupColors;
	private ArrayList<String> mWeatherPopupColorNames;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.led_weather, container, false);
		
		mWeatherBG = (LEDWeatherBG)view.findViewById(R.id.led_weather_bg);
		// Created once and reused by every dialog; it reads the palette lists directly, so rows
		// follow whatever the last load put there.
		mColorAdapter = new CommonDialogListAdapter();
		mWeatherItemsColor = new ArrayList<Integer>();
		mWeatherPopupColors = new ArrayList<Integer>();
		mWeatherPopupColorNames = new ArrayList<String>();
		
		mWeatherIDTextView = (TextView)view.findViewById(R.id.led_weather_id);
		mCityName = (TextView)view.findViewById(R.id.led_weather_city);
		mToday = (TextView)view.findViewById(R.id.led_weather_today);
		
		// Default label: full weekday, two-digit day and full month name in US English, used for
		// any locale other than the two Korean ones below.
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd MMMM", Locale.US);
		String formatDate = sdf.format(Calendar.getInstance().getTime());
		
		String currentLocale = Locale.getDefault().toString();
		// Locale.KOREA prints as "ko_KR" and Locale.KOREAN as "ko", so a device set to either
		// language gets the Korean-style pattern instead.
		if(currentLocale.equals(Locale.KOREA.toString()) || currentLocale.equals(Locale.KOREAN.toString())){
			sdf = new SimpleDateFormat("MM월 dd일 E요일", Locale.KOREA);
			formatDate = sdf.format(Calendar.getInstance().getTime());
		}
		
		mToday.setText(formatDate);
		
		mWeatherItems = new ArrayList<LEDWeatherItem>();
		mWeatherItems.add((LEDWeatherItem)view.findViewById(R.id.led_weather_item1));
		mWeatherItems.add((LEDWeatherItem)view.findViewById(R.id.led_weather_item2));
		mWeatherItems.add((LEDWeatherItem)view.findViewById(R.id.led_weather_item3));
		mWeatherItems.add((LEDWeatherItem)view.findViewById(R.id.led_weather_item4));
		mWeatherItems.add((LEDWeatherItem)view.findViewById(R.id.led_weather_item5));
		mWeatherItems.add((LEDWeatherItem)view.findViewById(R.id.led_weather_item6));
		mWeatherItems.add((LEDWeatherItem)view.findViewById(R.id.led_weather_item7));
		mWeatherItems.add((LEDWeatherItem)view.findViewById(R.id.led_weather_item8));
		
		// Labels are assigned by position; setUIUpdate reads the same array, so tile i and weather
		// id i+1 share one label.
		TypedArray ta = getResources().obtainTypedArray(R.array.led_weather_text);
		mWeatherItems.get(0).setText(ta.getString(0));
		mWeatherItems.get(1).setText(ta.getString(1));
		mWeatherItems.get(2).setText(ta.getString(2));
		mWeatherItems.get(3).setText(ta.getString(3));
		mWeatherItems.get(4).setText(ta.getString(4));
		mWeatherItems.get(5).setText(ta.getString(5));
		mWeatherItems.get(6).setText(ta.getString(6));
		mWeatherItems.get(7).setText(ta.getString(7));
		// The TypedArray is recycled only after all eight reads, because values cannot be read
		// from it after recycling.
		ta.recycle();
		
		
		
		// All tiles share the same behavior; changeColor works out which tile was tapped from the
		// view's id.
		for(LEDWeatherItem wi : mWeatherItems){
			wi.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					changeColor(v);
				}
			});
		}
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so returning from the map screen or from the background
		// refetches the city, the weather and the colors.
		getLampWeather();
	}
	
	@Override
	public void onPause() {
		// The tags match those given to addToRequestQueue; Volley does not deliver responses for
		// cancelled requests, so no callback touches the views while paused.
		app().cancelPendingRequests("set_lamp_weather_color.php");
		app().cancelPendingRequests("get_lamp_weather.php");
		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Hides the first item of the menu already built by the host before this screen's menu is
		// added.
		menu.getItem(0).setVisible(false);
		inflater.inflate(R.menu.menu_led_weather, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.menu_led_map){
			startActivityForResult(new Intent(getActivity(), LEDWeatherMapActivity.class), WEATHER_MAP);
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Needs a finished load: mWeatherID, mWeatherCity and mWeatherItemsColor must be filled, which
	 * the success paths of both request methods ensure before calling here.
	 */
	private void setUIUpdate(){
		
		mCityName.setText(mWeatherCity);
		
		String[] weatherText = getResources().getStringArray(R.array.led_weather_text);
		// The id is one-based, so weather id 1 shows entry 0 of the label array.
		mWeatherIDTextView.setText(weatherText[mWeatherID-1]);
		
		TypedArray ta = getResources().obtainTypedArray(R.array.led_weather_id_resouce);
		// Falls back to the sunny icon when the entry at that index is not a resource reference.
		int resouceID = ta.getResourceId(mWeatherID-1, R.drawable.lamp_b_sunny);
		mWeatherIDTextView.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(getActivity(), resouceID), null, null);
		ta.recycle();
		
		// The loop bound is the number of colors the server sent, not the number of tiles.
		final int size = mWeatherItemsColor.size();
		for(int i=0 ; i<size ; i++){
			mWeatherItems.get(i).updateColor(mWeatherItemsColor.get(i).intValue());
		}
		
		// The color is read back from the tile just painted, so the ring and the label always
		// match the tile of the current weather.
		int currentColor = mWeatherItems.get(mWeatherID-1).getColor();
		mWeatherBG.updateColor(currentColor);
		mWeatherIDTextView.setTextColor(currentColor);
		
		MLog.d("currentColor=", currentColor);
		
		// When connected, the phone vibrates briefly and the color is sent; otherwise a connection
		// is started and nothing is sent this time.
		if(app().isConnected()){
			app().vibrator().vibrate(100);
			// Splits the packed ARGB int into channels and drops alpha; 0xff3e4450 gives red 62,
			// green 68 and blue 80.
			int blueValue = (currentColor >> 0) & 0xff;
			int greenVlaue =(currentColor >> 8) & 0xff;
			int redValue =(currentColor >> 16) & 0xff;
			
			// Each channel is zero-padded to three digits, so the string is always nine digits
			// long; the example above becomes "062068080".
			String intColor = String.format(Locale.US, "%03d%03d%03d", redValue, greenVlaue, blueValue);
			app().send(app().neconJNI().lampWeather(intColor));
			MLog.d("intColor=", intColor);
		}else{
			app().connectNecon(getActivity());
		}
		
		
		
	}
	
	
	
	private void changeColor(View v){
	
		int id = v.getId();
		// Maps the tapped view's id to a zero-based index; a view matching none of the ids leaves
		// mWID at its previous value.
		if (id == R.id.led_weather_item1) {
			mWID = 0;
		} else if (id == R.id.led_weather_item2) {
			mWID = 1;
		} else if (id == R.id.led_weather_item3) {
			mWID = 2;
		} else if (id == R.id.led_weather_item4) {
			mWID = 3;
		} else if (id == R.id.led_weather_item5) {
			mWID = 4;
		} else if (id == R.id.led_weather_item6) {
			mWID = 5;
		} else if (id == R.id.led_weather_item7) {
			mWID = 6;
		} else if (id == R.id.led_weather_item8) {
			mWID = 7;
		}
		
		// The tile's own label, taken from led_weather_text, becomes the dialog title.
		String title = ((TextView)v).getText().toString();
		
		MDialogListYESNO dialog = new MDialogListYESNO(getActivity());
		dialog.setTitle(title)
		.setAdapter(mColorAdapter)
		.setOnClickOK(new MDialogListYESNO.IMDialogListYESNOListener() {
				
			@Override
			public void onClickOk(int index) {
				MLog.i("컬러 클릭="+index);
				setLampWeatherColor(index);
			}
			
			@Override
			public void onClickOk(ArrayList<Integer> indexArray) {
			}
			
			@Override
			public void onClickItem(int index) {
			}

			@Override
			public void onClickCancel() {
			}
		}).show();
		
	}
	
		
	
	
	/**
	 * Shows a progress dialog, then posts the tile/color pair; only a response with rcode "0"
	 * updates the stored color and refreshes, and that refresh also sends the color to the lamp.
	 */
	private void setLampWeatherColor(final int cid){
		app().showProgressDialog(getActivity(), null, false);
		
		
		String requestURL = app().serverURL() + "set_lamp_weather_color.php";
		StringRequest req = new StringRequest(Request.Method.POST, requestURL,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						MLog.i("response=",response);

						try {
							JSONObject object = new JSONObject(response.toString());
							String rcode = object.getString("rcode");

							if (rcode.equals("0")) {
								// Looks up the palette color by the same cid that was sent, and
								// stores it in the slot of the tile held in mWID.
								mWeatherItemsColor.set(mWID, mWeatherPopupColors.get(cid));
								setUIUpdate();
								
							} else {
								// Any non-zero code leaves the stored colors unchanged and only
								// shows an alert.
								app().showAlert(getActivity(), R.string.alert, R.string.failed_to_connect_to_server);
								
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Runs after both the success path and a JSON parse failure, so the
						// progress dialog is closed either way.
						app().dismissDialog();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// A network or server error only closes the progress dialog and logs; the
						// screen keeps its previous colors.
						app().dismissDialog();
						MLog.d("Error: " + error.getMessage());
					}
				}) {

			@Override
			protected Map<String, String> getParams() {
				String lang = Locale.getDefault().getLanguage();
				// Both indexes are sent one-based: tile 0 with palette row 2 gives wid=1 and
				// cid=3.
				String p = String.format(Locale.US,"sid=%s&uid=%s&lang=%s&wid=%d&cid=%d", mSID , mUID, lang, mWID + 1,cid+1);
				MLog.i("param=",p);

				Map<String, String> params = new HashMap<String, String>();
				// Posting Encrypted params
				params.put("p", Utils.encrypt(p, app().encryptKey()));
				return params;
			}

		};

		// This tag is the one onPause uses to cancel the request.
		app().addToRequestQueue(req, "set_lamp_weather_color.php");
	}

	
	
	
	/**
	 * Shows a progress dialog and posts uid, sid and lang; rcode "0" rebuilds all color data and
	 * the UI, rcode "1" shows a fixed prompt text with a white ring, and any other code shows an
	 * alert.
	 */
	private void getLampWeather(){
		app().showProgressDialog(getActivity(), null, false);
		
		String requestURL = app().serverURL() + "get_lamp_weather.php";

		StringRequest req = new StringRequest(Request.Method.POST, requestURL,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						MLog.i("response=",response);

						try {
							JSONObject object = new JSONObject(response.toString());
							String rcode = object.getString("rcode");

							if (rcode.equals("0")) {
								JSONObject data  = object.getJSONObject("data");
								
								JSONObject weather = data.getJSONObject("weather");
								// Stored one-based exactly as received; setUIUpdate subtracts one
								// when indexing.
								mWeatherID = weather.getInt("id");
								mWeatherCity = weather.getString("city");
								
								MLog.i(mWeatherID, mWeatherCity);
								
								// drop the colors of an earlier load so a reload does not append to them
								mWeatherItemsColor.clear();
								mWeatherPopupColors.clear();
								mWeatherPopupColorNames.clear();
								
								JSONArray weatherList = data.getJSONArray("weather_list");
								JSONObject weatherColor;
								int length = weatherList.length();
								// Colors are added in list order, so list entry i later colors
								// tile i.
								for(int i=0 ; i<length ; i++){
									weatherColor = weatherList.getJSONObject(i);
									int color = 0;
									try{
										// Any failure here, whether the color string cannot be
										// parsed or the key is missing, leaves the tile white
										// instead of stopping the load.
										color = Color.parseColor(weatherColor.getString("color"));
									}catch(Exception e){
										color = Color.WHITE;
									}
									
									MLog.d("color="+color);
									mWeatherItemsColor.add(color);
								}
								
								JSONArray colorList = data.getJSONArray("color_list");
								JSONObject ob;
								length = colorList.length();
								for(int i=0 ; i<length ; i++){
									ob = colorList.getJSONObject(i);
									int popupColor;
									try{
										// Only a bad color string falls back to white; a missing
										// "color" or "name" key throws JSONException, which ends
										// the load in the outer catch before setUIUpdate runs.
										popupColor = Color.parseColor(ob.getString("color"));
									}catch(IllegalArgumentException e){
										popupColor = Color.WHITE;
									}
									mWeatherPopupColors.add(popupColor);
									mWeatherPopupColorNames.add(ob.getString("name"));
								}
								
								
								// Runs only after both lists have been fully rebuilt, so tiles and
								// palette come from the same response.
								setUIUpdate();
								
								
							} else if(rcode.equals("1")){
								// No weather id or colors are loaded in this case, so setUIUpdate
								// is not called and no color is sent to the lamp.
								mCityName.setText("작업 : 도시를 설정해주세요.");
								mWeatherBG.updateColor(Color.WHITE);
								mWeatherIDTextView.setTextColor(Color.WHITE);
							}else {
								app().showAlert(getActivity(), R.string.alert, R.string.failed_to_connect_to_server);
								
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
				String lang = Locale.getDefault().getLanguage();
				// This request sends only the user, session and language; no tile or color index
				// is included.
				String p = String.format(Locale.US,"uid=%s&sid=%s&lang=%s", mUID, mSID, lang);
				MLog.i("param=",p);

				Map<String, String> params = new HashMap<String, String>();
				// Posting Encrypted params
				params.put("p", Utils.encrypt(p, app().encryptKey()));
				return params;
			}

		};

		app().addToRequestQueue(req, "get_lamp_weather.php");
	}

	
	
	
	
	
	
	
	/**
	 * Caches each palette row's label and its left compound drawable, so recycled rows skip the
	 * lookups.
	 */
	private class ViewHolder {
		TextView title;
		Drawable colorBox;
	}
	
	/**
	 * Backs the palette dialog; row count, names and colors all come from the lists that
	 * getLampWeather fills.
	 */
	public class CommonDialogListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		public CommonDialogListAdapter(){
			mInflater = LayoutInflater.from(getActivity());
		}
		
		@Override
		public int getCount() {
			return mWeatherPopupColors.size();
		}

		@Override
		public Object getItem(int position) {
			return mWeatherPopupColors.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {

			ViewHolder holder;

			if (v == null) {
				v = mInflater.inflate(R.layout.dialog_common_list_color_item, parent, false);
				holder = new ViewHolder();

				holder.title = (TextView) v.findViewById(R.id.dialog_common_list_item_text);
				// Index 0 of getCompoundDrawables is the left drawable, which serves as the row's
				// color swatch.
				holder.colorBox = holder.title.getCompoundDrawables()[0];
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			holder.title.setText(mWeatherPopupColorNames.get(position));
			// mutate gives this row's drawable its own state, so tinting one swatch does not
			// change the others; MULTIPLY blends the palette color into the swatch.
			holder.colorBox.mutate().setColorFilter(mWeatherPopupColors.get(position), PorterDuff.Mode.MULTIPLY);

			return v;
		}
	}
	

}
