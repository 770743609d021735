/*
 * Draws one day of temperature and humidity readings for a single sensor as two time charts.
 * onCreate reads the sensor id and name from the intent, captures the device's current UTC offset,
 * builds both charts in init and then requests today's readings. The date button requests any day
 * within the last 180 days instead. getTemeratureList posts the day and the offset in whole hours,
 * turns each returned HH:mm:ss time into a Date on the chosen day, and resets both charts' series,
 * axis ranges and zoom and pan limits from what it read. Both charts get the same x range,
 * computed once per response.
 */
package com.teltevex.necon.sensor;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.MDialogDatePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SensorSettingTempGraph extends AbstractActivity {
	
	/**
	 * Lets the anonymous listeners reach this activity as a Context.
	 */
	private SensorSettingTempGraph self;
	
	private XYMultipleSeriesRenderer mTempRenderer;
	private XYMultipleSeriesDataset mTempDataset;
	private GraphicalView mTempChartView;
	private XYMultipleSeriesRenderer mHumRenderer;
	private XYMultipleSeriesDataset mHumDataset;
	private GraphicalView mHumChartView;
	
	private String mSensorID;
	//time zone
	private int mTimeZoneMills;
	/**
	 * Selected day; mMonth is zero-based as in Calendar, so it is shifted by one for the button
	 * text and the request.
	 */
	private int mYear, mMonth, mDay;
	private Button mCalendarBtn;
	private MDialogDatePicker mDatePicker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sensor_setting_temp_graph);
		self = this;
		
		// Requires the launching intent to carry an extras bundle; only a missing key falls back
		// to an empty string.
		mSensorID = getIntent().getExtras().getString("sensor_id", "");
		getActionBar().setTitle(getIntent().getExtras().getString("sensor_name", ""));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setIcon(R.drawable.se_icon_tem);
		
		// The offset now, daylight saving included. It is later cut to whole hours by integer
		// division, so +5:30 (19800000 ms) becomes 5.
		mTimeZoneMills = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		mCalendarBtn = (Button)this.findViewById(R.id.sensor_setting_temp_graph_chart_date_picker);
		mCalendarBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				cal.set(mYear, mMonth, mDay);
				MLog.d(mYear,mMonth,mDay);
				long offset = Long.valueOf("15552000000"); // 180 * 24 * 60 * 60 * 1000
				// Days from 180 days before now up to now plus one second can be picked, so no
				// future day is offered.
				long minDate = (System.currentTimeMillis() - offset);
				long maxDate = (System.currentTimeMillis() + 1000);
				
				mDatePicker = new MDialogDatePicker(self);
				mDatePicker
					.setCalendar(mYear, mMonth, mDay,minDate,maxDate)
					.setOnClickOk(new MDialogDatePicker.IMDialogDatePickerListener() {
						@Override
						public void onClickOk(int year, int month, int day) {
							mYear=year;
							mMonth=month;
							mDay=day;
							mCalendarBtn.setText(String.format(Locale.US, "%d.%02d.%02d", mYear, (mMonth+1), mDay));
							// The zero-based month becomes 1 to 12 here, which getTemeratureList
							// expects for both the Date built from it and the date parameter.
							getTemeratureList(mYear, mMonth+1, mDay);
						}
					}).show();
			}
		});
		// Both charts must exist before the first request, because its response handler writes
		// into their renderers and datasets.
		init();
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		mYear=cal.get(Calendar.YEAR);
		mMonth=cal.get(Calendar.MONTH);
		mDay=cal.get(Calendar.DAY_OF_MONTH);
		mCalendarBtn.setText(String.format(Locale.US, "%d.%02d.%02d", mYear, (mMonth+1), mDay));
		getTemeratureList(mYear, mMonth+1, mDay);
	}
	
	private void init() {
		// temp
		mTempRenderer = new XYMultipleSeriesRenderer();
		mTempDataset = new XYMultipleSeriesDataset();
		// HH:mm formats the x labels. The view keeps this renderer and dataset, so later changes
		// to them appear after repaint.
		mTempChartView = ChartFactory.getTimeChartView(this, mTempDataset, mTempRenderer, "HH:mm");
		
		((LinearLayout)findViewById(R.id.sensor_setting_temp_graph_chart_temp)).addView(mTempChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		mTempRenderer.setChartTitle(getString(R.string.temperature)+" (℃)");
		mTempRenderer.setChartTitleTextSize(dpToPixel(14));
		
		mTempRenderer.setLabelsColor(Color.YELLOW);
		mTempRenderer.setLabelsTextSize(dpToPixel(13));
		int[] tempRect = {0, dpToPixel(25), 0, 0};
		mTempRenderer.setMargins(tempRect);
		mTempRenderer.setAxesColor(Color.LTGRAY);
		mTempRenderer.setShowGrid(true);
		mTempRenderer.setGridColor(Color.GRAY);
		mTempRenderer.setXLabels(6);
		mTempRenderer.setYLabels(5);
		mTempRenderer.setMarginsColor(Color.parseColor("#3e4450"));
		mTempRenderer.setXLabelsAlign(Paint.Align.CENTER);
		mTempRenderer.setYLabelsAlign(Paint.Align.RIGHT);
		mTempRenderer.setZoomEnabled(true);
		// The x zoom-in limit is in milliseconds because x values are Date times; the y limit is
		// in the series' own units.
		mTempRenderer.setZoomInLimitX(60*60*2*1000); // 2 hr
		mTempRenderer.setZoomInLimitY(4);
		
		XYSeriesRenderer seriesRenderer;
		seriesRenderer = new XYSeriesRenderer();
		seriesRenderer.setColor(Color.YELLOW);
		seriesRenderer.setPointStyle(PointStyle.CIRCLE);
		seriesRenderer.setPointStrokeWidth(dpToPixel(3));
		seriesRenderer.setLineWidth(dpToPixel(2));
		seriesRenderer.setDisplayChartValues(false);
		seriesRenderer.setShowLegendItem(false);
		mTempRenderer.addSeriesRenderer(seriesRenderer);
		
		
		// hum
		mHumRenderer = new XYMultipleSeriesRenderer();
		mHumDataset = new XYMultipleSeriesDataset();
		mHumChartView = ChartFactory.getTimeChartView(this, mHumDataset, mHumRenderer, "HH:mm");
		
		((LinearLayout)findViewById(R.id.sensor_setting_temp_graph_chart_hum)).addView(mHumChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		mHumRenderer.setChartTitle(getString(R.string.humidity)+" (%)");
		mHumRenderer.setChartTitleTextSize(dpToPixel(14));
		
		mHumRenderer.setLabelsColor(Color.rgb(0x00, 0xee, 0xec));
		mHumRenderer.setLabelsTextSize(dpToPixel(13));
		int[] humRect = {0, dpToPixel(25), 0, 0};
		mHumRenderer.setMargins(humRect);
		mHumRenderer.setAxesColor(Color.LTGRAY);
		mHumRenderer.setShowGrid(true);
		mHumRenderer.setGridColor(Color.GRAY);
		mHumRenderer.setXLabels(6);
		mHumRenderer.setYLabels(5);
		mHumRenderer.setMarginsColor(Color.parseColor("#3e4450"));
		mHumRenderer.setXLabelsAlign(Paint.Align.CENTER);
		mHumRenderer.setYLabelsAlign(Paint.Align.RIGHT);
		mHumRenderer.setZoomEnabled(true);
		mHumRenderer.setZoomInLimitX(60*60*2*1000); // 2 hr
		mHumRenderer.setZoomInLimitY(4);
		
		seriesRenderer = new XYSeriesRenderer();
		seriesRenderer.setColor(Color.rgb(0x00, 0xee, 0xec));
		seriesRenderer.setPointStyle(PointStyle.CIRCLE);
		seriesRenderer.setPointStrokeWidth(dpToPixel(3));
		seriesRenderer.setLineWidth(dpToPixel(2));
		seriesRenderer.setDisplayChartValues(false);
		seriesRenderer.setShowLegendItem(false);
		mHumRenderer.addSeriesRenderer(seriesRenderer);
	}
	
	/**
	 * Requests one day of readings and, on rcode "0", rebuilds both series and their bounds; on
	 * any other code a toast is shown and the charts keep their previous data. The progress dialog
	 * is dismissed on every path, including an unparsable body.
	 */
	private void getTemeratureList(final int year, final int month, final int day) {
		app().showProgressDialog(this, null, true);
		final String url = app().serverURL() + "get_temperature_list.php";
		StringRequest request = new StringRequest(
				Request.Method.POST,
				url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						MLog.i("get_temperature_list.php:"+response);
						JSONObject json;
						try {
							json = new JSONObject(response.toString());
							if(json.getString("rcode").equals("0")) {
								JSONArray arr = json.getJSONObject("data").getJSONArray("list");
								int length = arr.length();
								
								final TimeSeries tempSeries = new TimeSeries("");
								final TimeSeries humSeries = new TimeSeries("");
								
								// Because of these seeds the computed max is never below 0 and the
								// min never above 100. If the list is empty, the values are reset
								// to 0 and the x bounds cover the selected day.
								int tempMax = 0, tempMin = 100, humMax = 0, humMin = 100, temp, hum;
								if(length == 0) tempMax = tempMin = humMax = humMin = 0;
								JSONObject object;
								String[] timeArray;
								// Defaults for an empty list: after the one-hour padding below,
								// the x axis then spans 00:00 to 24:00 of the selected day. The
								// deprecated Date constructor takes year minus 1900 and a
								// zero-based month, in local time.
								Date date = new Date(year - 1900, month - 1, day, 23, 0, 0), minDate = new Date(year - 1900, month - 1, day, 1, 0, 0);
								for(int i=0; i<length; i++) {
									object = arr.getJSONObject(i);
									// A leading plus sign on the temperature is removed before
									// parsing.
									temp = Integer.valueOf(object.getString("temp").replace("+", ""));
									hum = Integer.valueOf(object.getString("humi"));
									if(tempMax < temp) tempMax = temp;
									if(tempMin > temp) tempMin = temp;
									if(humMax < hum) humMax = hum;
									if(humMin > hum) humMin = hum;
									timeArray = object.getString("created").split(":");
									
									// The whole-hour offset shifts each time, which is then
									// wrapped into 0 to 23 on the same selected date. For example,
									// 23:10:00 at +9 h gives 32, then 8, plotted at 08:10;
									// 02:00:00 at -5 h gives -3, then 21:00.
									int hour = Integer.valueOf(timeArray[0])+(mTimeZoneMills/60/60/1000);
									int minute = Integer.valueOf(timeArray[1]);
									int seconds = Integer.valueOf(timeArray[2]);
									if(hour<0)hour+=24;
									if(hour>23)hour-=24;
									date = new Date(year - 1900, month - 1, day, hour, minute, seconds);
									tempSeries.add(date, temp);
									humSeries.add(date, hum);
									
									// minDate is the first entry and date ends as the last entry,
									// so the x range follows list order, not the earliest and
									// latest times.
									if(i==0) minDate = date;
								}
								
								// temp
								mTempRenderer.setXAxisMin((minDate.getTime())-(60*60*1000));
								mTempRenderer.setXAxisMax((date.getTime())+(60*60*1000));
								mTempRenderer.setYAxisMin(tempMin-3);
								mTempRenderer.setYAxisMax(tempMax+3);
								mTempRenderer.setZoomLimits(new double[]{(minDate.getTime())-(60*60*1000), (date.getTime())+(60*60*1000), tempMin-10,tempMax+10});
								mTempRenderer.setPanLimits(new double[]{(minDate.getTime())-(60*60*1000), (date.getTime())+(60*60*1000), tempMin-10,tempMax+10});
								// Clearing first makes each response replace the previous day's
								// series instead of adding another line.
								mTempDataset.clear();
								mTempDataset.addSeries(tempSeries);
								mTempChartView.repaint();
								
								// hum
								mHumRenderer.setXAxisMin((minDate.getTime())-(60*60*1000));
								mHumRenderer.setXAxisMax((date.getTime())+(60*60*1000));
								mHumRenderer.setYAxisMin(humMin-3);
								mHumRenderer.setYAxisMax(humMax+3);
								mHumRenderer.setZoomLimits(new double[]{(minDate.getTime())-(60*60*1000), (date.getTime())+(60*60*1000), humMin-10,humMax+10});
								mHumRenderer.setPanLimits(new double[]{(minDate.getTime())-(60*60*1000), (date.getTime())+(60*60*1000), humMin-10,humMax+10});
								mHumDataset.clear();
								mHumDataset.addSeries(humSeries);
								mHumChartView.repaint();
							} else {
								app().showToast(SensorSettingTempGraph.this, R.string.error_has_occurred_desc);
							}
						} catch (JSONException e) {
							MLog.w(Log.getStackTraceString(e));
						}
						app().dismissDialog();
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						app().dismissDialog();
						app().showToast(SensorSettingTempGraph.this, R.string.error_has_occurred_desc);
						MLog.d("Error: " + error.getMessage());
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				// The date is sent without zero padding, so month 3 and day 7 end in -3-7.
				// date_size is fixed at 1, and the timezone is the offset cut to whole hours as in
				// onCreate.
				String date = year+"-"+month+"-"+day;
				String p = String.format(Locale.US, "uid=%s&sid=%s&sensor_id=%s&date=%s&date_size=%d" + "&timezone=%d", 
						mUID, mSID, mSensorID, date, 1, mTimeZoneMills/60/60/1000);
				
				MLog.i(p);
				
				Map<String, String> params = new HashMap<String, String>();
				params.put("p", Utils.encrypt(p, app().encryptKey()));
				return params;
			}
		};
		app().addToRequestQueue(request, "get_temperature_list.php");
	}
	
	private int dpToPixel(int dp) {
		// densityDpi divided by 160 is pixels per dp, and the cast truncates; for example, 13 dp
		// at 480 dpi gives 39 px.
		return (int)(dp * (getResources().getDisplayMetrics().densityDpi / 160f));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up navigation closes the screen; the item is still passed on to the superclass.
		if(item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The picker exists only after the date button was tapped; dismissing it here closes a
		// dialog that may still be showing as the activity is destroyed.
		if(mDatePicker != null) mDatePicker.dismiss();
	}
}
