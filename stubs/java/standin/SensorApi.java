/*
 * Stand-in for the cloud server's sensor endpoints (part of CloudServer): each sensor's settings
 * (alert, door/lock alerts, temperature and humidity alarm limits, the camera preset its alarm
 * triggers) are kept in its row of the "sensors" table that its station reports (HomeApi), and
 * the station's sensor history in "sensor_history" (sid, sensor_id, stype, name, status = what
 * happened, uname = who did it, created = UTC "yyyy-MM-dd HH:mm:ss", time in ms). Temperature
 * readings are the history rows of temperature sensors ("hum:temp"). Only members of a station
 * read or change its sensors (rcode "1" otherwise).
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * register installs one lambda handler per endpoint on the given CloudServer; all of them share
 * its tables and lock on the server object while they change rows. sensor returns null both for
 * non-members and for unknown sensors, so both cases answer "no such sensor". set writes its
 * key/value pairs and saves under the lock, and history and forget are package-level helpers that
 * also lock. get_sensor_history inserts each match at index 0, so rows come newest first, and
 * pages start at 1. With psize 10 and page 2 that gives rows 10 to 19, and isend is true once the
 * slice reaches the last row. get_temperature_list keeps only "hum:temp" rows whose ms time falls
 * on the requested day in the GMT offset given in hours.
 */
public final class SensorApi {
    private SensorApi() {
    }

