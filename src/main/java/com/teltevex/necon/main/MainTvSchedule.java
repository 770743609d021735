/*
 * TV schedule screen: a four-tab pager in which every page is a fresh TvScheduleFragment, with tab
 * titles chosen by position from the TV_SCHEDULE_* constants. Paging on the pager is switched off,
 * and the tab strip's click and long-click callbacks do nothing. When the view is created, the
 * fragment also posts an encrypted request for weather data and reads the fields of the reply.
 */
package com.teltevex.necon.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;
import com.teltevex.necon.tvschedule.TvScheduleFragment;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.PagerSlidingTabStrip;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.LongPressHoldViewPager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainTvSchedule extends AbstractFragment implements PagerSlidingTabStrip.OnTabLisrener {
    public PagerSlidingTabStrip slidingTab;
    public LongPressHoldViewPager viewPager;
    /**
     * Page count reported by the adapter; getPageTitle has titles only for positions 0 to 3, so
     * raising this without adding titles gives empty tab labels.
     */
    private int MAX_TAB = 4;
    private View mRootView;

    private static final int TV_SCHEDULE_ALL = 0;
    private static final int TV_SCHEDULE_POPULATE = 1;
    private static final int TV_SCHEDULE_FAVOLITE = 2;
    private static final int TV_SCHEDULE_DEFAULT = 3;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.tv_schedule_main, container, false);
        slidingTab = (PagerSlidingTabStrip) mRootView.findViewById(R.id.remocon_main_tab);

        viewPager = (LongPressHoldViewPager) mRootView.findViewById(R.id.remocon_viewpager);

        // The child FragmentManager ties the page fragments to this fragment's lifecycle rather
        // than the activity's.
        TvScheduleAdapter mTvScheduleAdapter = new TvScheduleAdapter(getChildFragmentManager());
        viewPager.setAdapter(mTvScheduleAdapter);
        viewPager.setPagingEnable(false);

        slidingTab.setViewPager(viewPager);
        slidingTab.setOnTabListener(this);
        slidingTab.setTextColor(getResources().getColor(R.color.white));

        // Called on every view creation, so recreating the view sends the weather request again.
        getWeather();
        return mRootView;
    }

    public class TvScheduleAdapter extends FragmentPagerAdapter {
        public TvScheduleAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return MAX_TAB;
        }

        @Override
        public Fragment getItem(int position) {
            // Every page is built the same way with no arguments. FragmentPagerAdapter calls
            // getItem only for a position that has no fragment in the manager yet.
            return new TvScheduleFragment();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String ret = "";
            // Positions map to fixed Korean titles; any position outside 0 to 3 gets an empty
            // string.
            if (position == TV_SCHEDULE_ALL)
                ret = "전체";
            else if (TV_SCHEDULE_POPULATE == position)
                ret = "인기";
            else if (TV_SCHEDULE_FAVOLITE == position) // 즐겨찾기
                ret = "즐겨찾기";
            else if (TV_SCHEDULE_DEFAULT == position) // 지상파/종편
                ret = "지상파/종편";

            return ret;
        }
    }

    @Override
    public void onTabClick(int position) {
    }

    @Override
    public void onTabLongClick(int position) {
    }

    private void getWeather() {

        MLog.i("HONG", "get_weather_info.php");
        String url = app().serverURL() + "get_weather_info.php";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                MLog.i("HONG", response);

                try {
                    // Each getString throws JSONException if its key is missing, which stops
                    // parsing and is only logged. The reply must have a data object holding city,
                    // now_temp, min_temp, max_temp and weather.
                    JSONObject respJSON = new JSONObject(response);
                    JSONObject weatherTeampData = respJSON.getJSONObject("data");
                    MLog.i("HONG", weatherTeampData.toString());
                    String city = weatherTeampData.getString("city");
                    String cur = weatherTeampData.getString("now_temp");
                    String min = weatherTeampData.getString("min_temp");
                    String max = weatherTeampData.getString("max_temp");
                    String type = weatherTeampData.getString("weather");
                    MLog.d("HONG111", type);


                } catch (JSONException e) {
                    MLog.i("HONG", e.toString());
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MLog.d("Error: " + error.getMessage());
            }
        }) {

            // Volley calls getParams when it builds the POST body. The fixed latitude, longitude
            // and language are formatted into one query-style string, encrypted with the app key
            // and sent as the single form field p.
            @Override
            protected Map<String, String> getParams() {
                String lat = "37.5652894";
                String lon = "126.8494649";
                String lang = "kr";
                String param = String.format("lat=%s&lon=%s&lang=%s", lat, lon, lang);

                MLog.i("param=", param);
                Map<String, String> params = new HashMap<String, String>();
                params.put("p", Utils.encrypt(param, app().encryptKey()));
                return params;
            }
        };
        app().addToRequestQueue(request, "get_weather_info.php");
    }

}
