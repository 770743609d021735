/*
 * Forces every Play services availability check to one fixed result through a Robolectric shadow.
 * With that result, the start must still end on the login screen.
 */
package com.teltevex.necon;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.teltevex.necon.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.junit.Assert.assertTrue;

/** The start on a phone whose Play services need an update (its own JVM: the JNI library loads once). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IntroPlayServicesTest.PlayServicesToUpdate.class)
public class IntroPlayServicesTest {
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesToUpdate {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            // Each call gets this same code, whatever context it is given.
            return 2;
        }
    }

    @Test
    public void withoutUsablePlayServicesTheIntroStillOpensLogin() throws Exception {
        AppHost.server();
        assertTrue(AppHost.startApp() instanceof LoginActivity);
    }
}
