/*
 * Stand-in for the cloud server's remote-control endpoints (part of CloudServer):
 * - an IR code library: device kinds (did 1 TV, 2 aircon, 4 audio, 5 set-top box) with brands, brands with
 *   models or with code sets (rid). A code set gives every button of its kind (btn_tag as the
 *   app's pads name them) an IR code, "A0026,<address>,<command>"; sets of one brand share the
 *   codes of some buttons (family variants), which is what the step search narrows by.
 *   get_brand.php lists brands (an HCN subscriber, uid given, also gets the HCN set-top box);
 *   search_remocon.php step n offers one set per distinct code of the step's test button among the
 *   sets that agree with the chosen set on the earlier steps' buttons; get_button.php gives a
 *   set's buttons.
 * - shared remotes of a station (table "shared_remocons": sid, uid of the sharer, did, rname,
 *   original_rid, rdata = JSON [{btn_tag, btn_name, ir_code}]): share, list, fetch, and delete by
 *   the sharer only. The station's members may use them.
 * - the remotes a station's AI speaker knows (set_sync_remocon.php of the third-party server,
 *   table "speaker_remocons": sid, uid, data).
 * - the sensor data the sensor-backed remote pads and the remote screen read, from what stations
 *   report (HomeApi: table "sensors"): get_sensor_list, get_sensor_info_gcb/_sp/_doorlock/_ls,
 *   change_sensor_name(_ls).
 */
