package com.teltevex.necon.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.platform.app.InstrumentationRegistry;

import com.hikvision.util.DemoActivity;
import com.lanvolio.drasample.RenderView;
import com.teltevex.necon.AppHost;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.CloudServer;
import standin.DvrApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainDVRTest {
    private static int sUsers;

    /**
     * Logs a new user in, gives them station S&lt;uid&gt; (kept on the phone) with the grade ("2" = member) and the DVRs
     * (model, name, address, port, id, password; six values each), and opens the DVR list.
     */
    public static MainActivity openDvrs(String grade, String... dvrs) throws Exception {
        // Prefs is a process-wide singleton: without this, the login an earlier test remembered is used.
        ((ApplicationClass) RuntimeEnvironment.getApplication()).prefs().getPrefs().edit().clear().commit();
        CloudServer s = AppHost.server();
        String email = "dvr" + (++sUsers) + "@x.kr";
        String uid = standin.AccountApi.addAccount(s, email, "pw1234", "Kim", "01012345678", "1990-01-01").get("id");
        // The station id is the user id with an S prefix, so each user gets their own station.
        String sid = "S" + uid;
        // Only whole groups of six become rows; leftover values after the last full group are
        // ignored.
        for (int i = 0; i + 5 < dvrs.length; i += 6) {
            s.insert("dvrs", CloudServer.rec("sid", sid, "uid", uid, "dvr_model", dvrs[i], "name", dvrs[i + 1],
                    "address", dvrs[i + 2], "port", dvrs[i + 3], "connect_id", dvrs[i + 4], "connect_pw", dvrs[i + 5]));
        }
        MainActivity main = (MainActivity) AppHost.login(email, "pw1234");
        // The condition never holds, so this always waits the full second.
        AppHost.waitFor(() -> false, 1000);   // the main screen's first station-list load
        ApplicationClass app = (ApplicationClass) main.getApplication();
        app.neconManager().set(uid, sid, "Home", "127.0.0.1", 0, grade, "", "0", "0", "0", "0", "1", "", "", "Kim", "", "");
        // kept() reads this pref to find the station's DVRs on the server.
        app.prefs().put("latest_necon_sid", sid);
        main.displayView(MainActivity.MENU_DVR);
        int rows = dvrs.length / 6;
        // On failure, the message shows the screen dump and any alert. With no DVRs it waits for
        // the add button; otherwise it waits until the list has exactly one child per group of
        // six.
        assertTrue(AppHost.screen(main) + alert(), AppHost.waitFor(() -> rows == 0 ? main.findViewById(R.id.dvr_btn_add) != null
                : rowCount(main) == rows, 5000));
        return main;
    }

    static int rowCount(MainActivity main) {
        ViewGroup grid = (ViewGroup) main.findViewById(R.id.dvr_item_list);
        // -1 when the list is not shown at all, which differs from an empty list.
        return grid == null ? -1 : grid.getChildCount();
    }

    /** The row showing this name. */
    public static View row(MainActivity main, String name) {
        ViewGroup grid = (ViewGroup) main.findViewById(R.id.dvr_item_list);
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            View r = grid.getChildAt(i);
            if (((TextView) r.findViewById(R.id.dvr_row_text)).getText().toString().equals(name)) {
                // Returns the row's inner layout, which takes the taps; callers use getParent() to
                // reach sibling views such as the type text.
                return r.findViewById(R.id.dvr_row_item_layout);
            }
        }
        return null;
    }

    /** Taps the item with this text in the list dialog on top. */
    public static void pick(String item) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_list);
        for (int i = 0; i < list.getCount(); i++) {
            // Items are compared as strings, so the dialog's adapter must hold the display texts.
            if (item.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** Fills the DVR form on top (null leaves a field as it is) and presses OK. */
    static void form(String... values) {
        Dialog d = ShadowDialog.getLatestDialog();
        int[] ids = {R.id.dialog_common_dvr_name, R.id.dialog_common_dvr_address, R.id.dialog_common_dvr_port,
                R.id.dialog_common_dvr_user, R.id.dialog_common_dvr_password};
        for (int i = 0; i < ids.length; i++) {
            if (values[i] != null) {
                ((TextView) d.findViewById(ids[i])).setText(values[i]);
            }
        }
        d.findViewById(R.id.dialog_common_ok).performClick();
    }

    /** The DVRs the server keeps for the open station. */
    static java.util.List<Map<String, String>> kept(MainActivity main) throws Exception {
        return AppHost.server().findAll("dvrs", "sid", main.app().prefs().get("latest_necon_sid"));
    }

    public static String toast() throws Exception {
        // Always waits 100 ms so that posted work can show its toast; it returns null when no
        // toast has appeared.
        AppHost.waitFor(() -> true, 100);
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    public static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when there is no dialog, the latest one is closed, or it has no description view.
        TextView text = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.dialog_common_description);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void listAddEditDelete() throws Exception {
        // Grade "1" is used here, unlike the member grade "2" that membersCannotEditOrDelete shows
        // to be refused.
        MainActivity main = openDvrs("1");
        main.findViewById(R.id.dvr_btn_add).performClick();
        pick(main.getString(R.string.hik_vision));
        form("Shop", "192.168.0.64", "8000", "admin", "pw");
        assertTrue(AppHost.waitFor(() -> row(main, "Shop") != null, 5000));
        Map<String, String> kept = kept(main).get(0);
        // Picking the Hikvision type stores model "0".
        assertEquals("0", kept.get("dvr_model"));
        assertEquals("192.168.0.64 8000 admin pw", kept.get("address") + " " + kept.get("port") + " "
                + kept.get("connect_id") + " " + kept.get("connect_pw"));
        assertEquals(main.getString(R.string.hik_vision),
                ((TextView) ((View) row(main, "Shop").getParent()).findViewById(R.id.dvr_row_type)).getText().toString());

        row(main, "Shop").performLongClick();
        pick(main.getString(R.string.setting));
        assertEquals("192.168.0.64", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.dialog_common_dvr_address)).getText().toString());
        // Only the name and port change; the null fields keep the values the edit dialog was
        // filled with.
        form("Store", null, "8001", null, null);
        assertTrue(AppHost.waitFor(() -> row(main, "Store") != null, 5000));
        assertEquals("8001", kept.get("port"));

        row(main, "Store").performLongClick();
        pick(main.getString(R.string.delete));
        // With its last DVR gone, the list shows the add button again.
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.dvr_btn_add) != null, 5000));
        assertTrue(kept(main).isEmpty());
    }

    @Test
    public void addChecksFieldsSkyrexOnceAndServerLimit() throws Exception {
        MainActivity main = openDvrs("1", "1", "Sky", "10.0.0.2", "9000", "u", "p");
        shadowOf(main).clickMenuItem(R.id.dvr_add_new_dvr);
        pick(main.getString(R.string.skyrex));
        // A Skyrex DVR (model "1") already exists, so choosing Skyrex again is refused with a
        // toast and no form.
        assertEquals(main.getString(R.string.already_been_registered), toast());

        shadowOf(main).clickMenuItem(R.id.dvr_add_new_dvr);
        pick(main.getString(R.string.bluvis));
        // The port and user are both empty, but the toast names only the user field.
        form("Blu", "10.0.0.3", "", "", "p");
        assertEquals(main.getString(R.string.input_field, main.getString(R.string.user)), toast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());   // typed input kept for correction
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_cancel).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // One DVR came from openDvrs, so adding MAX_DVRS − 1 rows makes MAX_DVRS in total, and the
        // next add must be refused.
        for (int i = 1; i < DvrApi.MAX_DVRS; i++) {
            AppHost.server().insert("dvrs", CloudServer.rec("sid", main.app().prefs().get("latest_necon_sid"),
                    "uid", "9", "dvr_model", "0", "name", "x" + i, "address", "a", "port", "1", "connect_id", "u", "connect_pw", "p"));
        }
        shadowOf(main).clickMenuItem(R.id.dvr_add_new_dvr);
        pick(main.getString(R.string.bluvis));
        form("Blu", "10.0.0.3", "", "u", "p");
        assertTrue(AppHost.waitFor(() -> main.getString(R.string.you_can_not_add_any_more).equals(alert()), 5000));
        // The refused add leaves the count at MAX_DVRS.
        assertEquals(DvrApi.MAX_DVRS, kept(main).size());
    }

    @Test
    public void membersCannotEditOrDelete() throws Exception {
        MainActivity main = openDvrs("2", "0", "Shop", "10.0.0.2", "8000", "u", "p");
        row(main, "Shop").performLongClick();
        pick(main.getString(R.string.delete));
        assertEquals(main.getString(R.string.administrator_only), alert());
        row(main, "Shop").performLongClick();
        pick(main.getString(R.string.setting));
        form("Other", null, null, null, null);
        assertEquals(main.getString(R.string.administrator_only), alert());
        // Waits so that any server write would have landed before the rows are checked.
        AppHost.waitFor(() -> false, 500);
        assertEquals("Shop", kept(main).get(0).get("name"));
        assertEquals(1, kept(main).size());
    }

    @Test
    public void skyrexJwcCommaxRowsOpenTheirApps() throws Exception {
        // Models 1, 3 and 4 give a Skyrex, a JWC and a Commax row; the JWC and Commax rows use -1
        // for their connection fields.
        MainActivity main = openDvrs("1", "1", "Sky", "10.0.0.2", "9000", "u", "p",
                "3", "Jwc", "-1", "-1", "-1", "-1", "4", "Cmx", "-1", "-1", "-1", "-1");
        ComponentName sky = new ComponentName("kr.co.skyrex.viewer", "kr.co.skyrex.viewer.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering a launcher activity makes the Skyrex viewer look installed, so its row opens
        // that viewer directly.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(sky);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(sky, launcher);

        row(main, "Sky").performClick();
        Intent i = AppHost.nextStarted();
        assertEquals(sky, i.getComponent());
        // The DVR's fields are passed as extras, with toDVRApp set to Live.
        assertEquals("Sky 10.0.0.2 9000 u p Live", i.getStringExtra("dvrName") + " " + i.getStringExtra("dvrAddress")
                + " " + i.getStringExtra("dvrPort") + " " + i.getStringExtra("dvrId") + " "
                + i.getStringExtra("dvrPassword") + " " + i.getStringExtra("toDVRApp"));
        row(main, "Jwc").performClick();
        // The JWC and Commax viewers are not registered, so their rows open the store page for
        // them.
        assertEquals("market://details?id=kr.co.jwccctv.viewer", shadowOf(main.getApplication()).getNextStartedActivity().getDataString());
        row(main, "Cmx").performClick();
        assertEquals("market://details?id=com.cdmsmobile.client", shadowOf(main.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void sampleRowsOpenTheDemoViewersInDebugBuilds() throws Exception {
        // Two sample rows, of model 0 and model 2, each carrying the same sample name.
        MainActivity main = openDvrs("1", "0", "0*#Sample#*0", "a", "1", "u", "p", "2", "0*#Sample#*0", "b", "2", "u", "p");
        // DEBUG is a static flag, so it is turned back off at the end of the test.
        ApplicationClass.DEBUG = true;
        ViewGroup grid = (ViewGroup) main.findViewById(R.id.dvr_item_list);
        // Rows are reached by index, because both have the same name and row() would find only the
        // first.
        grid.getChildAt(0).findViewById(R.id.dvr_row_item_layout).performClick();
        Activity hik = AppHost.launch(AppHost.nextStarted());
        assertTrue(hik instanceof DemoActivity);
        assertTrue(AppHost.screen(hik).contains("NET_DVR_Init: ok"));

        grid.getChildAt(1).findViewById(R.id.dvr_row_item_layout).performClick();
        Activity dra = AppHost.launch(AppHost.nextStarted());
        RenderView render = dra.findViewById(R.id.render);
        // The model-2 viewer's render view shows four channels once connected, and none after
        // disconnecting.
        assertTrue(AppHost.waitFor(() -> render.getChannelCount() == 4, 5000));
        dra.findViewById(R.id.disconnect_live).performClick();
        assertTrue(AppHost.waitFor(() -> render.getChannelCount() == 0, 5000));
        // Destroying the viewer activity releases what it opened.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(dra);
        ApplicationClass.DEBUG = false;
    }
}
