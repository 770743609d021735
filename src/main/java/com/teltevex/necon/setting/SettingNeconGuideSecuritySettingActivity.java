/*
 * Shows the security-mode settings for the current mSID and saves each option to app().prefs() as
 * soon as it changes. A checkbox turns the mode on or off, and radio groups and max-volume
 * checkboxes pick the sound used for on/off events and for detection events. Turning the mode on
 * checks the GPS provider first. If GPS is off, a dialog offers the location settings screen; if
 * it is on, the code opens SettingNeconGuideSecurityMapActivity. The place that activity returns
 * is saved, and a proximity alert is registered that broadcasts a package-scoped ".GUIDE" intent
 * carrying UID and SID. Turning the mode off clears the flag and removes that alert.
 */
package com.teltevex.necon.setting;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;

public class SettingNeconGuideSecuritySettingActivity extends AbstractActivity implements CompoundButton.OnCheckedChangeListener
{
    private Context mSelf;
    private CheckBox mSecurityMap;
    private RadioGroup mOnOffModeGroup;
    private CheckBox mOnOffModeMaxVol;
    private RadioGroup mDetectionGroup;
    private CheckBox mDetectionMaxVol;
    public static final int REQ_SECURITY_GPS = 0x00;
    /**
     * Base added to the parsed mSID tail to form the PendingIntent request code, so each device
     * gets its own alert.
     */
    public static final int PROXIMITY_ID=100000;
    /**
     * Read fresh from LocationManager on each toggle; the dialog handlers only overwrite it
     * afterwards.
     */
    protected boolean isGPSEnabled = false;
    public static final String PRE_SECURITY_MODE_ONOFF_SOUND = "PRE_SECURITY_MODE_ONOFF_SOUND";
    public static final String PRE_SECURITY_MODE_ONOFF_MAX_VOL = "PRE_SECURITY_MODE_ONOFF_MAX_VOL";
    public static final String PRE_SECURITY_DETECTION_SOUND = "PRE_SECURITY_DETECTION_SOUND";
    public static final String PRE_SECURITY_DETECTION_MAX_VOL = "PRE_SECURITY_DETECTION_MAX_VOL";

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_necon_guide_security_setting);
        setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActionBar().setTitle("보안모드 설정");
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setIcon(R.drawable.gnb_icon_settings_on);
        mSelf = this;
        mSecurityMap = (CheckBox) findViewById(R.id.setting_necon_guide_security_mode);
        // Mode state is stored per device under "necon_guide_" + mSID and defaults to off when
        // nothing is saved yet.
        mSecurityMap.setChecked(app().prefs().get("necon_guide_" + mSID, false));
        mSecurityMap.setOnCheckedChangeListener(this);
        mOnOffModeGroup = (RadioGroup) findViewById(R.id.setting_necon_guide_security_mode_sound_group);
        // A stored true selects the effect radio and false or missing selects the TTS radio. This
        // is applied before the group listener is attached, so loading the value does not write it
        // back.
        if (app().prefs().get(PRE_SECURITY_MODE_ONOFF_SOUND, false))
        {
            RadioButton button = (RadioButton) findViewById(R.id.setting_necon_guide_security_mode_effect_radio);
            button.setChecked(true);
        }
        else
        {
            RadioButton button = (RadioButton) findViewById(R.id.setting_necon_guide_security_mode_tts_radio);
            button.setChecked(true);
        }
        mOnOffModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id)
            {
                // Only the two known radio ids write a value; any other id leaves the stored
                // preference unchanged.
                if (id == R.id.setting_necon_guide_security_mode_effect_radio)
                {
                    app().prefs().put(PRE_SECURITY_MODE_ONOFF_SOUND, true);
                }
                else if (id == R.id.setting_necon_guide_security_mode_tts_radio)
                {
                    app().prefs().put(PRE_SECURITY_MODE_ONOFF_SOUND, false);

                }
            }
        });

        mOnOffModeMaxVol = (CheckBox) findViewById(R.id.setting_necon_guide_security_mode_maxvol);
        // Max volume defaults to true, unlike the sound choice, so a fresh install starts with the
        // box checked.
        boolean mode_onoff_maxvol=app().prefs().get(PRE_SECURITY_MODE_ONOFF_MAX_VOL, true);
        mOnOffModeMaxVol.setChecked(mode_onoff_maxvol);
        mOnOffModeMaxVol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                app().prefs().put(PRE_SECURITY_MODE_ONOFF_MAX_VOL, isChecked);
            }
        });

        mDetectionGroup = (RadioGroup) findViewById(R.id.setting_necon_guide_security_detection_sound_group);
        // Same load-then-listen pattern as the on/off group, under the detection key.
        if (app().prefs().get(PRE_SECURITY_DETECTION_SOUND, false))
        {
            RadioButton button = (RadioButton) findViewById(R.id.setting_necon_guide_security_detection_effect_radio);
            button.setChecked(true);
        }
        else
        {
            RadioButton button = (RadioButton) findViewById(R.id.setting_necon_guide_security_detection_tts_radio);
            button.setChecked(true);
        }
        mDetectionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id)
            {
                if (id == R.id.setting_necon_guide_security_detection_effect_radio)
                {
                    app().prefs().put(PRE_SECURITY_DETECTION_SOUND, true);
                }
                else if (id == R.id.setting_necon_guide_security_detection_tts_radio)
                {
                    app().prefs().put(PRE_SECURITY_DETECTION_SOUND, false);
                }
            }
        });

        mDetectionMaxVol = (CheckBox) findViewById(R.id.setting_necon_guide_security_detection_maxvol);
        boolean detection_maxvol=app().prefs().get(PRE_SECURITY_DETECTION_MAX_VOL, true);
        mDetectionMaxVol.setChecked(detection_maxvol);
        mDetectionMaxVol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                app().prefs().put(PRE_SECURITY_DETECTION_MAX_VOL, isChecked);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // There is no break, so the default branch is reached, and the super call still
                // runs after finish().
                this.finish();
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked)
    {
        // Only the mode checkbox has this activity as its listener, so the else branch is reached
        // when mSID is empty. In that case the box is forced back off and the user is told to
        // register first.
        if (compoundButton.getId() == R.id.setting_necon_guide_security_mode && !mSID.isEmpty())
        {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            MLog.d("isGPSEnabled : " + (isGPSEnabled ? String.valueOf(true) : null));
            if (!isGPSEnabled && isChecked)
            {
                // With GPS off, turning on shows the dialog, and both dialog buttons uncheck the box.
                showSettingsAlert(isChecked);
            }
            else if (isChecked)
            {
                Intent infoSet = new Intent(mSelf, SettingNeconGuideSecurityMapActivity.class);
                // The preference flag is not set here; it is written only when the map activity
                // returns RESULT_OK to onActivityResult.
                startActivityForResult(infoSet, REQ_SECURITY_GPS);
            }
            else
            {
                // Turning off clears the flag and removes the proximity alert.
                app().prefs().put("necon_guide_" + mSID, false);
                // Requires mSID to be longer than six characters with a hex tail; otherwise
                // substring or parsing throws. Example: "ABCDEF1A2B" gives "1A2B" = 6699, so id =
                // 106699.
                int id = PROXIMITY_ID + Integer.valueOf(mSID.substring(6), 16);
                Intent intent = new Intent(getPackageName() + ".GUIDE");
                intent.setPackage(getPackageName());
                intent.putExtra("UID", mUID);
                intent.putExtra("SID", mSID);
                // Action, package and request code match the intent built in onActivityResult.
                // Extras do not take part in PendingIntent matching, so this identifies the alert
                // registered there.
                PendingIntent pi = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                locationManager.removeProximityAlert(pi);
            }
        }
        else
        {
            CheckBox checkBox = (CheckBox) findViewById(R.id.setting_necon_guide_security_mode);
            // The listener is detached around setChecked(false) because the change would re-enter
            // this method with an empty mSID and loop back into this same branch.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(false);
            checkBox.setOnCheckedChangeListener(this);
            app().showAlert(this, R.string.alert, R.string.after_registering_the_necon);
        }
    }

    public void showSettingsAlert(boolean isChecked)
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("GPS 사용 ");
        alertDialog.setMessage("현재위치를 검색하기 위해서 GPS를 켜야합니다.\n\n설정에서 구글에 위치정보 제공 동의를 하거나, 위치 인식 방식을 높은 정확도로 설정해주시기 바랍니다.\n설정창으로 가시겠습니까?");
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Only opens the system location screen; the box is unchecked anyway, so the user
                // must toggle again after enabling GPS.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
                isGPSEnabled = true;
                // The listener is detached so unchecking does not run the turn-off branch of
                // onCheckedChanged. That branch would rewrite the flag and remove the proximity
                // alert.
                mSecurityMap.setOnCheckedChangeListener(null);
                mSecurityMap.setChecked(false);
                mSecurityMap.setOnCheckedChangeListener(SettingNeconGuideSecuritySettingActivity.this);
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Unlike the Settings button, this path does not leave the screen; it only closes
                // the dialog and resets the box and flag.
                dialog.cancel();
                mSecurityMap.setOnCheckedChangeListener(null);
                mSecurityMap.setChecked(false);
                mSecurityMap.setOnCheckedChangeListener(SettingNeconGuideSecuritySettingActivity.this);
                isGPSEnabled = false;
            }
        });
        alertDialog.show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        MLog.i("req:" + requestCode, "res:" + resultCode);
        // Any other request code skips straight to the super call.
        if (requestCode == REQ_SECURITY_GPS)
        {
            // Per-device request code derived from the hex tail of the SID
            int id = PROXIMITY_ID + Integer.valueOf(mSID.substring(6), 16);
            MLog.d("id:" + id);
            Intent intent = new Intent(getPackageName() + ".GUIDE");
            intent.setPackage(getPackageName());
            intent.putExtra("UID", mUID);
            intent.putExtra("SID", mSID);
            // The PendingIntent is built before the result branch because both the add path and
            // the remove path need the same instance identity.
            PendingIntent pi = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            if (resultCode == Activity.RESULT_OK)
            {
                // Extras LATI and LONG default to 0.0 if absent; NAME falls back to "Sample
                // Location".
                Bundle bundle = data.getExtras();
                double latit = bundle.getDouble("LATI");
                double longi = bundle.getDouble("LONG");
                String name = bundle.getString("NAME", "Sample Location");
                // Coordinates are stored as strings under keys suffixed with mSID, so each device
                // keeps its own location.
                app().prefs().put("necon_guide_" + mSID, true);
                app().prefs().put("necon_latitude" + mSID, String.valueOf(latit));
                app().prefs().put("necon_longitude" + mSID, String.valueOf(longi));
                app().prefs().put("necon_location_name" + mSID, name);
                MLog.i("\uB124\uCF58\uC704\uCE58:" + latit + ", " + longi, getPackageName() + ".GUIDE");
                // When neither location permission is granted, the method returns before calling
                // super. The preferences above stay saved, but no proximity alert is registered.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    return;
                }
                LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                // The radius is 50 metres, and an expiration of -1 keeps the alert until it is
                // removed.
                locationManager.addProximityAlert(latit, longi, 50, -1, pi);
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                // Cancelling the map leaves the box checked from the user's tap, so it is reset
                // silently here. The flag is cleared, and any alert for this request code is
                // removed.
                mSecurityMap.setOnCheckedChangeListener(null);
                mSecurityMap.setChecked(false);
                mSecurityMap.setOnCheckedChangeListener(this);
                app().prefs().put("necon_guide_" + mSID, false);
                LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                locationManager.removeProximityAlert(pi);
            }
        }
        // Runs for every request code except the permission-denied return above.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
