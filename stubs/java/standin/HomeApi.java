/*
 * Stand-in for the cloud server's home endpoint (part of CloudServer) and for what a station tells
 * its server about its sensors. A station's report copies its sensors' state into the table
 * "sensors" (sid, sensor_id, stype = the type, and the other attributes: name, status...; once the
 * server knows a sensor, its names, "name" and "name<line>", are the server's) and, while its security
 * mode is on, keeps the time it went on ("secu_since" of its "stations" record). Sensor alarms
 * the station raises are rows of "alerts" (sid, sensor_id, time in ms).
 * get_station_secu_mode.php answers the station's mode and how many alarms came since it went on.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class HomeApi {
    private HomeApi() {
    }

    static void register(final CloudServer s) {
        s.on("get_station_secu_mode", f -> {
            synchronized (s) {
                Map<String, String> st = StationApi.station(s, CloudServer.nz(f.get("sid")));
                if (st == null) return CloudServer.err("1", "no such station");
                int alerts = 0;
                if (st.get("secu_since") != null) {
                    long since = Long.parseLong(st.get("secu_since"));
                    for (Map<String, String> a : s.findAll("alerts", "sid", st.get("sid"))) {
                        if (Long.parseLong(a.get("time")) >= since) alerts++;
                    }
                }
                return CloudServer.json(CloudServer.obj("rcode", "0",
                        "data", CloudServer.obj("alert_cnt", alerts, "secu_mode", st.get("secu_mode"))));
            }
        });
    }

    static boolean member(CloudServer s, String sid, String uid) {
        for (Map<String, String> m : s.findAll("station_members", "sid", CloudServer.nz(sid))) {
            if (m.get("uid").equals(uid)) return true;
        }
        return false;
    }

    /** What the station st reports besides StationApi.report: its sensors and its guard time. */
    static void report(CloudServer s, Station st) {
        synchronized (s) {
            Map<String, String> rec = StationApi.station(s, st.sid);
            if (rec != null && st.secuMode.equals("off")) rec.remove("secu_since");
            else if (rec != null && rec.get("secu_since") == null) rec.put("secu_since", String.valueOf(System.currentTimeMillis()));
            for (Map.Entry<String, Map<String, String>> e : st.sensors.entrySet()) {
                Map<String, String> r = null;
                for (Map<String, String> x : s.findAll("sensors", "sid", st.sid)) {
                    if (x.get("sensor_id").equals(e.getKey())) r = x;
                }
                if (r == null) r = s.insert("sensors", CloudServer.rec("sid", st.sid, "sensor_id", e.getKey(), "alert", "on"));
                for (Map.Entry<String, String> a : e.getValue().entrySet()) {
                    String key = a.getKey().equals("type") ? "stype" : a.getKey();
                    if (!key.startsWith("name") || r.get(key) == null) r.put(key, a.getValue());
                }
            }
            s.save();
        }
    }

    /** The station's sensors that the server knows. */
    static List<Map<String, String>> sensors(CloudServer s, String sid) {
        return new ArrayList<Map<String, String>>(s.findAll("sensors", "sid", CloudServer.nz(sid)));
    }
}
