/*
 * Robolectric tests of the camera registration wizard, run against Station and Camera objects and
 * a server that record what the app sends them. The helpers chain the steps. cameraList or
 * fromSettings reaches the wizard, choose picks the menu rows and launches the started screen, and
 * joinHomeWifi puts the phone on the station's Wi-Fi. found feeds a LAN search result to a page,
 * and finish hands the result back to the list. main and started are fields set by earlier helpers
 * and read by later ones, so choose or fromSettings must run before finish.
 */
package com.teltevex.necon.ipcam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.AppHost;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.main.MainIPCamList;
import com.teltevex.necon.setting.SettingManualIPCam;
import com.teltevex.necon.drawer.DrawerItem;
import com.teltevex.necon.views.MDialogList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.AccountApi;
import standin.Camera;
import standin.Station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IPCamRegistTest {
    private final List<Camera> cams = new ArrayList<Camera>();
    private MainActivity main;
    /**
     * The wizard's start request, kept by choose and fromSettings so that finish can answer it.
     */
    private ShadowActivity.IntentForResult started;

    @After
    public void end() throws Exception {
        // Background work is finished first, then cameras and stations stop, and the debug flag a
        // test may have set is cleared.
        AppHost.finishBackgroundTasks();
        for (Camera c : cams) c.stop();
        AppHost.stopStations();
        ApplicationClass.DEBUG = false;
    }

    private Camera camera(String id, String model, boolean lan) throws Exception {
        Camera c = new Camera(id, model, "admin", "pw" + id);
        cams.add(c);
        // The camera is added to cams before it starts, so end() stops it even if starting throws;
        // lan picks startLan over start.
        return lan ? c.startLan() : c.start();
    }

    /** Logs in (connected to the station), opens the camera list from the drawer, waits for its cameras, taps "+". */
    private void cameraList(String email, Station st, int cameras) throws Exception {
        cameraList(email, st, cameras, false);
    }

    /** debug: the app is a debug build, which offers the camera models. */
    private void cameraList(String email, Station st, int cameras, boolean debug) throws Exception {
        AccountApi.addAccount(AppHost.server(), email, "pw", "Kim", "0101", "1990-01-01");
        main = AppHost.connectStation(email, "pw", st);
        // GPS is enabled on the shadow location manager before the list opens.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Android keeps the last connectivity change sticky
        main.app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ListView drawer = (ListView) main.findViewById(R.id.main_drawer_list);
        // Every drawer item whose index is the camera menu is clicked; there is no break, so a
        // duplicate entry would be clicked twice.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((DrawerItem) drawer.getAdapter().getItem(i)).getIndex() == MainActivity.MENU_NECONCAM) {
                drawer.performItemClick(drawer.getChildAt(i), i, i);
            }
        }
        assertTrue(AppHost.waitFor(() -> main.getSupportFragmentManager()
                .findFragmentById(R.id.main_fragment_container) instanceof MainIPCamList, 5000));
        // With no cameras the list is ready once its add button shows; otherwise once the grid
        // adapter holds exactly the expected count.
        assertTrue(AppHost.waitFor(() -> cameras == 0 ? main.findViewById(R.id.ipcam_btn_add) != null
                : ((GridView) main.findViewById(R.id.ipcam_list_gridview)).getAdapter().getCount() == cameras, 10000));
        // The flag is set only after login and the list load, so it affects only the add flow that
        // follows.
        ApplicationClass.DEBUG = debug;
        shadowOf(main).clickMenuItem(R.id.ipcam_add_new_ipcam);
    }

    /** Chooses the rows of the menus that show, then opens the screen they start. */
    private Activity choose(String... rows) throws Exception {
        // Each row is picked in the dialog list shown at that moment, so rows must be given in
        // menu order; the started request is kept in started.
        for (String row : rows) AppHost.choose(AppHost.dialog(MDialogList.class), row);
        started = shadowOf(main).getNextStartedActivityForResult();
        return AppHost.launch(started.intent);
    }

    private static int page(Activity reg) {
        // Index of the wizard's current page, 0 for the first.
        return ((ViewPager) reg.findViewById(R.id.necon_regist_auto_pager)).getCurrentItem();
    }

    /** Taps the Wi-Fi network, types its password; the phone joins it on the station's router. */
    private void joinHomeWifi(Activity reg, Station st) throws Exception {
        assertTrue(AppHost.waitFor(() -> AppHost.screen(reg).contains("HomeAP (90%)"), 5000));
        // The row shows the network with its signal as a percentage.
        AppHost.tap(reg, "HomeAP (90%)");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_edittext)).setText("homepw");
        AppHost.tap(reg, "OK");
        // The regex puts a colon after each pair of characters except the last, so AABBCC becomes
        // AA:BB:CC.
        AppHost.joinWifi("HomeAP", st.routerMac.replaceAll("(..)(?!$)", "$1:"));
        WifiManager wm = main.app().wifi().getWIFIManager();
        WifiInfo info = wm.getConnectionInfo();
        // The shadow Wi-Fi connection is given the loopback address, so the app's network searches
        // run on this host.
        info.setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wm).setConnectionInfo(info);
        // the camera list searches the new network too; its search (port 6799) ends 2 s after the last answer
        shadowOf(Looper.getMainLooper()).idle();
        // Idling the main looper runs the work the join posted; the 2.5 s sleep outlasts the
        // list's search, which ends 2 s after its last answer.
        Thread.sleep(2500);
    }

    /**
     * The LAN search finds nothing on this host (see Camera); the page gets the camera as the
     * search would report it.
     */
    private static void found(Activity reg, Fragment page, Camera cam) throws Exception {
        // The wizard first reports that its search found nothing; the dialog is dismissed with OK.
        assertTrue(AppHost.waitFor(() -> AppHost.dialog().contains(reg.getString(R.string.camera_no_search)), 10000));
        AppHost.tap(reg, "OK");
        // The page is driven through its finder callbacks in order, start, one find, then finish;
        // its row then reads as address, a dash and the camera id.
        IPCamFinder.INeconCamFinder search = (IPCamFinder.INeconCamFinder) page;
        search.neconCamFindStart();
        search.neconCamFind("127.0.0.1", cam.id);
        search.neconCamFindFinish();
        assertTrue(AppHost.waitFor(() -> AppHost.screen(reg).contains("127.0.0.1 - " + cam.id), 5000));
    }

    /** Opens Settings > manual camera install, confirms and picks the model; returns the wizard. */
    private Activity fromSettings(String email, Station st, int model) throws Exception {
        AccountApi.addAccount(AppHost.server(), email, "pw", "Kim", "0101", "1990-01-01");
        main = AppHost.connectStation(email, "pw", st);
        main.displayView(MainActivity.MENU_SETTING);
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.setting_item_manually_install_ipcam) != null, 5000));
        View item = main.findViewById(R.id.setting_item_manually_install_ipcam);
        long t = SystemClock.uptimeMillis();
        // A down and then an up 50 ms later are dispatched to the settings item instead of calling
        // performClick.
        item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        item.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // A one-element array lets the lambda keep the intent it polled; other started intents are
        // dropped until one is for SettingManualIPCam.
        Intent[] next = new Intent[1];
        assertTrue(AppHost.waitFor(() -> (next[0] = AppHost.nextStarted()) != null
                && next[0].getComponent().getClassName().equals(SettingManualIPCam.class.getName()), 5000));
        Activity manual = AppHost.launch(next[0]);
        manual.findViewById(R.id.setting_manaul_ipcam_ok).performClick();
        // model is a string resource id, and its text picks the model row.
        AppHost.choose(AppHost.dialog(MDialogList.class), main.getString(model));
        started = shadowOf(manual).getNextStartedActivityForResult();
        return AppHost.launch(started.intent);
    }

    /** Fills the set-info page (ports of the router, forwarded to the camera) and checks it. */
    private static void setInfo(Activity reg, int page) throws Exception {
        assertTrue(AppHost.waitFor(() -> page(reg) == page, 10000));
        // The field order matches values: address, web port 80, RTSP port 554, media port 38401.
        int[] ids = {R.id.ipcam_regist_manual_2_ip, R.id.ipcam_regist_manual_2_port_web,
                R.id.ipcam_regist_manual_2_port_rtsp, R.id.ipcam_regist_manual_2_port_media};
        String[] values = {"127.0.0.1", "80", "554", "38401"};
        for (int i = 0; i < ids.length; i++) ((EditText) reg.findViewById(ids[i])).setText(values[i]);
        reg.findViewById(R.id.ipcam_regist_manual_2_next).performClick();
        // The confirmation page must echo the typed address before Yes is tapped.
        assertTrue(AppHost.screen(reg).contains(reg.getString(R.string.necon_manual_install_ip_address) + " : 127.0.0.1"));
        reg.findViewById(R.id.ipcam_regist_manual_3_yes).performClick();
    }

    /** The LAN flow (its first page shows the text, if not 0) up to its finish page (page 3), with a camera on the network. */
    private Activity lanToFinish(String email, Station st, Camera cam, int flow, int text) throws Exception {
        // The camera goes online on the server, and AppHost.air puts HomeAP on the air with its
        // password.
        cam.online(AppHost.server());
        AppHost.air("HomeAP", "homepw");
        cameraList(email, st, 0);
        Activity reg = choose(main.getString(flow));
        // A text of 0 skips the check of the first page's text.
        assertTrue(text == 0 || AppHost.screen(reg).contains(reg.getString(text)));
        reg.findViewById(R.id.ipcam_regist_start_1_next).performClick();
        joinHomeWifi(reg, st);
        // Fragment 2 of the LAN wizard is the page that receives the search result.
        found(reg, ((IPCamRegist) reg).mFragments.get(2), cam);
        AppHost.tap(reg, "127.0.0.1 - " + cam.id);
        assertTrue(AppHost.waitFor(() -> page(reg) == 3, 10000));
        // The UPnP request sets each port field to 1 and carries the camera's login admin and its
        // password.
        assertTrue(cam.requests.contains("/cgi-bin/set_upnp.cgi?user=admin&pwd=pw" + cam.id + "&upnp_enable=1"
                + "&upnp_web_port=1&upnp_video_port=1&upnp_rtsp_port=1"));
        return reg;
    }

    /** The EveryXcam flow of a debug build (it offers the models) up to the Smart-WiFi page. */
    private Activity xcamToSmartWifi(String email, Station st) throws Exception {
        AppHost.air("HomeAP", "homepw");
        cameraList(email, st, 0, true);
        // The model row comes first and then the auto flow; only the debug build offers the model
        // menu.
        Activity reg = choose(main.getString(R.string.everyxcam), main.getString(R.string.add_new_necon_cam_auto));
        reg.findViewById(R.id.ipcam_regist_xcam_1_start_next).performClick();
        joinHomeWifi(reg, st);
        assertTrue(AppHost.waitFor(() -> page(reg) == 2, 10000));
        // Next on page 2 starts the Smart-WiFi search, which later tests find on page 3.
        reg.findViewById(R.id.ipcam_regist_xcam_3_0_next).performClick();
        return reg;
    }

    /** Taps Next on the finish page, hands the result to the list; waits till the list shows the camera. */
    private void finish(Activity reg, int next, String camId) throws Exception {
        reg.findViewById(next).performClick();
        assertTrue(reg.isFinishing());
        // The list gets the wizard's result code with no data, through the request kept in
        // started.
        shadowOf(main).receiveResult(started.intent, shadowOf(reg).getResultCode(), null);
        // The list then refreshes and must show the camera id.
        assertTrue(AppHost.waitFor(() -> AppHost.screen(main).contains(camId), 10000));
    }

    @Test
    public void lanFlowFindsTheCameraAndForwardsItsPortsThroughTheStation() throws Exception {
        Station st = AppHost.station("C9A0B0C1", 7001);
        Camera cam = camera("NC09A1", "1", true);
        // With UPnP off on the camera, the ports are forwarded through the station, which must
        // receive a CAMPORT frame.
        cam.routerUpnp = false;
        Activity reg = lanToFinish("lan@x.com", st, cam, R.string.add_new_necon_cam_auto, 0);
        assertTrue(AppHost.waitFor(() -> main.getString(R.string.neconcam_regist_complete).equals(AppHost.toast()), 10000));
        assertTrue(st.received().contains("@CAMPORT,7F000001;"));
        Map<String, String> rec = AppHost.server().find("ipcams", "ipcam_id", "NC09A1");
        // the forwarded web port reaches the camera
        assertEquals("ok", http("http://127.0.0.1:" + rec.get("port") + "/cgi-bin/reboot.cgi"));
        assertEquals(reg.getString(R.string.neconcam_regist_complete),
                ((TextView) reg.findViewById(R.id.ipcam_regist_lan_4_finish_text)).getText().toString());
        finish(reg, R.id.ipcam_regist_lan_4_finish_next, "NC09A1");
    }

    @Test
    public void wpsFlowRegistersACameraWhoseRouterMapsItsPortsItself() throws Exception {
        Station st = AppHost.station("C9A0B0C2", 7001);
        Camera cam = camera("NC09A2", "1", true);
        Activity reg = lanToFinish("wps@x.com", st, cam, R.string.add_new_necon_cam_wps, R.string.ipcam_regist_wps_desc);
        // The saved port is the camera's own HTTP port, and the station receives no CAMPORT frame.
        assertEquals(String.valueOf(cam.httpPort()), AppHost.server().find("ipcams", "ipcam_id", "NC09A2").get("port"));
        assertTrue(st.received().stream().noneMatch(f -> f.startsWith("@CAMPORT")));
        finish(reg, R.id.ipcam_regist_lan_4_finish_next, "NC09A2");
    }

    @Test
    public void portForwardingRefusedByTheRouterLeavesTheCameraLocalOnly() throws Exception {
        Station st = AppHost.station("C9A0B0C3", 7001);
        // The station's router and the camera both refuse UPnP, so registration ends with port 0
        // in the server row.
        st.router.upnp = false;
        Camera cam = camera("NC09A3", "1", true);
        cam.routerUpnp = false;
        lanToFinish("fwd@x.com", st, cam, R.string.add_new_necon_cam_auto, 0);
        // String.valueOf turns a missing toast into the text null, so startsWith is never called
        // on null.
        assertTrue(AppHost.waitFor(() -> String.valueOf(AppHost.toast()).startsWith("포트포워딩을 실패"), 10000));
        assertEquals("0", AppHost.server().find("ipcams", "ipcam_id", "NC09A3").get("port"));
    }

    @Test
    public void manualNeconCamFromSettingsGetsTheRoutersPortsAndAFixedAddress() throws Exception {
        Station st = AppHost.station("C9A0B0C4", 7001);
        Camera cam = camera("NC09A4", "1", true).online(AppHost.server());
        AppHost.air("HomeAP", "homepw");
        Activity reg = fromSettings("manual@x.com", st, R.string.neconcam);
        joinHomeWifi(reg, st);
        // Set-info is page 1 of this wizard, and the LAN search page is fragment 4.
        setInfo(reg, 1);
        reg.findViewById(R.id.ipcam_regist_start_1_next).performClick();
        found(reg, ((IPCamRegist) reg).mFragments.get(4), cam);
        AppHost.tap(reg, "NeconCam : 127.0.0.1 - NC09A4");
        // Registration reboots the camera once, by the time page 5 shows.
        assertTrue(AppHost.waitFor(() -> page(reg) == 5 && cam.reboots == 1, 10000));
        // The camera's upnp value is 0 followed by the web, media and RTSP ports typed in setInfo:
        // 80, 38401 and 554.
        assertEquals("0:80:38401:554", cam.upnp);
        // The fixed address given to the camera, with its mask, gateway and DNS.
        assertEquals("127.0.0.1/255.0.0.0 gw 127.0.0.1 dns 127.0.0.1", cam.staticIp);
        assertTrue(AppHost.screen(reg).contains(reg.getString(R.string.cam_manual_install_finish)));
        assertEquals("80", AppHost.server().find("ipcams", "ipcam_id", "NC09A4").get("port"));
        reg.findViewById(R.id.ipcam_regist_lan_4_finish_next).performClick();
        assertTrue(reg.isFinishing());
    }

    @Test
    public void everyXcamAutoSendsTheWifiBySmartWifiAndRegistersTheCamera() throws Exception {
        Station st = AppHost.station("C9A0B0C5", 7001);
        Camera cam = camera("XC09A5", "2", true).setup(AppHost.server());
        Activity reg = xcamToSmartWifi("xcam@x.com", st);
        // the camera hears the Wi-Fi, calls the phone back and joins that network
        assertTrue(AppHost.waitFor(() -> page(reg) == 4, 20000));
        assertEquals("HomeAP/homepw", cam.wifiSsid + "/" + cam.wifiPass);
        found(reg, ((IPCamRegist) reg).mFragments.get(4), cam);
        // Rows in this flow start with two spaces.
        AppHost.tap(reg, "  127.0.0.1 - XC09A5");
        assertTrue(AppHost.waitFor(() -> page(reg) == 5, 10000));
        assertTrue(cam.requests.contains("/cgi-bin/set_upnp.cgi?upnp_enable=1&upnp_web_port=1&upnp_video_port=1&upnp_rtsp_port=1"));
        // A preset with the model's name is stored under the key camera id/1, and the row saves
        // model 2.
        assertEquals("EveryXcam", AppHost.server().find("ipcam_presets", "key", "XC09A5/1").get("name"));
        assertEquals("2", AppHost.server().find("ipcams", "ipcam_id", "XC09A5").get("model_id"));
        // back from the finish page (no port forwarding was needed, so nothing listens for it)
        reg.onBackPressed();
        // Back from the finish page returns to page 4.
        assertEquals(4, page(reg));
    }

    @Test
    public void smartWifiThatNoCameraHearsTimesOutAndOffersARetry() throws Exception {
        Activity reg = xcamToSmartWifi("nocam@x.com", AppHost.station("C9A0B0C6", 7001));
        // With no camera calling back, the search gives up within 30 s, shows the not-found text
        // and turns Next into Retry on page 3.
        assertTrue(AppHost.waitFor(() -> AppHost.screen(reg).contains(reg.getString(R.string.can_not_find_a_camera)), 30000));
        assertEquals(reg.getString(R.string.retry), ((Button) reg.findViewById(R.id.ipcam_regist_xcam_4_0_next)).getText().toString());
        assertEquals(3, page(reg));
    }

    @Test
    public void smartWifiHangsUpOnASilentCameraAndOffersARetryWhenTheWifiIsGone() throws Exception {
        Activity reg = xcamToSmartWifi("silent@x.com", AppHost.station("C9A0B0CA", 7001));
        // a camera calls the phone back but says nothing; it gives up by itself after 10 s
        Socket[] silent = new Socket[1];
        assertTrue(AppHost.waitFor(() -> {
            try {
                // The test connects to the port the phone listens on for a camera call-back, 5765,
                // and then stays silent.
                silent[0] = new Socket("127.0.0.1", 5765);
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        }, 5000));
        AtomicBoolean gaveUp = new AtomicBoolean();
        // A daemon timer closes the socket after 10 s and sets gaveUp, so the test cannot hang if
        // the phone never hangs up.
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                gaveUp.set(true);
                try {
                    silent[0].close();
                } catch (java.io.IOException e) {
                }
            }
        }, 10000);
        Thread.sleep(1000);
        // Wi-Fi is shown as disconnected before Next, so the new search cannot start.
        shadowOf(main.app().wifi().getConnectivityManager()).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // Next searches again: the phone hangs up on the silent camera, and the new search can't start without Wi-Fi
        reg.findViewById(R.id.ipcam_regist_xcam_4_0_next).performClick();
        // gaveUp still false while read returns -1 means the phone closed the connection itself,
        // before the timer did.
        assertFalse(gaveUp.get());
        assertEquals(-1, silent[0].getInputStream().read());
        assertEquals(reg.getString(R.string.retry), ((Button) reg.findViewById(R.id.ipcam_regist_xcam_4_0_next)).getText().toString());
        assertTrue(AppHost.screen(reg).contains(reg.getString(R.string.can_not_find_a_camera)));
    }

    @Test
    public void closingTheWizardDuringSmartWifiStopsTheSearch() throws Exception {
        Activity reg = xcamToSmartWifi("close@x.com", AppHost.station("C9A0B0CB", 7001));
        assertEquals(3, page(reg));
        // A condition that never holds turns the wait into a plain 1 s pause.
        AppHost.waitFor(() -> false, 1000);      // the search runs a while
        shadowOf(reg).clickMenuItem(android.R.id.home);
        assertTrue(reg.isFinishing());
        AppHost.takeDown(reg);   // as Android does with the finished screen
        // the search's ticks would now run on the closed page
        AppHost.waitFor(() -> false, 3000);
    }

    /**
     * The Wi-Fi page moves on 5 s after the phone joins; the user goes back before that. Returns
     * the page shown once those 5 s are over.
     */
    private int backBeforeTheWifiPageMovesOn(Activity reg, int start, Station st) throws Exception {
        // start is the Next button of the first page; after the phone joins, the LAN Back button
        // is tapped.
        reg.findViewById(start).performClick();
        joinHomeWifi(reg, st);
        reg.findViewById(R.id.ipcam_regist_lan_2_back).performClick();
        // 6 s outlasts the 5 s after which the Wi-Fi page would move on.
        AppHost.waitFor(() -> false, 6000);
        return page(reg);
    }

    @Test
    public void backFromTheLanWifiPageBeforeItMovesOnStaysBack() throws Exception {
        Station st = AppHost.station("C9A0B0CD", 7001);
        AppHost.air("HomeAP", "homepw");
        cameraList("lanback@x.com", st, 0);
        Activity reg = choose(main.getString(R.string.add_new_necon_cam_auto));
        // Still on page 0, so the delayed move was cancelled.
        assertEquals(0, backBeforeTheWifiPageMovesOn(reg, R.id.ipcam_regist_start_1_next, st));
    }

    @Test
    public void backFromTheXcamWifiPageBeforeItMovesOnStaysBack() throws Exception {
        Station st = AppHost.station("C9A0B0CE", 7001);
        AppHost.air("HomeAP", "homepw");
        cameraList("xback@x.com", st, 0, true);
        Activity reg = choose(main.getString(R.string.everyxcam), main.getString(R.string.add_new_necon_cam_auto));
        assertEquals(0, backBeforeTheWifiPageMovesOn(reg, R.id.ipcam_regist_xcam_1_start_next, st));
    }

    @Test
    public void backKeyOnTheSmartWifiPageStopsTheSearch() throws Exception {
        Activity reg = xcamToSmartWifi("back@x.com", AppHost.station("C9A0B0CC", 7001));
        AppHost.waitFor(() -> false, 1000);      // the search runs a while
        reg.onBackPressed();
        // Back from the search page returns to page 2.
        assertEquals(2, page(reg));
        // the phone no longer listens for a camera to call back
        try (Socket s = new Socket("127.0.0.1", 5765)) {
            fail("the Smart WiFi search still listens after Back");
        } catch (ConnectException e) {
        }
    }

    @Test
    public void manualEveryXcamFromSettingsReadsItsSettingsFromTheQrCode() throws Exception {
        Station st = AppHost.station("C9A0B0C7", 7001);
        Camera cam = camera("XC09A7", "2", true);
        AppHost.air("HomeAP", "homepw");
        Activity reg = fromSettings("xmanual@x.com", st, R.string.everyxcam);
        reg.findViewById(R.id.ipcam_regist_xcam_1_start_next).performClick();
        joinHomeWifi(reg, st);
        setInfo(reg, 2);
        assertTrue(AppHost.waitFor(() -> page(reg) == 4, 5000));
        // The QR-code choice on page 4 leads to page 5 and on; each Next after it advances one
        // step.
        reg.findViewById(R.id.ipcam_regist_xcam_3_0_qrcode).performClick();
        AppHost.waitFor(() -> page(reg) == 5, 2000);
        reg.findViewById(R.id.ipcam_regist_xcam_4_1_next).performClick();
        reg.findViewById(R.id.ipcam_regist_xcam_4_2_next).performClick();
        android.graphics.Bitmap qr = ((android.graphics.drawable.BitmapDrawable) ((ImageView)
                reg.findViewById(R.id.ipcam_regist_xcam_qrcode_img)).getDrawable()).getBitmap();
        // The QR bitmap is copied row by row into an ARGB int array for the camera to read.
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        cam.readQr(AppHost.server(), px, qr.getWidth(), qr.getHeight());
        // From the code alone the camera takes the Wi-Fi name and password and the fixed address.
        assertEquals("HomeAP/homepw 127.0.0.1/255.0.0.0 gw 127.0.0.1 dns 127.0.0.1", cam.wifiSsid + "/" + cam.wifiPass + " " + cam.staticIp);
        reg.findViewById(R.id.ipcam_regist_xcam_4_3_next).performClick();
        // In this flow the search page is fragment 6 and the finish page is page 7.
        found(reg, ((IPCamRegist) reg).mFragments.get(6), cam);
        AppHost.tap(reg, "  127.0.0.1 - XC09A7");
        assertTrue(AppHost.waitFor(() -> page(reg) == 7 && cam.reboots == 1, 10000));
        assertEquals("0:80:38401:554", cam.upnp);
        assertTrue(AppHost.screen(reg).contains(reg.getString(R.string.cam_manual_install_finish)));
    }

    @Test
    public void ezcamFlowOfADebugBuildJoinsTheWifiTheCameraIsToUse() throws Exception {
        Station st = AppHost.station("C9A0B0C8", 7001);
        AppHost.air("HomeAP", "homepw");
        cameraList("ezcam@x.com", st, 0, true);
        // The debug build lists this model; its wizard is a separate activity whose mode is AUTO.
        Activity reg = choose("ezvizCam", main.getString(R.string.add_new_necon_cam_auto));
        assertEquals("AUTO", ((IPCamRegistEzcam0Activity) reg).getCurrentMode());
        reg.findViewById(R.id.ipcam_regist_ezcam_1_start_next).performClick();
        reg.findViewById(R.id.ipcam_regist_ezlan_2_referesh).performClick();
        joinHomeWifi(reg, st);
        // The SSID is accepted with or without surrounding quotes.
        assertTrue(AppHost.waitFor(() -> "\"HomeAP\"".equals(main.app().wifi().getSSID())
                || "HomeAP".equals(main.app().wifi().getSSID()), 5000));
        // The wizard keeps the network and password the user typed.
        assertEquals("HomeAP/homepw", ((IPCamRegistEzcam0Activity) reg).getRouterSSID() + "/" + ((IPCamRegistEzcam0Activity) reg).getRouterPW());
        assertEquals(1, page(reg));
    }

    @Test
    public void aStationWithSixCamerasTakesNoMore() throws Exception {
        Station st = AppHost.station("C9A0B0C9", 7001);
        String uid = AccountApi.addAccount(AppHost.server(), "six@x.com", "pw", "Kim", "0101", "1990-01-01").get("id");
        // Six cameras are on the station before the list opens.
        for (int i = 1; i <= 6; i++) cams.add(AppHost.camera(uid, st.sid, "SX09A" + i, "1", "Cam " + i));
        cameraList("six@x.com", st, 6);
        // Tapping + with six cameras shows the limit dialog instead of the wizard.
        assertTrue(AppHost.dialog().contains(main.getString(R.string.the_neconcam_can_be_added_up_to_six)));
        // Drains every started intent; none of them may be a registration screen.
        for (Intent i; (i = AppHost.nextStarted()) != null; ) assertFalse(i.getComponent().getClassName().contains("Regist"));
    }

    static String http(String url) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        try (java.util.Scanner s = new java.util.Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter makes the whole body a single token; an empty body gives an empty
            // string.
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }
}
