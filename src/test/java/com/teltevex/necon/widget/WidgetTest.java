/*
 * Robolectric tests that drive the app's home-screen widgets (4x1 and 4x3) and its
 * notification-bar widget from end to end, against stations and cameras simulated by AppHost. A
 * widget is placed through the launcher shadow and configured by WidgetSettingActivity. After
 * that, each tap on the launcher's copy of the widget runs what that tap sends. Robolectric only
 * records startService and stopService calls, so android() plays the system's part for services
 * and keeps the instances in running. until() calls android() on every poll, so widget services
 * make progress while a test waits for a condition. Stations are stopped after each test.
 */
package com.teltevex.necon.widget;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltevex.necon.AppHost;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.IntroActivity;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.remocon.RemoconPad1TV;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.AccountApi;
import standin.Camera;
import standin.RemoconApi;
import standin.Station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Services this test created from start intents. There is at most one per class, because
     * android() reuses an existing instance that find() returns for the intent's class name.
     */
    private final List<Service> running = new ArrayList<Service>();

    @After
    public void tearDown() {
        // Being an @After method, this runs after every test, including one that failed, so the
        // stations of one test are stopped before the next test starts.
        AppHost.stopStations();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Shadow of the app's AppWidgetManager, which creates widgets and hands back the view it holds
     * for each widget id.
     */
    static ShadowAppWidgetManager launcher() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    /** The launcher places a widget of that provider and runs its configure screen; returns its id. */
    static int place(Class<? extends AppWidgetProvider> provider, int layout, int result) throws Exception {
        int id = launcher().createWidget(provider, layout);
        // This is the configure intent a launcher sends: the setting activity, with the new widget
        // id as an extra.
        Intent conf = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setComponent(new ComponentName(app(), WidgetSettingActivity.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // setup() takes the activity through create, start and resume.
        final Activity setting = Robolectric.buildActivity(WidgetSettingActivity.class, conf).setup().get();
        // The activity must finish by itself within 10 s.
        assertTrue(AppHost.waitFor(setting::isFinishing, 10000));
        assertEquals(result, shadowOf(setting).getResultCode());
        // The returned intent must carry the same widget id, which a launcher checks before it
        // keeps or drops the widget.
        assertEquals(id, shadowOf(setting).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        return id;
    }

    static View view(int widget, int id) {
        return launcher().getViewFor(widget).findViewById(id);
    }

    /** Visible on the placed widget (the launcher's view is in no window). */
    static boolean shown(View v) {
        // Walks from the view up through its parents. The walk stops at the first parent that is
        // not a View, such as the top of the widget's tree. Any ancestor that is GONE or INVISIBLE
        // makes the view count as hidden.
        for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) return false;
        }
        return true;
    }

    /** Taps the view on the placed widget; the launcher then runs what the tap sends. */
    static void click(int widget, int id) throws Exception {
        view(widget, id).performClick();
        AppHost.waitFor(() -> true, 100);
    }

    static String text(int widget, int id) {
        return ((TextView) view(widget, id)).getText().toString();
    }

    /** The drawable the view shows as its background (0 for none). */
    static int icon(View v) {
        // The Robolectric drawable shadow records the resource id a drawable was loaded from.
        // Icons are therefore compared by resource id, such as R.drawable.widget_icon_security_on,
        // and not by pixels.
        return v.getBackground() == null ? 0 : shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /**
     * Android's part between turns of the main looper: it runs the services the app started (a
     * running one gets the new start) and ends those that stopped themselves or were stopped.
     */
    @SuppressWarnings("unchecked")
    void android() throws Exception {
        // Drains every start intent queued since the last call.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            // An intent whose service the package manager cannot resolve is skipped, just as
            // Android would not start it.
            if (app().getPackageManager().resolveService(i, 0) == null) continue;
            // On the first start, create() runs onCreate. Later starts of the same class reuse
            // that instance and only call onStartCommand, as Android does for a running service.
            Service s = find(i.getComponent().getClassName());
            if (s == null) {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
                running.add(s = Robolectric.buildService(cls, i).create().get());
            }
            // Every start is passed with flags 0 and start id 1.
            s.onStartCommand(i, 0, 1);
        }
        // A stopService call is turned into stopSelf on the running instance, so that the next
        // loop sees the service as stopped. A stop for a service that is not running is dropped.
        for (Intent i; (i = shadowOf(app()).getNextStoppedService()) != null; ) {
            Service s = find(i.getComponent().getClassName());
            if (s != null) s.stopSelf();
        }
        // The loop walks a copy, because removing from running while iterating over the list
        // itself would throw ConcurrentModificationException. Starts are handled before stops and
        // stops before destroys, so a service that is started and stopped in the same turn ends up
        // destroyed.
        for (Service s : new ArrayList<Service>(running)) {
            if (shadowOf(s).isStoppedBySelf()) {
                running.remove(s);
                s.onDestroy();
            }
        }
    }

    Service find(String cls) {
        for (Service s : running) if (s.getClass().getName().equals(cls)) return s;
        return null;
    }

    /**
     * Each poll first pumps services and then evaluates c. A condition such as find(...) == null
     * therefore sees services created or destroyed during the wait.
     */
    boolean until(final Callable<Boolean> c, long ms) throws Exception {
        return AppHost.waitFor(() -> {
            android();
            return c.call();
        }, ms);
    }

    /** A logged-in app of an account that has these stations (the app is on its station list). */
    static MainActivity loggedIn(String email, Station... stations) throws Exception {
        // Every test account gets the same password and profile values. The map's "id" entry is
        // the account id that the stations are claimed for.
        Map<String, String> account = AccountApi.addAccount(AppHost.server(), email, "pw12", "Tester", "01012345678", "1990-01-01");
        for (Station st : stations) st.claim(account.get("id"));
        return (MainActivity) AppHost.login(email, "pw12");
    }

    /**
     * 4x1: placed and configured, it shows the station and its mode; security toggles it on the
     * station; remote opens the widget's remote control; the body opens the app.
     */
    @Test
    public void widget4x1ShowsTheStationTogglesSecurityOpensRemoteAndApp() throws Exception {
        // A single station, so the account has one station and the widget shows it.
        final Station st = AppHost.station("5AD00001", 0);
        MainActivity main = AppHost.connectStation("w41@x.com", "pw12", st);
        // A TV remote is added through the app's remote menu first, so that the widget's remote
        // screen has a pad to show.
        main.displayView(MainActivity.MENU_REMOTE);
        assertTrue(AppHost.waitForPhone(() -> AppHost.shows(main, R.string.fragment_main_remocon), 5000));
        shadowOf(main).clickMenuItem(R.id.menu_remocon_add);
        ListView add = (ListView) main.findViewById(R.id.remocon_drawer_list);
        // Clicks each drawer row whose text contains the TV label followed by a line break.
        for (int i = 0; i < add.getAdapter().getCount(); i++) {
            if (AppHost.screenOf(add.getAdapter().getView(i, null, add)).contains(main.getString(R.string.tv) + "\n")) {
                add.performItemClick(null, i, i);
            }
        }
        assertTrue(AppHost.waitForPhone(() -> AppHost.dialog().contains("LG"), 5000));
        AppHost.tap(main, "LG");
        AppHost.tap(main, "OK");
        String uid = main.app().prefs().get("uid");
        // Waits until the app stores exactly one remote for this user and station.
        assertTrue(AppHost.waitFor(() -> main.app().remoconManager().getRemoconLength(uid, st.sid) == 1, 5000));

        final int w = place(Widget4x1.class, R.layout.widget_4x1, Activity.RESULT_OK);
        // The widget title is "NECON_" followed by the station serial, and the security icon
        // starts in its off state.
        assertEquals("NECON_5AD00001", text(w, R.id.widget_4x1_text));
        assertEquals(R.drawable.widget_icon_security_off, icon(view(w, R.id.widget_4x1_secu)));
        // With a single station, the next-station button is not visible.
        assertFalse(shown(view(w, R.id.widget_4x1_next)));

        click(w, R.id.widget_4x1_secu);
        // Waits until both hold: the station's mode is on, and the toggle service has stopped
        // itself and been destroyed by android().
        assertTrue(until(() -> st.secuMode.equals("on") && find(WidgetServiceSecurityToggle.class.getName()) == null, 20000));
        // The station must have received a SECUON frame that carries the user's uid.
        assertTrue(st.received().contains("@SECUON," + uid + ";"));
        assertEquals(R.drawable.widget_icon_security_on, icon(view(w, R.id.widget_4x1_secu)));
        click(w, R.id.widget_4x1_secu);
        assertTrue(until(() -> st.secuMode.equals("off") && icon(view(w, R.id.widget_4x1_secu)) == R.drawable.widget_icon_security_off, 20000));

        // The remote tap's intent is checked and then launched by hand.
        click(w, R.id.widget_4x1_remocon);
        Intent remote = AppHost.nextStarted();
        assertEquals(WidgetRemoconActivity.class.getName(), remote.getComponent().getClassName());
        final WidgetRemoconActivity r = AppHost.launch(remote);
        assertTrue(AppHost.waitForPhone(() -> r.getSupportFragmentManager().findFragmentByTag("REMOCON") instanceof WidgetRemocon
                && r.app().isConnected(), 10000));
        WidgetRemocon pads = (WidgetRemocon) r.getSupportFragmentManager().findFragmentByTag("REMOCON");
        // Waits until pad 0 is a TV pad whose power button is fully opaque before tapping it.
        assertTrue(AppHost.waitFor(() -> pads.getFragment(0) instanceof RemoconPad1TV && pads.getFragment(0).getView() != null
                && pads.getFragment(0).getView().findViewById(R.id.remocon_tv_button_1).getAlpha() == 1f, 5000));
        View power = pads.getFragment(0).getView().findViewById(R.id.remocon_tv_button_1);
        AppHost.waitFor(() -> true, 300);
        power.performClick();
        // Passing the received frames as the message lists them if no @IR frame arrives.
        assertTrue(st.received().toString(), AppHost.waitForPhone(() -> st.received().toString().contains("@IR,"), 5000));

        click(w, R.id.widget_4x1_necon);
        assertEquals(IntroActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }

    /**
     * True when the camera thumbnail is visible and holds a decoded bitmap.
     */
    static boolean thumb(int w) {
        ImageView v = (ImageView) view(w, R.id.widget_4x3_cam_thumb);
        return shown(v) && v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap() != null;
    }

    /** The floating player's window, or null. */
    static View player() {
        // The floating player is a window added through WindowManager. It is found as the one
        // added view that contains the PTZ up button.
        ShadowWindowManagerImpl wm = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) if (v.findViewById(R.id.widget_cam_up) != null) return v;
        return null;
    }

    static void touch(View v, int action) {
        // A synthetic touch at (1, 1) with down time and event time 0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    /**
     * 4x3 and 4x1: next station (wrapping, each widget its own), the 4x3 camera area's snapshot, next camera (wrapping) and the
     * floating player with PTZ and exit; without the overlay permission play asks for it.
     */
    @Test
    public void widget4x3NextStationCameraThumbnailNextCameraAndPlayer() throws Exception {
        Station st1 = AppHost.station("5AD00031", 0);
        Station st2 = AppHost.station("5AD00032", 0);
        MainActivity main = loggedIn("w43@x.com", st1, st2);
        String uid = main.app().prefs().get("uid");
        // Both cameras belong to the first station, and the second station has none.
        Camera c1 = AppHost.camera(uid, st1.sid, "W43CAM1", "1", "Porch");
        Camera c2 = AppHost.camera(uid, st1.sid, "W43CAM2", "1", "Yard");
        final int w = place(Widget4x3.class, R.layout.widget_4x3, Activity.RESULT_OK);
        // The thumbnail must be shown and its service must have ended.
        assertTrue(until(() -> thumb(w) && find(WidgetServiceThumbnail.class.getName()) == null, 15000));
        assertEquals("NECON_5AD00031", text(w, R.id.widget_4x3_text));
        // The snapshot is fetched from the first camera with credentials built from its id.
        assertTrue(c1.requests.contains("/cgi-bin/video_snapshot.cgi?user=admin&pwd=pwW43CAM1"));

        click(w, R.id.widget_4x3_next);
        assertTrue(until(() -> text(w, R.id.widget_4x3_text).equals("NECON_5AD00032")
                && !shown(view(w, R.id.widget_4x3_progress)) && find(WidgetServiceThumbnail.class.getName()) == null, 10000));
        // The second station has no camera, so play is hidden.
        assertFalse(shown(view(w, R.id.widget_4x3_cam_play)));
        click(w, R.id.widget_4x3_next);
        assertTrue(until(() -> text(w, R.id.widget_4x3_text).equals("NECON_5AD00031") && thumb(w), 10000));
        // A 4x1 keeps its own station: its next goes to the second, then back to the first.
        final int w1 = place(Widget4x1.class, R.layout.widget_4x1, Activity.RESULT_OK);
        click(w1, R.id.widget_4x1_next);
        assertTrue(until(() -> text(w1, R.id.widget_4x1_text).equals("NECON_5AD00032"), 5000));
        // The 4x3 widget still shows the first station after the 4x1 widget moved on.
        assertEquals("NECON_5AD00031", text(w, R.id.widget_4x3_text));
        click(w1, R.id.widget_4x1_next);
        assertTrue(until(() -> text(w1, R.id.widget_4x1_text).equals("NECON_5AD00031"), 5000));

        // Without overlay permission, play opens the system overlay-permission screen instead of
        // the player. The permission is then granted.
        click(w, R.id.widget_4x3_cam_play);
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", shadowOf(app()).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);

        // With two cameras the selection wraps, so three taps go Porch → Yard → Porch → Yard. Play
        // then streams c2.
        click(w, R.id.widget_4x3_cam_next);
        click(w, R.id.widget_4x3_cam_next);
        click(w, R.id.widget_4x3_cam_next);
        click(w, R.id.widget_4x3_cam_play);
        final int frames = c2.framesSent;
        // At least two frames beyond the count before play must arrive, and the first camera must
        // never have streamed.
        assertTrue(until(() -> player() != null && c2.framesSent > frames + 1, 15000));
        assertEquals(0, c1.framesSent);
        View player = player();
        // Holding up must make the camera tilt. Releasing it ends the move.
        touch(player.findViewById(R.id.widget_cam_up), MotionEvent.ACTION_DOWN);
        assertTrue(until(() -> c2.tilt != 0, 5000));
        touch(player.findViewById(R.id.widget_cam_up), MotionEvent.ACTION_UP);
        touch(player.findViewById(R.id.widget_cam_exit), MotionEvent.ACTION_DOWN);
        // Exit must end the MJPEG service and remove the player window.
        assertTrue(until(() -> find(WidgetServiceMjpeg.class.getName()) == null && player() == null, 5000));
    }

    /** The notification-bar widget as the status bar shows it, or null. */
    static View bar() {
        // Reads the notification posted under WidgetServiceNotification.ID_WIDGET1.
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(WidgetServiceNotification.ID_WIDGET1);
        if (n == null) return null;
        // The expanded layout is preferred when present. Each call inflates the notification as it
        // is now into a new FrameLayout, so callers call bar() again after every change instead of
        // keeping an old view.
        return (n.bigContentView != null ? n.bigContentView : n.contentView).apply(app(), new FrameLayout(app()));
    }

    static String barText() {
        View v = bar();
        // Gives "" until the notification exists, so polls can compare the text without a null
        // check.
        return v == null ? "" : ((TextView) v.findViewById(R.id.noti_widget_text)).getText().toString();
    }

    /**
     * Notification-bar widget, started from its setting: it shows the station, its camera's
     * snapshot (tap to fetch), toggles security, goes to the next station (wrapping) and opens
     * the remote.
     */
    @Test
    public void notificationWidgetFromItsSetting() throws Exception {
        final Station st1 = AppHost.station("5AD00041", 0);
        Station st2 = AppHost.station("5AD00042", 0);
        final MainActivity main = loggedIn("wnoti@x.com", st1, st2);
        String uid = main.app().prefs().get("uid");
        AppHost.camera(uid, st1.sid, "WNCAM1", "1", "Porch");
        // Waits until the app lists both stations before the setting screen is opened.
        assertTrue(AppHost.waitFor(() -> main.app().neconManager().getNeconLength(uid) == 2, 10000));
        main.displayView(MainActivity.MENU_SETTING);
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.setting_item_notification_widget) != null, 5000));
        View row = main.findViewById(R.id.setting_item_notification_widget);
        // A down event followed by an up event 50 ms later, delivered as touch events rather than
        // performClick.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // Launches the setting activity that the tap started.
        Activity setting = AppHost.launch(AppHost.nextStarted());
        ((CheckBox) setting.findViewById(R.id.setting_noti_show_thumb)).setChecked(true);
        ((CheckBox) setting.findViewById(R.id.setting_noti_show)).setChecked(true);
        // Both boxes are checked, and the bar must then show the first station.
        assertTrue(until(() -> barText().equals("NECON_5AD00041"), 5000));

        // Tapping the camera area fetches a snapshot, which must appear as a visible bitmap.
        bar().findViewById(R.id.noti_widget_cam).performClick();
        assertTrue(until(() -> ((ImageView) bar().findViewById(R.id.noti_widget_cam)).getDrawable() instanceof BitmapDrawable
                && shown(bar().findViewById(R.id.noti_widget_cam)), 10000));

        bar().findViewById(R.id.noti_widget_secu).performClick();
        assertTrue(until(() -> st1.secuMode.equals("on") && find(WidgetServiceSecurityToggle.class.getName()) == null, 20000));
        assertEquals(R.drawable.widget_icon_security_on, icon(bar().findViewById(R.id.noti_widget_secu)));
        bar().findViewById(R.id.noti_widget_secu).performClick();
        assertTrue(until(() -> st1.secuMode.equals("off") && icon(bar().findViewById(R.id.noti_widget_secu)) == R.drawable.widget_icon_security_off, 20000));

        bar().findViewById(R.id.not_widget_next).performClick();
        assertTrue(until(() -> barText().equals("NECON_5AD00042"), 5000));
        bar().findViewById(R.id.noti_widget_remocon).performClick();   // the remote is the shown station's
        assertEquals(st2.sid, AppHost.nextStarted().getStringExtra("SID"));
        bar().findViewById(R.id.not_widget_next).performClick();
        // With two stations, a second tap on next wraps back to the first station.
        assertTrue(until(() -> barText().equals("NECON_5AD00041"), 5000));

        bar().findViewById(R.id.noti_widget_remocon).performClick();
        Intent remote = AppHost.nextStarted();
        assertEquals(WidgetRemoconActivity.class.getName(), remote.getComponent().getClassName());
        assertEquals(st1.sid, remote.getStringExtra("SID"));
    }

    static int count(Station st, String frame) {
        int n = 0;
        for (String f : st.received()) if (f.startsWith(frame)) n++;
        return n;
    }

    /** A refused or unanswered toggle leaves the mode and the icon as they were, and the toggle ends. */
    @Test
    public void securityToggleRefusedOrUnansweredKeepsTheMode() throws Exception {
        final Station st = AppHost.station("5AD00051", 0);
        MainActivity main = AppHost.connectStation("wsecu@x.com", "pw12", st);
        final int w = place(Widget4x1.class, R.layout.widget_4x1, Activity.RESULT_OK);
        // The station answers SECUON with a fixed reply that this test expects the app to treat as
        // refused.
        st.on("SECUON", a -> "0801" + "0A0B0C0D0E");
        click(w, R.id.widget_4x1_secu);
        // Exactly one SECUON frame is sent, and the toggle service then ends.
        assertTrue(until(() -> count(st, "@SECUON,") == 1 && find(WidgetServiceSecurityToggle.class.getName()) == null, 20000));
        assertEquals(R.drawable.widget_icon_security_off, icon(view(w, R.id.widget_4x1_secu)));
        // The mode the app stores under "secuMode" plus the sid also stays off.
        assertEquals("off", main.app().prefs().get("secuMode" + st.sid));

        // From here on, the station sends no reply to SECUON.
        st.on("SECUON", a -> null);
        click(w, R.id.widget_4x1_secu);
        assertTrue(until(() -> count(st, "@SECUON,") == 2, 20000));
        // Moves the main looper clock on 9 s. The toggle is still running then, and it has ended 2
        // s later, so its wait for an answer runs out between 9 and 11 s on that clock.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(9));
        // idleFor runs only the looper, so android() is called to hand start and stop requests to
        // the services.
        android();
        assertNotNull(find(WidgetServiceSecurityToggle.class.getName()));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(until(() -> find(WidgetServiceSecurityToggle.class.getName()) == null, 2000));
        assertEquals(R.drawable.widget_icon_security_off, icon(view(w, R.id.widget_4x1_secu)));
        assertEquals("off", st.secuMode);
    }

    /** The configure screen cancels the widget before login and for an account without stations. */
    @Test
    public void configureCancelsWithoutLoginOrStations() throws Exception {
        // Resets the app to a state with no logged-in user.
        AppHost.fresh((ApplicationClass) app());
        place(Widget4x1.class, R.layout.widget_4x1, Activity.RESULT_CANCELED);
        assertEquals(app().getString(R.string.login_first), AppHost.toast());
        // The account has no stations, so configuring the 4x3 widget also cancels.
        loggedIn("wnone@x.com");
        place(Widget4x3.class, R.layout.widget_4x3, Activity.RESULT_CANCELED);
        assertEquals(app().getString(R.string.the_task_failed_desc), AppHost.toast());
    }
}
