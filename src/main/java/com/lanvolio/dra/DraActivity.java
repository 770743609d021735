/*
 * Loads the main_dra layout into the activity's window when it is created.
 */
package com.lanvolio.dra;

import android.app.Activity;
import android.os.Bundle;

import com.teltevex.necon.R;

public class DraActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_dra);
	}
}
