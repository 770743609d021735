package com.teltevex.necon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: launches the launcher activity under Robolectric against the stand-ins and
 * prints what the screens show. Not part of the test suite (run it with -Dtest=ShowStart).
 */
@RunWith(RobolectricTestRunner.class)
public class ShowStart {

    @Test
    public void show() throws Exception {
        AppHost.server();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        System.out.println("==== " + intro.getClass().getName() + " ====");
        System.out.print(AppHost.screen(intro));
        android.app.Activity next = AppHost.startApp();
        System.out.println("==== " + next.getClass().getName() + " ====");
        System.out.print(AppHost.screen(next));
    }
}
