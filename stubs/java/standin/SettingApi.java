/*
 * Stand-in for the cloud server's settings endpoints (part of CloudServer): account changes,
 * logout and withdrawal, the SMS code for a new phone number, station group members and
 * invitations, the version list, the station's location, the guide's push and AI-alert switches,
 * and the third-party list of outside AI speakers (under thirdPartyURL, same server).
 * Tables: accounts (AccountApi's; adds user_code = the identity-check code taken at join),
 * sms {pnum, code, body}, station_members {sid, uid, grade: "1" leader,
 * "2" member}, firmware {kind: app|wifi|zigbee|mcu|ipcam, model_id, version, url},
 * station_fw {sid, present "wifi.zigbee.mcu"}, ipcams {sid, model_id, type, present, ip, port,
 * connect_id, connect_pw}, station_locations {sid, lat, lon}, guide {uid, sid, push, air_alert,
 * reg_id}, extra_devices {sid, type: genie|clova, device_id}.
 */
package standin;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * register installs lambda handlers on the shared CloudServer, and most of them first check
 * membership through member, which scans station_members for the sid. In del_member the check
 * leader == uid.equals(mid) rejects a leader who removes himself and a plain member who removes
 * someone else. get_version_list splits the station's "wifi.zigbee.mcu" string and compares each
 * part with the highest firmware of that kind, found by latest. It adds an upgrade url only where
 * the newer version compares greater, and compare sorts "1.10" after "1.9" because 10 > 9.
 * guideSet creates the guide row on first use and then stores the on/off value and any reg_id. dec
 * URL-decodes name, phone and passwords before they are compared or stored.
 */
public final class SettingApi {

    private SettingApi() {
    }

