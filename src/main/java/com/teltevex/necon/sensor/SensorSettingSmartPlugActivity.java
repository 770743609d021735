/*
 * Shows a smart plug sensor's settings screen: it sets the layout, starts three steadily rotating
 * ring images, and fetches the plug's detail from the server on every resume and on each
 * loadSensorInfo call. extensionSensorSetting maps the response's status field onto the control
 * checkbox.
 */
package com.teltevex.necon.sensor;

import android.os.Bundle;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltevex.necon.R;
import com.teltevex.necon.remocon.RemoconImageButton;

import org.json.JSONObject;

public class SensorSettingSmartPlugActivity extends SensorSettingAbstract {

    protected RemoconImageButton btnonoff;
    protected Button refresh;
    protected Button btnaccumulate;
    protected Button btnrealtime;
    
    protected CheckBox mControl;
    protected TextView realText1;
    protected TextView realText2;
    protected TextView realText3;
    protected TextView monthAccum;
    protected TextView todayAccum;
    protected LinearLayout accumLayout;
    protected RelativeLayout realLayout;

    /**
     * LOOPS and DEGREE_PER_SECOND together fix both the total spin and its speed.
     */
    private static final int LOOPS = 100;
    private static final int DEGREE_PER_SECOND = 360;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		self = this;
		setLayout(R.layout.sensor_setting_smart_plug);

	}

	@Override
    protected void initView()
	{
	    super.initView();

	    mTitle.setCompoundDrawablesWithIntrinsicBounds( R.drawable.se_img_plug_mainicon, 0, 0, 0);
	    
	    ImageView iv1 = (ImageView) findViewById(R.id.circule_1);
        // Rotates 360 * 100 = 36000 degrees over 36000 / 360 * 1000 = 100000 ms. With the linear
        // interpolator, each ring turns at a steady 360 degrees per second for 100 seconds and
        // then stops.
        iv1.animate().rotationBy(360 * LOOPS).setDuration(360 * LOOPS / DEGREE_PER_SECOND * 1000L).setInterpolator(new LinearInterpolator());

        ImageView iv2 = (ImageView) findViewById(R.id.circule_2);
        iv2.animate().rotationBy(360 * LOOPS).setDuration(360 * LOOPS / DEGREE_PER_SECOND * 1000L).setInterpolator(new LinearInterpolator());
        
        ImageView iv3 = (ImageView) findViewById(R.id.circule_3);
        iv3.animate().rotationBy(360 * LOOPS).setDuration(360 * LOOPS / DEGREE_PER_SECOND * 1000L).setInterpolator(new LinearInterpolator());
	}
	
	
	@Override
	protected void onResume() {
	    // The detail is fetched here, so the state is refreshed each time the screen returns to
	    // the foreground.
	    super.onResume();

	    // 상세정보 조회
	    getSensorInfo(app().serverURL() + "get_sensor_info_sp.php");
	}
	
	@Override
    protected void loadSensorInfo() 
	{
		// 상세정보 조회
		getSensorInfo(app().serverURL() + "get_sensor_info_sp.php");
	}
	
	/**
	 * 자신에 맞게 속성값을 처리 해준다.
	 */
	@Override
	protected void extensionSensorSetting(JSONObject response)
	{
	    try {
	        // Only status "1" checks the box, and any other value unchecks it. Any exception, such
	        // as a missing status key, is ignored and leaves the box unchanged.
	        mControl.setChecked(response.getString("status").equals("1"));
	    }
	    catch (Exception e) {}
	}

}
