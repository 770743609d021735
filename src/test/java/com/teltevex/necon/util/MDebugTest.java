/*
 * Checks the debug menu that a DEBUG build opens from the login logo. Choosing a server stores it
 * in the static field and in preferences, schedules an alarm that starts IntroActivity, and
 * finishes the login screen. Another row turns the debug mark preference off. DEBUG and the server
 * field are static, so they outlive each test, and the @After method sets them back.
 */
package com.teltevex.necon.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.widget.ListView;

import com.teltevex.necon.AppHost;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.IntroActivity;
import com.teltevex.necon.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MDebugTest {

    @After
    public void releaseBuild() {
        ApplicationClass.DEBUG = false;
        ApplicationClass.sServerURL = "2";
    }

    /** A DEBUG build's login logo opens the debug menu. */
    private static Activity openDebugMenu() throws Exception {
        // DEBUG is set before startApp so that the login screen comes up in debug mode, where the
        // logo opens the menu.
        ApplicationClass.DEBUG = true;
        Activity login = AppHost.startApp();
        login.findViewById(R.id.intro_logo_top).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof MDebug);
        return login;
    }

    private static void choose(int row) {
        // Choosing reads from the newest dialog each time, so a second call acts on any list that
        // the first choice opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.dialog_common_list);
        shadowOf(list).performItemClick(row);
    }

    @Test
    public void serverChoiceIsSavedAndTheAppRestarts() throws Exception {
        Activity login = openDebugMenu();
        // Row 0 opens a further list, and row 1 there selects server "1".
        choose(0);
        choose(1);
        assertEquals("1", ApplicationClass.sServerURL);
        assertEquals("1", ApplicationClass.getInstance().prefs().get("debug_server_url"));
        AlarmManager alarms = (AlarmManager) login.getSystemService(Context.ALARM_SERVICE);
        // The restart is checked through the saved intent of the alarm's PendingIntent, which must
        // name IntroActivity.
        assertEquals(IntroActivity.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm()
                .operation).getSavedIntent().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void debugMarkSwitchesOff() throws Exception {
        openDebugMenu();
        choose(2);
        // The default of true means false can only come from the menu writing it.
        assertFalse(ApplicationClass.getInstance().prefs().get("debug_mark", true));
    }
}
