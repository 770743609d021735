/*
 * Extends the shared home screen so that choosing the at-home menu item also opens the NSOKAthome
 * activity.
 */
package com.teltevex.htc.main;

import android.content.Intent;
import android.view.MenuItem;

import com.teltevex.htc.R;
import com.teltevex.htc.athome.NSOKAthome;

public class MainHome extends com.teltevex.necon.main.MainHome {

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		if (id == R.id.nsok_menu_athome)
		{
			startActivity(new Intent(getActivity().getApplicationContext(),
					NSOKAthome.class));
		}
		// The base handler still runs for every item, the at-home item included, so its result is
		// what gets returned.
		return super.onOptionsItemSelected(item);
	}
}
