/*
 * Robolectric tests that drive the camera storage screens end to end. Each test registers an
 * account and a camera, fills the camera's SD card or the server's file store, opens the storage
 * screen from the camera list's long-press menu, and then checks paging, filtering, download,
 * share and delete against the server and camera state. camera() and storage() must run in that
 * order: camera() registers the account for the next value of the shared counter sUsers, and
 * storage() then increments the counter and logs in as that same account. leave() tears down the
 * screen, background tasks and camera after each test.
 */
package com.teltevex.necon.ipcam;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.teltevex.necon.AppHost;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.views.MDialogList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import standin.AccountApi;
import standin.Camera;
import standin.CameraApi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IPCamStorageTest {
    private static int sUsers;
    /**
     * Set by camera() so leave() can stop it.
     */
    private Camera cam;
    /**
     * Set by storage() so leave() can take the screen to the end of its lifecycle.
     */
    private ActivityController<? extends Activity> screen;

    @After
    public void leave() throws Exception {
        // Null when a test fails before storage() runs, so only an opened screen is torn down
        // before background tasks are finished and the camera is stopped.
        if (screen != null) screen.pause().stop().destroy();
        AppHost.finishBackgroundTasks();
        if (cam != null) cam.stop();
    }

    /** Opens the storage of a NeconCam from the camera list's long-press menu. */
    private <T extends Activity> T storage(String entry, Class<T> type) throws Exception {
        // Incrementing here makes the login match the account that camera() registered for sUsers
        // + 1.
        String n = String.valueOf(++sUsers);
        MainActivity main = AppHost.cameraList("store" + n + "@x.com", "pw", "STORE" + n);
        GridView grid = (GridView) main.findViewById(R.id.ipcam_list_gridview);
        // Waits up to 10 s for the grid to show the camera made by camera().
        assertTrue(AppHost.waitFor(() -> grid.getChildCount() == 1, 10000));
        // Calls the long-press listener directly on the first cell, which opens the MDialogList
        // menu that the next line picks from.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        AppHost.choose(AppHost.dialog(MDialogList.class), entry);
        // The menu choice starts the storage screen; its captured intent is replayed through
        // Robolectric, and setup() carries the activity through create, start and resume.
        ActivityController<T> c = Robolectric.buildActivity(type, AppHost.nextStarted()).setup();
        screen = c;
        return c.get();
    }

    private Camera camera() throws Exception {
        // Reads the next counter value without changing it, leaving the increment to storage().
        String n = String.valueOf(sUsers + 1);
        String uid = AccountApi.addAccount(AppHost.server(), "store" + n + "@x.com", "pw", "Kim", "01012345678", "1990-01-01").get("id");
        // The nanosecond clock modulo 1000000 gives each camera a separate serial, and the result
        // is also kept in cam for leave().
        return cam = AppHost.camera(uid, "STORE" + n, "S" + System.nanoTime() % 1000000, "1", "Hall");
    }

    private static int rows(Activity a) {
        // Counts adapter rows rather than child views, so rows loaded beyond the visible area are
        // included.
        return ((ListView) a.findViewById(R.id.ipcam_storage_listview)).getAdapter().getCount();
    }

    /** Selects the row with the row's own button, which shows the delete/share/download bar. */
    private static void select(Activity a, int position) throws Exception {
        ListView list = (ListView) a.findViewById(R.id.ipcam_storage_listview);
        list.setSelection(position);
        AppHost.waitFor(() -> list.getChildCount() > 0, 2000);
        // Child views exist only for visible rows, so the index is made relative to the first
        // visible position.
        View button = list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.ipcam_sdcard_list_row_select1);
        button.performClick();   // the row button closes the bar when it is open, else selects its row
        // A second click covers the case where the first one only closed a bar that was already
        // open.
        if (a.findViewById(R.id.ipcam_storage_option_layout).getVisibility() != View.VISIBLE) {
            button.performClick();
        }
    }

    private static String name(Activity a, int position) {
        // Reads the activity's mItems list directly rather than the row views.
        return ((IPCamStorageActivity) a).mItems.get(position).name;
    }

    @Test
    public void sdCardListsPagesDownloadsSharesAndDeletes() throws Exception {
        camera();
        // Starting two days back keeps all 52 recordings, two minutes apart, in the past.
        long t = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
        // 52 recordings is two more than a page of 50, so a second page must load.
        for (int i = 0; i < 52; i++) cam.record(new Date(t + i * 120000L), 60);
        // The earlier of the two pictures is kept as gate and checked after download, share and
        // delete.
        Camera.SdFile gate = cam.snap(new Date(t));
        cam.snap(new Date(t + 60000));
        IPCamStorageSDCardActivity sd = storage("SD card", IPCamStorageSDCardActivity.class);
        assertTrue(AppHost.waitFor(() -> rows(sd) == 50, 10000));   // newest first, 50 a page
        // cam.sd is in creation order, so entry 51, the last recording, must be the first row.
        assertEquals(cam.sd.get(51).name, name(sd, 0));
        ((ListView) sd.findViewById(R.id.ipcam_storage_listview)).setSelection(49);
        // Scrolling to the last row of the first page loads the second page, and the oldest
        // recording, cam.sd entry 0, ends up last.
        assertTrue(AppHost.waitFor(() -> rows(sd) == 52, 10000));
        assertEquals(cam.sd.get(0).name, name(sd, 51));

        sd.findViewById(R.id.ipcam_sdcard_btn_pic).performClick();
        assertTrue(AppHost.waitFor(() -> rows(sd) == 2, 10000));
        // Rows are newest first, so row 1 is gate.
        select(sd, 1);
        sd.findViewById(R.id.ipcam_storage_download).performClick();
        // The download goes to the app's media folder under the file's own name.
        File saved = new File(sd.app().getMediaPath(), gate.name);
        // Waits until the full length is written before the bytes are compared.
        assertTrue(AppHost.waitFor(() -> saved.isFile() && saved.length() == gate.data.length, 10000));
        assertArrayEquals(gate.data, Files.readAllBytes(saved.toPath()));

        select(sd, 1);
        sd.findViewById(R.id.ipcam_storage_share).performClick();
        Intent share = shadowOf(sd).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // The shared stream list holds only the URI of the file downloaded above.
        assertEquals("[" + android.net.Uri.fromFile(saved) + "]", String.valueOf(share.getParcelableArrayListExtra(Intent.EXTRA_STREAM)));

        select(sd, 0);
        sd.findViewById(R.id.ipcam_storage_delete).performClick();
        // Deleting the newer picture leaves one row and shrinks the card from 54 files (52
        // recordings and 2 pictures) to 53.
        assertTrue(AppHost.waitFor(() -> rows(sd) == 1 && cam.sd.size() == 53, 10000));
        // The remaining row is gate, which shows that the other picture was the one deleted.
        assertEquals(gate.name, name(sd, 0));
    }

    @Test
    public void emptySdCardSaysItIsTheLastPage() throws Exception {
        camera();   // nothing recorded
        IPCamStorageSDCardActivity sd = storage("SD card", IPCamStorageSDCardActivity.class);
        // With nothing on the card the screen shows the last-page toast and stays open with no
        // rows.
        assertTrue(AppHost.waitFor(() -> AppHost.toast() != null, 10000));
        assertEquals(sd.getString(R.string.history_last_page), AppHost.toast());
        assertEquals(0, rows(sd));
        assertFalse(sd.isFinishing());
    }

    @Test
    public void cloudListsPagesDownloadsAndDeletes() throws Exception {
        camera();
        List<Map<String, String>> files = new ArrayList<Map<String, String>>();
        // 52 clips, two over a page; String.format zero-pads i into the minute field, so each clip
        // gets its own timestamp and clip i is newer than clip i-1.
        for (int i = 0; i < 52; i++) {
            byte[] clip = ("clip " + i).getBytes("US-ASCII");
            files.add(CameraApi.upload(AppHost.server(), cam, IPCamStorageActivity.MODE_VIDEO, String.format("20240101-12%02d00", i), "clip" + i + ".avi", clip));
        }
        // A single picture lets the picture filter be checked separately from the videos.
        CameraApi.upload(AppHost.server(), cam, IPCamStorageActivity.MODE_PICTURE, "20240102-120000", "snap.jpg", new byte[]{1, 2, 3});
        IPCamStorageCloudActivity cloud = storage("Cloud", IPCamStorageCloudActivity.class);
        assertTrue(AppHost.waitFor(() -> rows(cloud) == 50, 10000));   // the videos, newest first
        // The last clip uploaded has the latest timestamp, so it heads the list.
        assertEquals("clip51.avi", name(cloud, 0));
        ((ListView) cloud.findViewById(R.id.ipcam_storage_listview)).setSelection(49);
        assertTrue(AppHost.waitFor(() -> rows(cloud) == 52, 10000));

        select(cloud, 0);
        cloud.findViewById(R.id.ipcam_storage_download).performClick();
        // Cloud downloads are saved under the timestamp, an underscore and the uploaded name.
        File saved = new File(cloud.app().getMediaPath(), "20240101-125100_clip51.avi");
        // 7 is the length of the ASCII text "clip 51".
        assertTrue(AppHost.waitFor(() -> saved.isFile() && saved.length() == 7, 10000));
        assertEquals("clip 51", new String(Files.readAllBytes(saved.toPath()), "US-ASCII"));

        // Row 1 is clip50, whose server record is entry 50 of files.
        select(cloud, 1);
        cloud.findViewById(R.id.ipcam_storage_delete).performClick();
        assertTrue(AppHost.waitFor(() -> rows(cloud) == 51, 10000));
        // The server record of the deleted clip must be gone.
        assertEquals(null, AppHost.server().find("ipcam_files", "id", files.get(50).get("id")));

        cloud.findViewById(R.id.ipcam_sdcard_btn_pic).performClick();   // the pictures start at their first page
        assertTrue(AppHost.waitFor(() -> rows(cloud) == 1, 10000));
        assertEquals("snap.jpg", name(cloud, 0));
    }
}