    static void register(final CloudServer s) {
        s.on("get_sensor_info", f -> {
            Map<String, String> r = sensor(s, f);
            if (r == null) return CloudServer.err("1", "no such sensor");
            Map<String, String> cam = s.find("ipcams", "ipcam_id", get(r, "auto_ipcam", "-"));
            Map<String, String> preset = s.find("ipcam_presets", "key",
                    get(r, "auto_ipcam", "-") + "/" + get(r, "auto_preset", ""));
            return CloudServer.json(CloudServer.obj("rcode", "0", "data", CloudServer.obj("sensor_id", r.get("sensor_id"),
                    "name", r.get("name"), "alert", get(r, "alert", "on"), "battery", get(r, "battery", "0"),
                    "auto_action", CloudServer.obj("type", get(r, "auto_type", "0"), "status", get(r, "auto_status", "off"),
                            "name", preset == null ? "" : preset.get("name"), "ipcam_name", cam == null ? "" : cam.get("name")),
                    "temp", CloudServer.obj("below", get(r, "temp_below", "10"), "above", get(r, "temp_above", "30")),
                    "hum", CloudServer.obj("below", get(r, "hum_below", "20"), "above", get(r, "hum_above", "80")))));
        });
        s.on("set_sensor_push_status", f -> {
            synchronized (s) {
                Map<String, String> r = sensor(s, f);
                if (r == null) return CloudServer.err("1", "no such sensor");
                String pushStatus = f.get("push_status");
                if (!"on".equals(pushStatus) && !"off".equals(pushStatus)) return CloudServer.err("2", "push_status is on or off");
                r.put("alert", pushStatus);
                history(s, f.get("sid"), f.get("sensor_id"), pushStatus, f.get("uid"));
                return CloudServer.ok();
            }
        });
        s.on("set_sensor_push_status_doorlock", f -> set(s, f, "door_alert", f.get("door_push"), "lock_alert", f.get("lock_push")));
        s.on("set_temperature_alarm", f -> {
            int below = Integer.parseInt(f.get("below"));
            int above = Integer.parseInt(f.get("above"));
            if (below < 0 || above > 100 || below > above) return CloudServer.err("2", "0 <= below <= above <= 100");
            String kind = "1".equals(f.get("type")) ? "temp" : "hum";
            return set(s, f, kind + "_below", String.valueOf(below), kind + "_above", String.valueOf(above));
        });
        s.on("get_sensor_ipcam", f -> {
            if (sensor(s, f) == null) return CloudServer.err("1", "no such sensor");
            List<Object> data = new ArrayList<Object>();
            for (Map<String, String> cam : s.findAll("ipcams", "sid", f.get("sid"))) {
                for (Map<String, String> p : s.findAll("ipcam_presets", "ipcam_id", cam.get("ipcam_id"))) {
                    data.add(CloudServer.obj("ipcam_id", cam.get("ipcam_id"), "ipcam_name", cam.get("name"),
                            "preset_num", p.get("num"), "preset_name", p.get("name")));
                }
            }
            return CloudServer.json(CloudServer.obj("rcode", "0", "data", data));
        });
        s.on("set_sensor_ipcam", f -> {
            if (s.find("ipcam_presets", "key", f.get("ipcam_id") + "/" + f.get("preset_num")) == null) {
                return CloudServer.err("2", "no such preset");
            }
            return set(s, f, "auto_ipcam", f.get("ipcam_id"), "auto_preset", f.get("preset_num"), "auto_type", f.get("type"),
                    "auto_location", f.get("location"), "auto_status", "on");
        });
        s.on("set_sensor_ipcam_status", f -> set(s, f, "auto_status", f.get("status")));
        s.on("get_sensor_history", f -> {
            if (!HomeApi.member(s, f.get("sid"), f.get("uid"))) return CloudServer.err("1", "not a member");
            List<String> ids = Arrays.asList(CloudServer.nz(f.get("sensor_id")).split(","));
            String month = CloudServer.nz(f.get("date"));
            List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
            for (Map<String, String> h : s.findAll("sensor_history", "sid", f.get("sid"))) {
                if (ids.contains(h.get("sensor_id")) && h.get("created").replace("-", "").startsWith(month)) rows.add(0, h);
            }
            if (rows.isEmpty()) return CloudServer.err("1", "no history");
            int size = Integer.parseInt(f.get("psize"));
            int from = Math.min(rows.size(), (Integer.parseInt(f.get("page")) - 1) * size);
            int to = Math.min(rows.size(), from + size);
            List<Object> data = new ArrayList<Object>();
            for (Map<String, String> h : rows.subList(from, to)) {
                data.add(CloudServer.obj("stype", h.get("stype"), "status", h.get("status"), "name", h.get("name"),
                        "uname", h.get("uname"), "created", h.get("created"), "is_schedule", "0"));
            }
            return CloudServer.json(CloudServer.obj("rcode", "0", "data", data, "isend", to == rows.size()));
        });
        s.on("get_temperature_list", f -> {
            if (sensor(s, f) == null) return CloudServer.err("1", "no such sensor");
            String[] ymd = f.get("date").split("-");
            String day = String.format(Locale.US, "%s-%02d-%02d", ymd[0], Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
            SimpleDateFormat local = format("yyyy-MM-dd");
            local.setTimeZone(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d", Integer.parseInt(f.get("timezone")))));
            List<Object> list = new ArrayList<Object>();
            for (Map<String, String> h : s.findAll("sensor_history", "sensor_id", f.get("sensor_id"))) {
                String[] v = h.get("status").split(":");
                if (v.length == 2 && local.format(new Date(Long.parseLong(h.get("time")))).equals(day)) {
                    list.add(CloudServer.obj("temp", v[1], "humi", v[0], "created", h.get("created").substring(11)));
                }
            }
            return CloudServer.json(CloudServer.obj("rcode", "0", "data", CloudServer.obj("list", list)));
        });
    }

    /** Logs what happened to the sensor id of the station sid (who: an account's uid, "" the sensor itself). */
    static void history(CloudServer s, String sid, String id, String status, String uid) {
        synchronized (s) {
            Map<String, String> r = null;
            for (Map<String, String> x : HomeApi.sensors(s, sid)) if (x.get("sensor_id").equals(id)) r = x;
            Map<String, String> who = s.find("accounts", "id", CloudServer.nz(uid));
            long now = System.currentTimeMillis();
            s.insert("sensor_history", CloudServer.rec("sid", sid, "sensor_id", id, "stype", r.get("stype"),
                    "name", r.get("name"), "status", status, "uname", who == null ? "" : who.get("name"),
                    "created", format("yyyy-MM-dd HH:mm:ss").format(new Date(now)), "time", String.valueOf(now)));
        }
    }

    /** The station sid has let the sensor id go: the server forgets it. */
    static void forget(CloudServer s, String sid, String id) {
        synchronized (s) {
            for (Map<String, String> r : HomeApi.sensors(s, sid)) {
                if (r.get("sensor_id").equals(id)) s.table("sensors").remove(r);
            }
            s.save();
        }
    }

    /** The sensor sensor_id of the station sid, for a member uid of it; else null. */
    private static Map<String, String> sensor(CloudServer s, Map<String, String> f) {
        if (!HomeApi.member(s, f.get("sid"), f.get("uid"))) return null;
        for (Map<String, String> r : HomeApi.sensors(s, f.get("sid"))) {
            if (r.get("sensor_id").equals(f.get("sensor_id"))) return r;
        }
        return null;
    }

    /** Sets the sensor's settings (key, value, key, value...). */
    private static String set(CloudServer s, Map<String, String> f, String... kv) {
        synchronized (s) {
            Map<String, String> r = sensor(s, f);
            if (r == null) return CloudServer.err("1", "no such sensor");
            for (int i = 0; i + 1 < kv.length; i += 2) r.put(kv[i], CloudServer.nz(kv[i + 1]));
            s.save();
            return CloudServer.ok();
        }
    }

    private static String get(Map<String, String> r, String key, String dflt) {
        return r.get(key) == null ? dflt : r.get(key);
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }
}
