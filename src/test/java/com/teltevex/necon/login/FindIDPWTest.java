package com.teltevex.necon.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.teltevex.necon.AppHost;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import standin.AccountApi;
import standin.CloudServer;

import static com.teltevex.necon.login.LoginActivityTest.alert;
import static com.teltevex.necon.login.LoginActivityTest.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FindIDPWTest {

    @Before
    public void newPhone() {
        // Resets the shared app host before each test, so that state left by an earlier test does
        // not leak into this one.
        AppHost.newPhone();
    }

    /** A masked ID ("ch****@...") shows in full after the identity check. */
    @Test
    public void findIdThenSeeItWholeAfterTheIdentityCheck() throws Exception {
        CloudServer s = AppHost.identityServer();
        AccountApi.addAccount(s, "choi@example.com", "abc123", "최수진", "01055556666", "1988-08-08")
                .put("user_code", AccountApi.personCode("최수진", "19880808"));
        FragmentActivity find = openFind();
        View page = page(find, FindIDFragment.class);
        // The country button is filled in asynchronously; the form is only used once it reads +82.
        assertTrue(AppHost.waitFor(() -> text(page, R.id.find_id_btn_country).equals("+82"), 10000));
        ((TextView) page.findViewById(R.id.find_id_et_name)).setText("최수진");
        ((TextView) page.findViewById(R.id.find_id_et_phone)).setText("010-5555-6666");
        page.findViewById(R.id.find_id_btn_login).performClick();
        // The alert shows the masked form: only the first two letters of the local part stay
        // visible.
        assertEquals(find.getString(R.string.your_id_is, "ch****@example.com"), alert());

        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_cancel).performClick();   // "아이디 전체보기"
        // Tapping the full-view button starts the identity-check activity; it is launched so that
        // identityCheck can fill it in.
        Activity danal = AppHost.launch(AppHost.nextStarted());
        AppHost.identityCheck(danal, "최수진", "19880808", "01055556666");
        // Returning the check's result to the find screen makes it show the unmasked ID in a new
        // alert.
        AppHost.returnResult(danal, find);
        assertTrue(AppHost.waitFor(() -> alert().contains("choi@example.com"), 10000));
    }

    /** Without an identity code the ID shows whole; an unknown name and phone say so. */
    @Test
    public void findIdAnswersForAccountsWithoutACodeAndUnknownPeople() throws Exception {
        AccountApi.addAccount(AppHost.server(), "yoon@example.com", "abc123", "Yoon", "01077778888", "1980-01-01");
        FragmentActivity find = openFind();
        View page = page(find, FindIDFragment.class);
        ((TextView) page.findViewById(R.id.find_id_et_name)).setText("Yoon");
        ((TextView) page.findViewById(R.id.find_id_et_phone)).setText("01077778888");
        page.findViewById(R.id.find_id_btn_login).performClick();
        assertEquals(find.getString(R.string.your_id_is, "yoon@example.com"), alert());
        ok();
        ((TextView) page.findViewById(R.id.find_id_et_phone)).setText("01077778889");
        page.findViewById(R.id.find_id_btn_login).performClick();
        assertEquals(find.getString(R.string.couldnt_find_name_pw), alert());
    }

    /** An account with an identity code sets a new password after the identity check, then logs in with it. */
    @Test
    public void resetPasswordAfterTheIdentityCheckThenLogIn() throws Exception {
        CloudServer s = AppHost.identityServer();
        AccountApi.addAccount(s, "jung@example.com", "abc123", "정하늘", "01012121212", "1995-05-05")
                .put("user_code", AccountApi.personCode("정하늘", "19950505"));
        FragmentActivity find = openFind();
        ((RadioButton) find.findViewById(R.id.find_idpw_btn_pw)).setChecked(true);
        View page = page(find, FindPWFragment.class);
        ((TextView) page.findViewById(R.id.find_id_et_name)).setText("jung@example.com");
        page.findViewById(R.id.find_pw_btn_login).performClick();
        // A one-element array lets the lambda store the started intent, because a lambda may only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        assertTrue(AppHost.waitFor(() -> (next[0] = AppHost.nextStarted()) != null, 10000));
        Activity danal = AppHost.launch(next[0]);
        AppHost.identityCheck(danal, "정하늘", "19950505", "01012121212");
        AppHost.returnResult(danal, find);

        // After a successful check, the pager moves on to the new-password page.
        View newPasswordPage = page(find, FindPWnextFragment.class);
        ((TextView) newPasswordPage.findViewById(R.id.setting_account_set_pw_et1)).setText("new456");
        ((TextView) newPasswordPage.findViewById(R.id.setting_account_set_pw_et2)).setText("new457");
        newPasswordPage.findViewById(R.id.setting_account_check_pw_btn).performClick();
        assertEquals(find.getString(R.string.input_password_again), alert());
        ok();
        ((TextView) newPasswordPage.findViewById(R.id.setting_account_set_pw_et2)).setText("new456");
        newPasswordPage.findViewById(R.id.setting_account_check_pw_btn).performClick();
        // The find screen finishes once the server has accepted the new password.
        assertTrue(AppHost.waitFor(find::isFinishing, 10000));
        assertEquals("new456", s.find("accounts", "email", "jung@example.com").get("pass"));
        ((TextView) mLogin.findViewById(R.id.login_et_mail)).setText("jung@example.com");
        ((TextView) mLogin.findViewById(R.id.login_et_pw)).setText("new456");
        mLogin.findViewById(R.id.login_btn_login).performClick();
        assertTrue(AppHost.waitFor(() -> (next[0] = AppHost.nextStarted()) != null, 10000));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    }

    /** Without an identity code a temporary password is mailed; an unknown e-mail is told so. */
    @Test
    public void findPasswordMailsOneOrSaysTheEmailIsUnknown() throws Exception {
        CloudServer s = AppHost.server();
        AccountApi.addAccount(s, "han@example.com", "abc123", "Han", "01034343434", "1970-07-07");
        FragmentActivity find = openFind();
        ((RadioButton) find.findViewById(R.id.find_idpw_btn_pw)).setChecked(true);
        View page = page(find, FindPWFragment.class);
        ((TextView) page.findViewById(R.id.find_id_et_name)).setText("nobody@example.com");
        page.findViewById(R.id.find_pw_btn_login).performClick();
        // An unknown e-mail is reported by a custom toast, not by an alert, so the test reads
        // toast_text. The wait lasts until that toast appears with the expected text.
        assertTrue(AppHost.waitFor(() -> ShadowToast.getLatestToast() != null
                && text(ShadowToast.getLatestToast().getView(), R.id.toast_text).equals("가입되지 않은 이메일입니다."), 10000));

        ((TextView) page.findViewById(R.id.find_id_et_name)).setText("han@example.com");
        page.findViewById(R.id.find_pw_btn_login).performClick();
        assertEquals(find.getString(R.string.email_has_been_sent), alert());
        // Only the last mail to this address is checked, so earlier mails sent in the same run do
        // not matter.
        List<Map<String, String>> mail = s.findAll("mail", "to", "han@example.com");
        // The mail text ends with the account's current password, so the mailed temporary password
        // has replaced "abc123" on the server.
        assertTrue(mail.get(mail.size() - 1).get("text").endsWith(s.find("accounts", "email", "han@example.com").get("pass")));
    }

    /**
     * Set by openFind and used by the password-reset test to log in after the find screen is gone.
     */
    private Activity mLogin;

    /**
     * Starts the app at the login screen, taps find and launches the started find activity. It
     * must run before page() or mLogin are used.
     */
    private FragmentActivity openFind() throws Exception {
        mLogin = AppHost.startApp();
        mLogin.findViewById(R.id.login_btn_find).performClick();
        return AppHost.launch(AppHost.nextStarted());
    }

    /** The view of the pager's page that this fragment class shows, once it is there. */
    private static View page(FragmentActivity find, Class<? extends Fragment> cls) throws Exception {
        // A one-element holder for the view that the polling lambda finds.
        View[] v = new View[1];
        AppHost.waitFor(() -> {
            for (Fragment f : find.getSupportFragmentManager().getFragments()) {
                // Keeps scanning every fragment, so the last attached instance of the class wins;
                // fragments without a view yet are skipped.
                if (cls.isInstance(f) && f.getView() != null) v[0] = f.getView();
            }
            return v[0] != null;
        }, 5000);
        // Null when no matching fragment had a view within 5 s, because the waitFor result is not
        // checked.
        return v[0];
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
