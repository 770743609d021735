package com.teltevex.necon.ipcam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.AppHost;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.main.MainIPCamList;
import com.teltevex.necon.drawer.DrawerItem;
import com.teltevex.necon.views.MDialogList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.AccountApi;
import standin.Camera;
import standin.Station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IPCamRegistTest {
    private final List<Camera> cams = new ArrayList<Camera>();
    private MainActivity main;
    private ShadowActivity.IntentForResult started;

    @After
    public void end() {
        for (Camera c : cams) c.stop();
        AppHost.stopStations();
        ApplicationClass.DEBUG = false;
    }

    private Camera camera(String id, String model, boolean lan) throws Exception {
        Camera c = new Camera(id, model, "admin", "pw" + id);
        cams.add(c);
        return lan ? c.startLan() : c.start();
    }

    /** Logs in (connected to the station), opens the camera list from the drawer and taps "+". */
    private void cameraList(String email, Station st) throws Exception {
        main = AppHost.connectStation(email, "pw", st);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Android keeps the last connectivity change sticky
        main.app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ListView drawer = (ListView) main.findViewById(R.id.main_drawer_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((DrawerItem) drawer.getAdapter().getItem(i)).getIndex() == MainActivity.MENU_NECONCAM) {
                drawer.performItemClick(drawer.getChildAt(i), i, i);
            }
        }
        assertTrue(AppHost.waitFor(() -> main.getSupportFragmentManager()
                .findFragmentById(R.id.main_fragment_container) instanceof MainIPCamList, 5000));
        shadowOf(main).clickMenuItem(R.id.ipcam_add_new_ipcam);
    }

    /** Chooses the rows of the menus that show, then opens the screen they start. */
    private Activity choose(String... rows) throws Exception {
        for (String row : rows) AppHost.choose(AppHost.dialog(MDialogList.class), row);
        started = shadowOf(main).getNextStartedActivityForResult();
        return AppHost.launch(started.intent);
    }

    private static int page(Activity reg) {
        return ((ViewPager) reg.findViewById(R.id.necon_regist_auto_pager)).getCurrentItem();
    }

    /** Taps the Wi-Fi network, types its password; the phone joins it on the station's router. */
    private void joinHomeWifi(Activity reg, Station st) throws Exception {
        assertTrue(AppHost.waitFor(() -> AppHost.screen(reg).contains("HomeAP (90%)"), 5000));
        AppHost.tap(reg, "HomeAP (90%)");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_edittext)).setText("homepw");
        AppHost.tap(reg, "OK");
        AppHost.joinWifi("HomeAP", st.routerMac.replaceAll("(..)(?!$)", "$1:"));
        WifiManager wm = main.app().wifi().getWIFIManager();
        WifiInfo info = wm.getConnectionInfo();
        info.setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wm).setConnectionInfo(info);
        // the camera list searches the new network too; its search (port 6799) ends 2 s after the last answer
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(2500);
    }

    /**
     * The LAN search finds nothing on this host (see Camera); the page gets the camera as the
     * search would report it.
     */
    private static void found(Activity reg, Fragment page, Camera cam) throws Exception {
        assertTrue(AppHost.waitFor(() -> AppHost.dialog().contains(reg.getString(R.string.camera_no_search)), 10000));
        AppHost.tap(reg, "OK");
        IPCamFinder.INeconCamFinder search = (IPCamFinder.INeconCamFinder) page;
        search.neconCamFindStart();
        search.neconCamFind("127.0.0.1", cam.id);
        search.neconCamFindFinish();
        assertTrue(AppHost.waitFor(() -> AppHost.screen(reg).contains("127.0.0.1 - " + cam.id), 5000));
    }

    /** Taps Next on the finish page, hands the result to the list; waits till the list shows the camera. */
    private void finish(Activity reg, int next, String camId) throws Exception {
        reg.findViewById(next).performClick();
        assertTrue(reg.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(reg).getResultCode(), null);
        assertTrue(AppHost.waitFor(() -> AppHost.screen(main).contains(camId), 10000));
    }

    @Test
    public void lanFlowFindsTheCameraAndForwardsItsPortsThroughTheStation() throws Exception {
        Station st = AppHost.station("C9A0B0C1", 7001);
        Camera cam = camera("NC09A1", "1", true);
        cam.routerUpnp = false;
        cam.online(AppHost.server());
        AppHost.air("HomeAP", "homepw");
        AccountApi.addAccount(AppHost.server(), "lan@x.com", "pw", "Kim", "0101", "1990-01-01");
        cameraList("lan@x.com", st);
        Activity reg = choose(main.getString(R.string.add_new_necon_cam_auto));
        reg.findViewById(R.id.ipcam_regist_start_1_next).performClick();
        joinHomeWifi(reg, st);
        found(reg, ((IPCamRegist) reg).mFragments.get(2), cam);
        AppHost.tap(reg, "127.0.0.1 - NC09A1");
        assertTrue(AppHost.waitFor(() -> page(reg) == 3, 10000));
        assertTrue(cam.requests.contains("/cgi-bin/set_upnp.cgi?user=admin&pwd=pwNC09A1&upnp_enable=1"
                + "&upnp_web_port=1&upnp_video_port=1&upnp_rtsp_port=1"));
        assertTrue(AppHost.waitFor(() -> main.getString(R.string.neconcam_regist_complete).equals(AppHost.toast()), 10000));
        assertTrue(st.received().contains("@CAMPORT,7F000001;"));
        Map<String, String> rec = AppHost.server().find("ipcams", "ipcam_id", "NC09A1");
        // the forwarded web port reaches the camera
        assertEquals("ok", http("http://127.0.0.1:" + rec.get("port") + "/cgi-bin/reboot.cgi"));
        finish(reg, R.id.ipcam_regist_lan_4_finish_next, "NC09A1");
    }

    static String http(String url) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        try (java.util.Scanner s = new java.util.Scanner(c.getInputStream(), "UTF-8")) {
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }
}