package standin;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RemoconApi {
    private RemoconApi() {
    }

    /** Brands: did, bid, name, then models as name:type:rid ("type" 1 = a ZigBee sensor model). */
    private static final String[] BRANDS = {
        "1 1 Samsung", "1 2 LG", "2 3 Samsung AR-16:0:2101 WindFree:1:0", "2 4 LG Whisen:0:2201",
        "4 7 Sony", "5 5 Humax", "5 6 HCN",
    };
    /** Code sets: rid, did, bid, address, then TAG=address for buttons it shares with other sets. */
    private static final String[] SETS = {
        "1101 1 1 0707", "1102 1 1 0708 TV_POWER=0707 TV_MUTE=0707", "1103 1 1 0709 TV_POWER=0707",
        "1104 1 1 070A", "1201 1 2 0401", "2101 2 3 0B01", "2201 2 4 0B11", "4101 4 7 0D01", "5101 5 5 0C01", "5910 5 6 0C10",
    };
    private static final String TV = "POWER INPUT MUTE MENU VOL_UP VOL_DOWN CH_UP CH_DOWN UP DOWN LEFT RIGHT OK "
            + "BACK EXIT HOME 1 2 3 4 5 6 7 8 9 0 PREV_CH INFO GUIDE";
    /** The test button of each search step, per did (the step dialog's icons). */
    private static final Map<String, String[]> STEPS = new LinkedHashMap<String, String[]>();

    static {
        STEPS.put("1", new String[] {"TV_POWER", "TV_MUTE", "TV_VOL_UP"});
        STEPS.put("2", new String[] {"AIR_POWER", "AIR_24_AUTO_UPDOWN_COOL", "AIR_24_AUTO_STOP_COOL"});
        STEPS.put("4", new String[] {"AUDIO_POWER", "AUDIO_MUTE", "AUDIO_VOL_UP"});
        STEPS.put("5", new String[] {"SAT_POWER", "SAT_MUTE", "SAT_VOL_UP"});
    }

    /** The button tags of a device kind. */
    static List<String> tags(String did) {
        List<String> t = new ArrayList<String>();
        if (did.equals("1") || did.equals("5")) {
            String more = did.equals("1") ? " SLEEP SETTINGS" : " VOD PLAY PAUSE REW FF RED GREEN YELLOW BLUE";
            for (String b : (TV + more).split(" ")) t.add((did.equals("1") ? "TV_" : "SAT_") + b);
        } else if (did.equals("4")) {
            for (String b : "POWER PLAY PAUSE STOP PREV NEXT VOL_UP VOL_DOWN MUTE MODE REPEAT EQ OPEN".split(" ")) t.add("AUDIO_" + b);
        } else if (did.equals("2")) {
            t.add("AIR_POWER");
            t.add("AIR_POWER_OFF");
            for (int temp = 18; temp <= 30; temp++) {
                for (String w : new String[] {"AUTO", "SMALL", "MEDIUM", "LARGE"}) {
                    for (String d : new String[] {"STOP", "UPDOWN"}) {
                        for (String m : new String[] {"HITTER", "DEHUMIDIFY", "COOL", "WIND"}) {
                            t.add("AIR_" + temp + "_" + w + "_" + d + "_" + m);
                        }
                    }
                }
            }
        }
        return t;
    }

    private static String[] set(String rid) {
        for (String s : SETS) {
            if (s.startsWith(rid + " ")) return s.split(" ");
        }
        return null;
    }

    /** The IR code that code set rid sends for the button tag, or null. */
    public static String irCode(String rid, String tag) {
        String[] set = set(rid);
        int cmd = set == null ? -1 : tags(set[1]).indexOf(tag);
        if (cmd < 0) return null;
        String address = set[3];
        for (int i = 4; i < set.length; i++) {
            if (set[i].startsWith(tag + "=")) address = set[i].substring(tag.length() + 1);
        }
        return String.format("A0026,%s,%04X", address, cmd);
    }

    static void register(final CloudServer s) {
        s.on("get_brand", f -> {
            String did = CloudServer.nz(f.get("did"));
            Map<String, String> account = f.get("uid") == null ? null : s.find("accounts", "id", f.get("uid"));
            boolean hcn = account != null && "1".equals(account.get("is_hcn"));
            List<Object> data = new ArrayList<Object>();
            for (String b : BRANDS) {
                String[] p = b.split(" ");
                if (!p[0].equals(did) || (p[2].equals("HCN") && !hcn)) continue;
                List<Object> models = new ArrayList<Object>();
                for (int i = 3; i < p.length; i++) {
                    String[] m = p[i].split(":");
                    models.add(CloudServer.obj("name", m[0], "type", m[1], "rid", m[2]));
                }
                data.add(CloudServer.obj("bid", p[1], "bname", p[2], "model", models));
            }
            return CloudServer.json(CloudServer.obj("rcode", "0", "data", data));
        });
        s.on("search_remocon", f -> {
            String did = CloudServer.nz(f.get("did"));
            String[] tests = STEPS.get(did);
            int step = Integer.parseInt(CloudServer.nz(f.get("step")).isEmpty() ? "1" : f.get("step"));
            String chosen = CloudServer.nz(f.get("rid"));
            List<Object> data = new ArrayList<Object>();
            List<String> codes = new ArrayList<String>();
            for (String line : tests == null || step > 3 ? new String[0] : SETS) {
                String[] p = line.split(" ");
                if (!p[1].equals(did) || !p[2].equals(f.get("bid"))) continue;
                if (step == 1 && !chosen.isEmpty() && !chosen.equals(p[0])) continue;   // a model's set
                boolean same = true;
                for (int k = 0; k < step - 1; k++) {
                    same &= irCode(p[0], tests[k]).equals(irCode(chosen, tests[k]));
                }
                String code = irCode(p[0], tests[step - 1]);
                if (same && !codes.contains(code)) {
                    codes.add(code);
                    data.add(CloudServer.obj("rid", p[0], "ir_code", code));
                }
            }
            return CloudServer.json(CloudServer.obj("rcode", "0", "data", data));
        });
        s.on("get_button", f -> {
            String[] set = set(CloudServer.nz(f.get("rid")));
            if (set == null) return CloudServer.err("1", "no such code set");
            List<Object> data = new ArrayList<Object>();
            for (String tag : tags(set[1])) data.add(CloudServer.obj("btn_tag", tag, "ir_code", irCode(set[0], tag)));
            return CloudServer.json(CloudServer.obj("rcode", "0", "data", data));
        });

        s.on("share_remocon", f -> {
            synchronized (s) {
                if (!HomeApi.member(s, f.get("sid"), f.get("uid"))) return CloudServer.err("2", "not a member");
                String rname = URLDecoder.decode(CloudServer.nz(f.get("rname")), "UTF-8");
                for (Map<String, String> r : s.findAll("shared_remocons", "sid", f.get("sid"))) {
                    if (r.get("rname").equals(rname)) return CloudServer.err("1", "the name exists");
                }
                s.insert("shared_remocons", CloudServer.rec("sid", f.get("sid"), "uid", f.get("uid"), "did", f.get("did"),
                        "rname", rname, "original_rid", CloudServer.nz(f.get("original_rid")),
                        "rdata", URLDecoder.decode(CloudServer.nz(f.get("rdata")), "UTF-8")));
                return CloudServer.ok();
            }
        });
        s.on("get_share_remocon_list", f -> {
            if (!HomeApi.member(s, f.get("sid"), f.get("uid"))) return CloudServer.err("2", "not a member");
            List<Object> data = new ArrayList<Object>();
            for (Map<String, String> r : s.findAll("shared_remocons", "sid", f.get("sid"))) {
                data.add(CloudServer.obj("rid", r.get("id"), "did", r.get("did"), "rname", r.get("rname"), "uid", r.get("uid")));
            }
            return CloudServer.json(CloudServer.obj("rcode", "0", "data", data));
        });
        s.on("get_share_remocon", f -> {
            if (!HomeApi.member(s, f.get("sid"), f.get("uid"))) return CloudServer.err("2", "not a member");
            String[] rids = CloudServer.nz(f.get("rid")).split(",");
            List<Object> data = new ArrayList<Object>();
            for (String rid : rids) {
                Map<String, String> r = shared(s, f.get("sid"), rid);
                if (r == null) return CloudServer.err("1", "no shared remote " + rid);
                data.add(CloudServer.obj("did", Integer.valueOf(r.get("did")), "rname", r.get("rname"),
                        "original_rid", r.get("original_rid"), "rdata", new CloudServer.JsonReader(r.get("rdata")).value()));
            }
            return CloudServer.json(CloudServer.obj("rcode", "0", "data", rids.length == 1 ? data.get(0) : data));
        });
        s.on("del_share_remocon", f -> {
            synchronized (s) {
                Map<String, String> r = shared(s, f.get("sid"), CloudServer.nz(f.get("rid")));
                if (r == null || !r.get("uid").equals(f.get("uid"))) return CloudServer.err("1", "only the sharer deletes it");
                s.table("shared_remocons").remove(r);
                s.save();
                return CloudServer.ok();
            }
        });
        s.on("set_sync_remocon", f -> {
            synchronized (s) {
                if (!HomeApi.member(s, f.get("sid"), f.get("uid"))) return CloudServer.err("2", "not a member");
                s.remove("speaker_remocons", "sid", f.get("sid"));
                s.insert("speaker_remocons", CloudServer.rec("sid", f.get("sid"), "uid", f.get("uid"), "data", f.get("data")));
                return CloudServer.ok();
            }
        });

        s.on("get_sensor_list", f -> {
            if (!HomeApi.member(s, f.get("sid"), f.get("uid"))) return CloudServer.err("1", "not a member");
            List<Object> data = new ArrayList<Object>();
            for (Map<String, String> r : HomeApi.sensors(s, f.get("sid"))) {
                data.add(CloudServer.obj("sensor_id", r.get("sensor_id"), "stype", r.get("stype"), "name", r.get("name"),
                        "value", get(r, "value", ""), "alert", get(r, "alert", "on"), "status", get(r, "status", "1"),
                        "battery", get(r, "battery", "0")));
            }
            return CloudServer.json(CloudServer.obj("rcode", "0", "data", data));
        });
        s.on("get_sensor_info_gcb", f -> info(s, f, "sensor_id", "sensor_id", "alert", "alert", "valve", "status",
                "battery", "battery", "set_temp", "set_temp", "gcb_temp", "gcb_temp", "timer", "timer"));
        s.on("get_sensor_info_sp", f -> info(s, f, "power", "status"));
        s.on("get_sensor_info_doorlock", f -> info(s, f, "sensor_id", "sensor_id", "name", "name", "alert", "alert",
                "door_alert", "door_alert", "lock_alert", "lock_alert", "door", "door", "lock", "lock", "dead", "dead",
                "out", "out", "double_lock", "double_lock", "invasion", "invasion", "fire", "fire", "battery", "battery"));
        s.on("get_sensor_info_ls", f -> {
            Map<String, String> r = sensor(s, f);
            if (r == null) return CloudServer.err("1", "no such sensor");
            List<Object> data = new ArrayList<Object>();
            for (int i = 1; i <= Integer.parseInt(get(r, "lines", "1")); i++) {
                data.add(CloudServer.obj("name", get(r, "name" + i, ""), "status", get(r, "s" + i, "0")));
            }
            return CloudServer.json(CloudServer.obj("rcode", "0", "data", data));
        });
        s.on("change_sensor_name", f -> rename(s, f, "name"));
        s.on("change_sensor_name_ls", f -> rename(s, f, "name" + CloudServer.nz(f.get("order"))));
    }

    private static Map<String, String> shared(CloudServer s, String sid, String rid) {
        for (Map<String, String> r : s.findAll("shared_remocons", "sid", CloudServer.nz(sid))) {
            if (r.get("id").equals(rid)) return r;
        }
        return null;
    }

    private static String get(Map<String, String> r, String key, String dflt) {
        return r.get(key) == null ? dflt : r.get(key);
    }

    /** The sensor sensor_id of the station sid, for a member uid of it; else null. */
    private static Map<String, String> sensor(CloudServer s, Map<String, String> f) {
        if (!HomeApi.member(s, f.get("sid"), f.get("uid"))) return null;
        for (Map<String, String> r : HomeApi.sensors(s, f.get("sid"))) {
            if (r.get("sensor_id").equals(f.get("sensor_id"))) return r;
        }
        return null;
    }

    /** The sensor's attributes under the answer's names: attribute, name, attribute, name... */
    private static String info(CloudServer s, Map<String, String> f, String... map) {
        Map<String, String> r = sensor(s, f);
        if (r == null) return CloudServer.err("1", "no such sensor");
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < map.length; i += 2) data.put(map[i + 1], get(r, map[i], "0"));
        return CloudServer.json(CloudServer.obj("rcode", "0", "data", data));
    }

    /** "0" renamed, "1" no such sensor, "2" only the station's master renames. */
    private static String rename(CloudServer s, Map<String, String> f, String key) {
        synchronized (s) {
            Map<String, String> r = sensor(s, f);
            if (r == null) return CloudServer.err("1", "not registered");
            for (Map<String, String> m : s.findAll("station_members", "sid", f.get("sid"))) {
                if (m.get("uid").equals(f.get("uid")) && !m.get("grade").equals("1")) return CloudServer.err("2", "admin only");
            }
            r.put(key, CloudServer.nz(f.get("name")));
            s.save();
            return CloudServer.ok();
        }
    }
}