    static void register(final CloudServer s) {
        s.on("change_user_info", f -> {
            Map<String, String> a = s.find("accounts", "id", CloudServer.nz(f.get("uid")));
            if (a == null) return CloudServer.err("1", "no such account");
            a.put("name", dec(f.get("name")));
            a.put("pnum", dec(f.get("pnum")));
            s.save();
            return CloudServer.ok();
        });
        s.on("change_user_pass", f -> {
            Map<String, String> a = s.find("accounts", "id", CloudServer.nz(f.get("uid")));
            if (a == null) return CloudServer.err("2", "no such account");
            if (!a.get("pass").equals(dec(f.get("pass")))) return CloudServer.err("1", "wrong password");
            a.put("pass", dec(f.get("cpass")));
            s.save();
            return CloudServer.ok();
        });
        s.on("logout", f -> {
            Map<String, String> a = s.find("accounts", "id", CloudServer.nz(f.get("uid")));
            if (a == null) return CloudServer.err("1", "no such account");
            if (CloudServer.nz(f.get("device_id")).equals(a.get("device_id"))) {
                a.put("device_id", "");
                a.put("reg_id", "");   // no more pushes to the phone that logged out
                s.save();
            }
            return CloudServer.ok();
        });
        s.on("signout", f -> {
            Map<String, String> a = s.find("accounts", "id", CloudServer.nz(f.get("uid")));
            if (a == null || !a.get("email").equals(f.get("email")) || !a.get("pass").equals(f.get("pass"))) {
                return CloudServer.err("1", "wrong password");
            }
            String code = CloudServer.nz(a.get("user_code"));
            if (!code.isEmpty() && !code.equals(f.get("user_code"))) return CloudServer.err("2", "identity does not match");
            s.remove("station_members", "uid", a.get("id"));
            s.remove("accounts", "id", a.get("id"));
            return CloudServer.ok();
        });

        s.on("get_member", f -> {
            String sid = CloudServer.nz(f.get("sid"));
            if (member(s, sid, f.get("uid")) == null) return CloudServer.err("1", "not a member");
            List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
            for (Map<String, String> m : s.findAll("station_members", "sid", sid)) {
                Map<String, String> a = s.find("accounts", "id", m.get("uid"));
                if (a != null) data.add(CloudServer.obj("id", a.get("id"), "email", a.get("email"),
                        "name", a.get("name"), "pnum", a.get("pnum"), "grade", m.get("grade")));
            }
            return CloudServer.json(CloudServer.obj("rcode", "0", "data", data));
        });
        // A leader removes another member; a member other than the leader removes only himself.
        s.on("del_member", f -> {
            String sid = CloudServer.nz(f.get("sid"));
            String uid = CloudServer.nz(f.get("uid"));
            String mid = CloudServer.nz(f.get("mid"));
            Map<String, String> me = member(s, sid, uid);
            if (me == null) return CloudServer.err("1", "not a member");
            Map<String, String> target = member(s, sid, mid);
            if (target == null) return CloudServer.err("3", "no such member");
            boolean leader = "1".equals(me.get("grade"));
            if (leader == uid.equals(mid)) return CloudServer.err("2", "not allowed");
            synchronized (s) { s.table("station_members").remove(target); }
            s.save();
            return CloudServer.ok();
        });
        s.on("set_station_member", f -> {
            String sid = CloudServer.nz(f.get("sid"));
            Map<String, String> me = member(s, sid, f.get("uid"));
            if (me == null || !"1".equals(me.get("grade"))) return CloudServer.err("4", "leader only");
            Map<String, String> a = s.find("accounts", "email", CloudServer.nz(f.get("memail")));
            if (a == null) return CloudServer.err("2", "no such email");
            if (member(s, sid, a.get("id")) != null) return CloudServer.err("1", "already a member");
            if (s.findAll("station_members", "sid", sid).size() >= 5) return CloudServer.err("3", "up to 4 members");
            s.insert("station_members", CloudServer.rec("sid", sid, "uid", a.get("id"), "grade", "2"));
            return CloudServer.ok();
        });

        s.on("get_version_list", f -> {
            String sid = CloudServer.nz(f.get("sid"));
            if (member(s, sid, f.get("uid")) == null) return CloudServer.err("1", "not a member");
            Map<String, String> fw = s.find("station_fw", "sid", sid);
            String present = fw == null ? "0.0.0" : fw.get("present");
            String[] p = present.split("\\.");
            String[] kinds = {"wifi", "zigbee", "mcu"};
            String[] types = {"3", "2", "1"};
            StringBuilder newest = new StringBuilder();
            List<Map<String, Object>> urls = new ArrayList<Map<String, Object>>();
            for (int i = 0; i < 3; i++) {
                Map<String, String> r = latest(s, kinds[i], null);
                String v = r == null ? p[i] : r.get("version");
                newest.append(i > 0 ? "." : "").append(v);
                if (r != null && compare(v, p[i]) > 0) urls.add(CloudServer.obj("type", types[i], "url", r.get("url")));
            }
            List<Map<String, Object>> cams = new ArrayList<Map<String, Object>>();
            for (Map<String, String> c : s.findAll("ipcams", "sid", sid)) {
                Map<String, String> r = latest(s, "ipcam", c.get("model_id"));
                cams.add(CloudServer.obj("model_id", c.get("model_id"), "type", c.get("type"), "present", c.get("present"),
                        "newest", r == null ? c.get("present") : r.get("version"), "ip", c.get("ip"), "port", c.get("port"),
                        "upgrade_url", r == null ? "" : r.get("url"), "connect_id", c.get("connect_id"),
                        "connect_pw", c.get("connect_pw")));
            }
            Map<String, String> app = latest(s, "app", null);
            return CloudServer.json(CloudServer.obj("rcode", "0", "data", CloudServer.obj(
                    "app", CloudServer.obj("newest", app == null ? "1.0.0" : app.get("version")),
                    "station", CloudServer.obj("present", present, "newest", newest.toString(), "upgrade_urls", urls),
                    "ipcam", cams)));
        });

        s.on("get_station_location", f -> {
            String sid = CloudServer.nz(f.get("sid"));
            if (member(s, sid, f.get("uid")) == null) return CloudServer.err("1", "not a member");
            Map<String, String> l = s.find("station_locations", "sid", sid);
            if (l == null) return CloudServer.err("2", "no location");
            return CloudServer.json(CloudServer.obj("rcode", "0", "data", CloudServer.obj("lat", l.get("lat"), "lon", l.get("lon"))));
        });
        s.on("set_station_location", f -> {
            String sid = CloudServer.nz(f.get("sid"));
            if (member(s, sid, f.get("uid")) == null) return CloudServer.err("1", "not a member");
            double lat = Double.parseDouble(f.get("lat")), lon = Double.parseDouble(f.get("lon"));
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180) return CloudServer.err("3", "bad position");
            s.remove("station_locations", "sid", sid);
            s.insert("station_locations", CloudServer.rec("sid", sid, "lat", String.valueOf(lat), "lon", String.valueOf(lon)));
            return CloudServer.ok();
        });

