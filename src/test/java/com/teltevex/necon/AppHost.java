package com.teltevex.necon;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;
import android.widget.AdapterView;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.AccountApi;
import standin.MqttBroker;
import standin.Station;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
import android.widget.ListView;
import com.teltevex.necon.drawer.DrawerItem;
import com.teltevex.necon.main.MainIPCamList;
import standin.Camera;
import standin.CameraApi;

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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(
                shadowOf(activity).getLastRequestedPermission().requestCode, asked, granted);
    }

    /**
     * Runs the main looper, as time passes, until the condition holds or the time is up. The
     * looper's clock moves as fast as real time, as on a phone, so the app's time-outs give the
     * stand-ins' threads the real time they would have there.
     */
    public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long last = System.currentTimeMillis();
        long end = last + millis;
        while (last < end) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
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
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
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
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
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

    /** The user looks at another app and comes back: the screen pauses, stops, restarts and resumes. */
    public static void leaveAndReturn(Activity screen) {
        android.app.Instrumentation i = InstrumentationRegistry.getInstrumentation();
        i.callActivityOnPause(screen);
        i.callActivityOnStop(screen);
        i.callActivityOnRestart(screen);
        i.callActivityOnStart(screen);
        i.callActivityOnResume(screen);
    }

    /** Android takes the screen down (pause, stop, destroy), as after it finishes or to free memory. */
    public static void takeDown(Activity screen) {
        android.app.Instrumentation i = InstrumentationRegistry.getInstrumentation();
        i.callActivityOnPause(screen);
        i.callActivityOnStop(screen);
        i.callActivityOnDestroy(screen);
    }

    /** A stand-in's own endpoints (api's register) come back after a test put a handler of its own in their place. */
    public static void restoreEndpoints(Class<?> api) throws Exception {
        java.lang.reflect.Method register = api.getDeclaredMethod("register", standin.CloudServer.class);
        register.setAccessible(true);
        register.invoke(null, server());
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

    // ---- The station: the station stand-in, the MQTT broker and the phone's radio ----

    private static MqttBroker sBroker;
    private static Application sBoundApp;
    private static Application sStationsApp;
    private static final List<Station> sStations = new ArrayList<Station>();
    /** 127.0.0.1 as DhcpInfo holds addresses (first octet in the low byte). */
    private static final int LOOPBACK = 0x0100007F;
    /** The Wi-Fi network that the phone has joined, or null. */
    private static String sJoined;
    /** The Wi-Fi networks in range: SSID -> password. */
    private static final Map<String, String> sAir = new LinkedHashMap<String, String>();

    /**
     * The MQTT broker stand-in on a free port (the native library reads its address from
     * necon.mqtt.url); it also lets this app bind paho's MqttService, as Android would.
     */
    public static synchronized MqttBroker broker() throws IOException {
        if (sBroker == null) {
            sBroker = MqttBroker.start(0);
            System.setProperty("necon.mqtt.url", sBroker.url());
        }
        Application app = RuntimeEnvironment.getApplication();
        if (sBoundApp != app) {
            Intent bind = new Intent(app, MqttService.class);
            MqttService service = Robolectric.buildService(PhoneMqttService.class, bind).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                    service.onBind(bind));
            sBoundApp = app;
        }
        return sBroker;
    }

    /**
     * Paho's MqttService as the phone runs it: a service that the app started before it connects
     * (MqttMessageService, which sets the client's callback) is up by the time the connection
     * opens, as on a phone, where the broker's answer takes longer than starting a service.
     */
    public static class PhoneMqttService extends MqttService {
        @Override
        public void connect(String clientHandle, MqttConnectOptions options, String context, String token)
                throws MqttException {
            startServices();
            super.connect(clientHandle, options, context, token);
        }
    }

    /**
     * A started station stand-in with id sid (8 hex digits) made for this app's buyer code: on
     * port 1883 it is reached through the broker (MQTT), on 0 on a free TCP port of 127.0.0.1,
     * else on that TCP port (a station in AP mode listens on 7001). Stations of earlier tests
     * are stopped.
     */
    public static synchronized Station station(String sid, int port) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (sStationsApp != app) {
            for (Station old : sStations) {
                old.stop();
            }
            sStations.clear();
            fresh((ApplicationClass) app);
            sStationsApp = app;
        }
        Station st = new Station(sid, Integer.parseInt(app.getString(R.string.buyer_code)), server());
        if (port == ApplicationClass.MQTT_PORT) {
            st.mqtt(broker().url());
        } else {
            st.listen(port);
        }
        sStations.add(st);
        return st;
    }

    /**
     * Waits, up to 10 s, until the app's queued AsyncTasks (the camera list's snapshots) have run.
     * Called before a test stops its cameras: a request still connecting to a camera whose HTTP
     * server stops can stay open unanswered, and the snapshot task (no read timeout) would then
     * hold AsyncTask's serial executor for the rest of the JVM, so the next intro never hands on.
     */
    public static void finishBackgroundTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    /** Ends a test that used stations: stops them and leaves a fresh phone for the next test. */
    public static synchronized void stopStations() {
        for (Station st : sStations) {
            st.stop();
        }
        sStations.clear();
        sStationsApp = null;
        fresh((ApplicationClass) RuntimeEnvironment.getApplication());
    }

    /**
     * Makes the phone a fresh one on mobile data: no Wi-Fi in range, saved or joined, and the
     * app's preferences empty. Robolectric makes a new application for each test, but the app keeps
     * its preferences and Wi-Fi managers in static singletons (Prefs, ConnectManager) that the
     * next test's application finds again.
     */
    public static void fresh(ApplicationClass app) {
        app.prefs().getPrefs().edit().clear().commit();
        sAir.clear();
        sJoined = null;
        WifiManager wm = app.wifi().getWIFIManager();
        for (WifiConfiguration c : wm.getConfiguredNetworks()) {
            wm.removeNetwork(c.networkId);
        }
        shadowOf(wm).setScanResults(new ArrayList<ScanResult>());
        shadowOf(wm).setConnectionInfo(ShadowWifiInfo.newInstance());
        NetworkInfo off = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.wifi().getConnectivityManager()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, off);
        shadowOf(app.wifi().getConnectivityManager()).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(app.wifi().getConnectivityManager()).setActiveNetworkInfo(mobile);
    }

    /**
     * A logged-in app connected to the station st through the station list: the account (email,
     * pw) is made when the server has none, st becomes its station, the app logs in, and its
     * station list connects to the only station by itself and opens Home. Returns MainActivity.
     */
    public static MainActivity connectStation(String email, String pw, Station st) throws Exception {
        Map<String, String> account = server().find("accounts", "email", email);
        if (account == null) {
            account = AccountApi.addAccount(server(), email, pw, "Tester", "01012345678", "1990-01-01");
        }
        st.claim(account.get("id"));
        final MainActivity main = (MainActivity) login(email, pw);
        if (!waitForPhone(() -> main.app().isConnected() && shows(main, R.string.fragment_main_home), 20000)) {
            throw new AssertionError("the app did not connect to station " + st.sid);
        }
        return main;
    }

    /** True when the main screen shows the fragment that the string resource names. */
    public static boolean shows(MainActivity main, int fragmentName) {
        Object f = main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        return f != null && f.getClass().getName().equals(main.getString(fragmentName));
    }

    /** waitFor, letting the phone do its part (phone()) before each turn of the looper. */
    public static boolean waitForPhone(final Callable<Boolean> condition, long millis) throws Exception {
        phone();
        return waitFor(() -> {
            phone();
            return condition.call();
        }, millis);
    }

    /**
     * What Android does for the app between two turns of its main looper: it creates and starts
     * the services that the app started and its manifest declares, and it joins the Wi-Fi network
     * that the app enabled last when that network is in range (air) and the key is its password.
     */
    public static void phone() throws Exception {
        startServices();
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wm = ((ApplicationClass) app).wifi().getWIFIManager();
        Pair<Integer, Boolean> last = shadowOf(wm).getLastEnabledNetwork();
        WifiConfiguration c = last == null ? null : shadowOf(wm).getWifiConfiguration(last.first);
        String ssid = c == null ? null : unquote(c.SSID);
        String key = c == null || c.preSharedKey == null ? "" : unquote(c.preSharedKey);
        if (ssid != null && !ssid.equals(sJoined) && key.equals(sAir.get(ssid))) {
            joinWifi(ssid, "02:11:22:33:44:55");
        } else if (sJoined != null && !saved(wm, sJoined)) {
            // the app forgot the network the phone is on: the phone goes to a saved one in range
            for (WifiConfiguration saved : wm.getConfiguredNetworks()) {
                String savedKey = saved.preSharedKey == null ? "" : unquote(saved.preSharedKey);
                if (saved.SSID != null && savedKey.equals(sAir.get(unquote(saved.SSID)))) {
                    joinWifi(unquote(saved.SSID), "02:11:22:33:44:55");
                    return;
                }
            }
        } else if (sJoined != null && wm.getDhcpInfo().gateway != LOOPBACK) {
            // Robolectric's WifiManager.reconnect() "connects" by itself, with a gateway in the
            // wrong byte order: the phone stays on the network it has joined.
            wifiState(app, sJoined, "02:11:22:33:44:55");
        }
    }

    /** Creates and starts the services that the app started and its manifest declares. */
    @SuppressWarnings("unchecked")
    private static void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (app.getPackageManager().resolveService(i, 0) != null) {
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
                    Robolectric.buildService(cls, i).create().startCommand(0, 1);
                }
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean saved(WifiManager wm, String ssid) {
        for (WifiConfiguration c : wm.getConfiguredNetworks()) {
            if (c.SSID != null && unquote(c.SSID).equals(ssid)) {
                return true;
            }
        }
        return false;
    }

    /** Puts Wi-Fi networks in range (SSID, password, SSID, password...), 2.4 GHz, WPA2. */
    public static void air(String... ssidPw) {
        List<ScanResult> scan = new ArrayList<ScanResult>();
        for (int i = 0; i < ssidPw.length; i += 2) {
            sAir.put(ssidPw[i], ssidPw[i + 1]);
        }
        for (String ssid : sAir.keySet()) {
            scan.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:0" + scan.size(), "[WPA2-PSK-CCMP][ESS]", -55, 2437));
        }
        WifiManager wm = ((ApplicationClass) RuntimeEnvironment.getApplication()).wifi().getWIFIManager();
        shadowOf(wm).setScanResults(scan);
    }

    /**
     * The phone joins the Wi-Fi network ssid (its router and DHCP server at 127.0.0.1, mask
     * 255.0.0.0) and Android tells the app that the connectivity changed.
     */
    public static void joinWifi(String ssid, String bssid) {
        ApplicationClass app = (ApplicationClass) RuntimeEnvironment.getApplication();
        NetworkInfo wifi = wifiState(app, ssid, bssid);
        sJoined = ssid;
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
    }

    private static NetworkInfo wifiState(Application application, String ssid, String bssid) {
        ApplicationClass app = (ApplicationClass) application;
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(app.wifi().getWIFIManager()).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = LOOPBACK;
        dhcp.gateway = LOOPBACK;
        dhcp.dns1 = LOOPBACK;
        dhcp.netmask = 0x000000FF;
        shadowOf(app.wifi().getWIFIManager()).setDhcpInfo(dhcp);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.wifi().getConnectivityManager()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(app.wifi().getConnectivityManager()).setActiveNetworkInfo(wifi);
        return wifi;
    }

    private static String unquote(String s) {
        return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    /** The texts of the dialog shown last, one per line ("" when none shows). */
    public static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        StringBuilder out = new StringBuilder();
        if (d != null && d.isShowing()) {
            collect(d.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    /**
     * Taps what shows the text in the dialog shown last, or else on the screen: a button, or the
     * row of a list that holds it.
     */
    public static void tap(Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d != null && d.isShowing() ? find(d.getWindow().getDecorView(), text) : null;
        if (v == null) {
            v = find(activity.getWindow().getDecorView(), text);
        }
        if (v == null) {
            throw new AssertionError("nothing shows \"" + text + "\"");
        }
        if (v.hasOnClickListeners()) {
            v.performClick();
        } else {
            while (!(v.getParent() instanceof AdapterView)) {
                v = (View) v.getParent();
            }
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int i = list.getPositionForView(v);
            list.performItemClick(v, i, list.getItemIdAtPosition(i));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the view on the screen that shows the text. */
    public static void longPress(Activity activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("nothing shows \"" + text + "\"");
        }
        v.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // ---- Google's geocoding service ----

    static standin.GeocodeService sMaps;

    /**
     * The geocoding stand-in, made the phone's HTTP proxy (loopback stays direct), so that the
     * app's calls to maps.google.com reach it and nothing goes out.
     */
    public static synchronized standin.GeocodeService maps() throws IOException {
        if (sMaps == null) {
            sMaps = standin.GeocodeService.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(sMaps.port()));
        }
        return sMaps;
    }

    /** The texts that a view and the views in it show, one per line. */
    public static String screenOf(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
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
