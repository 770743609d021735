/*
 * Stand-in for the cloud server's schedule endpoints (part of CloudServer): it keeps each
 * station's scheduled actions in the "schedules" table (at most LIMIT per station) and answers
 * get_schedule_list, set_schedule, update_schedule and del_schedule as MainSchedule reads the
 * answers. It also answers get_station_secu_mode from the "stations" table (sid, secu_mode), which
 * the geofence guide asks before offering to switch the mode.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Each handler that register installs reads the request fields, looks up rows in the shared
 * CloudServer tables and returns a JSON string built with obj and json. get_schedule_list builds
 * each row's value object from its type code: 1 gives an IR code, 2 a sensor command, 3 a security
 * mode, and any other code a camera preset. update_schedule and del_schedule first use schedule to
 * check that the schedule id belongs to the requesting sid, and they save the tables after
 * changing them.
 */
public final class ScheduleApi {
    /** How many schedules one station keeps; set_schedule answers rcode "1" with it as message. */
    public static final int LIMIT = 10;

    private ScheduleApi() {
    }

    static void register(final CloudServer s) {
        s.on("get_schedule_list", new CloudServer.Handler() {
            public String handle(Map<String, String> f) {
                List<Object> data = new ArrayList<Object>();
                for (Map<String, String> r : s.findAll("schedules", "sid", f.get("sid"))) {
                    Map<String, Object> value;
                    if (r.get("type").equals("1")) {
                        value = CloudServer.obj("ir_code", r.get("ir_code"));
                    } else if (r.get("type").equals("2")) {
                        value = CloudServer.obj("sensor_id", r.get("sensor_id"), "sensor_type", r.get("sensor_type"),
                                "command", r.get("sensor_command"));
                    } else if (r.get("type").equals("3")) {
                        value = CloudServer.obj("mode", Integer.valueOf(r.get("secu_mode")));
                    } else {
                        value = CloudServer.obj("ipcam_id", r.get("ipcam_id"), "preset_num", Integer.valueOf(r.get("preset_num")));
                    }
                    data.add(CloudServer.obj("schedule_id", r.get("id"), "name", r.get("name"),
                            "type", Integer.valueOf(r.get("type")), "date_type", Integer.valueOf(r.get("date_type")),
                            "week", r.get("week"), "set_date", r.get("set_date"), "is_enable", r.get("is_enable"),
                            "value", value));
                }
                return CloudServer.json(CloudServer.obj("rcode", "0", "data", data));
            }
        });
        s.on("set_schedule", new CloudServer.Handler() {
            public String handle(Map<String, String> f) {
                if (s.findAll("schedules", "sid", f.get("sid")).size() >= LIMIT) {
                    return CloudServer.json(CloudServer.obj("rcode", "1", "message", String.valueOf(LIMIT)));
                }
                Map<String, String> r = CloudServer.rec();
                for (String k : new String[]{"uid", "sid", "name", "type", "date_type", "week", "set_date", "is_enable",
                        "ir_code", "sensor_id", "sensor_type", "sensor_command", "secu_mode", "ipcam_id", "preset_num"}) {
                    if (f.containsKey(k)) r.put(k, f.get(k));
                }
                s.insert("schedules", r);
                return CloudServer.ok();
            }
        });
        s.on("update_schedule", new CloudServer.Handler() {
            public String handle(Map<String, String> f) {
                Map<String, String> r = schedule(s, f);
                if (r == null) return CloudServer.err("2", "no such schedule");
                synchronized (s) {
                    for (String k : new String[]{"name", "date_type", "week", "set_date", "is_enable"}) r.put(k, f.get(k));
                }
                s.save();
                return CloudServer.ok();
            }
        });
        s.on("del_schedule", new CloudServer.Handler() {
            public String handle(Map<String, String> f) {
                Map<String, String> r = schedule(s, f);
                if (r == null) return CloudServer.err("2", "no such schedule");
                synchronized (s) { s.table("schedules").remove(r); }
                s.save();
                return CloudServer.ok();
            }
        });
        s.on("get_station_secu_mode", new CloudServer.Handler() {
            public String handle(Map<String, String> f) {
                Map<String, String> st = s.find("stations", "sid", CloudServer.nz(f.get("sid")));
                if (st == null) return CloudServer.err("1", "no such station");
                return CloudServer.json(CloudServer.obj("rcode", "0", "data", CloudServer.obj("secu_mode", st.get("secu_mode"))));
            }
        });
    }

    /** The station's schedule that the request names, or null. */
    private static Map<String, String> schedule(CloudServer s, Map<String, String> f) {
        Map<String, String> r = s.find("schedules", "id", CloudServer.nz(f.get("schedule_id")));
        return r != null && r.get("sid").equals(f.get("sid")) ? r : null;
    }
}
