/*
 * Notification-widget settings. Two checkboxes store the "noti_show" and "noti_show_thumb"
 * preferences. Turning the first on also starts WidgetServiceNotification and pulls down the
 * notification panel, and turning it off stops that service.
 */
package com.teltevex.necon.setting;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.widget.WidgetServiceNotification;

import java.lang.reflect.Method;

public class SettingNotificationWidget extends AbstractActivity implements CompoundButton.OnCheckedChangeListener {

	private CheckBox mNotificationCheckbox;
	private CheckBox mNotificationCheckboxThumb;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_notification_widget);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getActionBar().setTitle(getString(R.string.notification_widget_setting));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setIcon(R.drawable.gnb_icon_settings_on);
		
        mNotificationCheckbox = (CheckBox) findViewById(R.id.setting_noti_show);
        // The saved state is applied before the listener is attached, so restoring the box on open
        // does not start or stop the service.
        mNotificationCheckbox.setChecked(app().prefs().get("noti_show", false));
        mNotificationCheckbox.setOnCheckedChangeListener(this);
        
        mNotificationCheckboxThumb = (CheckBox) findViewById(R.id.setting_noti_show_thumb);
        mNotificationCheckboxThumb.setChecked(app().prefs().get("noti_show_thumb", false));
        mNotificationCheckboxThumb.setOnCheckedChangeListener(this);

        
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		// Both boxes share this listener and are told apart by view id. The thumbnail box only
		// records its preference.
		switch (buttonView.getId()) {
		case R.id.setting_noti_show: {
			app().prefs().put("noti_show", isChecked);
			if (isChecked) {
				startService(new Intent(this, WidgetServiceNotification.class));
				openNotificationBar();
			} else {
				stopService(new Intent(this, WidgetServiceNotification.class));
			}
			break;
		}
		case R.id.setting_noti_show_thumb: {
			app().prefs().put("noti_show_thumb", isChecked);
			break;
		}
		default:
			break;
		}
	}

	
	private void openNotificationBar() {
        try {
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            // StatusBarManager is reached by reflection. Above JELLY_BEAN the method is
            // expandNotificationsPanel, otherwise expand, and it is invoked on the "statusbar"
            // system service.
            Method show = statusbarManager.getMethod(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ? "expandNotificationsPanel" : "expand");
            Object statusbar = getSystemService("statusbar");
            show.invoke(statusbar);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
}
