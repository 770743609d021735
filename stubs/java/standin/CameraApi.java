/*
 * Stand-in for the cloud server's IP-camera endpoints (part of CloudServer) and for the file host
 * its cloud storage hands out (a small HTTP server on 127.0.0.1 that serves uploaded files by key).
 * Tables: "ipcams" (one record per camera as get_ipcam.php returns it, plus the registering "uid"
 * and the station "sid"), "ipcam_presets", "ipcam_audio" and "ipcam_files" (cloud uploads, the
 * bytes kept Base64 in "data"). Only the user who registered a camera may rename or delete it,
 * save presets or delete its cloud files (rcode "1" otherwise).
 * Registration: a camera on a network reports itself ("ipcam_devices": how it is reached, its
 * login, whether its router maps ports by UPnP). set_ipcam.php registers a reported camera to the
 * caller's station (at most six a station); without UPnP it answers "4" and the camera's ports
 * come later by set_ipcam_port.php, from the station's port forwarding.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

public final class CameraApi {
    private CameraApi() {
    }

    static void register(final CloudServer s) {
        final String[] cdn = new String[1];
        try {
            HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            files.createContext("/ipcam_file/", ex -> {
                Map<String, String> f = s.find("ipcam_files", "key", ex.getRequestURI().getPath().substring(12));
                byte[] b = f == null ? new byte[0] : Base64.getDecoder().decode(f.get("data"));
                ex.sendResponseHeaders(f == null ? 404 : 200, b.length == 0 ? -1 : b.length);
                OutputStream os = ex.getResponseBody();
                os.write(b);
                os.close();
            });
            files.start();
            cdn[0] = "http://127.0.0.1:" + files.getAddress().getPort() + "/ipcam_file/";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

        s.on("get_ipcam", f -> {
            List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
            for (Map<String, String> c : s.findAll("ipcams", "sid", CloudServer.nz(f.get("sid")))) {
                data.add(CloudServer.obj("ipcam_id", c.get("ipcam_id"), "model_id", c.get("model_id"),
                        "name", c.get("name"), "address", c.get("address"), "internal_ip", c.get("internal_ip"),
                        "port", num(c.get("port")), "rtsp_port", num(c.get("rtsp_port")), "audio_port", num(c.get("audio_port")),
                        "connect_id", c.get("connect_id"), "connect_pw", c.get("connect_pw"),
                        "isupgrade", num(c.get("isupgrade")), "sw_ver", c.get("sw_ver"), "hw_ver", c.get("hw_ver")));
            }
            return CloudServer.json(CloudServer.obj("rcode", "0", "data", data));
        });
        s.on("set_ipcam", f -> {
            Map<String, String> dev = s.find("ipcam_devices", "ipcam_id", CloudServer.nz(f.get("ipcam_id")));
            if (dev == null || (f.containsKey("model_id") && !f.get("model_id").equals(dev.get("model_id")))) {
                return CloudServer.err("2", "no such camera on the network");
            }
            if (camera(s, f) != null) return CloudServer.err("1", "already registered");
            if (s.findAll("ipcams", "sid", CloudServer.nz(f.get("sid"))).size() >= 6) return CloudServer.err("3", "six cameras");
            boolean upnp = "1".equals(dev.get("upnp"));
            s.insert("ipcams", CloudServer.rec("ipcam_id", dev.get("ipcam_id"), "uid", f.get("uid"), "sid", f.get("sid"),
                    "model_id", dev.get("model_id"), "name", dev.get("ipcam_id"), "address", dev.get("address"),
                    "internal_ip", dev.get("internal_ip"), "port", upnp ? dev.get("port") : "0",
                    "rtsp_port", upnp ? dev.get("rtsp_port") : "0", "audio_port", upnp ? dev.get("audio_port") : "0",
                    "connect_id", dev.get("connect_id"), "connect_pw", dev.get("connect_pw"), "isupgrade", "0",
                    "sw_ver", dev.get("sw_ver"), "hw_ver", dev.get("hw_ver")));
            return CloudServer.json(CloudServer.obj("rcode", upnp ? "0" : "4", "data",
                    CloudServer.obj("connect_id", dev.get("connect_id"), "connect_pw", dev.get("connect_pw"))));
        });
        s.on("set_ipcam_port", f -> {
            Map<String, String> c = camera(s, f);
            if (c == null || !c.get("uid").equals(f.get("uid"))) return CloudServer.err("1", "not registered");
            for (String k : new String[]{"port", "rtsp_port", "audio_port"}) {
                if (!CloudServer.nz(f.get(k)).matches("\\d{1,5}")) return CloudServer.err("2", "bad port");
            }
            for (String k : new String[]{"internal_ip", "port", "rtsp_port", "audio_port"}) c.put(k, f.get(k));
            s.save();
            return CloudServer.ok();
        });
        s.on("del_ipcam", f -> {
            String error = ownerError(s, f);
            if (error != null) return error;
            String id = f.get("ipcam_id");
            s.remove("ipcams", "ipcam_id", id);
            s.remove("ipcam_presets", "ipcam_id", id);
            s.remove("ipcam_audio", "ipcam_id", id);
            s.remove("ipcam_files", "ipcam_id", id);
            return CloudServer.ok();
        });
        s.on("change_ipcam_name", f -> {
            String error = ownerError(s, f);
            if (error != null) return error;
            camera(s, f).put("name", URLDecoder.decode(CloudServer.nz(f.get("name")), "UTF-8"));
            s.save();
            return CloudServer.ok();
        });
        // The camera path that starts ("1") or stops ("2") recording to its SD card.
        s.on("get_ipcam_cgi", f -> {
            String type = CloudServer.nz(f.get("type"));
            if (s.find("ipcams", "ipcam_id", CloudServer.nz(f.get("ipcam_id"))) == null) {
                return CloudServer.err("1", "no such camera");
            }
            if (!type.equals("1") && !type.equals("2")) return CloudServer.err("2", "bad type");
            return CloudServer.json(CloudServer.obj("rcode", "0", "type", type,
                    "cgi_url", "cgi-bin/set_rec.cgi?enable=" + (type.equals("1") ? 1 : 0) + "&user=***id***&pwd=***pw***"));
        });
        s.on("set_preset", f -> {
            String error = ownerError(s, f);
            if (error != null) return error;
            int num = Integer.parseInt(f.get("num"));
            if (num < 1 || num > 9) return CloudServer.err("2", "bad preset");
            s.remove("ipcam_presets", "key", f.get("ipcam_id") + "/" + num);
            s.insert("ipcam_presets", CloudServer.rec("key", f.get("ipcam_id") + "/" + num,
                    "ipcam_id", f.get("ipcam_id"), "num", String.valueOf(num), "name", CloudServer.nz(f.get("name"))));
            return CloudServer.ok();
        });
        s.on("get_preset_list", f -> {
            List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
            for (int i = 1; i <= 9; i++) {
                Map<String, String> p = s.find("ipcam_presets", "key", f.get("ipcam_id") + "/" + i);
                data.add(CloudServer.obj("name", p == null ? String.valueOf(i) : p.get("name")));
            }
            return CloudServer.json(CloudServer.obj("rcode", "0", "data", data));
        });
        s.on("get_ipcam_audio_status", f -> {
            Map<String, String> a = audio(s, f.get("ipcam_id"));
            return CloudServer.json(CloudServer.obj("rcode", "0", "data", CloudServer.obj(
                    "manual", a.get("manual"), "auto_action", a.get("auto_action"), "permanent", a.get("permanent"))));
        });
        s.on("set_ipcam_audio_status", f -> {
            Map<String, String> a = audio(s, f.get("ipcam_id"));
            for (String k : new String[]{"manual", "auto_action", "permanent"}) {
                if (f.containsKey(k)) a.put(k, f.get(k));
            }
            s.save();
            return CloudServer.ok();
        });
        // Cloud storage, newest first, psize files a page.
        s.on("get_ipcam_file_list", f -> {
            String type = CloudServer.nz(f.get("type"));
            List<Map<String, String>> all = new ArrayList<Map<String, String>>();
            for (Map<String, String> x : s.findAll("ipcam_files", "ipcam_id", CloudServer.nz(f.get("ipcam_id")))) {
                if (type.equals("0") || type.equals(x.get("type"))) all.add(x);
            }
            all.sort((a, b) -> b.get("created").compareTo(a.get("created")));
            int psize = Integer.parseInt(f.get("psize")), page = Integer.parseInt(f.get("page"));
            List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
            for (Map<String, String> x : all.subList(Math.min(all.size(), (page - 1) * psize), Math.min(all.size(), page * psize))) {
                files.add(CloudServer.obj("id", x.get("id"), "key", x.get("key"), "size", x.get("size"),
                        "type", x.get("type"), "created", x.get("created")));
            }
            return CloudServer.json(CloudServer.obj("rcode", "0", "isend", page * psize >= all.size() ? "true" : "false",
                    "data", CloudServer.obj("total_count", all.size(), "url", cdn[0], "ipcam_file", files)));
        });
        s.on("del_ipcam_file", f -> {
            String error = ownerError(s, f);
            if (error != null) return error;
            for (Map<String, String> x : s.findAll("ipcam_files", "id", CloudServer.nz(f.get("ipcam_file_id")))) {
                if (x.get("key").equals(f.get("key")) && x.get("ipcam_id").equals(f.get("ipcam_id"))) {
                    s.table("ipcam_files").remove(x);
                    s.save();
                    return CloudServer.ok();
                }
            }
            return CloudServer.err("2", "no such file");
        });
    }

    /** The camera as get_ipcam.php returns it, on the station sid of the user uid (who may then manage it). */
    public static Map<String, String> addCamera(CloudServer s, String uid, String sid, Camera c, String name) {
        return s.insert("ipcams", CloudServer.rec("ipcam_id", c.id, "uid", uid, "sid", sid, "model_id", c.model,
                "name", name, "address", "127.0.0.1", "internal_ip", "127.0.0.1", "port", String.valueOf(c.httpPort()),
                "rtsp_port", String.valueOf(c.rtspPort()), "audio_port", String.valueOf(c.audioPort()),
                "connect_id", c.user, "connect_pw", c.pass, "isupgrade", "0", "sw_ver", c.swVer, "hw_ver", c.hwVer));
    }

    /**
     * What a camera on a network tells its server: how it is reached (its ports, or the router
     * ports given by set_upnp.cgi with enable=0) and whether its router maps ports by UPnP. A
     * registered camera's record follows.
     */
    static synchronized void report(CloudServer s, Camera c) {
        String[] up = c.upnp.split(":");
        boolean manual = up.length == 4 && up[0].equals("0");
        Map<String, String> dev = s.find("ipcam_devices", "ipcam_id", c.id);
        if (dev == null) dev = s.insert("ipcam_devices", CloudServer.rec("ipcam_id", c.id));
        dev.putAll(CloudServer.rec("model_id", c.model, "address", "127.0.0.1", "internal_ip", "127.0.0.1",
                "port", manual ? up[1] : String.valueOf(c.httpPort()), "rtsp_port", manual ? up[3] : String.valueOf(c.rtspPort()),
                "audio_port", manual ? up[2] : String.valueOf(c.audioPort()), "connect_id", c.user, "connect_pw", c.pass,
                "upnp", c.routerUpnp || manual ? "1" : "0", "sw_ver", c.swVer, "hw_ver", c.hwVer));
        Map<String, String> reg = s.find("ipcams", "ipcam_id", c.id);
        if (reg != null && "1".equals(dev.get("upnp"))) {
            for (String k : new String[]{"port", "rtsp_port", "audio_port"}) reg.put(k, dev.get(k));
        }
        s.save();
    }

    /** A file the camera uploads to cloud storage (type 1 picture, 2 video; created "yyyyMMdd-HHmmss"). */
    public static Map<String, String> upload(CloudServer s, Camera c, int type, String created, String fileName, byte[] data) {
        return s.insert("ipcam_files", CloudServer.rec("ipcam_id", c.id, "type", String.valueOf(type),
                "key", c.id + "/" + created + "_" + fileName, "size", String.valueOf(data.length), "created", created,
                "data", Base64.getEncoder().encodeToString(data)));
    }

    private static Map<String, String> camera(CloudServer s, Map<String, String> f) {
        return s.find("ipcams", "ipcam_id", CloudServer.nz(f.get("ipcam_id")));
    }

    /** null when the user registered the camera, else the answer to give. */
    private static String ownerError(CloudServer s, Map<String, String> f) {
        Map<String, String> c = camera(s, f);
        if (c == null) return CloudServer.err("2", "no such camera");
        return c.get("uid").equals(f.get("uid")) ? null : CloudServer.err("1", "administrator only");
    }

    private static synchronized Map<String, String> audio(CloudServer s, String id) {
        Map<String, String> a = s.find("ipcam_audio", "ipcam_id", CloudServer.nz(id));
        return a != null ? a : s.insert("ipcam_audio", CloudServer.rec("ipcam_id", CloudServer.nz(id),
                "manual", "0", "auto_action", "0", "permanent", "1"));
    }

    private static Integer num(String v) {
        return Integer.valueOf(v);
    }
}
