package com.teltevex.necon.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.teltevex.necon.AppHost;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.drawer.DrawerItem;
import com.teltevex.necon.util.Prefs;
import com.teltevex.necon.views.MDialogProgress;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import standin.AccountApi;
import standin.CloudServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the settings tests share: a new user logged in on the main screen, a station the user
 * belongs to, the settings screen, and a person's taps on rows and dialogs.
 */
final class SettingHost {
    private static int sNext;
    static Map<String, String> account;
    static String sid;
    private static final AtomicInteger sInFlight = new AtomicInteger();

    private SettingHost() {
    }

    /** Leaves no user, PIN or setting behind for the next test (the preferences object outlives it). */
    static void forget() {
        if (Prefs.getInstance() != null) {
            Prefs.getInstance().getPrefs().edit().clear().commit();
        }
        ApplicationClass.DEBUG = false;
        System.clearProperty("necon.server.country");
        System.clearProperty("necon.thirdparty.url");
    }

    /** A new account logs in; returns the main screen once its station-list request is over. */
    static MainActivity login() throws Exception {
        forget();   // a phone the app was never on
        String email = "set" + (++sNext) + "_" + System.nanoTime() % 1000000 + "@mail.example";
        account = AccountApi.addAccount(AppHost.server(), email, "pass123", "Hong", "01012345678", "1990-01-01");
        sInFlight.set(0);
        ((ApplicationClass) RuntimeEnvironment.getApplication()).getRequestQueue().addRequestEventListener((r, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) sInFlight.incrementAndGet();
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) sInFlight.decrementAndGet();
        });
        MainActivity main = (MainActivity) AppHost.login(email, "pass123");
        settle();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            d.dismiss();   // what the station list said, read and closed
        }
        return main;
    }

    /**
     * The user belongs to a new station with this grade ("1" leader, "2" member), on the server and
     * in the app as the station list leaves it (the chosen station).
     */
    static String station(MainActivity main, String grade, String extraDevice) throws Exception {
        sid = String.format("NECON0%06X", sNext * 16 + 10);
        String uid = account.get("id");
        server().insert("station_members", CloudServer.rec("sid", sid, "uid", uid, "grade", grade));
        ApplicationClass app = main.app();
        app.neconManager().set(uid, sid, "Home", "127.0.0.1", 7001, grade, "2020-01-01", "0", "1", "0", "off", "1",
                "127.0.0.1", "001122334455", "Kim", "0", extraDevice);
        app.prefs().put("latest_necon_sid", sid);
        app.prefs().put("latest_necon_name", "Home");
        app.prefs().put("latest_necon_grade", grade);
        app.prefs().put("latest_necon_extra_device", extraDevice);
        app.prefs().put("latest_necon_external_ip", "127.0.0.1");
        app.prefs().put("latest_necon_external_port", "7001");
        app.prefs().put("latest_necon_internal_ip", "127.0.0.1");
        app.prefs().put("latest_necon_router_mac", "001122334455");
        return sid;
    }

    static CloudServer server() throws Exception {
        return AppHost.server();
    }

    /** Opens Settings from the drawer. */
    static void settings(MainActivity main) throws Exception {
        drawer(main, MainActivity.MENU_SETTING);
        if (!AppHost.waitFor(() -> main.findViewById(R.id.setting_item_account) != null, 5000)) {
            throw new AssertionError("no settings screen");
        }
    }

    /** Picks the drawer item of this menu index. */
    static void drawer(MainActivity main, int index) {
        ListView list = (ListView) main.findViewById(R.id.main_drawer_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((DrawerItem) list.getAdapter().getItem(i)).getIndex() == index) {
                list.performItemClick(null, i, i);
            }
        }
    }

    /** A finger's tap: down and up on the view (the app's row buttons react to the touch itself). */
    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Taps the view and starts the screen that the tap opens. */
    static <T extends Activity> T open(View v) throws Exception {
        tap(v);
        return next();
    }

    /** Starts the next screen that the app opens. */
    static <T extends Activity> T next() throws Exception {
        return AppHost.launch(started());
    }

    static Intent started() throws Exception {
        final Intent[] next = new Intent[1];
        if (!AppHost.waitFor(() -> (next[0] = AppHost.nextStarted()) != null, 10000)) {
            throw new AssertionError("nothing was opened");
        }
        return next[0];
    }

    /** Hands the result that the closed screen set back to the screen that opened it for a result. */
    static void result(Activity caller, Intent started, Activity closed) {
        shadowOf(caller).receiveResult(started, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
    }

    /** Waits until the app's server requests are answered and handled. */
    static void settle() throws Exception {
        AppHost.waitFor(() -> sInFlight.get() == 0 && !busy(), 10000);
    }

    static boolean busy() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof MDialogProgress && showing(d)) {
                return true;
            }
        }
        return false;
    }

    /** On screen (some of the app's dialogs always answer isShowing with true). */
    static boolean showing(Dialog d) {
        return d.isShowing() && !shadowOf(d).hasBeenDismissed();
    }

    /** The newest open dialog other than the progress one, waiting for it a while. */
    static Dialog dialog() throws Exception {
        final Dialog[] found = new Dialog[1];
        AppHost.waitFor(() -> {
            List<Dialog> all = ShadowDialog.getShownDialogs();
            for (int i = all.size() - 1; i >= 0 && found[0] == null; i--) {
                if (!(all.get(i) instanceof MDialogProgress) && showing(all.get(i))) {
                    found[0] = all.get(i);
                }
            }
            return found[0] != null;
        }, 10000);
        if (found[0] == null) {
            throw new AssertionError("no dialog");
        }
        return found[0];
    }

    /** The message of the newest dialog. */
    static String message() throws Exception {
        return ((TextView) dialog().findViewById(R.id.dialog_common_description)).getText().toString();
    }

    /** Presses OK on the newest dialog. */
    static void ok() throws Exception {
        dialog().findViewById(R.id.dialog_common_ok).performClick();
        AppHost.waitFor(() -> false, 200);
    }

    static String pref(String key) {
        return Prefs.getInstance().get(key);
    }

    /** The text of the newest toast (the app's toasts carry their own view), waiting for one. */
    static String toast() throws Exception {
        AppHost.waitFor(() -> ShadowToast.getLatestToast() != null, 5000);
        android.widget.Toast t = ShadowToast.getLatestToast();
        View v = t.getView() == null ? null : t.getView().findViewById(R.id.toast_text);
        return v instanceof TextView ? ((TextView) v).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** The next start (or stop) of this service that the app asked for; null when there is none. */
    static Intent service(boolean start, Class<?> cls) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i; (i = start ? app.getNextStartedService() : app.getNextStoppedService()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        return null;
    }
}
