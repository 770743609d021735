/*
 * Robolectric tests of the app's PIN lock. They cover turning it on from the settings menu, asking
 * for the PIN before the menu opens, changing and turning off the PIN, and asking for it at app
 * start, where three wrong entries end the process. The lock screen is driven through type(),
 * which clicks its digit keys. Each screen it starts is launched by hand from the recorded intent,
 * and its result is handed back with result().
 */
package com.teltevex.necon.setting;

import android.content.Intent;
import android.os.Process;
import android.widget.CheckBox;

import com.teltevex.necon.AppHost;
import com.teltevex.necon.IntroActivity;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.login.LoginActivity;
import com.teltevex.necon.util.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import static com.teltevex.necon.setting.SettingHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LockSettingTest {
    /**
     * Indexed by digit, so KEYS[d] is the key for d.
     */
    private static final int[] KEYS = {R.id.setting_lock_0, R.id.setting_lock_1, R.id.setting_lock_2, R.id.setting_lock_3,
            R.id.setting_lock_4, R.id.setting_lock_5, R.id.setting_lock_6, R.id.setting_lock_7, R.id.setting_lock_8, R.id.setting_lock_9};

    @After
    public void tearDown() {
        forget();
    }

    private static void type(SettingLockActivity lock, String pin) {
        for (char c : pin.toCharArray()) {
            // c - '0' maps '0'..'9' to 0..9. Any other character gives an index outside the array
            // and throws ArrayIndexOutOfBoundsException.
            lock.findViewById(KEYS[c - '0']).performClick();
        }
    }

    @Test
    public void lockMenuSetsChecksAndChangesThePin() throws Exception {
        MainActivity main = login();
        settings(main);
        SettingLockMenuActivity menu = open(main.findViewById(R.id.setting_item_password));
        CheckBox on = (CheckBox) menu.findViewById(R.id.setting_lock_pw_on);
        assertFalse(on.isChecked());
        on.setChecked(true);
        Intent set = started();
        SettingLockActivity lock = AppHost.launch(set);
        // A new PIN is typed twice, as entry and confirmation. Matching entries finish the screen,
        // and its result saves "1234".
        type(lock, "1234");
        type(lock, "1234");
        assertTrue(lock.isFinishing());
        result(menu, set, lock);
        assertEquals("1234", pref("lock_password"));
        assertTrue(menu.findViewById(R.id.setting_lock_pw_change).isEnabled());

        // With a PIN, the row asks for it first; cancel leaves, the PIN opens the menu.
        tap(main.findViewById(R.id.setting_item_password));
        Intent check = started();
        lock = AppHost.launch(check);
        lock.findViewById(R.id.setting_lock_cancel).performClick();
        result(main, check, lock);
        // Cancelling the check starts nothing, so the menu stays closed.
        assertNull(AppHost.nextStarted());
        tap(main.findViewById(R.id.setting_item_password));
        check = started();
        lock = AppHost.launch(check);
        type(lock, "1234");
        result(main, check, lock);
        menu = next();

        tap(menu.findViewById(R.id.setting_lock_pw_change));
        lock = next();
        // A differing entry and confirmation bring the same-password message and save nothing. The
        // next matching pair saves "5678".
        type(lock, "1111");
        type(lock, "2222");
        assertEquals(lock.getString(R.string.input_same_password), message());
        ok();
        type(lock, "5678");
        type(lock, "5678");
        assertEquals("5678", pref("lock_password"));

        ((CheckBox) menu.findViewById(R.id.setting_lock_pw_on)).setChecked(false);
        // Turning the lock off clears the stored PIN to an empty string.
        assertEquals("", pref("lock_password"));
    }

    /** Coming to the foreground asks for the PIN; the third wrong PIN ends the app. */
    @Test
    public void pinOnReturnAndThreeFailures() throws Exception {
        AppHost.server();
        forget();
        // The PIN is put into preferences directly, so the intro screen finds a lock without any
        // visit to settings.
        Prefs.getInstance().put("lock_password", "2580");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Intent ask = started();
        assertEquals(SettingLockActivity.class.getName(), ask.getComponent().getClassName());
        SettingLockActivity lock = AppHost.launch(ask);
        for (int i = 1; i <= 3; i++) {
            type(lock, "2589");
            // Each failure message ends with the running count: (1), (2), then (3). After the
            // third, the screen finishes and the process is killed.
            assertTrue(message().endsWith("(" + i + ")"));
            ok();
        }
        assertTrue(lock.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // The same intent is launched again to show that the right PIN is still accepted.
        lock = AppHost.launch(ask);
        type(lock, "2580");
        result(intro, ask, lock);
        Intent next;
        do {
            next = started();
        } while (next.getComponent().getClassName().equals(SettingLockActivity.class.getName()));
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
