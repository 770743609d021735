package com.teltevex.necon.lockspeech;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.teltevex.necon.R;
import com.teltevex.necon.util.Prefs;

/**
 * Lock-screen settings, opened by LockSpeech's settings button: picks the background. The choice is
 * kept as a drawable name in prefs "LockScreenBackground", which LockSpeech.onResume looks up
 * ("@drawable/bg_01" when none is set).
 */
public class LockSpeechSetting extends Activity {

    private static final String[] BACKGROUNDS = {"bg_01", "lock_bg_gradient_1", "lock_bg_gradient_2",
            "lock_bg_gradient_3"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_speech_setting);
        // Opened from the lock screen, so it shows over the keyguard as LockSpeech does.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        GridView grid = (GridView) findViewById(R.id.lock_speech_setting_grid);
        grid.setAdapter(new ArrayAdapter<String>(this, 0, BACKGROUNDS) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView image = new ImageView(getContext());
                image.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setImageResource(getResources().getIdentifier(getItem(position), "drawable", getPackageName()));
                return image;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Prefs.getInstance(LockSpeechSetting.this).put("LockScreenBackground", "@drawable/" + BACKGROUNDS[position]);
                finish();
            }
        });
    }
}
