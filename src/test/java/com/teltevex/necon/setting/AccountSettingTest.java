/*
 * Tests the account settings screens through the static helpers of SettingHost: login, open,
 * dialog, message, ok, started, and the account map and prefs that the assertions read.
 * overseasAccount sets the country system property before settings open, which leads to
 * SettingAccountActivity. Without it, the same item leads to SettingAccountSMSActivity. The tests
 * cover saving name and phone, SMS phone change, logout, password change and its rules, and
 * withdrawal with and without an identity check.
 */
package com.teltevex.necon.setting;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.teltevex.necon.AppHost;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.login.LoginActivity;
import com.teltevex.necon.login.danalWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import static com.teltevex.necon.setting.SettingHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingTest {

    @After
    public void tearDown() {
        // JUnit runs this after every test, failed ones included.
        forget();
    }

    private static SettingAccountActivity overseasAccount() throws Exception {
        MainActivity main = login();
        // Set after login but before settings open; with it the account item opens
        // SettingAccountActivity, and the country field is expected to read "+1".
        System.setProperty("necon.server.country", "1");
        settings(main);
        return open(main.findViewById(R.id.setting_item_account));
    }

    @Test
    public void overseasAccountSavesNameAndPhone() throws Exception {
        SettingAccountActivity screen = overseasAccount();
        TextView country = (TextView) screen.findViewById(R.id.setting_account_country);
        // Waits for the country to load before editing, so the back press saves a full form.
        assertTrue(AppHost.waitFor(() -> country.getText().toString().equals("+1"), 5000));
        ((EditText) screen.findViewById(R.id.setting_account_name)).setText("Hong Gil-dong & Co");
        ((EditText) screen.findViewById(R.id.setting_account_phonenum)).setText("2025550123");
        // Back is what saves; the name with spaces and an ampersand must reach the server account
        // and the name pref unchanged.
        screen.onBackPressed();

        assertTrue(AppHost.waitFor(screen::isFinishing, 5000));
        assertEquals("Hong Gil-dong & Co", account.get("name"));
        assertEquals("2025550123", account.get("pnum"));
        assertEquals("Hong Gil-dong & Co", pref("name"));
    }

    @Test
    public void koreanAccountChangesPhoneAfterSmsCode() throws Exception {
        MainActivity main = login();
        settings(main);
        SettingAccountSMSActivity screen = open(main.findViewById(R.id.setting_item_account));
        // Tapping the phone field opens the SMS dialog; the code field stays disabled until a code
        // has been sent.
        screen.findViewById(R.id.setting_account_phonenum).performClick();
        Dialog sms = dialog();
        ((EditText) sms.findViewById(R.id.dialog_common_phonenum)).setText("010-9876-5432");
        sms.findViewById(R.id.dialog_common_send_sms).performClick();
        EditText code = (EditText) sms.findViewById(R.id.dialog_common_auth_code);
        assertTrue(AppHost.waitFor(code::isEnabled, 5000));

        // A wrong code must leave the dialog open.
        code.setText("000000x");
        sms.findViewById(R.id.dialog_common_auth_check).performClick();
        assertTrue(showing(sms));
        // The server keeps sent messages under the number without dashes; the last one holds the
        // current code.
        List<Map<String, String>> texts = server().findAll("sms", "to", "01098765432");
        String body = texts.get(texts.size() - 1).get("text");
        // Keeps only the six digits in brackets, so a body "...[123456]..." yields "123456".
        code.setText(body.replaceAll(".*\\[(\\d{6})\\].*", "$1"));
        sms.findViewById(R.id.dialog_common_auth_check).performClick();
        assertFalse(showing(sms));

        screen.onBackPressed();
        assertTrue(AppHost.waitFor(screen::isFinishing, 5000));
        // The phone is stored with its dashes as typed.
        assertEquals("010-9876-5432", account.get("pnum"));
    }

    @Test
    public void logoutForgetsTheUserAndOpensLogin() throws Exception {
        SettingAccountActivity screen = overseasAccount();
        // device_id is non-empty before logout, so its being empty afterwards shows that logout
        // cleared it.
        assertFalse(account.get("device_id").isEmpty());
        tap(screen.findViewById(R.id.setting_account_logout));
        Intent next = started();

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK means login replaces the whole task rather than sitting above
        // the settings screens.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", pref("uid"));
        assertEquals("", pref("pw"));
        assertEquals("", account.get("device_id"));
    }

    @Test
    public void passwordChange() throws Exception {
        SettingAccountActivity accountScreen = overseasAccount();
        SettingPWChangeActivity screen = open(accountScreen.findViewById(R.id.setting_account_change_pw));
        ((EditText) screen.findViewById(R.id.setting_account_check_pw_et)).setText("pass123");
        // The first page checks the current password, pass123, before the set page is used.
        screen.findViewById(R.id.setting_account_check_pw_btn).performClick();
        ((EditText) screen.findViewById(R.id.setting_account_set_pw_et1)).setText("newpass9");
        ((EditText) screen.findViewById(R.id.setting_account_set_pw_et2)).setText("newpass9");
        // setButton finds the set page's button, whose id is the same as the check page's.
        setButton(screen).performClick();

        assertTrue(AppHost.waitFor(screen::isFinishing, 5000));
        assertEquals("newpass9", account.get("pass"));
        assertEquals("newpass9", pref("pw"));
    }

    /** The new password: the same twice, 6 to 20 characters with a lowercase letter and a digit. */
    @Test
    public void passwordRules() throws Exception {
        SettingAccountActivity accountScreen = overseasAccount();
        SettingPWChangeActivity screen = open(accountScreen.findViewById(R.id.setting_account_change_pw));
        ((EditText) screen.findViewById(R.id.setting_account_check_pw_et)).setText("pass12");
        screen.findViewById(R.id.setting_account_check_pw_btn).performClick();
        assertEquals(screen.getString(R.string.password_expression), message());
        ok();
        ((EditText) screen.findViewById(R.id.setting_account_check_pw_et)).setText("pass123");
        screen.findViewById(R.id.setting_account_check_pw_btn).performClick();

        // Cases in order: two different entries, no digit, no lowercase letter, 3 characters, 21
        // characters.
        String[][] cases = {{"newpass9", "newpass8", screen.getString(R.string.input_password_again)},
                {"abcdefgh", "abcdefgh", screen.getString(R.string.password_expression)},
                {"ABCDEF12", "ABCDEF12", screen.getString(R.string.password_expression)},
                {"ab1", "ab1", screen.getString(R.string.password_expression)},
                {"abcdefghij1234567890x", "abcdefghij1234567890x", screen.getString(R.string.password_expression)}};
        for (String[] c : cases) {
            ((EditText) screen.findViewById(R.id.setting_account_set_pw_et1)).setText(c[0]);
            ((EditText) screen.findViewById(R.id.setting_account_set_pw_et2)).setText(c[1]);
            setButton(screen).performClick();
            // c[0] is the failure label, naming the failing case.
            assertEquals(c[0], c[2], message());
            ok();
        }
        // No case may have changed the stored password.
        assertEquals("pass123", account.get("pass"));
    }

    /** The set page's button (both pages name their button alike). */
    private static android.view.View setButton(SettingPWChangeActivity screen) {
        // Both pages use the same button id, and a search from the whole screen could find the
        // check page's button; starting from the set field's parent finds the set page's.
        return ((android.view.View) screen.findViewById(R.id.setting_account_set_pw_et1).getParent())
                .findViewById(R.id.setting_account_check_pw_btn);
    }

    @Test
    public void withdrawalAsksThePasswordThenSignsOut() throws Exception {
        SettingAccountActivity accountScreen = overseasAccount();
        SettingAccountWithdrawalActivity screen = open(accountScreen.findViewById(R.id.setting_account_withdrawal));
        // OK with the checkbox clear is pressed first, before the checkbox is set.
        screen.findViewById(R.id.setting_account_withdrawal_ok).performClick();
        ((CheckBox) screen.findViewById(R.id.setting_account_withdrwal_cb)).setChecked(true);
        screen.findViewById(R.id.setting_account_withdrawal_ok).performClick();
        ((EditText) dialog().findViewById(R.id.dialog_common_edittext)).setText("wrong1");
        ok();
        // A wrong password shows an error and leaves the account in place, so a second try with
        // the right one is possible.
        assertEquals(screen.getString(R.string.the_password_is_incorrect), message());
        ok();

        screen.findViewById(R.id.setting_account_withdrawal_ok).performClick();
        ((EditText) dialog().findViewById(R.id.dialog_common_edittext)).setText("pass123");
        ok();
        assertEquals(screen.getString(R.string.service_leave_alert), message());
        ok();
        Intent next = started();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(server().find("accounts", "id", account.get("id")));
        assertEquals("", pref("uid"));
        // Withdrawal clears uid but keeps the email pref.
        assertEquals(account.get("email"), pref("email"));
    }

    /** An account that passed the identity check at join must pass it again to withdraw. */
    @Test
    public void withdrawalWithIdentityCheck() throws Exception {
        SettingAccountActivity accountScreen = overseasAccount();
        // A non-empty user_code on the account is expected to add the identity page after the
        // password.
        account.put("user_code", "DN0042");

        SettingAccountWithdrawalActivity screen = open(accountScreen.findViewById(R.id.setting_account_withdrawal));
        ((CheckBox) screen.findViewById(R.id.setting_account_withdrwal_cb)).setChecked(true);
        screen.findViewById(R.id.setting_account_withdrawal_ok).performClick();
        ((EditText) dialog().findViewById(R.id.dialog_common_edittext)).setText("pass123");
        ok();
        Intent check = started();
        assertEquals(danalWebView.class.getName(), check.getComponent().getClassName());

        // The identity page answers another person's code: the server refuses.
        shadowOf(screen).receiveResult(check, 3001, new Intent().putExtra("usercode", "DN0099"));
        assertEquals(screen.getString(R.string.the_password_is_incorrect), message());
        ok();
        // With no data, a toast is expected instead of a message dialog.
        shadowOf(screen).receiveResult(check, 3002, null);
        assertEquals("회원 탈퇴 인증실패", toast());
        // The matching code completes withdrawal and the account disappears from the server.
        shadowOf(screen).receiveResult(check, 3001, new Intent().putExtra("usercode", "DN0042"));
        assertEquals("탈퇴가 완료되었습니다.", message());
        assertNull(server().find("accounts", "id", account.get("id")));
    }
}
