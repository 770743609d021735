package com.teltevex.necon;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import com.teltevex.necon.drawer.DrawerItem;
import com.teltevex.necon.main.MainIPCamList;
import com.teltevex.necon.util.Prefs;

import standin.Camera;
import standin.CameraApi;
import standin.CloudServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a phone and the outside world give the app in the tests and in the README's start: the
 * stand-in servers on this machine, granting the permissions that the app asks for, and time.
 */
public final class AppHost {
    private static CloudServer sServer;

    private AppHost() {
    }

    /** The cloud server stand-in; the native library reads its address from necon.server.url. */
    public static synchronized CloudServer server() throws java.io.IOException {
        if (sServer == null) {
            sServer = CloudServer.start(0);
            System.setProperty("necon.server.url", "http://127.0.0.1:" + sServer.port() + "/");
        }
        return sServer;
    }

    /**
     * Launches the app as its launcher icon does, allows the permissions it asks for and returns
     * the screen the intro hands on to (the login screen).
     */
    public static Activity startApp() throws Exception {
        server();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.intro_permission_guid_ok).performClick();
        grantRequested(intro);
        final Intent[] next = new Intent[1];
        if (!waitFor(() -> (next[0] = nextStarted()) != null, 10000)) {
            throw new AssertionError("the intro opened nothing");
        }
        return launch(next[0]);
    }

    /** Logs in through the login screen with an account the server keeps; returns the main screen. */
    public static Activity login(String email, String pw) throws Exception {
        Activity login = startApp();
        ((TextView) login.findViewById(R.id.login_et_mail)).setText(email);
        ((TextView) login.findViewById(R.id.login_et_pw)).setText(pw);
        login.findViewById(R.id.login_btn_login).performClick();
        final Intent[] next = new Intent[1];
        if (!waitFor(() -> (next[0] = nextStarted()) != null, 10000)) {
            throw new AssertionError("login opened nothing");
        }
        return launch(next[0]);
    }

    /** Answers the activity's last permission request the way a user who allows all does. */
    public static void grantRequested(Activity activity) {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] granted = new int[asked.length];
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        app.grantPermissions(asked);
        activity.onRequestPermissionsResult(
                shadowOf(activity).getLastRequestedPermission().requestCode, asked, granted);
    }

    /** Runs the main looper, as time passes, until the condition holds or the time is up. */
    public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** The next activity of this app that the app started, or null. */
    public static Intent nextStarted() {
        Intent next;
        do {
            next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    /** Starts the activity that an intent names, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The texts that a person sees on the screen, one per line. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            out.append('[').append(((TextView) view).getHint()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    // ---- cameras ----

    /**
     * Starts a camera stand-in and registers it on the server for the user's station, as
     * get_ipcam.php then returns it (login "admin", password "pw" + id).
     */
    public static Camera camera(String uid, String sid, String id, String model, String name) throws Exception {
        Camera c = Camera.start(id, model, "admin", "pw" + id);
        CameraApi.addCamera(server(), uid, sid, c, name);
        return c;
    }

    /**
     * Logs in, gives the account the station sid as the station list leaves it in the app (the
     * current station, grade "1"), and opens the camera list from the drawer the way a user taps
     * it. The phone is on mobile data (Robolectric's default network), announced as Android does
     * with a sticky CONNECTIVITY_ACTION.
     */
    public static MainActivity cameraList(String email, String pw, String sid) throws Exception {
        if (Prefs.getInstance() != null) {
            // A fresh install: the static Prefs outlives Robolectric's application between tests,
            // and a remembered login would log in by itself as someone else.
            Prefs.getInstance().getPrefs().edit().clear().commit();
        }
        MainActivity main = (MainActivity) login(email, pw);
        ApplicationClass app = main.app();
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        String uid = app.prefs().get("uid");
        app.neconManager().set(uid, sid, "Home", "127.0.0.1", 7001, "1", "", "0", "1", "0", "0", "1",
                "127.0.0.1", "", "", "", "");
        app.prefs().put("latest_necon_sid", sid);
        ListView drawer = (ListView) main.findViewById(R.id.main_drawer_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((DrawerItem) drawer.getAdapter().getItem(i)).getIndex() == MainActivity.MENU_NECONCAM) {
                drawer.performItemClick(drawer.getChildAt(i), i, i);
            }
        }
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container)
                instanceof MainIPCamList, 5000);
        return main;
    }

    /** The dialog of that class shown last and still showing, or null. */
    public static <T extends Dialog> T dialog(Class<T> type) {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (type.isInstance(shown.get(i)) && shown.get(i).isShowing()) {
                return type.cast(shown.get(i));
            }
        }
        return null;
    }

    /** The texts a person sees in a dialog, one per line ("" for no dialog). */
    public static String screen(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        if (dialog != null) {
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    /** Taps the row of a dialog's list (R.id.dialog_common_list) that shows the text. */
    public static void choose(Dialog dialog, String text) throws Exception {
        ListView list = (ListView) dialog.findViewById(R.id.dialog_common_list);
        waitFor(() -> list.getChildCount() > 0, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            collect(list.getChildAt(i), row);
            if (row.toString().trim().equals(text)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + screen(dialog));
    }

    /** The text of the toast shown last (the app's toasts carry it in their own view). */
    public static String toast() {
        android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (t == null) {
            return null;
        }
        TextView text = t.getView() == null ? null : (TextView) t.getView().findViewById(R.id.toast_text);
        return text != null ? text.getText().toString() : org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }
}
