/*
 * Stand-in for an IP camera as the app drives it: a NeconCam (model "1", login in the query string
 * "user=..&pwd=..") or an EveryXcam (model "2", HTTP digest login; /data/ files are open). Bound to
 * 127.0.0.1 only, on free ports: the HTTP port (cgi-bin CGIs, the MJPEG stream, snapshots, SD-card
 * listings and files, the EveryXcam /httpapi/SearchData API), the RTSP port (answers OPTIONS and
 * keeps the live session open) and the talk port (G.711 from the phone's microphone, decoded).
 * Everything the camera is (its view, pan/tilt, presets, mirror/flip, Wi-Fi, recording, SD card,
 * what it heard) is held in this object; start() and stop() are all there is to run it.
 * On the home network (online()) it tells its cloud server how it is reached (CameraApi.report).
 * It does not answer the LAN search (UDP 6799): the phone and the camera share this host and its
 * one address, 127.0.0.1, so the search (which drops answers from the phone's own address and
 * keeps one per address) cannot tell the camera's answer from its own broadcast.
 * Reached by its LAN address alone, a camera is called on port 80: startLan() takes the ports a
 * real camera has (80, RTSP 554, talk 38401).
 * Out of the box (setup()) it listens for the Smart-WiFi frames of the native "multicast"
 * stand-in (UDP 127.0.0.1:5765: AA BB, version, length, CRC-32, "ssid\npw\ncountry\nip\n"),
 * then calls the phone back on TCP 5765 ("hello" -> "hello <ssid:pw[:ip:mask:gw:dns:dns]>"), or
 * reads the same text from a QR code (readQr), takes that Wi-Fi and goes online.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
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
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class Camera {
    private static final String REALM = "EveryXcam";
    private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))");
    private static final int PAGE = 50;      // SD-card list page (get_sdvid_list / get_sdpic_list)
    private static final int XPAGE = 10;     // SearchData page
    private static final int SMART_PORT = 5765;

    /** A file on the SD card. Times are the camera's clock, kept as UTC. */
    public static class SdFile {
        public final String dir, name;
        public final long start, end;
        public final boolean picture;
        public final byte[] data;

        SdFile(String dir, String name, long start, long end, boolean picture, byte[] data) {
            this.dir = dir;
            this.name = name;
            this.start = start;
            this.end = end;
            this.picture = picture;
            this.data = data;
        }
    }

    public final String id, model, user, pass;
    public volatile String swVer = "27.1.1.31", hwVer = "83.6.9.69.fl";
    /** Pan and tilt in degrees; presets 1..9 keep {pan, tilt}. */
    public volatile int pan, tilt;
    public final Map<Integer, int[]> presets = Collections.synchronizedMap(new TreeMap<Integer, int[]>());
    public volatile boolean mirror, flip, sdCard = true;
    /** Start of the recording in progress, or 0. */
    public volatile long recordingSince;
    public volatile String wifiSsid = "", wifiPass = "", wifiEnc = "", wifiAuth = "";
    /** Networks the camera's Wi-Fi sees: {ssid, nettype, enctype, authmode}. */
    public final List<String[]> airwaves = Collections.synchronizedList(new ArrayList<String[]>());
    public final List<SdFile> sd = Collections.synchronizedList(new ArrayList<SdFile>());
    public volatile int reboots, resets, framesSent, rtspSessions, rtspOpen, talkSessions;
    /** Talk: frames received, whether the phone's talk is on, the loudest decoded sample. */
    public volatile int talkFrames, talkPeak;
    public volatile boolean talking;
    /** Every HTTP request path with its query, as received. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /** Whether its router maps ports by UPnP; the last set_upnp.cgi ("enable:web:video:rtsp"); a fixed address. */
    public volatile boolean routerUpnp = true;
    public volatile String upnp = "", staticIp = "";
    private volatile CloudServer cloud;

    private final Set<String> nonces = Collections.synchronizedSet(new HashSet<String>());
    private final SecureRandom random = new SecureRandom();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "camera-standin");
        t.setDaemon(true);
        return t;
    });
    private HttpServer http;
    private ServerSocket rtsp, audio;

    public Camera(String id, String model, String user, String pass) {
        this.id = id;
        this.model = model;
        this.user = user;
        this.pass = pass;
    }

    public static Camera start(String id, String model, String user, String pass) throws IOException {
        return new Camera(id, model, user, pass).start();
    }

    public Camera start() throws IOException {
        return start(0, 0, 0);
    }

    /** A camera on the ports a real one has, as the app reaches it by its LAN address. */
    public Camera startLan() throws IOException {
        return start(80, 554, 38401);
    }

    private Camera start(int httpPort, int rtspPort, int audioPort) throws IOException {
        System.setProperty("java.awt.headless", "true");
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        http.start();
        port = http.getAddress().getPort();
        rtsp = new ServerSocket(rtspPort, 10, lo);
        audio = new ServerSocket(audioPort, 10, lo);
        accept(rtsp, this::rtspSession);
        accept(audio, this::talkSession);
        return this;
    }

    /** On the home network: tells its cloud server how it is reached. */
    public Camera online(CloudServer s) {
        cloud = s;
        CameraApi.report(s, this);
        return this;
    }

    /** Out of the box: waits for Smart-WiFi, then joins that Wi-Fi and goes online. */
    public Camera setup(final CloudServer s) throws IOException {
        final DatagramSocket air = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), SMART_PORT));
        air.setSoTimeout(200);
        pool.execute(() -> {
            byte[] buf = new byte[512];
            try {
                while (http != null) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    try {
                        air.receive(p);
                    } catch (java.net.SocketTimeoutException e) {
                        continue;
                    }
                    String[] heard = smartWifiFrame(Arrays.copyOf(p.getData(), p.getLength()));
                    if (heard == null) continue;
                    Thread.sleep(1000);     // joining the Wi-Fi takes a while
                    if (callPhone(s)) return;
                }
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            } finally {
                air.close();
            }
        });
        return this;
    }

    /** The frame's ssid, password, country and phone address, or null when it is not a whole, sound frame. */
    static String[] smartWifiFrame(byte[] f) {
        if (f.length < 8 || (f[0] & 0xff) != 0xAA || (f[1] & 0xff) != 0xBB || (f[3] & 0xff) != f.length - 4) return null;
        byte[] msg = Arrays.copyOfRange(f, 8, f.length);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(msg);
        long sent = ((f[4] & 0xffL) << 24) | ((f[5] & 0xff) << 16) | ((f[6] & 0xff) << 8) | (f[7] & 0xff);
        String[] parts = new String(msg, StandardCharsets.ISO_8859_1).split("\n", -1);
        return crc.getValue() == sent && parts.length == 5 ? parts : null;
    }

    /** Calls the phone back (the phone is this host) and takes the settings it answers. */
    private boolean callPhone(CloudServer s) {
        try (Socket phone = new Socket(InetAddress.getByName("127.0.0.1"), SMART_PORT)) {
            phone.setSoTimeout(2000);
            phone.getOutputStream().write("hello\n".getBytes(StandardCharsets.US_ASCII));
            byte[] buf = new byte[512];
            int n = phone.getInputStream().read(buf);
            String answer = n > 0 ? new String(buf, 0, n, StandardCharsets.UTF_8) : "";
            if (!answer.startsWith("hello ")) return false;
            join(s, answer.substring(6));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Reads the settings from a QR code the phone shows it (ARGB pixels, width x height). */
    public void readQr(CloudServer s, int[] argb, int width, int height) throws Exception {
        com.google.zxing.LuminanceSource src = new com.google.zxing.RGBLuminanceSource(width, height, argb);
        com.google.zxing.Result r = new com.google.zxing.qrcode.QRCodeReader().decode(
                new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(src)));
        join(s, new String(r.getText().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
    }

    /** "ssid:pw[:ip:mask:gw:dns:dns]", ':' and '%' escaped by '%'. */
    private void join(CloudServer s, String info) {
        List<String> f = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < info.length(); i++) {
            char c = info.charAt(i);
            if (c == '%' && i + 1 < info.length()) cur.append(info.charAt(++i));
            else if (c == ':') {
                f.add(cur.toString());
                cur.setLength(0);
            } else cur.append(c);
        }
        f.add(cur.toString());
        wifiSsid = f.get(0);
        wifiPass = f.size() > 1 ? f.get(1) : "";
        if (f.size() >= 6) staticIp = f.get(2) + "/" + f.get(3) + " gw " + f.get(4) + " dns " + f.get(5);
        online(s);
    }

    public void stop() {
        HttpServer h = http;
        http = null;
        if (h != null) h.stop(0);
        close(rtsp);
        close(audio);
        pool.shutdownNow();
    }

    private int port;

    public int httpPort() {
        return port;
    }

    public int rtspPort() {
        return rtsp.getLocalPort();
    }

    public int audioPort() {
        return audio.getLocalPort();
    }

    /** The camera records a clip on its SD card from start for the given seconds. */
    public SdFile record(Date start, int seconds) {
        long s = start.getTime(), e = s + seconds * 1000L;
        String name = model.equals("2") ? utc("yyMMdd_HHmmss_", s) + utc("HHmmss", e) + ".avi"
                : utc("'V_'yyyyMMdd_HHmmss'.avi'", s);
        byte[] data = ("RIFF clip " + name + " ").getBytes(StandardCharsets.US_ASCII);
        return add(new SdFile(utc(model.equals("2") ? "yyyy_MM_dd" : "yyyy-MM-dd", s), name, s, e, false, data));
    }

    /** The camera saves a picture of its view on its SD card. */
    public SdFile snap(Date time) {
        long t = time.getTime();
        String name = model.equals("2") ? utc("yyMMdd_HHmmss'.jpg'", t) : utc("'P_'yyyyMMdd_HHmmss'.jpg'", t);
        return add(new SdFile(utc(model.equals("2") ? "yyyy_MM_dd'_JPG'" : "yyyy-MM-dd", t), name, t, t, true, jpeg()));
    }

    private SdFile add(SdFile f) {
        sd.add(f);
        return f;
    }

    /** What the lens sees: a marker at the pan/tilt position on a sky-and-ground scene, as set by mirror and flip. */
    public byte[] jpeg() {
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(90, 150, 220));
        g.fillRect(0, 0, 160, 60);
        g.setColor(new Color(70, 130, 60));
        g.fillRect(0, 60, 160, 60);
        int x = Math.floorMod(80 - pan, 160), y = Math.max(0, Math.min(110, 55 + tilt));
        g.setColor(Color.ORANGE);
        g.fillRect(mirror ? 150 - x : x, flip ? 110 - y : y, 10, 10);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 4 + framesSent % 150, 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            requests.add(query == null ? path : path + "?" + query);
            Map<String, String> q = CloudServer.parseForm(query);
            if (!authorized(ex, q)) {
                if (model.equals("2")) {
                    String nonce = Long.toHexString(random.nextLong());
                    nonces.add(nonce);
                    ex.getResponseHeaders().set("WWW-Authenticate",
                            "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + nonce + "\"");
                }
                reply(ex, 401, "text/plain", "401 Unauthorized".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            if (path.equals("/cgi-bin/videostream.cgi")) {
                mjpeg(ex);
            } else if (path.equals("/cgi-bin/video_snapshot.cgi")) {
                reply(ex, 200, "image/jpeg", jpeg());
            } else if (path.startsWith("/data/")) {
                SdFile f = file(path.substring(6, path.lastIndexOf('/')), path.substring(path.lastIndexOf('/') + 1));
                if (f == null) reply(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.US_ASCII));
                else reply(ex, 200, f.picture ? "image/jpeg" : "video/avi", f.data);
            } else if (path.equals("/cgi-bin/download_sdcard_file.cgi")) {
                SdFile f = file(null, q.get("fname"));
                if (f == null) reply(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.US_ASCII));
                else reply(ex, 200, "application/octet-stream", f.data);
            } else {
                reply(ex, 200, "text/plain", cgi(path, q).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private String cgi(String path, Map<String, String> q) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int type = toInt(q.get("type")), cmd = toInt(q.get("cmd"));
        switch (name) {
            case "decoder_control.cgi":
                if (type == 0) {
                    int d = q.containsKey("degree") ? toInt(q.get("degree")) : 10;
                    if (cmd == 0) tilt -= d;
                    else if (cmd == 1) tilt += d;
                    else if (cmd == 2) pan -= d;
                    else if (cmd == 3) pan += d;
                } else if (type == 1 && cmd >= 1 && cmd <= 9) {
                    presets.put(cmd, new int[]{pan, tilt});
                } else if (type == 2 && presets.containsKey(cmd)) {
                    pan = presets.get(cmd)[0];
                    tilt = presets.get(cmd)[1];
                } else {
                    return "error";
                }
                return "ok";
            case "set_camera_vars.cgi":
                if (type == 7) mirror = "1".equals(q.get("value"));
                else if (type == 8) flip = "1".equals(q.get("value"));
                else return "error";
                return "ok";
            case "reboot.cgi":
                reboots++;
                return "ok";
            case "set_upnp.cgi":
                // enable=1: the camera maps its ports on its router by UPnP (when the router can);
                // enable=0: the router's ports, forwarded by hand, are given
                upnp = CloudServer.nz(q.get("upnp_enable")) + ":" + CloudServer.nz(q.get("upnp_web_port")) + ":"
                        + CloudServer.nz(q.get("upnp_video_port")) + ":" + CloudServer.nz(q.get("upnp_rtsp_port"));
                if (cloud != null) CameraApi.report(cloud, this);
                return "ok";
            case "set_staticip_dg.cgi":
                if (!CloudServer.nz(q.get("ip")).matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) return "error";
                staticIp = q.get("ip") + "/" + q.get("mask") + " gw " + q.get("gateway") + " dns " + q.get("dns0");
                return "ok";
            case "reset.cgi":
                resets++;
                presets.clear();
                mirror = flip = false;
                wifiSsid = wifiPass = wifiEnc = wifiAuth = "";
                return "ok";
            case "get_rec_status.cgi":
                return "var ret_rec_status_bRec=" + (recordingSince != 0 ? 1 : 0) + ";\n";
            case "get_sdc_status.cgi":
                return "var ret_sdc_status_normal=" + (sdCard ? 1 : 0) + ";\nvar ret_sdc_status_free="
                        + (sdCard ? 1024 : 0) + ";\n";
            case "set_rec.cgi":
                return setRecording("1".equals(q.get("enable")));
            case "wifi_scan.cgi":
                return "ok";
            case "get_wifi_scan_result.cgi":
                return wifiScanResult();
            case "set_wifi.cgi":
                if (!"1".equals(q.get("wifi_enable")) || CloudServer.nz(q.get("wifi_ssid")).isEmpty()) return "error";
                wifiSsid = q.get("wifi_ssid");
                wifiPass = CloudServer.nz(q.get("wifi_pwd"));
                wifiEnc = CloudServer.nz(q.get("enc_type"));
                wifiAuth = CloudServer.nz(q.get("auth_mode"));
                return "ok";
            case "get_sdvid_list.cgi":
                return sdList(false, q.get("start_time"), q.get("end_time"));
            case "get_sdpic_list.cgi":
                return sdList(true, q.get("start_time"), q.get("end_time"));
            case "delete_sdcard_file.cgi":
                return sd.remove(file(null, q.get("fname"))) ? "ok" : "error";
            case "SearchData":
                return searchData(q);
            default:
                return "error";
        }
    }

    /** Recording to the SD card; stopping writes the clip. "status=1" recording, "status=2" no SD card. */
    private synchronized String setRecording(boolean on) {
        if (on && !sdCard) return "status=2";
        if (on && recordingSince == 0) recordingSince = System.currentTimeMillis();
        if (!on && recordingSince != 0) {
            long s = recordingSince;
            recordingSince = 0;
            record(new Date(s), (int) Math.max(1, (System.currentTimeMillis() - s) / 1000));
        }
        return on ? "status=1" : "status=0";
    }

    private String wifiScanResult() {
        StringBuilder sb = new StringBuilder("var ret_wscan_result=0;\n");
        List<String[]> aps;
        synchronized (airwaves) {
            aps = new ArrayList<String[]>(airwaves);
        }
        sb.append("var ret_wscan_ap_number=").append(aps.size()).append(";\n");
        sb.append("var ret_wscan_cur_enable=1;\nvar ret_wscan_cur_channel=6;\nvar ret_wscan_cur_band=0;\nvar ret_wscan_cur_signal=0;\n");
        for (int i = 0; i < aps.size(); i++) {
            String[] ap = aps.get(i);
            sb.append("var ret_wscan_nettype[").append(i).append("]=").append(ap[1]).append(";\n");
            sb.append("var ret_wscan_enctype[").append(i).append("]=").append(ap[2]).append(";\n");
            sb.append("var ret_wscan_authmode[").append(i).append("]=").append(ap[3]).append(";\n");
            sb.append("var ret_wscan_ssid[").append(i).append("]=\"").append(ap[0]).append("\";\n");
        }
        return sb.toString();
    }

    /** One page of the SD card, newest first, between start_time and end_time ("yyyyMMddHHmmss"). */
    private String sdList(boolean pictures, String from, String to) {
        List<SdFile> page = new ArrayList<SdFile>();
        synchronized (sd) {
            for (SdFile f : sd) {
                String t = utc("yyyyMMddHHmmss", f.start);
                if (f.picture == pictures && t.compareTo(CloudServer.nz(from)) >= 0 && t.compareTo(CloudServer.nz(to)) <= 0) {
                    page.add(f);
                }
            }
        }
        page.sort((a, b) -> Long.compare(b.start, a.start));
        if (!sdCard) return "var ret_scan_fail=1;\n";
        page = page.subList(0, Math.min(PAGE, page.size()));
        String p = pictures ? "var pic_scan_" : "var vid_scan_";
        StringBuilder sb = new StringBuilder("var ret_scan_fail=0;\nvar ret_scan_number=").append(page.size()).append(";\n");
        sb.append("var ret_scan_sub_type=0;\nvar ret_scan_start_time=").append(from).append(";\n");
        sb.append("var ret_scan_end_time=").append(to).append(";\n");
        if (!pictures) sb.append("var ret_scan_page_size=").append(PAGE).append(";\nvar ret_scan_sort=1;\n");
        for (int i = 0; i < page.size(); i++) {
            SdFile f = page.get(i);
            sb.append(p).append("type[").append(i).append("]=").append(pictures ? 1 : 2).append(";\n");
            sb.append(p).append("name[").append(i).append("]=").append(f.name).append(";\n");
            if (pictures) {
                sb.append(p).append("time[").append(i).append("]=").append(utc("yyyy-MM-dd HH:mm:ss", f.start)).append(";\n");
            } else {
                sb.append(p).append("start_time[").append(i).append("]=").append(utc("yyyyMMdd-HHmmss", f.start)).append(";\n");
                sb.append(p).append("end_time[").append(i).append("]=").append(utc("yyyyMMdd-HHmmss", f.end)).append(";\n");
                sb.append(p).append("file_size[").append(i).append("]=").append(f.data.length).append(";\n");
            }
        }
        return sb.toString();
    }

    /** EveryXcam /httpapi/SearchData: directories (getroot), files of a directory (getlist), deletefile. */
    private String searchData(Map<String, String> q) {
        String action = CloudServer.nz(q.get("action"));
        List<String> lines = new ArrayList<String>();
        synchronized (sd) {
            if (action.equals("getroot")) {
                for (SdFile f : sd) if (!lines.contains(f.dir)) lines.add(f.dir);
            } else if (action.equals("getlist")) {
                for (SdFile f : sd) {
                    if (f.dir.equals(q.get("date"))) lines.add("/data/" + f.dir + "/" + f.name + "     " + f.data.length);
                }
            } else if (action.equals("deletefile")) {
                SdFile f = file(q.get("date"), q.get("filename"));
                return f != null && sd.remove(f) ? "Ok" : "Fail";
            } else {
                return "Fail";
            }
        }
        Collections.sort(lines, Collections.reverseOrder());   // newest first, as the playback search expects
        int pages = (lines.size() + XPAGE - 1) / XPAGE;
        if (q.containsKey("getpagenum")) return "TotalPage=" + pages + "\n";
        int page = toInt(q.get("page"));
        if (page < 1 || page > pages) return "No data\n";
        StringBuilder sb = new StringBuilder();
        for (String l : lines.subList((page - 1) * XPAGE, Math.min(lines.size(), page * XPAGE))) sb.append(l).append('\n');
        return sb.toString();
    }

    /** The file of that name (in that directory if given); a video fname may carry its "/yyyy-mm-dd/" directory. */
    private SdFile file(String dir, String name) {
        if (name == null) return null;
        name = name.substring(name.lastIndexOf('/') + 1);
        synchronized (sd) {
            for (SdFile f : sd) if (f.name.equals(name) && (dir == null || f.dir.equals(dir))) return f;
        }
        return null;
    }

    /** Streams the view as multipart/x-mixed-replace JPEG frames, five a second, until the viewer goes. */
    private void mjpeg(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=ipcamera");
        ex.sendResponseHeaders(200, 0);
        OutputStream os = ex.getResponseBody();
        try {
            while (http != null) {
                byte[] frame = jpeg();
                os.write(("--ipcamera\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                os.write(frame);
                os.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                os.flush();
                framesSent++;
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException e) {
            // the viewer closed the stream
        }
    }

    private boolean authorized(HttpExchange ex, Map<String, String> q) throws Exception {
        if (ex.getRequestURI().getPath().startsWith("/data/")) return true;
        if (!model.equals("2")) {
            // NeconCam: the login rides in the query; status CGIs that carry none are answered.
            return !q.containsKey("user") || (user.equals(q.get("user"))
                    && pass.equals(q.containsKey("pwd") ? q.get("pwd") : q.get("passwd")));
        }
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Digest ")) return false;
        Map<String, String> p = new TreeMap<String, String>();
        Matcher m = PARAM.matcher(h.substring(7));
        while (m.find()) p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        String uri = CloudServer.nz(p.get("uri")), raw = ex.getRequestURI().getRawPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (!user.equals(p.get("username")) || !nonces.contains(p.get("nonce"))
                || !(uri.equals(raw) || uri.equals(raw + "?" + rawQuery))) {
            return false;
        }
        String ha1 = md5(user + ":" + REALM + ":" + pass), ha2 = md5(ex.getRequestMethod() + ":" + uri);
        String qop = p.get("qop");
        String expect = qop == null ? md5(ha1 + ":" + p.get("nonce") + ":" + ha2)
                : md5(ha1 + ":" + p.get("nonce") + ":" + CloudServer.nz(p.get("nc")) + ":"
                + CloudServer.nz(p.get("cnonce")) + ":" + qop + ":" + ha2);
        return expect.equals(p.get("response"));
    }

    // ---- RTSP and talk ----

    private interface Session {
        void run(Socket s) throws IOException;
    }

    private void accept(final ServerSocket ss, final Session session) {
        pool.execute(() -> {
            while (!ss.isClosed()) {
                try {
                    final Socket s = ss.accept();
                    pool.execute(() -> {
                        try {
                            session.run(s);
                        } catch (IOException e) {
                            // the phone hung up
                        } finally {
                            close(s);
                        }
                    });
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    /** RTSP: answers each request; the live session lasts while the player keeps the connection. */
    private void rtspSession(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        rtspSessions++;
        rtspOpen++;
        try {
            String line, first = null, cseq = "0";
            while ((line = readLine(in)) != null) {
                if (first == null) {
                    first = line;
                } else if (line.toLowerCase(Locale.US).startsWith("cseq:")) {
                    cseq = line.substring(5).trim();
                } else if (line.isEmpty() && first != null) {
                    String[] req = first.split(" ");
                    Map<String, String> q = CloudServer.parseForm(req.length > 1 && req[1].contains("?")
                            ? req[1].substring(req[1].indexOf('?') + 1) : "");
                    boolean ok = req.length == 3 && req[1].contains("/live/av0") && (model.equals("2")
                            || (user.equals(q.get("user")) && pass.equals(q.get("passwd"))));
                    out.write(((ok ? "RTSP/1.0 200 OK" : "RTSP/1.0 401 Unauthorized") + "\r\nCSeq: " + cseq
                            + "\r\nPublic: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    if (!ok) return;
                    first = null;
                }
            }
        } finally {
            rtspOpen--;
        }
    }

    /**
     * Talk: model 1 sends 20-byte headers (bytes 4..7 the whole message length, byte 8 0x12 for a
     * talk command with byte 12 = 1 start / 0 stop, 0x11 for audio with G.711 from byte 84); model
     * 2 sends bare 640-byte G.711 blocks. Audio is mu-law, decoded to find how loud it was.
     */
    private void talkSession(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        talkSessions++;
        if (model.equals("2")) talking = true;
        try {
            while (true) {
                byte[] msg;
                int offset = 0;
                if (model.equals("2")) {
                    msg = new byte[640];
                } else {
                    byte[] head = new byte[20];
                    in.readFully(head);
                    int len = (head[4] & 0xff) | (head[5] & 0xff) << 8;
                    if (head[0] != 0x20 || len < 20) return;
                    msg = new byte[len];
                    System.arraycopy(head, 0, msg, 0, 20);
                    in.readFully(msg, 20, len - 20);
                    if (head[8] == 0x12) {
                        talking = head[12] == 1;
                        continue;
                    }
                    if (head[8] != 0x11 || !talking) continue;
                    offset = 84;
                }
                if (offset == 0) in.readFully(msg);
                for (int i = offset; i < msg.length; i++) talkPeak = Math.max(talkPeak, Math.abs(ulaw(msg[i])));
                talkFrames++;
            }
        } catch (IOException e) {
            if (model.equals("2")) talking = false;
        }
    }

    static int ulaw(byte b) {
        int u = ~b & 0xff, t = ((u & 0x0f) << 3) + 0x84;
        t <<= (u & 0x70) >> 4;
        return (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
    }

    // ---- helpers ----

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') if (b != '\r') sb.append((char) b);
        return b < 0 && sb.length() == 0 ? null : sb.toString();
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    static String utc(String pattern, long t) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(t));
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
