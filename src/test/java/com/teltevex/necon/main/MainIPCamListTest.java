/*
 * Tests the IP-camera grid in MainActivity with simulated cameras registered under one account and
 * one station per test, covering the list and its snapshots, rename, delete, information, album,
 * SD-card and cloud from the long-press menu, and how that menu changes with camera model, upgrade
 * flag and owner. camera creates the account on its first call and records every camera so
 * stopCameras can stop them after the test; list opens the grid and waits for the expected count;
 * menu long-presses a cell and returns the menu dialog. Server records are edited directly to
 * change what the app reads.
 */
package com.teltevex.necon.main;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.teltevex.necon.AppHost;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.ipcam.IPCamStorageCloudActivity;
import com.teltevex.necon.ipcam.IPCamStorageSDCardActivity;
import com.teltevex.necon.views.MDialog;
import com.teltevex.necon.views.MDialogAlert;
import com.teltevex.necon.views.MDialogEditText;
import com.teltevex.necon.views.MDialogList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.AccountApi;
import standin.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainIPCamListTest {
    /**
     * Shared by all tests in the run, so each test's account gets its own email and sid.
     */
    private static int sUsers;
    /**
     * Each camera made by camera is added here so stopCameras stops every one of them.
     */
    private final List<Camera> cams = new ArrayList<Camera>();
    private String email, uid, sid;

    @After
    public void stopCameras() throws Exception {
        // Background tasks are finished first, so none is still talking to a camera when it stops.
        AppHost.finishBackgroundTasks();
        for (Camera c : cams) c.stop();
    }

    private Camera camera(String model, String name) throws Exception {
        // Only the first call in a test creates the account; later cameras share its email, uid
        // and sid.
        if (email == null) {
            email = "list" + (++sUsers) + "@x.com";
            sid = "LIST" + sUsers;
            uid = AccountApi.addAccount(AppHost.server(), email, "pw", "Kim", "01012345678", "1990-01-01").get("id");
        }
        // The id comes from nanoTime modulo 1,000,000, e.g. 123456789012 gives "L789012".
        Camera c = AppHost.camera(uid, sid, "L" + System.nanoTime() % 1000000, model, name);
        cams.add(c);
        return c;
    }

    private MainActivity list(int cameras) throws Exception {
        MainActivity main = AppHost.cameraList(email, "pw", sid);
        GridView grid = (GridView) main.findViewById(R.id.ipcam_list_gridview);
        // The grid fills asynchronously, so its child count is polled up to 10 s.
        assertTrue(AppHost.waitFor(() -> grid.getChildCount() == cameras, 10000));
        return main;
    }

    /** Long-presses the camera and taps the menu entry. */
    private static MDialogList menu(MainActivity main, int position) {
        GridView grid = (GridView) main.findViewById(R.id.ipcam_list_gridview);
        // The long-click listener is called directly with the cell's view, and the position is
        // passed as the id as well.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
        return AppHost.dialog(MDialogList.class);
    }

    private static boolean thumbnail(GridView grid, int position) {
        // A thumbnail counts as loaded once its image is visible and its loading indicator is
        // gone.
        View row = grid.getChildAt(position);
        return row.findViewById(R.id.ipcam_list_row_zennedexImageview).getVisibility() == View.VISIBLE
                && row.findViewById(R.id.ipcam_list_row_loading).getVisibility() == View.GONE;
    }

    @Test
    public void listShowsTheStationsCamerasWithSnapshots() throws Exception {
        Camera neconcam = camera("1", "Front door");
        Camera xcam = camera("2", "Garden");
        MainActivity main = list(2);
        GridView grid = (GridView) main.findViewById(R.id.ipcam_list_gridview);
        // Camera names appear in the order they were created, one per line.
        assertTrue(AppHost.screen(main).contains("Front door\nGarden\n"));
        assertTrue(AppHost.waitFor(() -> thumbnail(grid, 0) && thumbnail(grid, 1), 10000));
        // Model "1" sends the password in the query string, here "pw" followed by the camera id.
        assertTrue(neconcam.requests.contains("/cgi-bin/video_snapshot.cgi?user=admin&pwd=pw" + neconcam.id));
        assertTrue(xcam.requests.contains("/cgi-bin/video_snapshot.cgi"));   // digest login, no password in the URL
        // The app stores the camera count under uid + sid + "CAM_LENGTH".
        assertEquals(2, main.app().prefs().get(uid + sid + "CAM_LENGTH", 0));
    }

    @Test
    public void renameAndDeleteFromTheLongPressMenu() throws Exception {
        Camera front = camera("1", "Front door");
        camera("1", "Garden");
        MainActivity main = list(2);
        AppHost.choose(menu(main, 0), main.getString(R.string.rename));
        MDialogEditText name = AppHost.dialog(MDialogEditText.class);
        ((EditText) name.findViewById(R.id.dialog_common_edittext)).setText("Gate & yard");
        name.findViewById(R.id.dialog_common_ok).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.screen(main).contains("Gate & yard\nGarden\n"), 10000));
        assertEquals("Gate & yard", AppHost.server().find("ipcams", "ipcam_id", front.id).get("name"));

        AppHost.choose(menu(main, 0), main.getString(R.string.delete));
        AppHost.dialog(MDialog.class).findViewById(R.id.dialog_common_ok).performClick();
        // Deleting a model "1" camera also reboots it exactly once.
        assertTrue(AppHost.waitFor(() -> !AppHost.screen(main).contains("Gate & yard") && front.reboots == 1, 10000));
        assertNull(AppHost.server().find("ipcams", "ipcam_id", front.id));
    }

    @Test
    public void menuShowsInformationAndOpensAlbumAndStorage() throws Exception {
        Camera front = camera("1", "Front door");
        MainActivity main = list(1);
        AppHost.choose(menu(main, 0), main.getString(R.string.information));
        assertTrue(AppHost.screen(AppHost.dialog(MDialogAlert.class)).contains("CAM ID : " + front.id + "\n"));

        AppHost.choose(menu(main, 0), main.getString(R.string.album));
        Intent album = shadowOf(main).getNextStartedActivity();
        // Action and MIME type are joined so one assertion checks both.
        assertEquals(Intent.ACTION_VIEW + " image/*", album.getAction() + " " + album.getType());

        AppHost.choose(menu(main, 0), main.getString(R.string.sdcard));
        Intent sd = AppHost.nextStarted();
        assertEquals(IPCamStorageSDCardActivity.class.getName(), sd.getComponent().getClassName());
        // The DATAPORT extra must carry the camera's HTTP port.
        assertEquals(front.httpPort(), sd.getIntExtra("DATAPORT", 0));

        AppHost.choose(menu(main, 0), main.getString(R.string.cloud));
        assertEquals(IPCamStorageCloudActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }

    @Test
    public void menuEntriesFollowModelUpgradeAndOwner() throws Exception {
        Camera xcam = camera("2", "Garden");
        // Setting isupgrade to "1" on the server adds the upgrade entry to this camera's menu.
        AppHost.server().find("ipcams", "ipcam_id", xcam.id).put("isupgrade", "1");
        MainActivity main = list(1);
        MDialogList menu = menu(main, 0);
        String entries = AppHost.screen(menu);
        assertFalse(entries.contains(main.getString(R.string.sdcard)));   // EveryXcam: SD card from the live view only
        AppHost.choose(menu, main.getString(R.string.upgrade));
        // The expected class name is read from a string resource.
        assertEquals(main.getString(R.string.activity_setting_Version_Info), AppHost.nextStarted().getComponent().getClassName());

        // With another uid as owner, delete is refused with the administrator-only alert and the
        // camera is not reset.
        AppHost.server().find("ipcams", "ipcam_id", xcam.id).put("uid", "someone else");
        AppHost.choose(menu(main, 0), main.getString(R.string.delete));
        AppHost.dialog(MDialog.class).findViewById(R.id.dialog_common_ok).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.screen(AppHost.dialog(MDialogAlert.class))
                .contains(main.getString(R.string.administrator_only)), 10000));
        assertEquals(0, xcam.resets);

        // Once ownership is restored, delete goes through and resets the model "2" camera without
        // rebooting it.
        AppHost.server().find("ipcams", "ipcam_id", xcam.id).put("uid", uid);
        AppHost.choose(menu(main, 0), main.getString(R.string.delete));
        AppHost.dialog(MDialog.class).findViewById(R.id.dialog_common_ok).performClick();
        assertTrue(AppHost.waitFor(() -> xcam.resets == 1, 10000));   // an EveryXcam is reset, not rebooted
        assertEquals(0, xcam.reboots);
    }
}
