/*
 * Stand-in for the Necon station, the home hub the app registers and controls. It speaks the text
 * frames of stubs/native/connNecon.c (app -> station "@CMD,arg,...;", station -> app
 * "@CMD,payload;", ',' ';' '@' '%', control bytes and bytes >= 0x7F sent as %HH):
 * - on a TCP port of 127.0.0.1 (a real station listens on 7001; tests may pick another port, which
 *   the app reaches as the station's external port from the station list);
 * - through an MQTT broker: it takes "<sid>/A2N/" and answers on "<sid>/N2A/", where it first
 *   leaves "@MQTTCONN,00;" retained, so an app that subscribes hears that the station is there;
 * - by UDP discovery as NeconFinder reads it: a 64-byte answer to the finder's port 47556 with the
 *   station id (4 bytes) at offset 44. The phone and the station share this host, so the finder
 *   holds port 47556 itself and the "TELTEVEX NECON" broadcast can reach no other socket; the
 *   station notices the finder by its bound port (/proc/net/udp, udp6) and answers it;
 * - on the firmware upload page (POST /etc.htm or /etc.shtml, multipart tmenu=update and
 *   file_update) that NeconWiFiUpdator posts to; REBOOT then starts the uploaded firmware.
 * It keeps its state (owner, home Wi-Fi, security mode, lamp, sensors, firmware) and answers each
 * command from it; commands are entries of one table, so the Station* classes add or replace them
 * with on(). Like a real station it reports itself to its cloud server (StationApi).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Station {
    public static final int FINDER_PORT = 47556;

    /** One command: gets the decoded args, returns the answer's payload or null for no answer. */
    public interface Command {
        String answer(String[] args) throws Exception;
    }

    /** Where an answer goes back: the TCP connection or the MQTT topic the command came on. */
    private interface Link {
        void send(String frame) throws Exception;
    }

    public final String sid;
    public final int buyerCode;
    public final String routerMac;
    /** Uid of the account the station is registered to, "" when none. */
    public String owner = "";
    public String homeSsid = "", homePw = "";
    /** Static address set by WIFIX (internal ip, external port), "" / 0 = DHCP. */
    public String internalIp = "127.0.0.1";
    public int externalPort;
    public String secuMode = "off";
    public String lampMode = "1", lampRgb = "255255255";
    /** Sensors by their 10-char id, each a map of attributes ("type", "name", "open" = "1"/"0"...). */
    public final Map<String, Map<String, String>> sensors = new LinkedHashMap<String, Map<String, String>>();
    /** Its ZigBee side: pairing, deleting and arming sensors, and what they report. */
    public final StationSensors radio;
    public int wifiVersion = 17;
    public byte[] uploadedFirmware;
    /** When false the station cannot reach its cloud server (registration never completes). */
    public boolean online = true;
    /** Its IR blaster and learner and its ZigBee devices' commands. */
    public final StationDevices devices;
    /** The port forwarding it sets up on its home router for cameras (CAMPORT). */
    public final StationRouter router;

    private final CloudServer cloud;
    private final Map<String, Command> commands = new HashMap<String, Command>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<Socket>());
    private ServerSocket tcp;
    private MqttAsyncClient mqtt;
    private HttpServer web;
    private volatile boolean running = true;

    public Station(String sid, int buyerCode, CloudServer cloud) {
        this.sid = sid;
        this.buyerCode = buyerCode;
        this.cloud = cloud;
        this.routerMac = "02A0" + sid;
        radio = new StationSensors(this, cloud);
        on("ENTER", a -> "00");
        on("SESSION", a -> a[0]);
        on("WIFI", a -> join(a[0], a[1], a[2], a[3]));
        on("WIFIX", a -> {
            String r = join(a[0], a[1], a[2], a[3]);
            if (r.equals("00")) {
                internalIp = hexToIp(a[4]);
                externalPort = Integer.parseInt(a[5], 16);
                report();
            }
            return r;
        });
        on("STATIONDEL", a -> {
            if (!owner.equals(a[0])) return "01";
            owner = "";
            if (online && cloud != null) StationApi.disown(cloud, sid);
            return "00";
        });
        on("SECUON", a -> {
            if (secuMode.equals("on")) return "11";
            StringBuilder open = new StringBuilder();
            int n = 0;
            for (Map.Entry<String, Map<String, String>> s : sensors.entrySet()) {
                if ("1".equals(s.getValue().get("open"))) {
                    open.append(s.getKey());
                    n++;
                }
            }
            if (n > 0) return String.format(Locale.US, "08%02d", n) + open;
            secuMode = "on";
            report();
            return "00";
        });
        on("SECUOFF", a -> {
            secuMode = "off";
            report();
            return "00";
        });
        on("LAMP", a -> {
            lampMode = a[0];
            lampRgb = a[1];
            return "00";
        });
        on("LAMPCOLOR", a -> "00" + lampMode + lampRgb);
        // The lamp shows the colour the app picked for the weather, temperature or normal mode.
        for (String cmd : new String[] {"LAMPWEATHER", "LAMPTEMP", "LAMPNORMAL"}) {
            on(cmd, a -> {
                if (!a[0].matches("(([01]\\d\\d|2[0-4]\\d|25[0-5])){3}")) return "01";
                lampMode = "1";
                lampRgb = a[0];
                return "00";
            });
        }
        on("REBOOT", a -> {
            new Thread(this::reboot).start();
            return "00";
        });
        devices = new StationDevices(this);
        router = new StationRouter(this);
        StationAthome.register(this);
    }

    /** Adds or replaces the command CMD. */
    public synchronized void on(String cmd, Command c) {
        commands.put(cmd, c);
    }

    /** Every frame the station has received, in order. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<String>(received);
        }
    }

    /** Registers the station to the account uid, as the WIFI command does. */
    public synchronized boolean claim(String uid) {
        if (!owner.isEmpty() && !owner.equals(uid)) return false;
        owner = uid;
        report();
        if (online && cloud != null) StationApi.own(cloud, sid, uid);
        return true;
    }

    /** Tells the cloud server where the station is and what state it is in. */
    public synchronized void report() {
        if (online && cloud != null) StationApi.report(cloud, this);
        if (online && cloud != null) HomeApi.report(cloud, this);
    }

    /** The external port the station is reached at: 1883 on MQTT, else its TCP port. */
    public int port() {
        if (mqtt != null) return 1883;
        if (externalPort != 0) return externalPort;
        return tcp == null ? 0 : tcp.getLocalPort();
    }

    private String join(String ssid, String pw, String uid, String buyerHex) {
        if (!buyerHex.equalsIgnoreCase(String.format(Locale.US, "%02X", buyerCode))) return "07";
        if (!owner.isEmpty() && !owner.equals(uid)) return "06";
        if (!ssid.isEmpty()) {
            homeSsid = ssid;
            homePw = pw;
        }
        claim(uid);
        return "00";
    }

    // ---- frames ----

    private void handle(String frame, Link link) {
        received.add(frame);
        String[] parts = frame.substring(1, frame.length() - 1).split(",", -1);
        String[] args = new String[parts.length - 1];
        for (int i = 1; i < parts.length; i++) args[i - 1] = decode(parts[i]);
        try {
            String answer;
            synchronized (this) {
                Command c = commands.get(parts[0]);
                answer = c == null ? null : c.answer(args);
            }
            if (answer != null) link.send(frame(parts[0], answer));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** "@CMD,payload;" with the payload escaped ("@CMD;" when empty). */
    public static String frame(String cmd, String payload) {
        StringBuilder sb = new StringBuilder("@").append(cmd);
        if (!payload.isEmpty()) sb.append(',');
        for (byte b : payload.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c < 0x20 || c >= 0x7F || ",;@%".indexOf(c) >= 0) sb.append(String.format("%%%02X", c));
            else sb.append((char) c);
        }
        return sb.append(';').toString();
    }

    private static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.write(c);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Sends a frame the station starts itself (an event) on every open link. */
    public void push(String cmd, String payload) {
        String f = frame(cmd, payload);
        for (Socket s : sockets()) {
            try {
                write(s, f);
            } catch (IOException e) {
                // that app has gone
            }
        }
        if (mqtt != null) publish(f, false);
    }

    // ---- TCP ----

    /** Listens on 127.0.0.1:port (0 = a free port); returns the port. */
    public int listen(int port) throws IOException {
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        thread("station-tcp", () -> {
            while (running) {
                final Socket s;
                try {
                    s = tcp.accept();
                } catch (IOException e) {
                    return;
                }
                sockets.add(s);
                thread("station-link", () -> read(s));
            }
        });
        report();
        return tcp.getLocalPort();
    }

    private void read(Socket s) {
        try {
            InputStream in = s.getInputStream();
            StringBuilder f = new StringBuilder();
            for (int c; (c = in.read()) != -1; ) {
                if (c == '@') f.setLength(0);
                f.append((char) c);
                if (c == ';' && f.charAt(0) == '@') {
                    handle(f.toString(), frame -> write(s, frame));
                    f.setLength(0);
                }
            }
        } catch (IOException e) {
            // the app closed the link
        } finally {
            sockets.remove(s);
            close(s);
        }
    }

    private static void write(Socket s, String frame) throws IOException {
        OutputStream out = s.getOutputStream();
        synchronized (s) {
            out.write(frame.getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
    }

    private List<Socket> sockets() {
        synchronized (sockets) {
            return new ArrayList<Socket>(sockets);
        }
    }

    // ---- MQTT ----

    /** Connects to the broker at url, takes "<sid>/A2N/" and leaves MQTTCONN on "<sid>/N2A/". */
    public void mqtt(String url) throws Exception {
        // the asynchronous client: an answer sent from its message callback must not wait there
        // for the callback thread, which would hold every later command for the time-out
        mqtt = new MqttAsyncClient(url, "station-" + sid, new MemoryPersistence());
        MqttConnectOptions o = new MqttConnectOptions();
        o.setCleanSession(true);
        o.setAutomaticReconnect(true);
        mqtt.connect(o).waitForCompletion(5000);
        mqtt.subscribe(sid + "/A2N/", 0, new IMqttMessageListener() {
            public void messageArrived(String topic, MqttMessage m) {
                String text = new String(m.getPayload(), StandardCharsets.US_ASCII);
                for (int i = text.indexOf('@'); i >= 0; i = text.indexOf('@', i + 1)) {
                    int end = text.indexOf(';', i);
                    if (end < 0) break;
                    handle(text.substring(i, end + 1), frame -> publish(frame, false));
                }
            }
        }).waitForCompletion(5000);
        publish(frame("MQTTCONN", "00"), true);
        report();
    }

    private void publish(String frame, boolean retained) {
        try {
            // QoS 1: a broker may keep no retained message sent at QoS 0 (Moquette drops it)
            IMqttToken sent = mqtt.publish(sid + "/N2A/", frame.getBytes(StandardCharsets.US_ASCII), retained ? 1 : 0, retained);
            if (retained) sent.waitForCompletion(5000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- UDP discovery ----

    /** Answers the finders that listen on port 47556 of this host. */
    public void discovery() {
        thread("station-udp", () -> {
            Set<String> answered = new HashSet<String>();
            try (DatagramSocket out = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0))) {
                byte[] answer = new byte[64];
                System.arraycopy("NECON".getBytes(StandardCharsets.US_ASCII), 0, answer, 0, 5);
                for (int i = 0; i < 4; i++) answer[44 + i] = (byte) Integer.parseInt(sid.substring(2 * i, 2 * i + 2), 16);
                while (running) {
                    Set<String> finders = finders();
                    for (String f : finders) {
                        if (answered.add(f)) {
                            out.send(new DatagramPacket(answer, answer.length, InetAddress.getByName("127.0.0.1"), FINDER_PORT));
                        }
                    }
                    answered.retainAll(finders);
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /** The sockets (by inode) bound to the finder's port, from /proc/net/udp and udp6. */
    private static Set<String> finders() throws IOException {
        Set<String> r = new HashSet<String>();
        String port = String.format(":%04X ", FINDER_PORT);
        for (String table : new String[] {"/proc/net/udp", "/proc/net/udp6"}) {
            File f = new File(table);
            if (!f.exists()) continue;
            for (String line : Files.readAllLines(f.toPath())) {
                String[] col = line.trim().split("\\s+");
                if (col.length > 9 && (col[1] + " ").endsWith(port)) r.add(col[9]);
            }
        }
        return r;
    }

    // ---- firmware upload page ----

    /** Serves the upload page on 127.0.0.1:port (the app posts to port 80); returns the port. */
    public int web(int port) throws IOException {
        web = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        web.createContext("/", this::upload);
        web.start();
        return web.getAddress().getPort();
    }

    private void upload(HttpExchange ex) throws IOException {
        int code = 404;
        String page = "not found";
        String path = ex.getRequestURI().getPath();
        if (ex.getRequestMethod().equals("POST") && (path.equals("/etc.htm") || path.equals("/etc.shtml"))) {
            Map<String, byte[]> parts = multipart(ex);
            byte[] file = parts.get("file_update");
            code = 400;
            page = "no firmware";
            if ("update".equals(text(parts.get("tmenu"))) && file != null && file.length > 0) {
                synchronized (this) {
                    uploadedFirmware = file;
                }
                code = 200;
                page = "<html><body>Upload OK (" + file.length + " bytes). Reboot to apply.</body></html>";
            }
        }
        byte[] b = page.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private static String text(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data body by their field name. */
    private static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int bi = type.indexOf("boundary=");
        if (bi < 0) return parts;
        byte[] delim = ("\r\n--" + type.substring(bi + 9)).getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) all.write(buf, 0, n);
        byte[] body = all.toByteArray();
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length + 2;          // past the delimiter's CRLF
            int next = indexOf(body, delim, start);
            if (next < 0 || start > body.length) break;
            byte[] part = Arrays.copyOfRange(body, start, next);
            int h = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            if (h >= 0) {
                String head = new String(part, 0, h, StandardCharsets.ISO_8859_1);
                int ni = head.indexOf("name=\"");
                if (ni >= 0) {
                    String name = head.substring(ni + 6, head.indexOf('"', ni + 6));
                    parts.put(name, Arrays.copyOfRange(part, h + 4, part.length));
                }
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] b, byte[] p, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= b.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (b[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Drops every app link, starts the uploaded firmware and takes links again. */
    private void reboot() {
        for (Socket s : sockets()) close(s);
        synchronized (this) {
            if (uploadedFirmware != null) {
                wifiVersion++;
                uploadedFirmware = null;
            }
        }
    }

    // ---- life ----

    public void stop() {
        running = false;
        router.stop();
        try {
            if (tcp != null) tcp.close();
        } catch (IOException e) {
            // already closed
        }
        for (Socket s : sockets()) close(s);
        try {
            if (mqtt != null) {
                mqtt.publish(sid + "/N2A/", new byte[0], 0, true).waitForCompletion(5000);   // clears the retained MQTTCONN
                mqtt.disconnect().waitForCompletion(5000);
                mqtt.close();
            }
        } catch (Exception e) {
            // the broker has gone
        }
        if (web != null) web.stop(0);
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    static String hexToIp(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i += 2) sb.append(i == 0 ? "" : ".").append(Integer.parseInt(hex.substring(i, i + 2), 16));
        return sb.toString();
    }
}
