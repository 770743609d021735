/*
 * Shows the lock switch and the change-PIN button, both set from whether lock_password is
 * non-empty. Turning the switch on opens SettingLockActivity in set mode, and turning it off
 * clears the stored PIN at once and disables the change button. The change button opens the same
 * screen in set mode under a separate request code. Only the switch-on request has its result
 * handled: SUCCESS enables the change button, and any other result unchecks the switch again.
 */
package com.teltevex.necon.setting;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.views.ComponentButtonStyle1;

/**
 * 잠금설정메뉴
 */
public class SettingLockMenuActivity extends AbstractActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Request codes that let onActivityResult tell which launch has returned.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final int REQ_LOCK = 0;
    @SuppressWarnings("FieldCanBeLocal")
    private final int REQ_CHANGE_PW = 1;

    private boolean mIsLock;
    private ComponentButtonStyle1 mChangePassword;
    private CheckBox mLockOnOff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_lock_menu);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getActionBar().setTitle(getString(R.string.password_lock));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setIcon(R.drawable.gnb_icon_settings_on);

        // An empty stored PIN means the lock is off; get must return a non-null string here, since
        // isEmpty is called on it.
        mIsLock = !app().prefs().get("lock_password").isEmpty();

        mLockOnOff = (CheckBox) findViewById(R.id.setting_lock_pw_on);
        // The checked state is set before the listener is attached, so restoring it here does not
        // start a set-mode launch.
        mLockOnOff.setChecked(mIsLock);
        mLockOnOff.setOnCheckedChangeListener(this);

        mChangePassword = (ComponentButtonStyle1) findViewById(R.id.setting_lock_pw_change);
        mChangePassword.setOnClickListener(this);
        mChangePassword.setEnabled(mIsLock);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int menuItemId = item.getItemId();
        if (menuItemId == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.setting_lock_pw_change:
                Intent intent = new Intent(getApplicationContext(), SettingLockActivity.class);
                intent.putExtra("MODE", SettingLockActivity.MODE_SET);
                startActivityForResult(intent, REQ_CHANGE_PW);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        switch (buttonView.getId()) {
            case R.id.setting_lock_pw_on:
                if (isChecked) {
                    Intent intent = new Intent(getApplicationContext(), SettingLockActivity.class);
                    intent.putExtra("MODE", SettingLockActivity.MODE_SET);
                    startActivityForResult(intent, REQ_LOCK);
                } else {
                    // Turning the lock off needs no PIN entry; the empty value is what onCreate
                    // later reads as unlocked.
                    app().prefs().put("lock_password", "");
                    mChangePassword.setEnabled(false);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_LOCK:
                // Compared with SettingLockActivity.SUCCESS, which is 0; any other code, including
                // FAIL from the cancel button, counts as failure.
                if (resultCode == SettingLockActivity.SUCCESS) {
                    mChangePassword.setEnabled(true);
                } else {

                    mChangePassword.setEnabled(false);

                    // 리스너를 잠시 해제하여 체크 해제 시 비밀번호 초기화가 실행되지 않도록 함
                    mLockOnOff.setOnCheckedChangeListener(null);
                    mLockOnOff.setChecked(false);
                    mLockOnOff.setOnCheckedChangeListener(this);
                }
                break;
        }
    }

}
