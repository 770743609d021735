package com.teltevex.necon.lockspeech;

import android.app.Activity;
import android.os.Build;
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

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lock-screen settings, opened by LockSpeech's settings button: picks the background. The choice
 * is stored as a drawable name in prefs "LockScreenBackground" ("@drawable/bg_01" by default),
 * which LockSpeech.onResume looks up with getIdentifier.
 */
public class LockSpeechSetting extends Activity {

    public static final String PREF_BACKGROUND = "LockScreenBackground";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_speech_setting);
        // Opened from the lock screen, so it must show over the keyguard too.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
        }

        // Backgrounds bg_01..bg_12 that the app holds, then the plain gradients.
        final ArrayList<String> names = new ArrayList<String>();
        for (int i = 1; i <= 12; i++) {
            String name = String.format(Locale.US, "bg_%02d", i);
            if (getResources().getIdentifier(name, "drawable", getPackageName()) != 0) {
                names.add(name);
            }
        }
        for (int i = 1; i <= 3; i++) {
            names.add("lock_bg_gradient_" + i);
        }
        final String current = Prefs.getInstance(this).get(PREF_BACKGROUND).replace("@drawable/", "");
        final int size = (int) (getResources().getDisplayMetrics().density * 140);

        GridView grid = (GridView) findViewById(R.id.lock_speech_setting_grid);
        grid.setAdapter(new ArrayAdapter<String>(this, 0, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
                image.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                String name = getItem(position);
                image.setImageResource(getResources().getIdentifier(name, "drawable", getPackageName()));
                int pad = name.equals(current) ? size / 14 : 0;
                image.setPadding(pad, pad, pad, pad);
                image.setBackgroundColor(0xFF2E7D32);
                return image;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Prefs.getInstance(LockSpeechSetting.this).put(PREF_BACKGROUND, "@drawable/" + names.get(position));
                finish();
            }
        });
    }
}
