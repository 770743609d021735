package com.teltevex.necon;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Test
    public void permissionGuideThenKeyThenLogin() throws Exception {
        AppHost.server();
        final IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(View.VISIBLE, intro.findViewById(R.id.intro_permission).getVisibility());

        intro.findViewById(R.id.intro_permission_guid_ok).performClick();
        AppHost.grantRequested(intro);

        assertTrue(AppHost.waitFor(() -> !intro.app().prefs().getKey().isEmpty(), 10000));
        assertFalse(intro.app().prefs().get("udid").isEmpty());
        final Intent[] next = new Intent[1];
        assertTrue(AppHost.waitFor(() -> (next[0] = AppHost.nextStarted()) != null, 10000));
        assertEquals(intro.getString(R.string.activity_login), next[0].getComponent().getClassName());
        assertNotNull(AppHost.launch(next[0]).findViewById(R.id.login_btn_login));
    }
}
