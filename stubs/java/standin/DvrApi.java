/*
 * Stand-in for the cloud server's DVR endpoints (part of CloudServer): get_dvr, set_dvr,
 * change_dvr_info and del_dvr. It keeps the DVRs in the "dvrs" table, one list per station (sid)
 * shared by its members; the member who added a DVR may change or delete it, others get rcode "1"
 * (administrator only). A station holds at most MAX_DVRS; set_dvr answers "1" beyond that.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class DvrApi {
    public static final int MAX_DVRS = 8;
    private static final String[] FIELDS = {"dvr_model", "name", "address", "port", "connect_id", "connect_pw"};

    private DvrApi() {
    }

    static void register(final CloudServer s) {
        s.on("get_dvr", new CloudServer.Handler() {
            public String handle(Map<String, String> f) {
                List<Object> data = new ArrayList<Object>();
                for (Map<String, String> d : s.findAll("dvrs", "sid", CloudServer.nz(f.get("sid")))) {
                    data.add(CloudServer.obj("dvr_id", d.get("id"), "model_id", d.get("dvr_model"), "name", d.get("name"),
                            "address", d.get("address"), "port", d.get("port"),
                            "connect_id", d.get("connect_id"), "connect_pw", d.get("connect_pw")));
                }
                return CloudServer.json(CloudServer.obj("rcode", "0", "data", data));
            }
        });
        s.on("set_dvr", new CloudServer.Handler() {
            public String handle(Map<String, String> f) {
                String sid = CloudServer.nz(f.get("sid"));
                if (!valid(f)) {
                    return CloudServer.err("2", "bad fields");
                }
                if (s.findAll("dvrs", "sid", sid).size() >= MAX_DVRS) {
                    return CloudServer.err("1", "no more DVRs on this station");
                }
                Map<String, String> d = CloudServer.rec("sid", sid, "uid", CloudServer.nz(f.get("uid")));
                for (String k : FIELDS) {
                    d.put(k, f.get(k));
                }
                s.insert("dvrs", d);
                return CloudServer.ok();
            }
        });
        s.on("change_dvr_info", new CloudServer.Handler() {
            public String handle(Map<String, String> f) {
                Map<String, String> d = owned(s, f);
                if (d == null || !valid(f)) {
                    return CloudServer.err("2", "no such DVR");
                }
                if (!d.get("uid").equals(f.get("uid"))) {
                    return CloudServer.err("1", "administrator only");
                }
                synchronized (s) {
                    for (String k : FIELDS) {
                        d.put(k, f.get(k));
                    }
                }
                s.save();
                return CloudServer.ok();
            }
        });
        s.on("del_dvr", new CloudServer.Handler() {
            public String handle(Map<String, String> f) {
                Map<String, String> d = owned(s, f);
                if (d == null) {
                    return CloudServer.err("2", "no such DVR");
                }
                if (!d.get("uid").equals(f.get("uid"))) {
                    return CloudServer.err("1", "administrator only");
                }
                s.remove("dvrs", "id", d.get("id"));
                return CloudServer.ok();
            }
        });
    }

    /** The station's DVR that dvr_id names, or null. */
    private static Map<String, String> owned(CloudServer s, Map<String, String> f) {
        Map<String, String> d = s.find("dvrs", "id", CloudServer.nz(f.get("dvr_id")));
        return d != null && d.get("sid").equals(f.get("sid")) ? d : null;
    }

    /** Every field present, and the model one of 0 (HikVision) to 4 (COMMAX). */
    private static boolean valid(Map<String, String> f) {
        for (String k : FIELDS) {
            if (f.get(k) == null) {
                return false;
            }
        }
        return f.get("dvr_model").matches("[0-4]");
    }
}
