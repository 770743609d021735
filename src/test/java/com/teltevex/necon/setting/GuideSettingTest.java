/*
 * Robolectric tests of the station guide settings: the push switch and its saved value, security
 * mode with its GPS check and location map, the list of linked external speakers, and the speech
 * recognition settings reached from the home screen. Most tests start from guide(), which logs in
 * as leader of a station, opens settings and then the guide screen, and waits for it to settle.
 * Screens the app starts are picked up with next() or started(), launched by hand, and their
 * results handed back with result(). The checks read the app's preferences, the server's tables
 * and the shown dialogs.
 */
package com.teltevex.necon.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.teltevex.necon.AppHost;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.speechrecognition.STTActivity;
import com.teltevex.necon.speechrecognition.STTService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Map;

import standin.CloudServer;

import static com.teltevex.necon.setting.SettingHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuideSettingTest {

    @After
    public void tearDown() {
        forget();
    }

    /**
     * extraDevice is passed to station(). An empty string keeps the external device row hidden,
     * while aiSpeakers() passes two devices to have it shown.
     */
    private static SettingNeconGuideActivity guide(String extraDevice) throws Exception {
        MainActivity main = login();
        station(main, "1", extraDevice);
        settings(main);
        SettingNeconGuideActivity guide = open(main.findViewById(R.id.setting_item_necon_guide));
        settle();
        return guide;
    }

    @Test
    public void pushSwitch() throws Exception {
        SettingNeconGuideActivity guide = guide("");
        CheckBox push = (CheckBox) guide.findViewById(R.id.setting_necon_guide_push);
        // Push is on by default, and the external device row is GONE because guide("") gave no
        // devices.
        assertTrue(push.isChecked());
        assertEquals(View.GONE, guide.findViewById(R.id.setting_necon_guide_external_device).getVisibility());
        push.setChecked(false);
        // Unchecking asks first, and cancelling puts the check back. Only the second uncheck,
        // confirmed with OK, saves "off" to the station's guide row.
        dialog().findViewById(R.id.dialog_common_cancel).performClick();
        assertTrue(push.isChecked());
        push.setChecked(false);
        ok();
        settle();
        Map<String, String> saved = server().find("guide", "sid", sid);
        assertEquals("off", saved.get("push"));

        guide.finish();
        // A fresh screen reads the saved value back, so the switch now starts unchecked.
        guide = AppHost.launch(new Intent(guide, SettingNeconGuideActivity.class));
        settle();
        assertFalse(((CheckBox) guide.findViewById(R.id.setting_necon_guide_push)).isChecked());
    }

    @Test
    public void securityGuideAtTheStationsPlace() throws Exception {
        SettingNeconGuideActivity guide = guide("");
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager gps = shadowOf(lm);
        // With GPS off, turning security mode on raises an alert. Its negative button leaves the
        // switch off again, which can take up to two seconds.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        guide.findViewById(R.id.setting_necon_guide_security_mode).performClick();
        SettingNeconGuideSecuritySettingActivity screen = next();
        CheckBox on = (CheckBox) screen.findViewById(R.id.setting_necon_guide_security_mode);
        on.setChecked(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(AppHost.waitFor(() -> !on.isChecked(), 2000));
        // Dismissed so that later steps do not pick this alert up as their own.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        on.setChecked(true);
        // With GPS on, the same switch starts the map screen instead. Its intent is launched by
        // hand and kept so the map can be reopened later.
        Intent pick = started();
        SettingNeconGuideSecurityMapActivity map = AppHost.launch(pick);
        settle();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.5665);
        here.setLongitude(126.978);
        here.setTime(System.currentTimeMillis());
        // The simulated fix carries the current time and gets a one-second pause. Tapping the
        // address then saves the place for the station and finishes the map.
        gps.simulateLocation(here);
        AppHost.waitFor(() -> false, 1000);
        map.findViewById(R.id.led_weather_map_address).performClick();
        settle();
        assertTrue(map.isFinishing());
        Map<String, String> place = server().find("station_locations", "sid", sid);
        assertEquals(37.5665, Double.parseDouble(place.get("lat")), 1e-6);
        // Handing the map's result to the security screen turns the guide on for this sid and
        // stores the longitude as the string "126.978".
        result(screen, pick, map);
        assertTrue(screen.app().prefs().get("necon_guide_" + sid, false));
        assertEquals("126.978", pref("necon_longitude" + sid));

        // The map opens at the saved place next time.
        map = AppHost.launch(pick);
        settle();
        AppHost.waitFor(() -> false, 1000);
        map.findViewById(R.id.led_weather_map_address).performClick();
        settle();
        // The second map returns the saved latitude in its LATI extra without any new simulated
        // fix.
        assertEquals(37.5665, shadowOf(map).getResultIntent().getDoubleExtra("LATI", 0), 1e-6);

        screen.findViewById(R.id.setting_necon_guide_security_mode_effect_radio).performClick();
        ((CheckBox) screen.findViewById(R.id.setting_necon_guide_security_detection_maxvol)).setChecked(false);
        // The effect radio and the max volume box save straight to preferences: sound on, max
        // volume off.
        assertTrue(screen.app().prefs().get(SettingNeconGuideSecuritySettingActivity.PRE_SECURITY_MODE_ONOFF_SOUND, false));
        assertFalse(screen.app().prefs().get(SettingNeconGuideSecuritySettingActivity.PRE_SECURITY_DETECTION_MAX_VOL, true));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);   // with GPS off it still turns off
        on.setChecked(false);
        // Turning the mode off does not need GPS.
        assertFalse(screen.app().prefs().get("necon_guide_" + sid, true));
    }

    /** The outside devices screen listing the station's GiGA Genie and Clova. */
    private SettingNeconGuideExtraDeviceActivity aiSpeakers() throws Exception {
        SettingNeconGuideActivity guide = guide("genie_G1,clova_C1");
        // Points the necon.thirdparty.url property at the test server's port before the device
        // screen opens. The two extra_devices rows make the list show two entries.
        System.setProperty("necon.thirdparty.url", "http://127.0.0.1:" + server().port() + "/thirdparty/");
        server().insert("extra_devices", CloudServer.rec("sid", sid, "type", "genie", "device_id", "G1"));
        server().insert("extra_devices", CloudServer.rec("sid", sid, "type", "clova", "device_id", "C1"));
        guide.findViewById(R.id.setting_necon_guide_external_device).performClick();
        SettingNeconGuideExtraDeviceActivity screen = next();
        ListView list = (ListView) screen.findViewById(R.id.setting_necon_guide_external_device_list);
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 2, 5000));
        return screen;
    }

    @Test
    public void outsideAiSpeakers() throws Exception {
        SettingNeconGuideExtraDeviceActivity screen = aiSpeakers();
        ListView list = (ListView) screen.findViewById(R.id.setting_necon_guide_external_device_list);

        tap(screen.findViewById(R.id.setting_necon_guide_external_device_link));
        ((ListView) dialog().findViewById(R.id.dialog_common_list)).performItemClick(null, 2, 2);
        String clova = screen.getString(R.string.extra_device_clova);
        // In the link dialog, position 2 picks the second speaker, and the link preference stores
        // its display string rather than an id.
        assertEquals(clova, pref(SettingNeconGuideExtraDeviceActivity.KEY_EXTER_DEVICE_LINK + sid));

        list.performItemClick(null, 1, 1);
        assertEquals(screen.getString(R.string.extra_device_clova_register_delete), message());
        ok();
        // Deleting the speaker the link points at clears the link to an empty string before the
        // second confirmation appears.
        assertEquals("", pref(SettingNeconGuideExtraDeviceActivity.KEY_EXTER_DEVICE_LINK + sid));
        assertEquals(screen.getString(R.string.extra_device_clova_register_delete_ok), message());
        ok();
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 1, 5000));
        // No clova row is left on the server for this sid; rows of other stations are filtered
        // out.
        assertNull(server().findAll("extra_devices", "type", "clova").stream().filter(d -> d.get("sid").equals(sid)).findAny().orElse(null));
    }

    /** Deleting the speaker the link does not point at leaves the link as the user chose it. */
    @Test
    public void deletingTheOtherAiSpeakerKeepsTheLink() throws Exception {
        SettingNeconGuideExtraDeviceActivity screen = aiSpeakers();
        ListView list = (ListView) screen.findViewById(R.id.setting_necon_guide_external_device_list);

        tap(screen.findViewById(R.id.setting_necon_guide_external_device_link));
        ((ListView) dialog().findViewById(R.id.dialog_common_list)).performItemClick(null, 1, 1);
        list.performItemClick(null, 1, 1);   // Clova
        ok();
        assertEquals(screen.getString(R.string.extra_device_clova_register_delete_ok), message());
        ok();
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 1, 5000));
        // The link still names the first speaker.
        assertEquals(screen.getString(R.string.extra_device_giga_genie), pref(SettingNeconGuideExtraDeviceActivity.KEY_EXTER_DEVICE_LINK + sid));
    }

    /** In a debug build on a Korean phone, holding the home screen's speech icon opens the speech settings. */
    @Test
    public void speechSettingsAndHelp() throws Exception {
        // The Korean locale is set before login and DEBUG right after it, so both are in place
        // before the home screen builds its menu.
        RuntimeEnvironment.setQualifiers("ko");
        MainActivity main = login();
        ApplicationClass.DEBUG = true;
        station(main, "1", "");
        drawer(main, MainActivity.MENU_HOME);
        AppHost.waitFor(() -> false, 500);
        // The menu is rebuilt after the home page shows, with pauses, so the speech action view
        // exists before it is looked up.
        main.invalidateOptionsMenu();
        AppHost.waitFor(() -> false, 300);
        shadowOf(main).getOptionsMenu().findItem(R.id.menu_speech_recognition).getActionView()
                .findViewById(R.id.menu_speech).performLongClick();
        SettingNeconGuideSpeechRecognitionActivity screen = next();
        CheckBox on = (CheckBox) screen.findViewById(R.id.setting_necon_guide_speech_check_mode);
        on.setChecked(true);
        // The true/false argument pairs with turning the switch on and off. The start intent
        // carries ACTION_SERVICE_START set to true.
        assertTrue(service(true, STTService.class).getBooleanExtra("ACTION_SERVICE_START", false));
        on.setChecked(false);
        assertNotNull(service(false, STTService.class));

        // Each pair is the typed value and the saved value: 9 is stored as 7.0, 0.5 as 1.0, and
        // 3.5 is kept. The shake value is therefore held within 1.0 to 7.0.
        String[][] shakes = {{"9", "7.0"}, {"0.5", "1.0"}, {"3.5", "3.5"}};
        for (String[] s : shakes) {
            tap(screen.findViewById(R.id.setting_necon_guide_speech_Shake));
            ((EditText) dialog().findViewById(R.id.dialog_common_edittext)).setText(s[0]);
            ok();
            assertEquals(s[1], pref("PRE_SHKE_GRAVITY"));
        }
        screen.findViewById(R.id.setting_necon_guide_speech_test).performClick();
        Intent test = started();
        assertEquals(STTActivity.class.getName(), test.getComponent().getClassName());
        // The test button opens speech recognition in keyword mode.
        assertTrue(test.getBooleanExtra("KEYWORD", false));

        screen.findViewById(R.id.setting_necon_guide_speech_help).performClick();
        SettingNeconGuideSpeechHelpActivity help = next();
        String tv = ((TextView) help.findViewById(R.id.setting_necon_guide_speech_help_commend_tv)).getText().toString();
        // The help text must start with the quoted first command; the text itself serves as the
        // failure message.
        assertTrue(tv, tv.startsWith("\"네콘 텔레비젼 전원/틀어\""));
    }
}
