/*
 * Robolectric tests of smaller settings screens: the notification widget switches, and the version
 * screen with its app, station and camera upgrade offers. They also cover the notice, help and
 * policy web pages, the support mail, and manual camera install. Version tests fill the server's
 * firmware, station_fw and ipcams tables before opening the screen, and release() adds one
 * firmware row. Each test logs in, often joins a station with a grade, opens a settings row, and
 * checks what the screen shows, which intents it starts and what it saves.
 */
package com.teltevex.necon.setting;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.AppHost;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.ipcam.IPCamRegistManual0Activity;
import com.teltevex.necon.ipcam.IPCamRegistXcam0Activity;
import com.teltevex.necon.widget.WidgetServiceNotification;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CloudServer;

import static com.teltevex.necon.setting.SettingHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MiscSettingTest {

    @After
    public void tearDown() {
        forget();
    }

    @Test
    public void notificationWidgetOnOff() throws Exception {
        MainActivity main = login();
        settings(main);
        assertFalse(AppHost.screen(main).contains("Text2"));
        SettingNotificationWidget screen = open(main.findViewById(R.id.setting_item_notification_widget));
        ((CheckBox) screen.findViewById(R.id.setting_noti_show)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.setting_noti_show_thumb)).setChecked(true);
        // Both boxes are saved in preferences. Turning the first one on starts the widget service,
        // and turning it off stops it.
        assertNotNull(service(true, WidgetServiceNotification.class));
        assertTrue(screen.app().prefs().get("noti_show", false));
        assertTrue(screen.app().prefs().get("noti_show_thumb", false));
        ((CheckBox) screen.findViewById(R.id.setting_noti_show)).setChecked(false);
        assertNotNull(service(false, WidgetServiceNotification.class));
        assertFalse(screen.app().prefs().get("noti_show", true));
    }

    private static void release(String kind, String model, String version, String url) throws Exception {
        // kind and model_id select what the release applies to; url is left empty for app
        // releases.
        server().insert("firmware", CloudServer.rec("kind", kind, "model_id", model, "version", version, "url", url));
    }

    private static SettingVersionInfoActivity versions(MainActivity main) throws Exception {
        SettingVersionInfoActivity screen = open(main.findViewById(R.id.setting_item_cs_version));
        // Waits for the version data to load before any check.
        settle();
        return screen;
    }

    @Test
    public void versionInfoOffersStationAndCameraUpgrades() throws Exception {
        MainActivity main = login();
        station(main, "1", "");
        // Clears the firmware table so that only the releases added below count.
        server().table("firmware").clear();
        release("app", "", "2.0.1", "");
        release("mcu", "", "105", "http://127.0.0.1/fw/mcu105.bin");
        release("mcu", "", "110", "http://127.0.0.1/fw/mcu110.bin");
        release("zigbee", "", "20", "http://127.0.0.1/fw/zb20.bin");
        release("ipcam", "1", "1.2.10", "http://127.0.0.1/fw/cam1210.bin");
        server().insert("station_fw", CloudServer.rec("sid", sid, "present", "17.20.107"));
        server().insert("ipcams", CloudServer.rec("sid", sid, "model_id", "1", "type", "1", "present", "1.2.09",
                "ip", "127.0.0.1", "port", "1", "connect_id", "admin", "connect_pw", "pw"));
        settings(main);
        // The screen is opened only after the tables are filled, since it reads them on load.
        SettingVersionInfoActivity screen = versions(main);

        assertEquals("2.0.1", text(screen, R.id.setting_version_app_current));
        // The app release equals the current version, so the screen marks the app as the latest.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.setting_version_app_the_latest).getVisibility());
        assertEquals("17.20.107", text(screen, R.id.setting_version_station_current));
        // Of the two mcu releases, the higher one, 110, replaces the last part of the station's
        // present 17.20.107.
        assertEquals("17.20.110", text(screen, R.id.setting_version_station_latest_tv));
        // The camera's present 1.2.09 is behind release 1.2.10 for its model.
        assertEquals("1.2.10", text(screen, R.id.setting_version_cam_latest_tv));
        screen.findViewById(R.id.setting_version_station_latest_tv).performClick();
        // A leader (grade "1") is asked to confirm the station upgrade.
        assertEquals(screen.getString(R.string.necon_upgrade), message());
        ok();
        // Not connected to the station: the app connects to it first (nothing answers here).
        assertTrue(AppHost.waitFor(() -> screen.app().isConnected() || shadowOf(RuntimeEnvironment.getApplication())
                .getBroadcastIntents().stream().anyMatch(i -> ApplicationClass.ACTION_CONNECTED.equals(i.getAction())), 10000));
    }

    /** The app is newer only when a part is higher before any part is lower; only the leader upgrades. */
    @Test
    public void versionRules() throws Exception {
        MainActivity main = login();
        // A member (grade "2"), so the station upgrade at the end is refused.
        station(main, "2", "");
        server().table("firmware").clear();
        release("mcu", "", "110", "http://127.0.0.1/fw/mcu110.bin");
        server().insert("station_fw", CloudServer.rec("sid", sid, "present", "17.20.107"));
        settings(main);
        // Against the current 2.0.1, 1.9.9 is lower at the first part and 2.0.0 at the third,
        // while 2.0.1 is equal. 2.0.10 is newer because 10 > 1 by number rather than by text, and
        // 3.0.0 is newer at the first part.
        String[][] cases = {{"1.9.9", "latest"}, {"2.0.1", "latest"}, {"2.0.0", "latest"}, {"2.0.10", "newer"}, {"3.0.0", "newer"}};
        for (String[] c : cases) {
            // Only the app release is replaced each round; the mcu release stays.
            server().table("firmware").removeIf(r -> r.get("kind").equals("app"));
            release("app", "", c[0], "");
            SettingVersionInfoActivity screen = versions(main);
            assertEquals(c[0], c[1].equals("latest") ? View.VISIBLE : View.GONE,
                    screen.findViewById(R.id.setting_version_app_the_latest).getVisibility());
            if (c[1].equals("newer")) {
                screen.findViewById(R.id.setting_version_app_latest_tv).performClick();
                Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                // A newer app version sends the user to the store details page for this package
                // id.
                assertEquals("market://details?id=com.teltevex.htc", market.getDataString());
            }
            // Each round opens a fresh screen so it reads the new release.
            screen.finish();
        }
        SettingVersionInfoActivity screen = versions(main);
        screen.findViewById(R.id.setting_version_station_latest_tv).performClick();
        assertEquals(screen.getString(R.string.administrator_only), message());
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void webPagesAndMail() throws Exception {
        MainActivity main = login();
        settings(main);
        // Pages load from the test server's port with lang=en. Each row gives the settings row,
        // the expected path and the title resource.
        String base = "http://127.0.0.1:" + server().port() + "/";
        Object[][] rows = {{R.id.setting_item_cs_notice, "notice.php?lang=en", R.string.notice},
                {R.id.setting_item_cs_help, "faq.php?lang=en", R.string.help},
                {R.id.setting_item_cs_term, "policy/service.html?lang=en", R.string.term},
                {R.id.setting_item_cs_policy, "policy/privacy.html?lang=en", R.string.privacy_policy}};
        for (Object[] row : rows) {
            SettingWebViewActivity page = open(main.findViewById((Integer) row[0]));
            WebView web = (WebView) page.findViewById(R.id.setting_webview);
            assertEquals(base + row[1], shadowOf(web).getLastLoadedUrl());
            // The action bar title is the row's string resource.
            assertEquals(page.getString((Integer) row[2]), page.getActionBar().getTitle());
        }
        tap(main.findViewById(R.id.setting_item_cs_faq));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The mail row starts a chooser, which holds the mail intent as EXTRA_INTENT with the
        // support address as its first recipient.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void manualCameraInstall() throws Exception {
        MainActivity main = login();
        station(main, "1", "");
        settings(main);
        SettingManualIPCam screen = open(main.findViewById(R.id.setting_item_manually_install_ipcam));
        screen.findViewById(R.id.setting_manual_ipcam_helpcenter).performClick();
        // The help center button starts a dial intent.
        assertEquals(Intent.ACTION_DIAL, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        screen.findViewById(R.id.setting_manaul_ipcam_ok).performClick();
        // The OK button opens a model list. Position 0 leads to IPCamRegistManual0Activity, and
        // position 1 leads to IPCamRegistXcam0Activity with MODE set to MANUAL.
        ListView models = (ListView) dialog().findViewById(R.id.dialog_common_list);
        models.performItemClick(null, 0, 0);
        assertEquals(IPCamRegistManual0Activity.class.getName(), started().getComponent().getClassName());
        screen.findViewById(R.id.setting_manaul_ipcam_ok).performClick();
        models = (ListView) dialog().findViewById(R.id.dialog_common_list);
        models.performItemClick(null, 1, 1);
        Intent xcam = started();
        assertEquals(IPCamRegistXcam0Activity.class.getName(), xcam.getComponent().getClassName());
        assertEquals("MANUAL", xcam.getStringExtra("MODE"));
    }
}
