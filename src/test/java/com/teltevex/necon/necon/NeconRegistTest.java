/*
 * Tests the three ways of adding a station: through the station's own access point, manually with
 * a fixed address, and by a WPS search on the home network. Each runs against simulated stations,
 * the local server and a Wi-Fi environment set up through AppHost. Every flow starts from the
 * station list's add menu, which requests a registration activity for result; the test launches
 * that activity itself, steps through its ViewPager pages, and at the end hands its result code
 * back to MainActivity. Checks cover the setup frame the station receives, the page reached,
 * server records, and that timing out, going to the background or closing mid-flow neither crashes
 * nor keeps asking the server.
 */
package com.teltevex.necon.necon;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.teltevex.necon.AppHost;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.views.MDialogEditText;
import com.teltevex.necon.views.MDialogProgress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import standin.AccountApi;
import standin.CloudServer;
import standin.Station;
import standin.StationApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NeconRegistTest {
    private MainActivity main;
    /**
     * The registration request made by the add menu; finish delivers the result back under its
     * intent.
     */
    private ShadowActivity.IntentForResult started;

    @After
    public void stopStations() {
        AppHost.stopStations();
    }

    /** Logs in to a new account without stations and picks the flow from the add menu. */
    private Activity startFlow(String email, int flow) throws Exception {
        // A new account has no stations, so the list shows its add button.
        AccountApi.addAccount(AppHost.server(), email, "pw12", "Lee", "0102", "1990-01-01");
        main = (MainActivity) AppHost.login(email, "pw12");
        assertTrue(AppHost.waitForPhone(() -> main.findViewById(R.id.necon_btn_add) != null, 10000));
        main.findViewById(R.id.necon_btn_add).performClick();
        AppHost.tap(main, main.getString(flow));
        // Robolectric records the start without running it, so the test takes the intent and
        // launches the activity itself.
        started = shadowOf(main).getNextStartedActivityForResult();
        return AppHost.launch(started.intent);
    }

    /** Types the password into the dialog that asks for it and confirms. */
    private void password(Activity activity, String pw) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_edittext)).setText(pw);
        AppHost.tap(activity, "OK");
    }

    /** Taps Next on the finish page and hands the result to the station list; waits till it shows the station. */
    private void finish(Activity reg, int next, Station st) throws Exception {
        // Next must finish the activity; its result code is then handed to main as the system
        // would, and the list must show the station as NECON_ plus its sid.
        reg.findViewById(next).performClick();
        assertTrue(reg.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(reg).getResultCode(), null);
        assertTrue(AppHost.waitForPhone(() -> AppHost.screen(main).contains("NECON_" + st.sid), 10000));
    }

    /** The page of the registration steps that shows. */
    private static int page(Activity reg) {
        return ((ViewPager) reg.findViewById(R.id.necon_regist_auto_pager)).getCurrentItem();
    }

    /** The AP flow up to the home Wi-Fi's password, with the station st in range. */
    private Activity apFlowToPassword(String email, final Station st) throws Exception {
        // Puts two networks in range, the station's own named NECON_ plus sid and HomeAP, each
        // followed by its password.
        AppHost.air("NECON_" + st.sid, "12345678", "HomeAP", "homepw");
        final Activity reg = startFlow(email, R.string.add_new_necon_ap);
        reg.findViewById(R.id.necon_regist_ap_2_yes).performClick();
        assertTrue(AppHost.waitForPhone(() -> AppHost.screen(reg).contains("NECON_" + st.sid), 10000));
        AppHost.tap(reg, "NECON_" + st.sid);
        // Networks are listed with their signal in brackets; HomeAP shows at 90%.
        assertTrue(AppHost.waitForPhone(() -> AppHost.screen(reg).contains("HomeAP (90%)"), 10000));
        AppHost.tap(reg, "HomeAP (90%)");
        password(reg, "homepw");
        return reg;
    }

    /** The manual flow up to the station's own network, with the station st at 127.0.0.1:7001. */
    private Activity manualFlowToTheStation(String email, final Station st) throws Exception {
        AppHost.air("NECON_" + st.sid, "12345678", "HomeAP", "homepw");
        final Activity reg = startFlow(email, R.string.add_new_necon_manual);
        assertTrue(reg instanceof NeconRegistManual0Activity);
        assertTrue(AppHost.waitForPhone(() -> AppHost.screen(reg).contains("HomeAP (90%)"), 10000));
        AppHost.tap(reg, "HomeAP (90%)");
        password(reg, "homepw");
        assertTrue(AppHost.waitForPhone(() -> page(reg) == 1, 30000));
        assertEquals("127.0.0.1", ((EditText) reg.findViewById(R.id.necon_regist_manual_2_gateway)).getText().toString());
        ((EditText) reg.findViewById(R.id.necon_regist_manual_2_ip)).setText("127.0.0.1");
        ((EditText) reg.findViewById(R.id.necon_regist_manual_2_port)).setText("7001");
        reg.findViewById(R.id.necon_regist_manual_2_next).performClick();
        reg.findViewById(R.id.necon_regist_manual_3_yes).performClick();
        // The manual flow continues through the AP flow's page to pick the station's network.
        reg.findViewById(R.id.necon_regist_ap_2_yes).performClick();
        assertTrue(AppHost.waitForPhone(() -> AppHost.screen(reg).contains("NECON_" + st.sid), 10000));
        AppHost.tap(reg, "NECON_" + st.sid);
        return reg;
    }

    /**
     * The connecting page (index connecting) runs out while the server holds the first status
     * request (status 0, the station never registers); then the server answers. Returns how many
     * status requests the server got in all.
     */
    private static int timeOutWhileAsking(Activity reg, int connecting) throws Exception {
        final AtomicInteger asked = new AtomicInteger();
        final CountDownLatch answer = new CountDownLatch(1);
        // Counts each status request and holds it on the latch for up to 10 s, so the first reply
        // comes only after the page has timed out.
        AppHost.server().on("get_station_reg_status", f -> {
            asked.incrementAndGet();
            answer.await(10, TimeUnit.SECONDS);
            return CloudServer.json(CloudServer.obj("rcode", "0", "data", CloudServer.obj("status", "0")));
        });
        try {
            assertTrue(AppHost.waitForPhone(() -> page(reg) == connecting, 30000));
            // Runs the phone and then one virtual second of the main looper per round, for up to
            // 20 rounds, until the first request arrives.
            for (int i = 0; i < 20 && asked.get() == 0; i++) {
                AppHost.phone();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Thread.sleep(50);
            }
            assertEquals(1, asked.get());
            // 100 virtual seconds pass while the request is held, moving the wizard to the page
            // after connecting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
            assertEquals(connecting + 1, page(reg));
            // Releasing the held request now shows whether the late answer starts another request
            // or a progress dialog; both callers expect a count of 1.
            answer.countDown();
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Thread.sleep(50);
            }
            assertNull(AppHost.dialog(MDialogProgress.class));
            return asked.get();
        } finally {
            // Released again in finally so the server thread is not left waiting if an assertion
            // fails; the usual endpoints are restored for later tests.
            answer.countDown();
            AppHost.restoreEndpoints(StationApi.class);
        }
    }

    @Test
    public void apFlowSendsTheHomeWifiToTheStationAndWaitsTillItRegisters() throws Exception {
        final Station st = AppHost.station("A1B2C3D4", 7001);
        final Activity reg = apFlowToPassword("ap@x.com", st);
        // Page 6 is the AP flow's result page, which must show the green install result.
        assertTrue(AppHost.waitForPhone(() -> page(reg) == 6, 30000));
        assertTrue(AppHost.screen(reg).contains(reg.getString(R.string.necon_install_result_green)));
        // The station got @WIFI with the home network's SSID, its password and the user's uid, and
        // now knows HomeAP as its home network.
        assertTrue(st.received().contains("@WIFI,HomeAP,homepw," + main.app().prefs().get("uid") + ",06;"));
        assertEquals("HomeAP", st.homeSsid);
        finish(reg, R.id.necon_regist_ap_7_next, st);
    }

    @Test
    public void apFlowEndsOnTheErrorChoicesWhenTheStationNeverRegisters() throws Exception {
        final Station st = AppHost.station("A1B2C3D5", 7001);
        st.online = false;
        final Activity reg = apFlowToPassword("aptime@x.com", st);
        assertTrue(AppHost.waitForPhone(() -> page(reg) == 4, 10000));
        // Steps one virtual second at a time, up to 120, while page 4 (connecting) shows; the
        // wizard must leave it on its own.
        for (int i = 0; i < 120 && page(reg) == 4; i++) {
            AppHost.phone();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        // Page 5 offers the error choices, and no station_members record exists for the sid.
        assertEquals(5, page(reg));
        assertTrue(AppHost.server().findAll("station_members", "sid", st.sid).isEmpty());
    }

    @Test
    public void apFlowAsksNoMoreAfterTheConnectingPageTimesOut() throws Exception {
        final Station st = AppHost.station("A1B2C3D7", 7001);
        st.online = false;
        // The connecting page is index 4 in the AP flow and index 6 in the manual flow.
        assertEquals(1, timeOutWhileAsking(apFlowToPassword("apslow@x.com", st), 4));
    }

    @Test
    public void apFlowStationOfAnotherMakerRefusesTheWifi() throws Exception {
        Station st = new Station("A1B2C3D6", 4, AppHost.server());
        try {
            // The app is reset before the station starts listening on 7001.
            AppHost.fresh((ApplicationClass) RuntimeEnvironment.getApplication());
            st.listen(7001);
            apFlowToPassword("apbuyer@x.com", st);
            final String refused = main.getString(R.string.sensor_pairing_miss_match);
            assertTrue(AppHost.waitForPhone(() -> AppHost.dialog().contains(refused), 10000));
            // owner stays empty: the station took no owner from the refused setup.
            assertEquals("", st.owner);
        } finally {
            st.stop();
        }
    }

    @Test
    public void manualFlowGivesTheStationAFixedAddress() throws Exception {
        final Station st = AppHost.station("B1B2C3D4", 7001);
        final Activity reg = manualFlowToTheStation("manual@x.com", st);
        // Page 8 ends the manual flow on its result page.
        assertTrue(AppHost.waitForPhone(() -> page(reg) == 8, 30000));
        assertTrue(st.received().contains("@WIFIX,HomeAP,homepw," + main.app().prefs().get("uid")
                + ",06,7F000001,1B59,FF000000,7F000001,7F000001;"));
        finish(reg, R.id.necon_regist_ap_7_next, st);
    }

    @Test
    public void manualFlowFromAnotherWifiDoesNotAskForThePasswordAgain() throws Exception {
        AppHost.fresh((ApplicationClass) RuntimeEnvironment.getApplication());
        // Only HomeAP is in range; no station network is needed to reach the address page.
        AppHost.air("HomeAP", "homepw");
        final Activity reg = startFlow("manualother@x.com", R.string.add_new_necon_manual);
        assertTrue(AppHost.waitForPhone(() -> AppHost.screen(reg).contains("HomeAP (90%)"), 10000));
        // the phone is on another Wi-Fi network, which Android keeps as its sticky CONNECTIVITY_ACTION
        AppHost.joinWifi("OtherAP", "02:66:77:88:99:00");
        ConnectivityManager cm = main.app().wifi().getConnectivityManager();
        // A sticky broadcast stays available to receivers registered later, so the flow sees the
        // phone on OtherAP when it checks.
        main.app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)));
        AppHost.tap(reg, "HomeAP (90%)");
        password(reg, "homepw");
        // No second password dialog appears, and the flow still reaches the address page.
        assertNull(AppHost.dialog(MDialogEditText.class));
        assertTrue(AppHost.waitForPhone(() -> page(reg) == 1, 30000));
    }

    @Test
    public void manualFlowAsksNoMoreAfterTheConnectingPageTimesOut() throws Exception {
        final Station st = AppHost.station("B1B2C3D5", 7001);
        st.online = false;
        assertEquals(1, timeOutWhileAsking(manualFlowToTheStation("manualslow@x.com", st), 6));
    }

    /** Starts the WPS flow on the home network and waits till its search lists the station. */
    private Activity wpsFlowToTheList(String email, final Station st) throws Exception {
        // Makes the station answer the search on the home network, which the phone then joins.
        st.discovery();
        AppHost.joinWifi("HomeAP", "02:11:22:33:44:55");
        final Activity reg = startFlow(email, R.string.add_new_necon_wps);
        assertTrue(reg instanceof NeconRegistWPS0Activity);
        reg.findViewById(R.id.necon_regist_wps_1_next).performClick();
        reg.findViewById(R.id.necon_regist_wps_choice5).performClick();
        assertTrue(AppHost.waitForPhone(() -> AppHost.screen(reg).contains("NECON_" + st.sid), 10000));
        return reg;
    }

    @Test
    public void wpsFlowFindsTheStationOnTheHomeNetwork() throws Exception {
        final Station st = AppHost.station("C1B2C3D4", 7001);
        final Activity reg = wpsFlowToTheList("wps@x.com", st);
        AppHost.tap(reg, "NECON_" + st.sid);
        assertTrue(AppHost.waitForPhone(() -> page(reg) == 3, 20000));
        // The WPS flow sends @WIFI with an empty SSID and password and only the user's uid.
        assertTrue(st.received().contains("@WIFI,,," + main.app().prefs().get("uid") + ",06;"));
        finish(reg, R.id.necon_regist_wps_4_next, st);
    }

    @Test
    public void wpsFlowStillConnectsAfterTheAppWasInTheBackground() throws Exception {
        final Station st = AppHost.station("C1B2C3D5", 7001);
        final Activity reg = wpsFlowToTheList("wpsback@x.com", st);
        // The activity is sent to the background and brought back before the station is picked.
        AppHost.leaveAndReturn(reg);
        AppHost.tap(reg, "NECON_" + st.sid);
        assertTrue(AppHost.waitForPhone(() -> page(reg) == 3, 20000));
    }

    @Test
    public void wpsFlowTakenDownWhileSearchingDoesNotCrash() throws Exception {
        Activity reg = wpsFlowToTheList("wpsdown@x.com", AppHost.station("C1B2C3D6", 7001));
        AtomicReference<Throwable> died = new AtomicReference<Throwable>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // An uncaught exception on any thread while the activity is torn down is recorded instead
        // of ending the run.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> died.set(e));
        try {
            AppHost.takeDown(reg);
            AppHost.waitFor(() -> died.get() != null, 5000);   // the search ends 3 s after the last answer
            assertNull(died.get());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    @Test
    public void manualFlowClosedWhileItChecksTheJoinedWifiDoesNotCrash() throws Exception {
        AppHost.air("HomeAP", "homepw");
        final Activity reg = startFlow("manualclose@x.com", R.string.add_new_necon_manual);
        assertTrue(AppHost.waitForPhone(() -> AppHost.screen(reg).contains("HomeAP (90%)"), 10000));
        AppHost.tap(reg, "HomeAP (90%)");
        password(reg, "homepw");
        AppHost.phone();                                  // the phone joins HomeAP: the 5 s check is posted
        shadowOf(Looper.getMainLooper()).idle();
        reg.onBackPressed();                              // on the first page Back closes the wizard
        AppHost.takeDown(reg);
        // Six virtual seconds let the posted 5 s check run after the activity is gone; the test
        // passes if nothing throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }
}