        s.on("get_whether_push", f -> guideGet(s, f, "push", "on"));
        s.on("set_whether_push", f -> guideSet(s, f, "push", f.get("push")));
        s.on("get_air_alert", f -> guideGet(s, f, "air_alert", "off"));
        s.on("set_air_alert", f -> guideSet(s, f, "air_alert", f.get("alert")));

        s.on("get_extra_device_list", f -> {
            String sid = CloudServer.nz(f.get("sid"));
            if (member(s, sid, f.get("uid")) == null) return CloudServer.err("1", "not a member");
            Map<String, Object> data = CloudServer.obj("genie", "0", "clova", "0");
            for (Map<String, String> d : s.findAll("extra_devices", "sid", sid)) data.put(d.get("type"), d.get("device_id"));
            return CloudServer.json(CloudServer.obj("rcode", "0", "data", data));
        });
        s.on("del_clova_device", f -> delExtra(s, f, "clova"));
        s.on("del_kt_genie", f -> delExtra(s, f, "genie"));
    }

    private static Map<String, String> member(CloudServer s, String sid, String uid) {
        for (Map<String, String> m : s.findAll("station_members", "sid", CloudServer.nz(sid))) {
            if (m.get("uid").equals(uid)) return m;
        }
        return null;
    }

    /** The highest version of a firmware kind (of one camera model), or null. */
    private static Map<String, String> latest(CloudServer s, String kind, String model) {
        Map<String, String> best = null;
        for (Map<String, String> r : s.findAll("firmware", "kind", kind)) {
            if (model != null && !model.equals(r.get("model_id"))) continue;
            if (best == null || compare(r.get("version"), best.get("version")) > 0) best = r;
        }
        return best;
    }

    /** Dotted versions part by part, numerically where both parts are numbers. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            int c = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
            if (c != 0) return c;
        }
        return 0;
    }

    private static Map<String, String> guide(CloudServer s, Map<String, String> f) {
        for (Map<String, String> g : s.findAll("guide", "uid", CloudServer.nz(f.get("uid")))) {
            if (g.get("sid").equals(f.get("sid"))) return g;
        }
        return null;
    }

    private static String guideGet(CloudServer s, Map<String, String> f, String key, String dflt) {
        if (member(s, f.get("sid"), f.get("uid")) == null) return CloudServer.err("1", "not a member");
        Map<String, String> g = guide(s, f);
        String v = g == null || g.get(key) == null ? dflt : g.get(key);
        return CloudServer.json(CloudServer.obj("rcode", "0", "data", CloudServer.obj(key, v)));
    }

    private static String guideSet(CloudServer s, Map<String, String> f, String key, String value) {
        if (member(s, f.get("sid"), f.get("uid")) == null) return CloudServer.err("1", "not a member");
        if (!"on".equals(value) && !"off".equals(value)) return CloudServer.err("2", "on or off");
        Map<String, String> g = guide(s, f);
        if (g == null) g = s.insert("guide", CloudServer.rec("uid", f.get("uid"), "sid", f.get("sid")));
        synchronized (s) {
            g.put(key, value);
            if (f.containsKey("reg_id")) g.put("reg_id", f.get("reg_id"));
        }
        s.save();
        return CloudServer.ok();
    }

    private static String delExtra(CloudServer s, Map<String, String> f, String type) {
        String sid = CloudServer.nz(f.get("sid"));
        if (member(s, sid, f.get("uid")) == null) return CloudServer.err("2", "not a member");
        for (Map<String, String> d : s.findAll("extra_devices", "sid", sid)) {
            if (d.get("type").equals(type)) {
                synchronized (s) { s.table("extra_devices").remove(d); }
                s.save();
                return CloudServer.ok();
            }
        }
        return CloudServer.err("1", "none registered");
    }

    /** Values the app URL-encodes inside the encrypted query. */
    private static String dec(String v) throws java.io.UnsupportedEncodingException {
        return URLDecoder.decode(CloudServer.nz(v), "UTF-8");
    }
}
