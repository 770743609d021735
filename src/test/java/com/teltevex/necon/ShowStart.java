package com.teltevex.necon;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: launches the launcher activity under Robolectric against the stand-ins and
 * prints what each screen shows. Not part of the test suite (run it with -Dtest=ShowStart).
 */
@RunWith(RobolectricTestRunner.class)
public class ShowStart {

    @Test
    public void show() throws Exception {
        AppHost.server();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        print(intro);
        intro.findViewById(R.id.intro_permission_guid_ok).performClick();
        AppHost.grantRequested(intro);
        print(intro);
        final Intent[] next = new Intent[1];
        AppHost.waitFor(() -> (next[0] = AppHost.nextStarted()) != null, 10000);
        if (next[0] != null) {
            print(AppHost.launch(next[0]));
        }
    }

    private static void print(Activity activity) {
        System.out.println("==== " + activity.getClass().getName() + " ====");
        System.out.print(AppHost.screen(activity));
    }
}
