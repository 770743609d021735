/*
 * Robolectric tests of the station group screens: listing, searching and removing members, a
 * member leaving, and inviting others by e-mail, with the rules that separate grade "1" (leader)
 * from grade "2" (member). Each test logs in through the SettingHost helpers, joins a station with
 * a grade, and adds more accounts straight into the server's station_members table for sid. It
 * then drives the settings screens by clicks and checks dialogs, list rows and the server's member
 * count. Accounts come from person() and the group from group(), while row() and touch() find a
 * member by name and click it.
 */
package com.teltevex.necon.setting;

import android.os.Process;
import android.widget.EditText;
import android.widget.ListView;

import com.teltevex.necon.AppHost;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.Map;

import standin.AccountApi;
import standin.CloudServer;

import static com.teltevex.necon.setting.SettingHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GroupSettingTest {

    @After
    public void tearDown() {
        // forget() is called after every test, and each test then builds its own login and station
        // from the start.
        forget();
    }

    /** Another account, in the station's group with this grade (or in none). */
    private static Map<String, String> person(String name, String grade) throws Exception {
        // The address joins the lowercased name with System.nanoTime(), so two calls with the same
        // name still create two distinct accounts.
        Map<String, String> other = AccountApi.addAccount(server(), name.toLowerCase() + System.nanoTime() + "@mail.example",
                "pass123", name, "01055550000", "1980-02-02");
        // With a grade, the account is put straight into station_members for the current sid. With
        // null, it exists on the server but belongs to no group, which is what an invitation
        // needs.
        if (grade != null) server().insert("station_members", CloudServer.rec("sid", sid, "uid", other.get("id"), "grade", grade));
        return other;
    }

    /** Logs in as a group member of this grade, with Kim (the other grade) and Lee in the group. */
    private static MainActivity group(String grade) throws Exception {
        MainActivity main = login();
        station(main, grade, "");
        // The second account always gets the grade the user lacks: group("1") gives it "2" and
        // group("2") gives it "1". A member-grade user therefore always has a leader-grade account
        // beside them, and with the third account at "2" the list holds three rows.
        person("Kim", grade.equals("1") ? "2" : "1");
        person("Lee", "2");
        settings(main);
        return main;
    }

    private static int row(ListView list, String name) throws Exception {
        // Waits up to five seconds for the list to fill. The wait's result is ignored, so a list
        // that stays empty just falls through to -1.
        AppHost.waitFor(() -> list.getAdapter().getCount() > 0, 5000);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Linear scan by SettingMember name; if two rows share a name, the first one wins.
            if (((SettingMember) list.getAdapter().getItem(i)).getName().equals(name)) return i;
        }
        return -1;
    }

    private static void touch(ListView list, int i) {
        // No row view is passed, and position and id are both the index, which the tests take from
        // row().
        list.performItemClick(null, i, i);
    }

    @Test
    public void leaderSeesTheGroupAndRemovesAMember() throws Exception {
        SettingMemberViewActivity screen = open(group("1").findViewById(R.id.setting_item_group_show));
        ListView list = (ListView) screen.findViewById(R.id.setting_member_show_list);
        assertTrue(row(list, "Kim") >= 0);
        // Three rows: the user plus the two added accounts.
        assertEquals(3, list.getAdapter().getCount());
        ((EditText) screen.findViewById(R.id.setting_member_show_search)).setText("Le");
        // The search text filters the adapter itself, so the count drops from three to one.
        // Clearing it restores all rows before row() looks up indices again.
        assertEquals(1, list.getAdapter().getCount());
        ((EditText) screen.findViewById(R.id.setting_member_show_search)).setText("");

        // A leader touching another member's row gets the delete prompt. Confirming removes the
        // row asynchronously, hence the wait for two rows, and the server then keeps two
        // station_members rows for sid.
        touch(list, row(list, "Kim"));
        assertEquals(screen.getString(R.string.delete_desc), message());
        ok();
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 2, 5000));
        assertEquals(-1, row(list, "Kim"));
        assertEquals(2, server().findAll("station_members", "sid", sid).size());
    }

    @Test
    public void memberLeavesTheGroup() throws Exception {
        SettingMemberViewActivity screen = open(group("2").findViewById(R.id.setting_item_group_show));
        ListView list = (ListView) screen.findViewById(R.id.setting_member_show_list);
        // The leader's row is touched before the user's own row, and the message checked below is
        // the leave prompt.
        touch(list, row(list, "Kim"));
        touch(list, row(list, "Hong"));
        assertEquals(screen.getString(R.string.are_you_sure_you_want_to_leave), message());
        ok();
        // Leaving closes the screen and kills the app's process, and the server goes from three
        // members to two.
        assertTrue(AppHost.waitFor(screen::isFinishing, 5000));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(2, server().findAll("station_members", "sid", sid).size());
    }

    @Test
    public void leaderInvites() throws Exception {
        // An account outside any group, so it can be invited.
        Map<String, String> park = person("Park", null);
        SettingMemberInviteActivity screen = open(group("1").findViewById(R.id.setting_item_group_invite));
        ((EditText) screen.findViewById(R.id.setting_member_invite_mail)).setText(park.get("email"));
        screen.findViewById(R.id.setting_member_invite_button).performClick();
        assertTrue(AppHost.waitFor(screen::isFinishing, 5000));
        assertEquals(screen.getString(R.string.member_invite_msg_success), toast());
        // Three members before the invite, four after.
        assertEquals(4, server().findAll("station_members", "sid", sid).size());
    }

    /** A member other than the leader neither invites nor removes others. */
    @Test
    public void memberRules() throws Exception {
        MainActivity main = group("2");
        // A member can open the invite screen; the refusal only comes, as the administrator-only
        // message, once the button is pressed.
        SettingMemberInviteActivity invite = open(main.findViewById(R.id.setting_item_group_invite));
        ((EditText) invite.findViewById(R.id.setting_member_invite_mail)).setText(person("Park", null).get("email"));
        invite.findViewById(R.id.setting_member_invite_button).performClick();
        assertEquals(invite.getString(R.string.administrator_only), message());
        ok();
        // A member touching another member's row gets neither a delete nor a leave dialog.
        noDialogAfterTouching(main, "Lee");
    }

    /** The leader never removes himself; invitations need a station, a known address, room (five at most). */
    @Test
    public void leaderRules() throws Exception {
        MainActivity main = login();
        settings(main);
        // Before station() the user has no station, so the invite row answers with the
        // register-first message instead of opening its screen.
        tap(main.findViewById(R.id.setting_item_group_invite));
        assertEquals(main.getString(R.string.after_registering_the_necon), message());
        ok();

        station(main, "1", "");
        person("Lee", "2");
        person("Choi", "2");
        // The group now holds the leader and two members, and the leader touching his own row
        // opens no dialog.
        noDialogAfterTouching(main, "Hong");
        SettingMemberInviteActivity invite = open(main.findViewById(R.id.setting_item_group_invite));
        // The array initializer runs person() while it is built, so both grade "2" accounts join
        // before the first click: 3 + 2 = 5 members. That is why the outsider in the last case is
        // refused for lack of room.
        String[][] cases = {{"not an address", invite.getString(R.string.please_enter_a_valid_email_address)},
                {"nobody@mail.example", invite.getString(R.string.the_email_does_not_exist)},
                {person("Kim", "2").get("email"), invite.getString(R.string.already_been_registered)},
                {person("Yoon", "2").get("email"), invite.getString(R.string.already_been_registered)},
                {person("Park", null).get("email"), invite.getString(R.string.you_can_invite_up_4_members)}};
        for (String[] c : cases) {
            ((EditText) invite.findViewById(R.id.setting_member_invite_mail)).setText(c[0]);
            invite.findViewById(R.id.setting_member_invite_button).performClick();
            // The typed address doubles as the failure message and names the case that went wrong.
            assertEquals(c[0], c[1], message());
            ok();
        }
        // No case added a member, so the count stays at the five set up above.
        assertEquals(5, server().findAll("station_members", "sid", sid).size());
    }

    private static void noDialogAfterTouching(MainActivity main, String name) throws Exception {
        SettingMemberViewActivity view = open(main.findViewById(R.id.setting_item_group_show));
        ListView list = (ListView) view.findViewById(R.id.setting_member_show_list);
        // Counts the dialogs shown so far and compares after the touch, so a dialog left open by
        // earlier steps cannot pass for a new one.
        int shown = ShadowDialog.getShownDialogs().size();
        touch(list, row(list, name));
        // A condition that is never true turns waitFor into a plain 300 ms pause, giving any
        // dialog time to appear.
        AppHost.waitFor(() -> false, 300);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
