/*
 * Covers the station list and how the app connects to stations: TCP on tap, MQTT for a lone
 * station on the MQTT port, rename, information, delete with and without a reachable station, the
 * upgrade entry, connection failures, and keep-alive and reconnect. twoStations creates two
 * stations claimed by one new account, runs a hook before login and waits for the list;
 * failToConnect logs in to an account with one station and waits for the failure dialog.
 * stopStations shuts every station down after each test.
 */
package com.teltevex.necon.main;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.teltevex.necon.AppHost;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import standin.AccountApi;
import standin.CloudServer;
import standin.Station;
import standin.StationApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainNeconTest {
    private Station a, b;

    @After
    public void stopStations() {
        AppHost.stopStations();
    }

    /**
     * Stations a and b (on free TCP ports, their ids starting with n: a station keeps its first
     * account) of the account email; before the login, ready runs.
     */
    private MainActivity twoStations(String email, String n, Runnable ready) throws Exception {
        // Each test passes its own n, so station ids never repeat between tests.
        a = AppHost.station(n + "A0B0C1", 0);
        b = AppHost.station(n + "A0B0C2", 0);
        Map<String, String> acc = AccountApi.addAccount(AppHost.server(), email, "pw12", "Kim", "0101", "1990-01-01");
        // Both claims happen before login, so the list already contains both stations.
        a.claim(acc.get("id"));
        b.claim(acc.get("id"));
        // The hook runs after the claims and before login, so any server change it makes is in
        // place when the app first loads the list.
        ready.run();
        final MainActivity main = (MainActivity) AppHost.login(email, "pw12");
        // Polls for b's label, which confirms the list has loaded.
        assertTrue(AppHost.waitForPhone(() -> AppHost.screen(main).contains("NECON_" + b.sid), 10000));
        return main;
    }

    private MainActivity twoStations(String email, String n) throws Exception {
        return twoStations(email, n, () -> { });
    }

    /**
     * Logs in to the account email whose only station is st; returns once the app says it cannot
     * connect (its 10-s time-out).
     */
    private void failToConnect(String email, Station st) throws Exception {
        st.claim(AccountApi.addAccount(AppHost.server(), email, "pw12", "Kim", "0101", "1990-01-01").get("id"));
        AppHost.login(email, "pw12");
        // 20 s leaves room for the login plus the app's 10-second connection time-out.
        assertTrue(AppHost.waitForPhone(() -> AppHost.dialog().contains("Connection failed."), 20000));
    }

    @Test
    public void listThenTapConnectsBySocketAndOpensHome() throws Exception {
        final MainActivity main = twoStations("list@x.com", "01");
        // Both claimed stations are counted for the logged-in uid.
        assertEquals(2, main.app().neconManager().getNeconLength(main.app().prefs().get("uid")));
        assertTrue(AppHost.screen(main).contains("NECON_" + a.sid));

        AppHost.tap(main, "NECON_" + b.sid);
        assertTrue(AppHost.waitForPhone(() -> AppHost.shows(main, R.string.fragment_main_home), 10000));
        assertEquals(b.sid, main.app().prefs().get("latest_necon_sid"));
        // The tapped station receives the ENTER frame, and a receives nothing because only the
        // tapped station is connected.
        assertTrue(b.received().contains("@ENTER,0,6;"));
        assertTrue(a.received().isEmpty());
    }

    @Test
    public void onlyStationConnectsByItselfOverMqtt() throws Exception {
        Station st = AppHost.station("33A0B0C3", ApplicationClass.MQTT_PORT);
        MainActivity main = AppHost.connectStation("mqtt@x.com", "pw12", st);
        assertTrue(main.app().getIsMQTT());
        // The SESSION frame carries the first 36 characters of the udid, the length of a UUID
        // string.
        String udid = main.app().prefs().get("udid").substring(0, 36);
        assertTrue(st.received().contains("@SESSION," + udid + ";"));
    }

    @Test
    public void renameChangesTheNameOnTheServerAndInTheList() throws Exception {
        final MainActivity main = twoStations("rename@x.com", "02");
        AppHost.longPress(main, "NECON_" + a.sid);
        AppHost.tap(main, main.getString(R.string.rename));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_edittext)).setText("Living room");
        AppHost.tap(main, "OK");
        // The list shows the name with a no-break space (U+00A0), while the server keeps an
        // ordinary space.
        assertTrue(AppHost.waitForPhone(() -> AppHost.screen(main).contains("Living\u00A0room"), 10000));
        assertEquals("Living room", StationApi.station(AppHost.server(), a.sid).get("name"));
    }

    @Test
    public void informationShowsWhereTheStationIs() throws Exception {
        MainActivity main = twoStations("info@x.com", "03");
        AppHost.longPress(main, "NECON_" + b.sid);
        AppHost.tap(main, main.getString(R.string.information));
        assertTrue(AppHost.dialog().contains("ID : " + b.sid + "\nExternal IP : 127.0.0.1\nExternal PORT : " + b.port()));
    }

    @Test
    public void deleteTellsTheStationAndDropsItFromTheList() throws Exception {
        final MainActivity main = twoStations("delete@x.com", "04");
        AppHost.longPress(main, "NECON_" + a.sid);
        AppHost.tap(main, main.getString(R.string.delete_necon_station));
        AppHost.tap(main, "OK");
        assertTrue(AppHost.waitForPhone(() -> !AppHost.screen(main).contains("NECON_" + a.sid), 10000));
        assertTrue(a.received().contains("@STATIONDEL," + main.app().prefs().get("uid") + ";"));
        // The station clears its owner after STATIONDEL, and b stays listed.
        assertEquals("", a.owner);
        assertTrue(AppHost.screen(main).contains("NECON_" + b.sid));
    }

    @Test
    public void deleteFallsBackToTheServerWhenTheStationIsUnreachable() throws Exception {
        final MainActivity main = twoStations("delete2@x.com", "05");
        // Stopped before the delete, so the app cannot reach a and must remove its membership
        // through the server.
        a.stop();
        AppHost.longPress(main, "NECON_" + a.sid);
        AppHost.tap(main, main.getString(R.string.delete_necon_station));
        AppHost.tap(main, "OK");
        assertTrue(AppHost.waitForPhone(() -> !AppHost.screen(main).contains("NECON_" + a.sid), 10000));
        assertTrue(AppHost.server().findAll("station_members", "sid", a.sid).isEmpty());
    }

    @Test
    public void upgradeConnectsThenOpensVersionInfoOnce() throws Exception {
        final CloudServer server = AppHost.server();
        final MainActivity main = twoStations("upgrade@x.com", "06",
                () -> StationApi.station(server, a.sid).put("isupgrade", "1"));
        AppHost.longPress(main, "NECON_" + a.sid);
        AppHost.tap(main, main.getString(R.string.upgrade));
        // A one-element array lets the lambda store the intent it found for the checks after the
        // poll.
        final Intent[] next = new Intent[1];
        assertTrue(AppHost.waitForPhone(() -> (next[0] = AppHost.nextStarted()) != null, 10000));
        assertEquals(main.getString(R.string.activity_setting_Version_Info), next[0].getComponent().getClassName());
        // The upgrade entry connects to a first, shown by its ENTER frame.
        assertTrue(a.received().contains("@ENTER,0,6;"));

        // After the upgrade screen, tapping b still connects and opens home as usual.
        AppHost.tap(main, "NECON_" + b.sid);
        assertTrue(AppHost.waitForPhone(() -> AppHost.shows(main, R.string.fragment_main_home), 10000));
    }

    @Test
    public void connectFailureShowsAnAlert() throws Exception {
        Station st = AppHost.station("44A0B0C4", 0);
        // Stopped before login, so every connection attempt fails.
        st.stop();
        failToConnect("fail@x.com", st);
    }

    @Test
    public void mqttStationAnsweringAnotherSessionIsRefused() throws Exception {
        Station st = AppHost.station("55A0B0C5", ApplicationClass.MQTT_PORT);
        // The station answers SESSION with an id other than the app's, which the app must refuse.
        st.on("SESSION", args -> "00000000-0000-0000-0000-000000000000");
        failToConnect("wrong@x.com", st);
        // The first frame sent to the station is the SESSION request.
        assertTrue(st.received().get(0).startsWith("@SESSION,"));
    }

    @Test
    public void keepAliveWhenIdleAndReconnectWhenTheNetworkChanges() throws Exception {
        final Station st = AppHost.station("66A0B0C6", 0);
        AppHost.connectStation("alive@x.com", "pw12", st);
        // 61 s of idle virtual time triggers the keep-alive frame "@ENTER,1,6;".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(AppHost.waitForPhone(() -> st.received().contains("@ENTER,1,6;"), 5000));

        // Joining a Wi-Fi network makes the app reconnect, so the connect frame "@ENTER,0,6;"
        // arrives a second time.
        AppHost.joinWifi("HomeAP", "02:11:22:33:44:55");
        assertTrue(AppHost.waitForPhone(() -> Collections.frequency(st.received(), "@ENTER,0,6;") == 2, 10000));
    }
}
