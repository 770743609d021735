/*
 * Tests logging in: the first login opens the main screen, the stored account logs in by itself on
 * the next start, the error alerts appear, a missing birth date forces re-authentication, and a
 * buyer code starts the login screen. It also holds the shared helpers that the other login tests
 * import. tryLogin types the account and taps login, alert() waits for and reads the common
 * dialog's description, ok() dismisses it, and pickDate sets a date through the date dialog. Each
 * helper works on the latest Robolectric dialog, so it applies to whatever dialog the step before
 * opened.
 */
package com.teltevex.necon.login;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;

import com.teltevex.necon.AppHost;
import com.teltevex.necon.IntroActivity;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import standin.AccountApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void newPhone() {
        AppHost.newPhone();
    }

    @Test
    public void loginOpensMainThenTheStoredAccountLogsInByItself() throws Exception {
        Map<String, String> account = AccountApi.addAccount(AppHost.server(), "kim@example.com", "abc123", "Kim", "01012345678", "1990-01-01");
        MainActivity main = (MainActivity) AppHost.login("kim@example.com", "abc123");
        // A successful login stores the account's id, name and phone in prefs.
        assertEquals(account.get("id"), main.app().prefs().get("uid"));
        assertEquals("Kim", main.app().prefs().get("name"));
        assertEquals("01012345678", main.app().prefs().get("pnum"));
        assertEquals("2", main.app().prefs().get("2"));

        // The next start: the guide shows again (its flag was stored under the key before get_key's).
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Confirming the permission guide leads to the login screen, which first shows the stored
        // e-mail and then starts MainActivity with no tap.
        intro.findViewById(R.id.intro_permission_guid_ok).performClick();
        Intent[] next = new Intent[1];
        assertTrue(AppHost.waitFor(() -> (next[0] = AppHost.nextStarted()) != null, 10000));
        Activity login = AppHost.launch(next[0]);
        assertEquals("kim@example.com", ((TextView) login.findViewById(R.id.login_et_mail)).getText().toString());
        assertTrue(AppHost.waitFor(() -> (next[0] = AppHost.nextStarted()) != null, 10000));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void wrongPasswordAndUnknownAccountShowTheirMessages() throws Exception {
        AccountApi.addAccount(AppHost.server(), "lee@example.com", "abc123", "Lee", "01022223333", "1990-01-01");
        Activity login = AppHost.startApp();
        assertEquals(login.getString(R.string.password_incorrect), tryLogin(login, "lee@example.com", "abc124"));
        ok();
        assertEquals(login.getString(R.string.the_unauthorized_user_desc), tryLogin(login, "nobody@example.com", "abc123"));
        ok();
        assertEquals(login.getString(R.string.input_password), tryLogin(login, "lee@example.com", ""));
        assertNull(AppHost.nextStarted());
    }

    /** An account without a birth date (rcode 4) re-authenticates, then logs in. */
    @Test
    public void reAuthenticationSetsTheBirthDateThenLogsIn() throws Exception {
        AccountApi.addAccount(AppHost.server(), "park@example.com", "abc123", "Park", "01033334444", "");
        Activity login = AppHost.startApp();
        tryLogin(login, "park@example.com", "abc123");
        // Dismissing the alert starts the re-authentication screen for this account.
        ok();
        Activity reAuth = AppHost.launch(AppHost.nextStarted());
        assertEquals("park@example.com", ((TextView) reAuth.findViewById(R.id.join_et_mail)).getText().toString());

        ((CheckBox) reAuth.findViewById(R.id.join_cb_term)).setChecked(true);
        ((CheckBox) reAuth.findViewById(R.id.join_cb_info)).setChecked(true);
        reAuth.findViewById(R.id.join_btn_complete).performClick();
        assertEquals("만 14세 미만은 가입할수 없습니다.", alert());   // the birth date is still today
        ok();
        // DatePicker months count from 0, so month 4 is stored as 1985-05-07.
        pickDate(reAuth, R.id.join_et_birth, 1985, 4, 7);
        reAuth.findViewById(R.id.join_btn_complete).performClick();
        assertTrue(AppHost.waitFor(reAuth::isFinishing, 10000));
        assertEquals("1985-05-07", AppHost.server().find("accounts", "email", "park@example.com").get("birth"));

        // The re-authentication result sent back to the login screen lets it finish logging in.
        AppHost.returnResult(reAuth, login);
        Intent[] next = new Intent[1];
        assertTrue(AppHost.waitFor(() -> (next[0] = AppHost.nextStarted()) != null, 10000));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    }

    /** The intro hands on its buyer code without a third party (IntroActivity.goToLoginActivity). */
    @Test
    public void aBuyerCodeWithoutAThirdPartyOpensTheLoginScreen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("buyer", RuntimeEnvironment.getApplication().getString(R.string.buyer_code));
        Activity login = AppHost.launch(intent);
        assertFalse(login.isFinishing());
        // The screen stays open and its login button is wired up, so the buyer code was accepted.
        assertTrue(login.findViewById(R.id.login_btn_login).hasOnClickListeners());
    }

    /** Types the account into the login screen, taps log in and returns the alert it shows. */
    static String tryLogin(Activity login, String email, String pw) throws Exception {
        ((TextView) login.findViewById(R.id.login_et_mail)).setText(email);
        ((TextView) login.findViewById(R.id.login_et_pw)).setText(pw);
        login.findViewById(R.id.login_btn_login).performClick();
        return alert();
    }

    /** Waits for an alert (a dialog with a description), returns its description and leaves it showing. */
    static String alert() throws Exception {
        android.app.Dialog[] d = new android.app.Dialog[1];
        // Polls until the latest dialog is showing and has a description view. If this times out,
        // d[0] may be null or not showing, and the next line then fails.
        AppHost.waitFor(() -> (d[0] = ShadowDialog.getLatestDialog()) != null && d[0].isShowing()
                && d[0].findViewById(R.id.dialog_common_description) != null, 10000);
        return ((TextView) d[0].findViewById(R.id.dialog_common_description)).getText().toString();
    }

    /** Taps OK on the alert that shows. */
    static void ok() {
        // Acts on the latest dialog, so it must follow the alert it is meant to dismiss.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_ok).performClick();
    }

    /** Taps the date button, sets the picker of the dialog it opens and taps OK. */
    static void pickDate(Activity screen, int button, int year, int month, int day) {
        screen.findViewById(button).performClick();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ((DatePicker) d.findViewById(R.id.dialog_common_datepicker)).updateDate(year, month, day);
        d.findViewById(R.id.dialog_common_ok).performClick();
    }
}
