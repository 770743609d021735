package com.teltevex.necon.sensor;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.main.MainHistory;

/**
 * The sensor history tab (main/MainHistory) as a screen of its own. Extra "fromPopup" (boolean)
 * means it was opened from outside the main screen, so closing it opens the main screen.
 */
public class SensorHistoryActivity extends AbstractActivity {
    public static final String FROM_POPUP = "fromPopup";

    private boolean mFromPopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFromPopup = getIntent().getBooleanExtra(FROM_POPUP, false);

        getActionBar().setTitle(getString(R.string.history));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // A re-created activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MainHistory())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            close();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        if (mFromPopup) {
            Intent main = new Intent().setComponent(new ComponentName(this, getString(R.string.activity_main)));
            main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(main);
        }
        finish();
    }
}
