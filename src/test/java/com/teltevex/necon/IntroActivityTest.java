/*
 * Checks the first start on a new phone. The intro screen shows its permission guide, and the
 * start then moves on to login. By then it has stored a key and a device id in the preferences.
 */
package com.teltevex.necon;

import android.app.Activity;
import android.view.View;

import com.teltevex.necon.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Test
    public void permissionGuideThenKeyThenLogin() throws Exception {
        AppHost.server();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(View.VISIBLE, intro.findViewById(R.id.intro_permission).getVisibility());

        // startApp carries the start on past the intro and returns the activity it ends on.
        Activity next = AppHost.startApp();
        assertTrue(next instanceof LoginActivity);
        // The activity_login string must hold the login class's full name, so this also ties the
        // resource to the class.
        assertEquals(intro.getString(R.string.activity_login), next.getClass().getName());
        assertFalse(intro.app().prefs().getKey().isEmpty());
        assertFalse(intro.app().prefs().get("udid").isEmpty());
    }
}
