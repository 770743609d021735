/*
 * Feeds push messages to the app as GCM or Baidu would deliver them, with the app in front or in
 * the background. It checks the toast, broadcast, notification and started activity each message
 * yields. A lifecycle callback keeps the set of started screens, which toBackground pauses and
 * stops. push hands the data to PushService, and deliver idles the main looper and runs the
 * started services until each stops itself. Results come back through Robolectric shadows:
 * broadcasts by action, the notification under NotiManager.ID_NOTI1, the latest toast's text and
 * icon, and AppHost.nextStarted for activities.
 */
package com.teltevex.necon;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltevex.htc.sensor.NSOKSensorAlertActivity;
import com.teltevex.htc.views.NSOKToastPush;
import com.teltevex.necon.sensor.SensorAlertActivity;
import com.teltevex.necon.util.Prefs;
import com.teltevex.necon.views.ToastPush;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.test.platform.app.InstrumentationRegistry;
import standin.AccountApi;
import standin.PushService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Action of the broadcast sent for sensor pushes, which carries the SID and SEID extras
     * checked below.
     */
    private static final String SENSOR_PUSH = "com.teltevex.necon.ACTION_SENSOR_PUSH";
    private Application app;
    /**
     * Screens started and not yet stopped, in start order. A second start of the same activity
     * adds nothing.
     */
    private final Set<Activity> shown = new LinkedHashSet<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The callback fills and empties the set, and toBackground reads it.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityStarted(Activity a) { shown.add(a); }
            public void onActivityStopped(Activity a) { shown.remove(a); }
            public void onActivityCreated(Activity a, Bundle b) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
    }

    /**
     * Creates the account on the server and logs in with it. theGcmIdFromTheStartIsSentAtLogin
     * relies on this login to check what was sent.
     */
    private void login() throws Exception {
        AccountApi.addAccount(AppHost.server(), "push@test.kr", "pw123456", "Kim", "01012345678", "1990-01-01");
        AppHost.login("push@test.kr", "pw123456");
    }

    /** The user leaves the app: every shown screen stops. */
    private void toBackground() {
        // Iterates over a copy because callActivityOnStop fires onActivityStopped, which removes
        // from the set being walked. Iterating the set itself would throw
        // ConcurrentModificationException.
        for (Activity a : new ArrayList<>(shown)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(a);
        }
    }

    /** Lets the pushed broadcast arrive, runs the services it starts until they are done. */
    private void deliver() throws Exception {
        // The first idle lets the pushed broadcast reach its receivers, which start the services
        // run next.
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the services that were started and waits up to 5 seconds until each has stopped
        // itself. An empty list passes at once.
        final List<Service> run = AppHost.runStartedServices();
        assertTrue(AppHost.waitFor(() -> {
            for (Service s : run) {
                if (!shadowOf(s).isStoppedBySelf()) return false;
            }
            return true;
        }, 5000));
        // The second idle runs what the services posted back to the main thread, such as toasts
        // and broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void push(String... data) throws Exception {
        // Data comes as alternating key and value strings, for example "action", "1", "sid", "5"
        // gives action=1 and sid=5.
        PushService.gcm(app, data);
        deliver();
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> out = new ArrayList<>();
        // The shadow keeps every broadcast the application sent, so within one test the counts add
        // up across pushes.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) out.add(i);
        }
        return out;
    }

    private Notification notification() {
        // Only this one id is read, so a later notification under it replaces the earlier text. It
        // is null when none was posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(com.teltevex.necon.util.NotiManager.ID_NOTI1);
    }

    private static String toastText(Toast t) {
        // Reads the text of the toast's own alert layout, which both toast kinds checked here use.
        return ((TextView) t.getView().findViewById(R.id.dialog_sensor_alert_txt)).getText().toString();
    }

    private static int toastIcon(Toast t) {
        ImageView img = (ImageView) t.getView().findViewById(R.id.dialog_sensor_alert_img);
        // Returns the resource id the toast's drawable was made from, for comparison with
        // R.drawable ids.
        return shadowOf(img.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void sensorPushWhileTheAppIsOpenIsAToastAndABroadcast() throws Exception {
        login();
        push("action", "1", "sid", "5", "seid", "S1", "type", "2", "title", "Front door", "alert", "opened");

        // assertSame checks that the toast shown is the very instance NSOKToastPush keeps in T.
        assertSame(NSOKToastPush.T, ShadowToast.getLatestToast());
        assertEquals("opened", toastText(ShadowToast.getLatestToast()));
        assertEquals(R.drawable.c_notice_door, toastIcon(ShadowToast.getLatestToast()));
        Intent sensor = broadcasts(SENSOR_PUSH).get(0);
        assertEquals("5", sensor.getStringExtra("SID"));
        assertEquals("S1", sensor.getStringExtra("SEID"));
        // While the app is open, a sensor push starts no activity and posts no notification.
        assertNull(AppHost.nextStarted());
        assertNull(notification());
    }

    @Test
    public void inTheBackgroundEachActionNotifiesBroadcastsOrAlertsAsItsTableSays() throws Exception {
        login();
        toBackground();

        // In the background, action 1 with type 2 starts NSOKSensorAlertActivity with the SID. It
        // posts a notification that opens MainActivity and sends one sensor broadcast.
        push("action", "1", "sid", "5", "type", "2", "title", "Front door", "alert", "opened");
        Intent alert = AppHost.nextStarted();
        assertEquals(NSOKSensorAlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("5", alert.getStringExtra("SID"));
        assertEquals("opened", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(notification().contentIntent)
                .getSavedIntent().getComponent().getClassName());
        assertEquals(1, broadcasts(SENSOR_PUSH).size());

        // Action 1 with type 7 starts nothing. Action 4 with the same type starts
        // SensorAlertActivity and sends the change-alert broadcast.
        push("action", "1", "sid", "5", "type", "7", "title", "Gas", "alert", "gas open");
        assertNull(AppHost.nextStarted());
        push("action", "4", "sid", "5", "type", "7", "title", "Gas", "alert", "gas alert changed");
        assertEquals(SensorAlertActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
        assertEquals(1, broadcasts("com.teltevex.necon.ACTION_CHANGE_SENSOR_ALERT").size());

        // Action 2 stores the type under "secuMode" + sid, so sid 5 gives secuMode5. It also
        // broadcasts the type in the TYPE extra.
        push("action", "2", "sid", "5", "type", "on", "title", "Home", "alert", "security on");
        assertEquals("on", Prefs.getInstance(app).get("secuMode5"));
        assertEquals("on", broadcasts(app.getPackageName() + ".ACTION_STATION_SECURITY").get(0).getStringExtra("TYPE"));
        // Actions 0 and 3 each only replace the notification's text.
        push("action", "0", "title", "Notice", "alert", "new notice");
        assertEquals("new notice", notification().extras.getString(Notification.EXTRA_TEXT));
        push("action", "3", "title", "Group", "alert", "member joined");
        assertEquals("member joined", notification().extras.getString(Notification.EXTRA_TEXT));
        // Each firmware action sends its own broadcast. The notification is left with the text of
        // the later one, action 7.
        push("action", "6", "sid", "5", "title", "Station", "alert", "new firmware");
        push("action", "7", "sid", "5", "title", "Camera", "alert", "new camera firmware");
        assertEquals(1, broadcasts("com.teltevex.necon.ACTION_NECON_FW_UPDATE").size());
        assertEquals(1, broadcasts("com.teltevex.necon.ACTION_IPCAM_FW_UPDATE").size());
        assertEquals("new camera firmware", notification().extras.getString(Notification.EXTRA_TEXT));

        // Action 10 opens SensorAlertActivity, which gets the action itself in the ACTION extra.
        push("action", "10", "sid", "5", "type", "0", "title", "AI", "alert", "speaker asks");
        alert = AppHost.nextStarted();
        assertEquals(SensorAlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("10", alert.getStringExtra("ACTION"));

        // Action 8 is allowed exactly one more broadcast, starts no activity and leaves the
        // notification as action 7 set it.
        int sent = shadowOf(app).getBroadcastIntents().size();
        push("action", "8", "sid", "5", "title", "Member", "alert", "deleted");
        assertEquals(sent + 1, shadowOf(app).getBroadcastIntents().size());
        assertNull(AppHost.nextStarted());
        assertEquals("new camera firmware", notification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void withoutALoggedInUserAPushIsIgnored() throws Exception {
        // Without a uid there is no logged-in user, so the push below must produce nothing but one
        // broadcast.
        Prefs.getInstance(app).del("uid"); // as a logout leaves it (the preferences outlive a test here)
        // Counting before the push lets the check ignore broadcasts sent before this point.
        int sent = shadowOf(app).getBroadcastIntents().size();
        push("action", "1", "sid", "5", "type", "2", "title", "Front door", "alert", "opened");

        assertEquals(sent + 1, shadowOf(app).getBroadcastIntents().size());
        assertNull(AppHost.nextStarted());
        assertNull(notification());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void baiduMessageIsRepackedForTheGcmService() throws Exception {
        login();
        // The Baidu route with sid 7 stores secuMode7 and, with the app open, shows the ToastPush
        // toast with the security-off icon.
        PushService.baidu(app, "action", "2", "sid", "7", "type", "off", "title", "Home", "alert", "security off");
        deliver();

        assertEquals("off", Prefs.getInstance(app).get("secuMode7"));
        assertSame(ToastPush.T, ShadowToast.getLatestToast());
        assertEquals(R.drawable.c_notice_security_off, toastIcon(ToastPush.T));

        // A Baidu message with no action starts no service once the looper has idled.
        PushService.baidu(app, "sid", "7", "type", "on", "alert", "no action");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppHost.runStartedServices().isEmpty());
    }

    @Test
    public void theGcmIdFromTheStartIsSentAtLogin() throws Exception {
        login();
        // The account record the server holds for this email, which holds what the login sent.
        Map<String, String> account = AppHost.server().find("accounts", "email", "push@test.kr");
        String regId = Prefs.getInstance(app).get("gcm_reg_id");

        // The registration id stored in the preferences must match the server's reg_id, with
        // push_type "1".
        assertTrue(regId.startsWith("APA91b"));
        assertEquals(regId, account.get("reg_id"));
        assertEquals("1", account.get("push_type"));
    }

    @Test
    public void queuedJobProcessesAPushOnceAndNotifiesOnlyInTheBackground() throws Exception {
        login();
        // The job service is built directly and given the intent through onHandleWork, without any
        // broadcast.
        NotificationJobService job = Robolectric.buildService(NotificationJobService.class).create().get();
        Intent push = new Intent().putExtra("action", "1").putExtra("sid", "5").putExtra("type", "1")
                .putExtra("title", "Hall").putExtra("alert", "motion");
        // In the foreground, the job sends one sensor broadcast and shows the ToastPush toast,
        // with no notification.
        job.onHandleWork(push);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts(SENSOR_PUSH).size());
        assertSame(ToastPush.T, ShadowToast.getLatestToast());
        assertNull(notification());

        // The same intent in the background posts the notification and starts SensorAlertActivity.
        toBackground();
        job.onHandleWork(push);
        assertEquals("motion", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SensorAlertActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }
}
