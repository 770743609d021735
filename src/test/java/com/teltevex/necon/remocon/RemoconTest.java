/*
 * Robolectric tests for the app's remote-control screen. Each test logs a MainActivity in to a
 * simulated Station, opens the remotes menu, drives it through taps, long presses and dialogs, and
 * then checks three things: the frames the station received, the rows on the CloudServer, and what
 * the app's remoconManager and prefs hold. The helper remotes opens the screen and
 * MainRemoconScreen reads its tabs and pads; the rest chain drawer items, list rows and dialog
 * buttons. Waits poll with AppHost.waitForPhone or waitFor, and simulated time is moved by idling
 * the main looper. Each test uses a distinct station id and email.
 */
package com.teltevex.necon.remocon;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.teltevex.necon.AppHost;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.views.DraggableGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standin.CloudServer;
import standin.RemoconApi;
import standin.Station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Robolectric runner runs the Android views, dialogs and looper on the JVM, which lets the
 * tests read shadows such as ShadowDialog and ShadowToast.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoconTest {

    /** The remote screen of a logged-in app connected to the station st. */
    static MainActivity remotes(String email, Station st) throws Exception {
        // Gives a MainActivity already logged in with this email and password and connected to st;
        // every test starts here.
        final MainActivity main = AppHost.connectStation(email, "pw12", st);
        main.displayView(MainActivity.MENU_REMOTE);
        // Setup fails here if the remotes title never shows, so later steps don't fail on views
        // that are absent.
        assertTrue(AppHost.waitForPhone(() -> AppHost.shows(main, R.string.fragment_main_remocon), 5000));
        return main;
    }

    static MainRemoconScreen screen(MainActivity main) {
        // Each call makes a new wrapper; it holds only the activity, so nothing read through it
        // goes stale.
        return new MainRemoconScreen(main);
    }

    /** What the remote screen shows and the taps a person makes on it. */
    static class MainRemoconScreen {
        /**
         * Every lookup goes through the activity on each call, so views are found afresh after
         * tabs or pages change.
         */
        final MainActivity main;

        MainRemoconScreen(MainActivity main) {
            this.main = main;
        }

        /** Opens the add drawer (menu "add remote") and taps its item (its slide is not drawn here). */
        void add(String item) throws Exception {
            // The shadow fires the options item as if the user tapped it, which fills the drawer
            // list that pick then searches.
            shadowOf(main).clickMenuItem(R.id.menu_remocon_add);
            final ListView list = (ListView) main.findViewById(R.id.remocon_drawer_list);
            pick(list, item);
        }

        /** The tab titles. */
        String tabs() {
            // The first child of the tab layout is the strip that holds one TextView per tab.
            ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.remocon_main_tab)).getChildAt(0);
            StringBuilder sb = new StringBuilder();
            // Joins the titles with commas: tabs TV and Custom give "TV,Custom".
            for (int i = 0; i < strip.getChildCount(); i++) sb.append(i == 0 ? "" : ",").append(((TextView) strip.getChildAt(i)).getText());
            // Gives "" when the tab bar is hidden, so a screen with no remotes reads as empty even
            // if the strip still has children.
            return main.findViewById(R.id.remocon_main_tab).isShown() ? sb.toString() : "";
        }

        /** Long-presses tab i and picks the item of the menu it opens. */
        void longPress(int i, final String item) throws Exception {
            // The long press opens the tab's menu dialog, and the wait makes sure the item is
            // listed before it is tapped.
            tab(i).performLongClick();
            assertTrue(AppHost.waitFor(() -> AppHost.dialog().contains(item), 2000));
            AppHost.tap(main, item);
        }

        View tab(int i) {
            // Same path as tabs(); an index past the last tab gives null, as ViewGroup.getChildAt
            // does.
            return ((ViewGroup) ((ViewGroup) main.findViewById(R.id.remocon_main_tab)).getChildAt(0)).getChildAt(i);
        }

        /** The pad shown on page i. */
        RemoconPad pad(int i) {
            // Casts the fragment in the main container to Remocon and asks it for page i, so this
            // works only while the remotes screen is shown.
            return (RemoconPad) ((Remocon) main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container)).getFragment(i);
        }
    }

    /** Taps the row of the list that shows text. */
    static void pick(ListView list, String text) throws Exception {
        // Builds every row anew from the adapter (convertView null) rather than reading on-screen
        // children, so rows scrolled out of view are found too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Matching text plus a newline means the text must end a line: "Den" does not match
            // the row "Den TV".
            if (AppHost.screenOf(row).contains(text + "\n")) {
                // Fires the list's item listener with the row's position and id, as a real tap
                // would.
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                AppHost.waitFor(() -> true, 100);
                return;
            }
        }
        // A missing row fails the test with the text that was sought, rather than going on
        // silently.
        throw new AssertionError("no row shows " + text);
    }

    static void click(Dialog d, int id) {
        // The dialog must contain the id, or findViewById gives null and the click throws.
        d.findViewById(id).performClick();
    }

    @Test
    public void addTvByBrandSearchTestingEachCandidatesCode() throws Exception {
        // Samsung has two candidate code sets; each step dialog shows "k / 2", and its icon button
        // sends that step's key so the user can see whether the set works.
        Station st = AppHost.station("61A0B0C1", 0);
        final MainActivity main = remotes("search@x.com", st);
        MainRemoconScreen s = screen(main);
        s.add(main.getString(R.string.tv));
        assertTrue(AppHost.waitForPhone(() -> AppHost.dialog().contains("Samsung"), 5000));
        AppHost.tap(main, "Samsung");
        AppHost.tap(main, "OK");

        // Step 1: two power codes among Samsung's sets; the first is tried and taken.
        assertTrue(AppHost.waitForPhone(() -> AppHost.dialog().contains("1 / 2"), 5000));
        Dialog step = ShadowDialog.getLatestDialog();
        click(step, R.id.remocon_dialog_search_button_icon);
        // Frames reach the station as "@IR," + the wrapped code + ";"; here step 1 test-sends
        // candidate 1101's power code.
        assertTrue(AppHost.waitForPhone(() -> st.received().contains("@IR," + wrapped("1101", "TV_POWER") + ";"), 5000));
        click(step, R.id.remocon_dialog_search_ok);
        // Step 2 (mute) narrows to the sets with that power code; step 3 (volume up) to those
        // with that mute code, where the second candidate is the one that works.
        for (int n = 2; n <= 3; n++) {
            // prev is captured so the wait below ends only on a new step dialog, not on the one
            // just answered.
            final Dialog prev = step;
            assertTrue(AppHost.waitForPhone(() -> ShadowDialog.getLatestDialog() != prev && AppHost.dialog().contains("1 / 2"), 5000));
            step = ShadowDialog.getLatestDialog();
            // On step 3 cancel rejects the first candidate, and OK then takes the second one,
            // 1102, which the checks below expect.
            if (n == 3) click(step, R.id.remocon_dialog_search_cancel);
            click(step, R.id.remocon_dialog_search_ok);
        }
        assertTrue(AppHost.waitForPhone(() -> s.tabs().equals(main.getString(R.string.tv)), 5000));
        assertTrue(s.pad(0) instanceof RemoconPad1TV);
        // getIrCode is keyed by uid, station sid, remote name and button tag.
        assertEquals(RemoconApi.irCode("1102", "TV_VOL_UP"),
                main.app().remoconManager().getIrCode(main.app().prefs().get("uid"), st.sid, "TV", "TV_VOL_UP"));
        // The pref key joins "ORLGINAL_RID_", uid, sid and the remote name with no separators.
        assertEquals("1102", main.app().prefs().get("ORLGINAL_RID_" + main.app().prefs().get("uid") + st.sid + "TV"));

        // A brand with models: the model picked names its code set.
        s.add(main.getString(R.string.aircon));
        assertTrue(AppHost.waitForPhone(() -> AppHost.dialog().contains("LG"), 5000));
        AppHost.tap(main, "LG");
        AppHost.tap(main, "OK");
        assertTrue(AppHost.waitForPhone(() -> AppHost.dialog().contains("Whisen"), 5000));
        AppHost.tap(main, "Whisen");
        AppHost.tap(main, "OK");
        final String aircon = main.getString(R.string.aircon);
        // pad(0) can exist before its view is made, so the wait checks getView too before the view
        // is used.
        assertTrue(AppHost.waitForPhone(() -> s.tabs().equals(aircon + ",TV") && s.pad(0) instanceof RemoconPad2Air
                && s.pad(0).getView() != null, 5000));
        s.pad(0).getView().findViewById(R.id.remocon_air_power).performClick();
        assertTrue(AppHost.waitForPhone(() -> st.received().contains("@IR," + wrapped("2201", "AIR_POWER") + ";"), 5000));
    }

    /** Adds the LG TV (the brand's only code set, so no step dialog); returns its pad. */
    static RemoconPad1TV addLgTv(final MainRemoconScreen s) throws Exception {
        // LG has a single code set, so picking it adds the TV at once.
        s.add(s.main.getString(R.string.tv));
        assertTrue(AppHost.waitForPhone(() -> AppHost.dialog().contains("LG"), 5000));
        AppHost.tap(s.main, "LG");
        AppHost.tap(s.main, "OK");
        // The power key is waited for at full alpha; the custom-pad test also waits for alpha 1
        // once a key has a code.
        assertTrue(AppHost.waitForPhone(() -> s.tabs().startsWith("TV") && s.pad(0) != null
                && s.pad(0).getView() != null && s.pad(0).getView().findViewById(R.id.remocon_tv_button_1).getAlpha() == 1f, 5000));
        return (RemoconPad1TV) s.pad(0);
    }

    static String wrapped(String rid, String tag) {
        // Removes every comma and turns a leading A into "410":
        // "A0026,0DDD,0001,00A0,0041,0010,0030" becomes "41000260DDD000100A0004100100030", the
        // frame body that is asserted later. A code that does not start with A only loses its
        // commas.
        return RemoconApi.irCode(rid, tag).replace(",", "").replaceFirst("^A", "410");
    }

    @Test
    public void tapSendsTheButtonsCodeAndLongPressLearnsANewOne() throws Exception {
        final Station st = AppHost.station("61A0B0C2", 0);
        MainRemoconScreen s = screen(remotes("ir@x.com", st));
        final View power = addLgTv(s).getView().findViewById(R.id.remocon_tv_button_1);
        power.performClick();
        assertTrue(AppHost.waitForPhone(() -> st.received().contains("@IR," + wrapped("1201", "TV_POWER") + ";"), 5000));

        // The long press shows the pad's hidden buttons; study then asks the station to learn a
        // code for that key.
        power.performLongClick();
        s.pad(0).getView().findViewById(R.id.remocon_hidden_button_study).performClick();
        assertTrue(AppHost.waitForPhone(() -> st.received().contains("@STUDYIR;"), 5000));
        final String learned = "A0026,0DDD,0001,00A0,0041,0010,0030";
        // The station reports a code from a pointed remote, and the app stores it under the key
        // being learned.
        st.devices.pointRemote(learned);
        assertTrue(AppHost.waitForPhone(() -> "The code has been learned.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        String uid = s.main.app().prefs().get("uid");
        // The learned code replaces the set's power code under the same remote and tag.
        assertEquals(learned, s.main.app().remoconManager().getIrCode(uid, st.sid, "TV", "TV_POWER"));
        AppHost.waitFor(() -> true, 200);
        power.performClick();
        // The split string is the wrapped form of the learned code, so the next tap sends it
        // instead of 1201's.
        assertTrue(AppHost.waitForPhone(() -> st.received().contains("@IR,41000260DDD000100A000410010" + "0030;"), 5000));
    }

    /** Adds the Sony audio remote; returns its play key. */
    static View addSonyAudio(final MainRemoconScreen s) throws Exception {
        s.add(s.main.getString(R.string.audio));
        assertTrue(AppHost.waitForPhone(() -> AppHost.dialog().contains("Sony"), 5000));
        AppHost.tap(s.main, "Sony");
        AppHost.tap(s.main, "OK");
        // The pad type and its view are both waited for before its key is looked up.
        assertTrue(AppHost.waitForPhone(() -> s.pad(0) instanceof RemoconPad4Audio && s.pad(0).getView() != null, 5000));
        return s.pad(0).getView().findViewById(R.id.remocon_audio_button_2);
    }

    /** The audio pad's play key sends play and pause in turn. */
    @Test
    public void audioPlayKeyAlternatesPlayAndPause() throws Exception {
        final Station st = AppHost.station("61A0B0C9", 0);
        final MainRemoconScreen s = screen(remotes("audio@x.com", st));
        View play = addSonyAudio(s);
        // One key gives three frames in turn; play appears twice, which is why the checks count
        // frames instead of testing contains.
        for (String tag : new String[] {"AUDIO_PLAY", "AUDIO_PAUSE", "AUDIO_PLAY"}) {
            final String frame = "@IR," + wrapped("4101", tag) + ";";
            // Counting before each press means a second play frame must be new; contains() would
            // already pass on the first one.
            final int before = Collections.frequency(st.received(), frame);
            play.performClick();
            assertTrue(tag, AppHost.waitForPhone(() -> Collections.frequency(st.received(), frame) == before + 1, 5000));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // the pad takes presses again
        }
    }

    /** A press while the link is down starts a reconnect; once connected, the pad takes presses again. */
    @Test
    public void audioPadTakesPressesAgainAfterAPressWhileDisconnected() throws Exception {
        final Station st = AppHost.station("61A0B0CA", 0);
        final MainRemoconScreen s = screen(remotes("audio2@x.com", st));
        View play = addSonyAudio(s);

        s.main.app().disconnectNecon();                 // the link drops
        play.performClick();                            // nothing to send to: the app reconnects
        // The reconnect can take longer than a send, so this wait allows 10000.
        assertTrue(AppHost.waitForPhone(() -> s.main.app().isConnected(), 10000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        final String frame = "@IR," + wrapped("4101", "AUDIO_PLAY") + ";";
        play.performClick();
        assertTrue(AppHost.waitForPhone(() -> st.received().contains(frame), 5000));
    }

    /**
     * The learning wait ends at ten seconds of looper time, which is driven here by idleFor.
     */
    @Test
    public void learningGivesUpAfterTenSeconds() throws Exception {
        final Station st = AppHost.station("61A0B0C3", 0);
        MainRemoconScreen s = screen(remotes("study@x.com", st));
        View mute = addLgTv(s).getView().findViewById(R.id.remocon_tv_button_3);
        mute.performLongClick();
        s.pad(0).getView().findViewById(R.id.remocon_hidden_button_study).performClick();
        assertTrue(AppHost.waitForPhone(() -> st.received().contains("@STUDYIR;"), 5000));
        // After 9 s no failure toast may show yet; 2 s more brings it to 11 s, past the limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNotEquals("Learning the code failed.", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Learning the code failed.", ShadowToast.getTextOfLatestToast());
        st.devices.pointRemote("A0026,0DDD,0002,00A0,0041,0010,0030");   // too late: nobody is learning
        AppHost.waitFor(() -> true, 500);
        // After the timeout the mute key still holds the 1201 set's code.
        assertEquals(RemoconApi.irCode("1201", "TV_MUTE"),
                s.main.app().remoconManager().getIrCode(s.main.app().prefs().get("uid"), st.sid, "TV", "TV_MUTE"));
    }

    /** Touches the custom pad's grid: a tap, or a long press released where it started. */
    static void touch(DraggableGridView grid, int child, boolean longPress) throws Exception {
        View c = grid.getChildAt(child);
        // The centre of the child in the grid's own coordinates, since the events go straight to
        // the grid.
        float x = c.getLeft() + c.getWidth() / 2f, y = c.getTop() + c.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // An 800 ms hold is a long press and a 50 ms one a tap; the up event keeps the same down
        // time and point, so it is not a drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(longPress ? 800 : 50));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        AppHost.waitFor(() -> true, 100);
    }

    @Test
    public void customRemoteGetsButtonsNamedAndLearned() throws Exception {
        final Station st = AppHost.station("61A0B0C4", 0);
        final MainRemoconScreen s = screen(remotes("custom@x.com", st));
        s.add(s.main.getString(R.string.custom));
        assertTrue(AppHost.waitForPhone(() -> s.tabs().equals("Custom") && s.pad(0) != null && s.pad(0).getView() != null, 5000));
        View pad = s.pad(0).getView();
        final DraggableGridView grid = (DraggableGridView) pad.findViewById(R.id.remocon_custom_gridview);
        // A new custom pad starts with one key, the "+" key named in the check below.
        assertEquals(1, grid.getChildCount());

        touch(grid, 0, true);
        pad.findViewById(R.id.remocon_hidden_button_add).performClick();
        // The add button appends a key, so the grid grows to two children.
        assertTrue(AppHost.waitFor(() -> grid.getChildCount() == 2, 2000));
        touch(grid, 1, true);
        pad.findViewById(R.id.remocon_hidden_button_rename).performClick();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_edittext)).setText("Fan");
        AppHost.tap(s.main, "OK");
        // The new key's view tag is the button tag that its learned code is stored under.
        String tag = (String) grid.getChildAt(1).getTag();
        // Rows come back in key order; the cursor is closed once it has been read.
        Cursor c = s.main.app().remoconManager().getButtonCursor(s.pad(0).mRID);
        String names = "";
        while (c.moveToNext()) names += c.getString(c.getColumnIndex("bname")) + ";";
        c.close();
        assertEquals("+;Fan;", names);

        touch(grid, 1, true);
        pad.findViewById(R.id.remocon_hidden_button_study).performClick();
        assertTrue(AppHost.waitForPhone(() -> st.received().contains("@STUDYIR;"), 5000));
        st.devices.pointRemote("A0026,0EEE,0001,00A0,0041,0010,0030");
        // Full alpha marks that the key now has a code.
        assertTrue(AppHost.waitForPhone(() -> grid.getChildAt(1).getAlpha() == 1f, 5000));
        touch(grid, 1, false);
        assertTrue(AppHost.waitForPhone(() -> st.received().contains("@IR,41000260EEE000100A0004100100030;"), 5000));
        // Custom codes are stored under the remote name "Custom" and the key's tag.
        assertEquals("A0026,0EEE,0001,00A0,0041,0010,0030",
                s.main.app().remoconManager().getIrCode(s.main.app().prefs().get("uid"), st.sid, "Custom", tag));
    }

    /** A remote that the member uid shared on the station: its buttons are code set rid's. */
    static void shared(String sid, String uid, String did, String rname, String rid, String... tags) throws Exception {
        // A comma goes only before the second and later objects, because length > 1 means
        // something follows "[". Tags TV_POWER and TV_MUTE give
        // [{"btn_tag":"TV_POWER",...},{"btn_tag":"TV_MUTE",...}], each with an empty btn_name.
        StringBuilder rdata = new StringBuilder("[");
        for (String t : tags) {
            rdata.append(rdata.length() > 1 ? "," : "").append("{\"btn_tag\":\"").append(t)
                    .append("\",\"btn_name\":\"\",\"ir_code\":\"").append(RemoconApi.irCode(rid, t)).append("\"}");
        }
        // rec takes alternating keys and values, and the row goes straight into the server's
        // shared_remocons table.
        AppHost.server().insert("shared_remocons", CloudServer.rec("sid", sid, "uid", uid, "did", did, "rname", rname,
                "original_rid", rid, "rdata", rdata + "]"));
    }

    /** Opens the station's shared remotes (drawer item "Share"); returns their list. */
    static ListView sharedList(final MainRemoconScreen s) throws Exception {
        s.add(s.main.getString(R.string.share));
        // Both the list and isShowing are waited for, since the latest dialog may be an earlier
        // one still.
        assertTrue(AppHost.waitForPhone(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_list) != null
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_list);
    }

    /** Each stored remote has a tab, whose pad its type (and for set-top boxes its code set) picks. */
    @Test
    public void importedRemotesGetTabsWithThePadTheirTypePicks() throws Exception {
        Station st = AppHost.station("61A0B0C5", 0);
        CloudServer server = AppHost.server();
        // Sets a JVM-wide property to the local server's port; the speaker_remocons check at the
        // end reads that same server.
        System.setProperty("necon.thirdparty.url", "http://127.0.0.1:" + server.port() + "/thirdparty/");
        // Member 999's remotes; the two set-top boxes share did 5 and differ only in code set, and
        // the pad map below expects different pads for them.
        shared(st.sid, "999", "1", "Den TV", "1101", "TV_POWER", "TV_MUTE");
        shared(st.sid, "999", "2", "Aircon", "2101", "AIR_POWER", "AIR_POWER_OFF");
        shared(st.sid, "999", "5", "Cable", "5910", "SAT_POWER");
        shared(st.sid, "999", "5", "Box", "5101", "SAT_POWER");
        final MainRemoconScreen s = screen(remotes("import@x.com", st));
        // Nothing is stored yet, so the tab bar is hidden and tabs() reads "".
        assertEquals("", s.tabs());
        ListView list = sharedList(s);
        // Picking rows selects them; the single OK below imports all four.
        for (String name : new String[] {"Den TV", "Aircon", "Cable", "Box"}) pick(list, name);
        AppHost.tap(s.main, "OK");
        assertTrue(AppHost.waitForPhone(() -> s.tabs().split(",").length == 4, 5000));
        Map<String, Class<?>> pads = new HashMap<String, Class<?>>();
        pads.put("Den TV", RemoconPad1TV.class);
        pads.put("Aircon", RemoconPad2Air.class);
        pads.put("Cable", RemoconPad51SattopBoxHCN.class);
        pads.put("Box", RemoconPad5SattopBox.class);
        String[] tabs = s.tabs().split(",");
        for (int i = 0; i < tabs.length; i++) {
            // Each tab is shown before its pad is read, and a page's pad is waited for until its
            // view exists.
            s.tab(i).performClick();
            final int page = i;
            assertTrue(AppHost.waitFor(() -> s.pad(page) != null && s.pad(page).getView() != null, 3000));
            // The tab title is the assertion message, so a failure names the remote.
            assertEquals(tabs[i], pads.get(tabs[i]), s.pad(i).getClass());
        }
        String uid = s.main.app().prefs().get("uid");
        // Imported remotes keep their shared name as the remote key for getIrCode.
        assertEquals(RemoconApi.irCode("1101", "TV_MUTE"), s.main.app().remoconManager().getIrCode(uid, st.sid, "Den TV", "TV_MUTE"));
        // The AI speaker hears of the remotes: each one's code set and type.
        assertTrue(AppHost.waitForPhone(() -> server.find("speaker_remocons", "sid", st.sid) != null
                && server.find("speaker_remocons", "sid", st.sid).get("data").contains("{\"rid\":\"5910\",\"did\":5}"), 5000));
    }

    /** Sharing puts the remote on the station's list; only the member who shared one may delete it. */
    @Test
    public void sharedRemoteIsListedAndOnlyItsSharerDeletesIt() throws Exception {
        final Station st = AppHost.station("61A0B0C6", 0);
        final CloudServer server = AppHost.server();
        final MainRemoconScreen s = screen(remotes("share@x.com", st));
        addLgTv(s);
        // Sharing from tab 0's menu plus OK puts a row on the server under this member's uid.
        s.longPress(0, s.main.getString(R.string.share));
        AppHost.tap(s.main, "OK");
        assertTrue(AppHost.waitForPhone(() -> server.find("shared_remocons", "sid", st.sid) != null, 5000));
        Map<String, String> row = server.find("shared_remocons", "sid", st.sid);
        assertEquals(s.main.app().prefs().get("uid"), row.get("uid"));
        assertEquals("TV", row.get("rname"));
        assertEquals("1201", row.get("original_rid"));
        // The rdata JSON carries each button's tag, an empty name and its code.
        assertTrue(row.get("rdata").contains("{\"btn_tag\":\"TV_POWER\",\"btn_name\":\"\",\"ir_code\":\"" + RemoconApi.irCode("1201", "TV_POWER") + "\"}"));
        // The same name twice on one station is refused.
        s.longPress(0, s.main.getString(R.string.share));
        AppHost.tap(s.main, "OK");
        assertTrue(AppHost.waitForPhone(() -> AppHost.dialog().contains(s.main.getString(R.string.same_name_remocon_already_exists)), 5000));
        AppHost.tap(s.main, "OK");

        // Another member's remote, added straight on the server, so the list has one row that is
        // not this member's.
        shared(st.sid, "999", "1", "Den TV", "1101", "TV_POWER");
        ListView list = sharedList(s);
        // Row 0 is the one shared first, by this member, and row 1 is member 999's.
        View mine = list.getAdapter().getView(0, null, list), theirs = list.getAdapter().getView(1, null, list);
        // The delete button shows only on this member's own row.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.remocon_share_item_btn).getVisibility());
        assertEquals(View.GONE, theirs.findViewById(R.id.remocon_share_item_btn).getVisibility());
        mine.findViewById(R.id.remocon_share_item_btn).performClick();
        AppHost.tap(s.main, "OK");
        // After the OK confirm, the list and the server both keep only member 999's row.
        assertTrue(AppHost.waitForPhone(() -> list.getAdapter().getCount() == 1, 5000));
        assertEquals(1, server.findAll("shared_remocons", "sid", st.sid).size());
        assertEquals("999", server.find("shared_remocons", "sid", st.sid).get("uid"));
    }

    /** Drags row from onto row to of the order screen's list (touches in window coordinates). */
    static void drag(ListView list, int from, int to) throws Exception {
        // getChildAt gives on-screen children, so from and to are visible positions.
        View fromRow = list.getChildAt(from), toRow = list.getChildAt(to), root = list.getRootView();
        int[] at = new int[2];
        list.getLocationInWindow(at);
        // The touches go to the root view, so the list's window offset is added. With at[1] 100
        // and rows 60 high, row 0 gives y 130 and row 1 gives y2 100+60+30+2 = 192, just past the
        // target's centre.
        float x = at[0] + fromRow.getWidth() / 2f, y = at[1] + fromRow.getTop() + fromRow.getHeight() / 2f, y2 = at[1] + toRow.getTop() + toRow.getHeight() / 2f + 2;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int k = 1; k <= 10; k++) {
            // Ten moves 20 ms apart step evenly: k = 5 puts y at 161.
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * k, MotionEvent.ACTION_MOVE, x, y + (y2 - y) * k / 10, 0));
            frames(2);
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y2, 0));
        // 30 frames, about 480 ms of clock, let the drop animation end before the list is read.
        frames(30);
    }

    /**
     * Lets n frames of 16 ms pass. The list's animations post themselves again at once until
     * their time is up, which idleFor, running what is due without moving the clock, never ends.
     */
    static void frames(int n) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < n; i++) {
            // Moves the clock first, so the tasks due in this 16 ms become runnable.
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            // At most 50 due tasks run per frame, so a task that posts itself again for the
            // current time cannot spin forever.
            for (int k = 0; k < 50 && looper.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis(); k++) {
                looper.runOneTask();
            }
        }
    }

    @Test
    public void renameReorderAndDeleteFromTheTabsLongPress() throws Exception {
        Station st = AppHost.station("61A0B0C7", 0);
        final MainRemoconScreen s = screen(remotes("order@x.com", st));
        s.add(s.main.getString(R.string.custom));
        // Custom is added first, and the LG TV added next takes tab 0, giving "TV,Custom".
        assertTrue(AppHost.waitForPhone(() -> s.tabs().equals("Custom"), 5000));
        addLgTv(s);
        assertEquals("TV,Custom", s.tabs());

        s.longPress(0, s.main.getString(R.string.rename));
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_edittext)).setText("Living TV");
        AppHost.tap(s.main, "OK");
        assertTrue(AppHost.waitForPhone(() -> s.tabs().equals("Living TV,Custom"), 5000));

        s.longPress(1, s.main.getString(R.string.change_order));
        // The change-order screen is started as an activity, and the helper launches the intent
        // that was captured.
        RemoconOrderChangeActivity order = AppHost.launch(AppHost.nextStarted());
        ListView list = (ListView) order.findViewById(R.id.remocon_order_change_list);
        assertEquals("Living TV\nCustom\n", AppHost.screenOf(list));
        // Dragging row 0 onto row 1 swaps the two titles.
        drag(list, 0, 1);
        assertEquals("Custom\nLiving TV\n", AppHost.screenOf(list));
        // The options menu is built on a RoboMenu so that its complete item can be selected
        // directly.
        RoboMenu menu = new RoboMenu(order);
        order.onCreateOptionsMenu(menu);
        order.onOptionsItemSelected(menu.findItem(R.id.menu_remocon_order_complete));
        assertTrue(order.isFinishing());
        // The finished screen's result is handed to main, which reorders its tabs to match.
        AppHost.returnResult(order, s.main);
        assertTrue(AppHost.waitForPhone(() -> s.tabs().equals("Custom,Living TV"), 5000));

        // Deleting tab 0, now Custom, leaves only Living TV.
        s.longPress(0, s.main.getString(R.string.delete));
        AppHost.tap(s.main, "OK");
        assertTrue(AppHost.waitForPhone(() -> s.tabs().equals("Living TV"), 5000));
    }

    static void sensor(Station st, String id, String type, String name, String... attributes) {
        // The attributes are alternating keys and values; type and name are put afterwards, so
        // they win over any attributes of the same keys.
        Map<String, String> sensor = CloudServer.rec(attributes);
        sensor.put("type", type);
        sensor.put("name", name);
        st.sensors.put(id, sensor);
    }

    /** An open gas breaker named Gas, 25 degrees, its limit 60 and its timer 30 min ahead; returns the timer's end in s. */
    static String gasBreaker(Station st, String id) {
        // The timer is a time in epoch seconds, 30 minutes from now, and the pad shows it as "30".
        String expiry = String.valueOf(System.currentTimeMillis() / 1000 + 30 * 60);
        sensor(st, id, "7", "Gas", "valve", "1", "timer", expiry, "gcb_temp", "25", "set_temp", "60");
        return expiry;
    }

    /** Shows the tab titled name; returns its pad's view. */
    static View page(final MainRemoconScreen s, String name) throws Exception {
        // name must be one of the current tab titles; its position there is the page index.
        final int i = Arrays.asList(s.tabs().split(",")).indexOf(name);
        s.tab(i).performClick();
        assertTrue(AppHost.waitForPhone(() -> s.pad(i) != null && s.pad(i).getView() != null, 5000));
        // The condition is never true, so this simply waits the full 300 and its result is
        // ignored.
        AppHost.waitForPhone(() -> false, 300);
        return s.pad(i).getView();
    }

    static void press(View v, long millis) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Down and up go to (1,1) in the view's coordinates; the looper idle between them is the
        // hold.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The station's ZigBee devices get a tab each; their pads send the device's command and show its answer. */
    @Test
    public void sensorPadsDriveTheirDevices() throws Exception {
        final Station st = AppHost.station("61A0B0C8", 0);
        gasBreaker(st, "0700000001");
        sensor(st, "0600000001", "6", "Plug", "power", "0");
        sensor(st, "0800000001", "8", "Lights", "lines", "3", "name1", "Hall", "name2", "Room", "name3", "Bath");
        sensor(st, "1800000001", "18", "Feeder");
        sensor(st, "2000000001", "20", "Bed");
        sensor(st, "2100000001", "21", "Sofa");
        sensor(st, "1900000001", "19", "Door", "door", "0", "lock", "0");
        final MainRemoconScreen s = screen(remotes("sensors@x.com", st));
        final String uid = s.main.app().prefs().get("uid");
        // Seven sensors give seven tabs; reading them from the station can take up to 10000.
        assertTrue(AppHost.waitForPhone(() -> s.tabs().split(",").length == 7, 10000));

        final TextView gas = (TextView) page(s, "Gas").findViewById(R.id.remocon_gas_text_state);
        assertEquals("30", gas.getText().toString());
        // Key 1 closes the breaker: the frame carries the sensor id and uid, the station sets
        // valve to "0", and the pad shows Closed.
        page(s, "Gas").findViewById(R.id.remocon_gas_button_1).performClick();
        assertTrue(AppHost.waitForPhone(() -> gas.getText().toString().equals("Closed"), 5000));
        assertTrue(st.received().contains("@GCB,0700000001," + uid + ";"));
        assertEquals("0", st.sensors.get("0700000001").get("valve"));

        page(s, "Plug").findViewById(R.id.remocon_smartplug_button_1).performClick();
        assertTrue(AppHost.waitForPhone(() -> "1".equals(st.sensors.get("0600000001").get("power")), 5000));
        assertTrue(st.received().contains("@SPLUG,0600000001," + uid + ",1;"));

        View lights = page(s, "Lights");
        // The lights pad lists the three line names in order.
        assertTrue(AppHost.screenOf(lights).contains("Hall\nRoom\nBath\n"));
        lights.findViewById(R.id.remocon_electric_light_button_2).performClick();
        assertTrue(AppHost.waitForPhone(() -> "1".equals(st.sensors.get("0800000001").get("s2")), 5000));
        assertTrue(st.received().contains("@LSWITCH,0800000001,02,1," + uid + ";"));

        page(s, "Feeder").findViewById(R.id.remocon_pet_feeder_button_2).performClick();
        assertTrue(AppHost.waitForPhone(() -> "2".equals(st.sensors.get("1800000001").get("fed")), 5000));
        assertTrue(st.received().contains("@PETFEED,1800000001,2," + uid + ";"));

        page(s, "Bed").findViewById(R.id.remocon_motion_bed_button_flat).performClick();
        assertTrue(AppHost.waitForPhone(() -> st.received().contains("@MOTIONBED,2000000001,0D," + uid + ";"), 5000));

        // A 300 ms hold sends 01 when pressed and 00 when let go; both frames are checked.
        press(page(s, "Sofa").findViewById(R.id.btn_rc_left_open), 300);
        assertTrue(AppHost.waitForPhone(() -> st.received().contains("@SOFA,2100000001,01," + uid + ";"), 5000));
        assertTrue(st.received().contains("@SOFA,2100000001,00," + uid + ";"));

        final View door = page(s, "Door");
        // The state text joins the doorlock string and the state string with a space.
        final String locked = s.main.getString(R.string.doorlock) + " " + s.main.getString(R.string.doorlock_locked);
        assertTrue(AppHost.waitForPhone(() -> AppHost.screenOf(door).contains(locked), 5000));
        // Key 1 sends lock state 1, and the pad then shows the unlocked text.
        door.findViewById(R.id.remocon_door_button_1).performClick();
        final String unlocked = s.main.getString(R.string.doorlock) + " " + s.main.getString(R.string.doorlock_unlocked);
        assertTrue(AppHost.waitForPhone(() -> AppHost.screenOf(door).contains(unlocked), 5000));
        assertTrue(st.received().contains("@SDOORLOCK,1900000001,1," + uid + ";"));
    }

    /** A long press on the gas pad's up key adds five minutes; letting go sends nothing more. */
    @Test
    public void gasTimerLongPressSendsOneCommand() throws Exception {
        final Station st = AppHost.station("61A0B0CB", 0);
        gasBreaker(st, "0700000002");
        sensor(st, "0600000002", "6", "Plug", "power", "0");
        final MainRemoconScreen s = screen(remotes("gaslong@x.com", st));
        final String uid = s.main.app().prefs().get("uid");
        s.main.app().prefs().put("REMOTE_SENSOR_0700000002", "1");   // as the sensor list marks a working breaker
        // One breaker and one plug give two tabs.
        assertTrue(AppHost.waitForPhone(() -> s.tabs().split(",").length == 2, 10000));
        View gas = page(s, "Gas");
        assertEquals("30", ((TextView) gas.findViewById(R.id.remocon_gas_text_state)).getText().toString());

        // A 1000 ms hold on up moves the 30-minute timer to 35.
        press(gas.findViewById(R.id.remocon_gas_button_up), 1000);
        assertTrue(AppHost.waitForPhone(() -> st.received().contains("@GCBTIMER,0700000002," + uid + ",35;"), 5000));
        AppHost.waitForPhone(() -> false, 1000);   // the app sends each frame on a thread of its own
        // Exactly one timer frame, so no more were sent during or after the hold.
        assertEquals(1, st.received().stream().filter(f -> f.startsWith("@GCBTIMER,")).count());
    }

    /** The gas pad's info that comes after the user left the remotes starts no ticker, which would ask again. */
    @Test
    public void gasPadLeftBeforeItsInfoCameAsksNoMore() throws Exception {
        final Station st = AppHost.station("61A0B0CC", 0);
        final String expiry = gasBreaker(st, "0700000003");
        final AtomicInteger asked = new AtomicInteger();
        final CountDownLatch answer = new CountDownLatch(1);
        // The handler counts each gas info request and holds its answer until the latch opens or
        // 10 s pass, so the test can leave the screen while the answer is still on its way.
        AppHost.server().on("get_sensor_info_gcb", f -> {
            asked.incrementAndGet();
            answer.await(10, TimeUnit.SECONDS);
            return CloudServer.json(CloudServer.obj("rcode", "0", "data", CloudServer.obj("status", "1", "battery", "90",
                    "set_temp", "60", "gcb_temp", "25", "timer", expiry)));
        });
        try {
            MainActivity main = remotes("gasleft@x.com", st);
            assertTrue(AppHost.waitForPhone(() -> asked.get() == 1, 10000));   // the pad's own request, held
            // The user leaves for settings while the pad's request is still held.
            main.displayView(MainActivity.MENU_SETTING);
            answer.countDown();
            // The condition is never true: this waits the full 3000 so that any second request
            // would have time to arrive.
            AppHost.waitForPhone(() -> false, 3000);
            // Still one request, so the late answer started nothing that asks again.
            assertEquals(1, asked.get());
        } finally {
            // Runs even when an assertion fails, so a request still held on the latch is let go;
            // counting down an open latch does nothing.
            answer.countDown();
            AppHost.restoreEndpoints(RemoconApi.class);
        }
    }
}
