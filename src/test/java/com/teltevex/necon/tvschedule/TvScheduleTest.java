/*
 * Checks the TV guide against a server holding one channel with two programmes around the current
 * time: one that ended an hour ago, and one running from an hour ago to an hour ahead. After login
 * the guide is opened. Taps at computed points on the schedule view then check that the programme
 * on air shows its title in a toast, and that the channel cell adds and then removes the user's
 * favourite row on the server.
 */
package com.teltevex.necon.tvschedule;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.teltevex.necon.AppHost;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import standin.AccountApi;
import standin.CloudServer;
import standin.LampApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TvScheduleTest {

    /**
     * The schedule from get_broadcast_list.php fills the guide under today's date; tapping the
     * programme on air now shows its title, tapping the channel toggles the favourite.
     */
    @Test
    public void guideShowsProgrammesAndTogglesFavourite() throws Exception {
        CloudServer s = AppHost.server();
        Map<String, String> account = AccountApi.addAccount(s, "tv@example.com", "pw123456", "Tv", "01012345678", "1990-01-01");
        // The US locale keeps the digits ASCII in the times the server stores.
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        long now = System.currentTimeMillis(), hour = 3600000L;
        Map<String, String> ch = LampApi.addChannel(s, "1", "11", "MBC", "http://127.0.0.1/logo/mbc.png");
        LampApi.addProgram(s, ch, time.format(now - 2 * hour), time.format(now - hour), "Morning Show");
        LampApi.addProgram(s, ch, time.format(now - hour), time.format(now + hour), "Noon News");
        // The selected-date label must start with today's date as MM.dd before the guide counts as
        // loaded.
        String today = new SimpleDateFormat("MM.dd").format(now);

        MainActivity main = (MainActivity) AppHost.login("tv@example.com", "pw123456");
        main.displayView(MainActivity.MENU_TV_SCHEDULE);
        final TvScheduleView[] view = new TvScheduleView[1];
        // The wait covers three things: the view exists, it has been laid out (width > 0) so that
        // tap positions mean something, and the date label shows today.
        assertTrue(AppHost.waitFor(() -> (view[0] = (TvScheduleView) main.findViewById(R.id.tv_schedule_view)) != null
                && view[0].getWidth() > 0
                && ((TextView) main.findViewById(R.id.tv_selected_date)).getText().toString().startsWith(today), 10000));

        float density = main.getResources().getDisplayMetrics().density;
        // Both kinds of tap use y = 62 dp, which is 62 px at density 1.0 and 124 px at 2.0.
        float row = 32 * density + 30 * density;
        // The x point sits 10 dp right of the middle of the area past the 90 dp channel column.
        // For example, with width 480 at density 1: 90 + 195 + 10 = 295. The on-air programme is
        // expected there.
        tap(view[0], 90 * density + (view[0].getWidth() - 90 * density) / 2 + 10 * density, row);
        assertEquals("Noon News", ShadowToast.getTextOfLatestToast());

        // x = 10 dp falls in the channel column. The first tap adds a tv_favors row, and the
        // second tap removes it.
        tap(view[0], 10 * density, row);
        assertTrue(AppHost.waitFor(() -> s.findAll("tv_favors", "uid", account.get("id")).size() == 1, 5000));
        tap(view[0], 10 * density, row);
        assertTrue(AppHost.waitFor(() -> s.findAll("tv_favors", "uid", account.get("id")).isEmpty(), 5000));
    }

    private static void tap(View v, float x, float y) throws Exception {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The pause keeps the next tap far enough away that it is not read as a double tap.
        AppHost.waitFor(() -> false, 400);    // apart from the next tap, not a double tap
    }
}
