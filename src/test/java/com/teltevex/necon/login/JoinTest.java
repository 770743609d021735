package com.teltevex.necon.login;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.teltevex.necon.AppHost;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.views.MDialogProgress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.CloudServer;

import static com.teltevex.necon.login.LoginActivityTest.alert;
import static com.teltevex.necon.login.LoginActivityTest.ok;
import static com.teltevex.necon.login.LoginActivityTest.pickDate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JoinTest {

    @Before
    public void newPhone() {
        AppHost.newPhone();
    }

    @After
    public void inKorea() {
        // Without clearing it, a country set by one test would carry over into the next test in
        // the same JVM.
        System.clearProperty("necon.server.country");
    }

    /** Korea (82): identity check, SMS code, signup; the login screen then logs the new account in. */
    @Test
    public void koreanJoinGoesThroughIdentityCheckAndSmsThenLogsIn() throws Exception {
        CloudServer s = AppHost.identityServer();
        Activity login = AppHost.startApp();
        Activity join = openJoin(login, JoinSMSActivity.class);
        Activity danal = AppHost.launch(AppHost.nextStarted());
        AppHost.identityCheck(danal, "홍길동", "19900101", "01012345678");
        // The identity-check activity finishes itself once the check is done, before its result is
        // handed back.
        assertTrue(danal.isFinishing());
        AppHost.returnResult(danal, join);
        // The name from the identity check is copied into the join form.
        assertEquals("홍길동", text(join, R.id.join_et_name));

        fill(join, "hong@example.com", "abc123", "abc123");
        pickDate(join, R.id.join_et_birth, 1990, 0, 1);
        ((TextView) join.findViewById(R.id.join_et_phone)).setText("010-1234-5678");
        join.findViewById(R.id.join_btn_send_sms).performClick();   // the user leaves before the answer and comes back
        AppHost.leaveAndReturn(join);
        assertNull(AppHost.dialog(MDialogProgress.class));
        // The code is typed from the last SMS to 01012345678, the number the identity check gave.
        sendSmsAndTypeCode(join, s);
        assertTrue(join.findViewById(R.id.join_btn_complete).isEnabled());
        agree(join);
        join.findViewById(R.id.join_btn_complete).performClick();
        assertTrue(AppHost.waitFor(join::isFinishing, 10000));

        Map<String, String> account = s.find("accounts", "email", "hong@example.com");
        // The picked date of year 1990, month 0, day 1 is stored as 1990-01-01, because DatePicker
        // months count from 0.
        assertEquals("1990-01-01", account.get("birth"));
        // The dashed phone "010-1234-5678" is stored as digits only.
        assertEquals("01012345678", account.get("pnum"));
        // A user_code is stored only on the identity-check path.
        assertFalse(account.get("user_code").isEmpty());
        // Handing the join result back to the login screen makes it log the new account in by
        // itself.
        AppHost.returnResult(join, login);
        assertStarts(MainActivity.class);
    }

    /** Other countries use the plain join screen; the new account logs in with its password. */
    @Test
    public void otherCountriesJoinWithoutIdentityCheck() throws Exception {
        // Country code 1 selects the plain join screen and the +1 prefix.
        System.setProperty("necon.server.country", "1");
        Activity login = AppHost.startApp();
        Activity join = openJoin(login, JoinActivity.class);
        assertTrue(AppHost.waitFor(() -> text(join, R.id.join_btn_country).equals("+1"), 10000));
        fill(join, "smith@example.com", "pass12", "pass12");
        ((TextView) join.findViewById(R.id.join_et_name)).setText("Smith");
        ((TextView) join.findViewById(R.id.join_et_phone)).setText("2025550143");
        agree(join);
        join.findViewById(R.id.join_btn_complete).performClick();
        assertTrue(AppHost.waitFor(join::isFinishing, 10000));
        assertEquals("1", AppHost.server().find("accounts", "email", "smith@example.com").get("pcode"));

        AppHost.returnResult(join, login);
        // The login screen pre-fills the new e-mail and shows the registration alert, but still
        // needs the password typed.
        assertEquals("smith@example.com", text(login, R.id.login_et_mail));
        assertEquals(login.getString(R.string.registration_confirm), alert());
        ok();
        ((TextView) login.findViewById(R.id.login_et_pw)).setText("pass12");
        login.findViewById(R.id.login_btn_login).performClick();
        assertStarts(MainActivity.class);
    }

    /** The join fields are checked in order, each with its message; the password needs a-z and a digit, 6-20 long. */
    @Test
    public void joinFieldChecksKeepTheirMessages() throws Exception {
        System.setProperty("necon.server.country", "1");
        Activity join = openJoin(AppHost.startApp(), JoinActivity.class);
        // Each row is e-mail, password, confirm and the name of the expected string resource. Only
        // the first failing check is reported: an invalid e-mail, then an empty password, then a
        // mismatch, then the pattern. The pattern rejects ABC123 (no a-z), abcdef (no digit), ab1
        // (3 characters, under 6) and the 21-character row (over 20). The last row passes all of
        // these, so the empty name is reported next.
        String[][] cases = {
                {"hong@", "abc123", "abc123", "please_enter_a_valid_email_address"},
                {"a@example.com", "", "abc123", "input_password"},
                {"a@example.com", "abc123", "abc124", "input_same_password"},
                {"a@example.com", "ABC123", "ABC123", "password_expression"},
                {"a@example.com", "abcdef", "abcdef", "password_expression"},
                {"a@example.com", "ab1", "ab1", "password_expression"},
                {"a@example.com", "abcdefghij1234567890x", "abcdefghij1234567890x", "password_expression"},
                {"a@example.com", "abc123", "abc123", "input_name"},
        };
        for (String[] c : cases) {
            fill(join, c[0], c[1], c[2]);
            join.findViewById(R.id.join_btn_complete).performClick();
            // The message names the case, and the resource is looked up by name in the package
            // com.teltevex.htc.
            assertEquals(c[0] + "/" + c[1], join.getString(join.getResources().getIdentifier(c[3], "string", "com.teltevex.htc")), alert());
            ok();
        }
        ((TextView) join.findViewById(R.id.join_et_name)).setText("Kim");
        join.findViewById(R.id.join_btn_complete).performClick();
        assertEquals(join.getString(R.string.input_your_cellular_phone_num), alert());
        ok();
        ((TextView) join.findViewById(R.id.join_et_phone)).setText("2025550100");
        ((CheckBox) join.findViewById(R.id.join_cb_term)).setChecked(true);
        join.findViewById(R.id.join_btn_complete).performClick();
        assertEquals(join.getString(R.string.terms_privacy_agree_msg), alert());
        ok();

        standin.AccountApi.addAccount(AppHost.server(), "taken@example.com", "abc123", "Kim", "2025550101", "1990-01-01");
        // The name and phone typed earlier are still in the form, so only the e-mail's uniqueness
        // is left to fail.
        fill(join, "taken@example.com", "abc123", "abc123");
        agree(join);
        join.findViewById(R.id.join_btn_complete).performClick();
        assertEquals(join.getString(R.string.email_registered_alreay), alert());
    }

    /** The join button stays off until the SMS code typed matches the one sent. */
    @Test
    public void smsCodeMustMatchBeforeJoining() throws Exception {
        CloudServer s = AppHost.identityServer();
        Activity join = openJoin(AppHost.startApp(), JoinSMSActivity.class);
        Activity danal = AppHost.launch(AppHost.nextStarted());
        AppHost.identityCheck(danal, "이몽룡", "19920303", "01098765432");
        AppHost.returnResult(danal, join);
        fill(join, "lee@example.com", "abc123", "abc123");
        ((TextView) join.findViewById(R.id.join_et_phone)).setText("010-9876-5432");
        join.findViewById(R.id.join_btn_send_sms).performClick();
        // With no birth date picked, the age check fails before any SMS is sent.
        assertEquals("만 14세 미만은 가입할수 없습니다.", alert());   // no birth date picked yet
        ok();
        // Subtracting 14 years and adding one day gives a birth date one day short of age 14, so
        // the check still refuses it.
        Calendar birth = Calendar.getInstance();   // 14 tomorrow
        birth.add(Calendar.YEAR, -14);
        birth.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(join, R.id.join_et_birth, birth.get(Calendar.YEAR), birth.get(Calendar.MONTH), birth.get(Calendar.DAY_OF_MONTH));
        join.findViewById(R.id.join_btn_send_sms).performClick();
        assertEquals("만 14세 미만은 가입할수 없습니다.", alert());
        ok();
        pickDate(join, R.id.join_et_birth, 1992, 2, 3);
        join.findViewById(R.id.join_btn_send_sms).performClick();
        // The auth button is enabled only once the SMS has been sent.
        assertTrue(AppHost.waitFor(() -> join.findViewById(R.id.join_btn_auth).isEnabled(), 10000));
        String code = smsCode(s, "01098765432");
        ((TextView) join.findViewById(R.id.join_et_auth)).setText(code.equals("000000") ? "000001" : "000000");
        join.findViewById(R.id.join_btn_auth).performClick();
        assertEquals("인증번호를 다시 입력해주세요.", alert());
        ok();
        // A wrong code leaves the complete button disabled.
        assertFalse(join.findViewById(R.id.join_btn_complete).isEnabled());
    }

    /**
     * Taps join on the login screen and asserts that the expected join activity class is the one
     * started, before launching it.
     */
    private static Activity openJoin(Activity login, Class<?> expected) throws Exception {
        login.findViewById(R.id.login_btn_join).performClick();
        Intent[] next = new Intent[1];
        assertTrue(AppHost.waitFor(() -> (next[0] = AppHost.nextStarted()) != null, 10000));
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return AppHost.launch(next[0]);
    }

    private static void sendSmsAndTypeCode(Activity join, CloudServer s) throws Exception {
        join.findViewById(R.id.join_btn_send_sms).performClick();
        assertTrue(AppHost.waitFor(() -> join.findViewById(R.id.join_btn_auth).isEnabled(), 10000));
        ((TextView) join.findViewById(R.id.join_et_auth)).setText(smsCode(s, "01012345678"));
        join.findViewById(R.id.join_btn_auth).performClick();
    }

    /** The code in the last SMS the server sent to this number. */
    private static String smsCode(CloudServer s, String pnum) {
        // Takes the last SMS to the number. An empty list makes get(-1) throw, and a text without
        // a bracketed code fails the assertTrue.
        List<Map<String, String>> sms = s.findAll("sms", "to", pnum);
        // Captures six digits inside square brackets, so for example a text holding "[123456]"
        // yields 123456.
        Matcher m = Pattern.compile("\\[(\\d{6})\\]").matcher(sms.get(sms.size() - 1).get("text"));
        assertTrue(m.find());
        return m.group(1);
    }

    private static void fill(Activity join, String email, String pw1, String pw2) {
        ((TextView) join.findViewById(R.id.join_et_mail)).setText(email);
        ((TextView) join.findViewById(R.id.join_et_pw1)).setText(pw1);
        ((TextView) join.findViewById(R.id.join_et_pw2)).setText(pw2);
    }

    private static void agree(Activity join) {
        ((CheckBox) join.findViewById(R.id.join_cb_term)).setChecked(true);
        ((CheckBox) join.findViewById(R.id.join_cb_info)).setChecked(true);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Waits up to 10 s for the next started activity and asserts its class.
     */
    private static void assertStarts(Class<?> cls) throws Exception {
        Intent[] next = new Intent[1];
        assertTrue(AppHost.waitFor(() -> (next[0] = AppHost.nextStarted()) != null, 10000));
        assertEquals(cls.getName(), next[0].getComponent().getClassName());
    }
}
