/*
 * Activity that only shows the tv_schedule_subview layout and has no logic of its own.
 */
package com.teltevex.necon.tvschedule;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.teltevex.necon.R;

public class TvScheduleSubActivity extends Activity {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tv_schedule_subview);
	}

}
