/*
 * Stand-in for the cloud server's station endpoints (part of CloudServer). Stations report
 * themselves (table "stations": where they are reached and their state); the accounts that may use
 * a station are its members (table "station_members": grade "1" = the master who registered it,
 * "2" = a member). It answers the station list, rename, delete and the registration status from
 * these tables, as the app's station screens read the answers.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class StationApi {
    private StationApi() {
    }

    static void register(final CloudServer s) {
        s.on("get_station_list", f -> {
            List<Object> data = new ArrayList<Object>();
            synchronized (s) {
                for (Map<String, String> m : s.findAll("station_members", "uid", CloudServer.nz(f.get("uid")))) {
                    Map<String, String> st = s.find("stations", "sid", m.get("sid"));
                    if (st == null) continue;
                    Map<String, String> master = master(s, st.get("sid"));
                    Map<String, String> account = master == null ? null : s.find("accounts", "id", master.get("uid"));
                    long alive = Long.parseLong(st.get("alive_time"));
                    data.add(CloudServer.obj("sid", st.get("sid"), "name", st.get("name"), "ip", st.get("ip"),
                            "port", st.get("port"), "grade", m.get("grade"), "mem_date", m.get("mem_date"),
                            "new_alert", m.get("new_alert"), "ip_matched", "0", "isupgrade", st.get("isupgrade"),
                            "secu_mode", st.get("secu_mode"), "status", now() - alive < 300 ? "1" : "0",
                            "internal_ip", st.get("internal_ip"), "router_mac", st.get("router_mac"),
                            "master_name", account == null ? "" : account.get("name"), "alive_time", st.get("alive_time"),
                            "cust_id", "", "is_cust", "0",
                            "extra_device", CloudServer.obj("genie", st.get("genie"), "clova", st.get("clova"))));
                }
            }
            return CloudServer.json(CloudServer.obj("rcode", "0", "data", data));
        });
        s.on("change_station_name", f -> {
            synchronized (s) {
                String rcode = masterCheck(s, f);
                if (rcode.equals("0")) s.find("stations", "sid", f.get("sid")).put("name", f.get("name"));
                s.save();
                return CloudServer.json(CloudServer.obj("rcode", rcode));
            }
        });
        s.on("del_station", f -> {
            synchronized (s) {
                String rcode = masterCheck(s, f);
                if (rcode.equals("0")) disown(s, f.get("sid"));
                return CloudServer.json(CloudServer.obj("rcode", rcode));
            }
        });
        s.on("get_station_reg_status", f -> {
            Map<String, String> master = master(s, CloudServer.nz(f.get("sid")));
            if (master == null) return CloudServer.json(CloudServer.obj("rcode", "0", "data", CloudServer.obj("status", "0")));
            if (!master.get("uid").equals(f.get("uid"))) return CloudServer.err("1", "registered to another account");
            return CloudServer.json(CloudServer.obj("rcode", "0", "data", CloudServer.obj("status", "1")));
        });
    }

    /** "0" when uid is the master of sid, "1" when only a member, "2" when neither. */
    private static String masterCheck(CloudServer s, Map<String, String> f) {
        for (Map<String, String> m : s.findAll("station_members", "sid", CloudServer.nz(f.get("sid")))) {
            if (m.get("uid").equals(f.get("uid"))) return m.get("grade").equals("1") ? "0" : "1";
        }
        return "2";
    }

    private static Map<String, String> master(CloudServer s, String sid) {
        for (Map<String, String> m : s.findAll("station_members", "sid", sid)) {
            if (m.get("grade").equals("1")) return m;
        }
        return null;
    }

    /** What a station tells its server about itself: where it is reached and its state. */
    static synchronized void report(CloudServer s, Station st) {
        synchronized (s) {
            Map<String, String> r = station(s, st.sid);
            if (r == null) {
                r = s.insert("stations", CloudServer.rec("sid", st.sid, "name", "NECON_" + st.sid, "isupgrade", "",
                        "genie", "0", "clova", "0"));
            }
            r.put("ip", "127.0.0.1");
            r.put("port", String.valueOf(st.port()));
            r.put("internal_ip", st.internalIp);
            r.put("router_mac", st.routerMac);
            r.put("secu_mode", st.secuMode);
            r.put("alive_time", String.valueOf(now()));
            s.save();
        }
    }

    /** The station becomes the account's: uid is its master. */
    static void own(CloudServer s, String sid, String uid) {
        synchronized (s) {
            if (master(s, sid) == null) {
                s.insert("station_members", CloudServer.rec("sid", sid, "uid", uid, "grade", "1",
                        "mem_date", String.valueOf(now()), "new_alert", "0"));
            }
        }
    }

    /** The station belongs to no account any more. */
    static void disown(CloudServer s, String sid) {
        s.remove("station_members", "sid", sid);
    }

    /** The station's record (name, isupgrade, ... as the server keeps them), or null. */
    public static Map<String, String> station(CloudServer s, String sid) {
        return s.find("stations", "sid", sid);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
