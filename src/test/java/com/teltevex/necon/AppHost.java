package com.teltevex.necon;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import com.teltevex.necon.util.Prefs;

import java.lang.reflect.Field;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.test.platform.app.InstrumentationRegistry;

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
        freshProcess();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.intro_permission_guid_ok).performClick();
        grantRequested(intro);
        final Intent[] next = new Intent[1];
        if (!waitFor(() -> (next[0] = nextStarted()) != null, 10000)) {
            throw new AssertionError("the intro opened nothing");
        }
        return launch(next[0]);
    }

    /**
     * The app's process starts anew: the preference holder is static, so without this it would
     * still hold the previous test's phone (its account, key and settings).
     */
    private static void freshProcess() throws Exception {
        ApplicationClass app = (ApplicationClass) RuntimeEnvironment.getApplication();
        Field self = Prefs.class.getDeclaredField("self");
        self.setAccessible(true);
        self.set(null, null);
        Field prefs = ApplicationClass.class.getDeclaredField("mPreference");
        prefs.setAccessible(true);
        prefs.set(app, Prefs.getInstance(app));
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

    /** Starts the services that the app asked Android to start, as Android would; returns them. */
    @SuppressWarnings("unchecked")
    public static java.util.List<android.app.Service> runStartedServices() throws ClassNotFoundException {
        java.util.List<android.app.Service> started = new java.util.ArrayList<>();
        Intent next;
        while ((next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (next.getComponent() != null) {
                Class<android.app.Service> cls = (Class<android.app.Service>) Class.forName(next.getComponent().getClassName());
                started.add(Robolectric.buildService(cls, next).create().startCommand(0, started.size() + 1).get());
            }
        }
        return started;
    }

    /** The cloud server stand-in, which also serves the identity-check page (necon.danal.url points at it). */
    public static CloudServer identityServer() throws java.io.IOException {
        CloudServer s = server();
        System.setProperty("necon.danal.url", "http://127.0.0.1:" + s.port() + "/danal/");
        return s;
    }

    /**
     * Hands a finished screen's result to the screen that started it for that result, as Android
     * does: the starter, paused while the other was on top, gets onActivityResult, then resumes.
     */
    public static void returnResult(Activity from, Activity to) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(to);
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(to);
    }

    /**
     * Goes through the identity-check page shown in the screen's WebView (id danalwebview) as the
     * person with this name and birth (YYYYMMDD) does: the page loads, its form is sent, and the
     * answer page's script call TeleditApp.Result('...') runs on the bridge the screen added.
     */
    public static void identityCheck(Activity screen, String name, String birth, String phone) throws Exception {
        WebView web = (WebView) screen.findViewById(R.id.danalwebview);
        String url = shadowOf(web).getLastLoadedUrl();
        if (!http(url, null).contains("<form")) {
            throw new AssertionError("no identity-check form at " + url);
        }
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        String page = http(url, "user_name=" + URLEncoder.encode(name, "UTF-8") + "&birth=" + birth + "&phone=" + phone);
        Matcher m = Pattern.compile("TeleditApp\\.Result\\('([^']*)'\\)").matcher(page);
        if (!m.find()) {
            throw new AssertionError("the answer page calls no TeleditApp.Result: " + page);
        }
        Object bridge = shadowOf(web).getJavascriptInterface("TeleditApp");
        bridge.getClass().getMethod("Result", String.class).invoke(bridge, m.group(1));
    }

    /** GET (body null) or form POST; returns the answer's text. */
    private static String http(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Makes the phone a new one: Robolectric gives each test a fresh Application but keeps static
     * fields, so the Prefs singleton would still hold what an earlier test stored (e.g. a login).
     */
    public static void newPhone() {
        com.teltevex.necon.util.Prefs.getInstance(RuntimeEnvironment.getApplication()).getPrefs().edit().clear().commit();
    }

    /** The texts of the dialog shown last, one per line ("" when none was shown). */
    public static String dialogText() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        StringBuilder out = new StringBuilder();
        if (d != null) collect(d.getWindow().getDecorView(), out);
        return out.toString();
    }

    /** The texts of the toast shown last ("" when none was shown). */
    public static String toastText() {
        android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
        StringBuilder out = new StringBuilder();
        if (t != null && t.getView() != null) collect(t.getView(), out);
        else if (t != null) out.append(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        return out.toString();
    }

    /**
     * Call after a test: Robolectric gives each test a new application, and the app's Prefs
     * singleton must not carry the last test's settings (a passed permission guide, a login) over.
     */
    public static void endProcess() throws Exception {
        java.lang.reflect.Field self = com.teltevex.necon.util.Prefs.class.getDeclaredField("self");
        self.setAccessible(true);
        self.set(null, null);
    }
}
