/*
 * Loads the broadcast schedule from the server, shows it in a schedule view, and toggles a
 * channel's favourite flag when that channel is tapped. onCreateView wires the click callbacks and
 * starts the load. The load's response handler parses the JSON into a channel-to-programs map,
 * wraps it in TvScheduleDataImpl and hands it to the view with the current time. setChannelLike
 * posts the channel ID and, once the server confirms, flips the flag in that same data object and
 * redraws. Both requests send their parameters as one encrypted "p" field and show a progress
 * dialog, which their success, error and failure branches dismiss.
 */
package com.teltevex.necon.tvschedule;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;
import com.google.common.collect.Maps;

import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TvScheduleFragment extends AbstractFragment {

	private TextView tvSelectedDate;

	private TvScheduleView tvScheduleView;

	/**
	 * Assigned only after a successful load; setChannelLike reads and changes channels held here.
	 */
	private TvScheduleData tvScheduleData;

	/**
	 * Replaced with a new LinkedHashMap on each successful response, so channel order follows the
	 * JSON array order.
	 */
	private HashMap<TvChannel, List<TvProgram>> tvSceduleMap;// 채널별 프로그램 목록

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.tv_schedule_fragment, null);

		tvSelectedDate = (TextView) view.findViewById(R.id.tv_selected_date);
		tvScheduleView = (TvScheduleView) view.findViewById(R.id.tv_schedule_view);
		tvScheduleView.setTvScheduleClickListener(new TvScheduleClickListener() {
			@Override
			public void onChannelClicked(int channelPosition, TvChannel channel) {
				// Tapping a channel asks the server to toggle its favourite state.
				setChannelLike(channelPosition);
			}

			@Override
			public void onEventClicked(final int channelPosition, int eventPosition, TvProgram event) {
				Toast.makeText(getActivity(), event.getTitle(), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onResetButtonClicked() {
				tvScheduleView.recalculateAndRedraw(true);
			}
		});

		// The view receives data only inside the response handler of this request.
		getTvScheduleList();

		return view;
	}

	/**
	 * On rcode "0" the map, data object and date label are rebuilt; any other rcode shows an alert
	 * and leaves the earlier data in place.
	 */
	protected void getTvScheduleList() {
		app().showProgressDialog(getActivity(), null, true);
		final String url = app().serverURL() + "get_broadcast_list.php";
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				MLog.i("JUNOget_broadcast_list.php:" + response);
				try {
					// srcDf parses full timestamps in the default time zone, and dstDf keeps only
					// hour and minute, so a start of 21:05:00 is shown as "21:05".
					SimpleDateFormat srcDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					SimpleDateFormat dstDf = new SimpleDateFormat("HH:mm");
					JSONObject result = new JSONObject(response);
					if (result.getString("rcode").equals("0")) {
						tvSceduleMap = Maps.newLinkedHashMap();
						JSONArray jsonArray = result.getJSONArray("data");

						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							TvChannel channel = new TvChannel();
							channel.setChannelID(jsonObject.getString("channel_id"));
							channel.setChannelNumber(jsonObject.getString("channel_number"));
							channel.setName(jsonObject.getString("channel_name"));
							channel.setIsLike(jsonObject.getString("is_favor"));
							// The one-argument URLDecoder.decode undoes percent-encoding and turns
							// "+" into a space.
							channel.setImageURL(URLDecoder.decode(jsonObject.getString("channel_url")));
							JSONArray jsonProgramArray = jsonObject.getJSONArray("program_list");
							MLog.d("JUNO JSON" + channel.getImageURL());

							List<TvProgram> TvProgramList = new ArrayList<>();
							for (int j = 0; j < jsonProgramArray.length(); j++) {
								JSONObject jsonProgramObject = jsonProgramArray.getJSONObject(j);
								TvProgram tvProgram = new TvProgram();

								String startTimeStr = jsonProgramObject.getString("start_time");
								String endTimeStr = jsonProgramObject.getString("end_time");

								// Programs missing either time are skipped, and a channel enters
								// the map only once one of its programs passes this check, so a
								// channel with no timed programs never appears in the schedule.
								if (!TextUtils.isEmpty(startTimeStr) && !TextUtils.isEmpty(endTimeStr)) {
									// A malformed time throws ParseException, which abandons the
									// whole response and keeps the previous schedule.
									Date startTime = srcDf.parse(startTimeStr);
									tvProgram.setStart(startTime.getTime());
									String time = dstDf.format(startTime);
									tvProgram.setTime(time);
									tvProgram.setEnd(srcDf.parse(endTimeStr).getTime());
									tvProgram.setTitle(jsonProgramObject.getString("program_name"));
									MLog.d("JUNO JSON" + jsonProgramObject.toString());
									MLog.d("JUNO Title" + tvProgram.getTitle());
									TvProgramList.add(tvProgram);
									// Putting the same list again only replaces it with itself;
									// later adds reach the map through that shared list.
									tvSceduleMap.put(channel, TvProgramList);
								}
							}

						}

						// The date label and the view's reference time come from when the response
						// is handled, not from any program time.
						Date curDate = new Date();
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(curDate);
						// "MM.dd(E)" gives two-digit month and day followed by the weekday name in
						// the default locale.
						SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("MM.dd(E)");
						tvSelectedDate.setText(mSimpleDateFormat.format(calendar.getTimeInMillis()));
						tvScheduleData = new TvScheduleDataImpl(tvSceduleMap);
						tvScheduleView.setEPGData(tvScheduleData, calendar.getTimeInMillis());
						tvScheduleView.recalculateAndRedraw(false);
					} else {
						app().showAlert(getActivity(), R.string.alert, R.string.error_has_occurred_desc);
					}
					app().dismissDialog();
				} catch (JSONException e) {
					e.printStackTrace();
					app().showToast(getActivity(), R.string.error_has_occurred_desc);
					app().dismissDialog();
				} catch (ParseException e) {
					e.printStackTrace();
					app().showToast(getActivity(), R.string.error_has_occurred_desc);
					app().dismissDialog();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				app().dismissDialog();
				app().showToast(getActivity(), R.string.failed_to_connect_to_server);
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				// Volley calls this when building the POST body; the plain query string is
				// encrypted with the app key and sent as the single field "p".
				String params = String.format(Locale.US, "uid=%s&type=%s&company_id=%s", mUID, "1", "1");
				MLog.i(params);
				Map<String, String> map = new HashMap<>();
				map.put("p", Utils.encrypt(params, app().encryptKey()));
				return map;
			}
		};
		app().addToRequestQueue(stringRequest, "get_broadcast_list.php");
	}

	/**
	 * The local flag changes only after rcode "0", so a failed or rejected call leaves the display
	 * unchanged.
	 */
	private void setChannelLike(final int channelPosition) {
		app().showProgressDialog(getActivity(), null, true);
		final String url = app().serverURL() + "set_favor_channel.php";
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				MLog.i("JUNO", response);
				try {
					JSONObject result = new JSONObject(response);
					if (result.getString("rcode").equals("0")) {
						// Only "0" counts as not liked, so "0" becomes "1" and any other value,
						// including unexpected strings, becomes "0".
						if ("0".equals(tvScheduleData.getChannel(channelPosition).getIsLike())) {
							tvScheduleData.getChannel(channelPosition).setIsLike("1");
						} else {
							tvScheduleData.getChannel(channelPosition).setIsLike("0");
						}

						tvScheduleView.redraw();
						app().dismissDialog();

					} else {
						app().dismissDialog();
						app().showToast(getActivity(), R.string.error_has_occurred_desc);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					app().showToast(getActivity(), R.string.error_has_occurred_desc);
					app().dismissDialog();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				app().dismissDialog();
				app().showToast(getActivity(), R.string.failed_to_connect_to_server);
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				// The channel ID is read when Volley builds the body, from the same data object
				// the response later updates.
				String params = String.format(Locale.US, "uid=%s&channel_id=%s", mUID,
						tvScheduleData.getChannel(channelPosition).getChannelID());
				MLog.i("param=", params);
				Map<String, String> map = new HashMap<>();
				map.put("p", Utils.encrypt(params, app().encryptKey()));
				return map;
			}
		};
		app().addToRequestQueue(stringRequest, "set_favor_channel.php");
	}
}
