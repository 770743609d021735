/*
 * Stand-in for the cloud server's lamp, weather and TV schedule endpoints (part of CloudServer).
 * Lamp settings are kept per station (table "lamps": mode, weather location, the colour chosen for
 * each of the 8 weather kinds as an index into COLORS, the temperature sensor); the station's
 * members (table "station_members", grade "1" = master) may read them, only the master may change
 * the mode. Weather comes from the reports in table "weather" (what a weather service measured at a
 * place): the report nearest to the asked point answers. Temperature sensors are the station's
 * sensors of type "4" in table "sensors" (value = the temperature, or "hum:temp"). The TV schedule is the
 * broadcasters' feed in tables "tv_channels" and "tv_programs"; favourites are kept per account.
 */
package standin;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class LampApi {
    /** The colours a weather kind may take: "#rrggbb", English name, Korean name. */
    static final String[][] COLORS = {
            {"#ff0000", "Red", "빨강"}, {"#ff8000", "Orange", "주황"}, {"#ffff00", "Yellow", "노랑"},
            {"#00ff00", "Green", "초록"}, {"#00ffff", "Cyan", "하늘"}, {"#0000ff", "Blue", "파랑"},
            {"#8000ff", "Purple", "보라"}, {"#ffffff", "White", "흰색"}};
    /** The colour each weather kind 1..8 has until the user picks one (indexes into COLORS, 1-based). */
    private static final int[] DEFAULT_COLORS = {3, 2, 8, 6, 5, 4, 7, 1};

    private LampApi() {
    }

    static void register(final CloudServer s) {
        s.on("get_lamp_mode", f -> {
            Map<String, String> lamp = lamp(s, f);
            if (lamp == null) return notMember();
            return CloudServer.json(CloudServer.obj("rcode", "0", "data", CloudServer.obj("lamp_mode", lamp.get("mode"))));
        });
        s.on("set_lamp_mode", f -> {
            Map<String, String> lamp = lamp(s, f);
            if (lamp == null) return notMember();
            if (!"1".equals(grade(s, f))) return CloudServer.err("1", "only the station's master may change the mode");
            if (!f.get("mode").matches("[123]")) return CloudServer.err("2", "no such mode");
            return put(s, lamp, "mode", f.get("mode"));
        });
        s.on("get_lamp_weather_location", f -> {
            Map<String, String> lamp = lamp(s, f);
            if (lamp == null) return notMember();
            if (lamp.get("lat").isEmpty()) return CloudServer.err("1", "no location set");
            return CloudServer.json(CloudServer.obj("rcode", "0", "data", CloudServer.obj("lat", lamp.get("lat"), "lon", lamp.get("lon"))));
        });
        s.on("set_lamp_weather_location", f -> {
            Map<String, String> lamp = lamp(s, f);
            if (lamp == null) return notMember();
            double lat = Double.parseDouble(f.get("lat")), lon = Double.parseDouble(f.get("lon"));
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180) return CloudServer.err("2", "bad location");
            put(s, lamp, "lat", f.get("lat"));
            put(s, lamp, "lon", f.get("lon"));
            return put(s, lamp, "city", CloudServer.nz(f.get("city")));
        });
        s.on("get_lamp_weather", f -> {
            Map<String, String> lamp = lamp(s, f);
            if (lamp == null) return notMember();
            if (lamp.get("lat").isEmpty()) return CloudServer.err("1", "no location set");
            Map<String, String> w = nearestWeather(s, Double.parseDouble(lamp.get("lat")), Double.parseDouble(lamp.get("lon")));
            if (w == null) return CloudServer.err("2", "no weather report");
            boolean ko = "ko".equals(f.get("lang"));
            List<Object> kinds = new ArrayList<Object>();
            for (int i = 1; i <= 8; i++) {
                kinds.add(CloudServer.obj("id", i, "color", COLORS[Integer.parseInt(lamp.get("w" + i)) - 1][0]));
            }
            List<Object> colors = new ArrayList<Object>();
            for (String[] c : COLORS) colors.add(CloudServer.obj("color", c[0], "name", c[ko ? 2 : 1]));
            return CloudServer.json(CloudServer.obj("rcode", "0", "data", CloudServer.obj(
                    "weather", CloudServer.obj("id", w.get("weather"), "city", lamp.get("city")),
                    "weather_list", kinds, "color_list", colors)));
        });
        s.on("set_lamp_weather_color", f -> {
            Map<String, String> lamp = lamp(s, f);
            if (lamp == null) return notMember();
            int wid = Integer.parseInt(f.get("wid")), cid = Integer.parseInt(f.get("cid"));
            if (wid < 1 || wid > 8 || cid < 1 || cid > COLORS.length) return CloudServer.err("2", "no such weather or colour");
            return put(s, lamp, "w" + wid, String.valueOf(cid));
        });
        s.on("get_lamp_temperature", f -> {
            Map<String, String> lamp = lamp(s, f);
            if (lamp == null) return notMember();
            List<Object> data = new ArrayList<Object>();
            for (Map<String, String> sensor : s.findAll("sensors", "sid", f.get("sid"))) {
                if (!"4".equals(sensor.get("stype"))) continue;
                // a station's reading is "hum:temp" (SensorApi); a sensor that has read nothing has no colour
                String temp = CloudServer.nz(sensor.get("value")).replaceFirst(".*:", "");
                if (temp.isEmpty()) continue;
                data.add(CloudServer.obj("id", sensor.get("sensor_id"), "name", sensor.get("name"), "temp", temp,
                        "status", sensor.get("sensor_id").equals(lamp.get("sensor_id")) ? 1 : 0,
                        "color", temperatureColor(temp)));
            }
            if (data.isEmpty()) return CloudServer.err("1", "no temperature sensor");
            return CloudServer.json(CloudServer.obj("rcode", "0", "data", data));
        });
        s.on("set_lamp_temperature_sensor", f -> {
            Map<String, String> lamp = lamp(s, f);
            if (lamp == null) return notMember();
            Map<String, String> sensor = null;
            for (Map<String, String> x : s.findAll("sensors", "sid", f.get("sid"))) {
                if (x.get("sensor_id").equals(f.get("sensor_id")) && "4".equals(x.get("stype"))) sensor = x;
            }
            if (sensor == null) return CloudServer.err("2", "no such temperature sensor");
            return put(s, lamp, "sensor_id", sensor.get("sensor_id"));
        });
        s.on("get_weather_info", f -> {
            Map<String, String> w = nearestWeather(s, Double.parseDouble(f.get("lat")), Double.parseDouble(f.get("lon")));
            if (w == null) return CloudServer.err("1", "no weather report");
            return CloudServer.json(CloudServer.obj("rcode", "0", "data", CloudServer.obj("city", w.get("city"),
                    "now_temp", w.get("now_temp"), "min_temp", w.get("min_temp"), "max_temp", w.get("max_temp"),
                    "weather", w.get("weather"))));
        });
        s.on("get_broadcast_list", f -> {
            if (s.find("accounts", "id", CloudServer.nz(f.get("uid"))) == null) return CloudServer.err("1", "no such account");
            List<Object> data = new ArrayList<Object>();
            synchronized (s) {
                for (Map<String, String> ch : s.findAll("tv_channels", "company_id", CloudServer.nz(f.get("company_id")))) {
                    List<Map<String, String>> programs = s.findAll("tv_programs", "channel_id", ch.get("id"));
                    programs.sort(Comparator.comparing((Map<String, String> p) -> p.get("start_time")));
                    boolean favor = false;
                    for (Map<String, String> fav : s.findAll("tv_favors", "uid", f.get("uid"))) {
                        favor |= fav.get("channel_id").equals(ch.get("id"));
                    }
                    data.add(CloudServer.obj("channel_id", ch.get("id"), "channel_number", ch.get("number"),
                            "channel_name", ch.get("name"), "is_favor", favor ? "1" : "0",
                            "channel_url", URLEncoder.encode(ch.get("logo"), "UTF-8"), "program_list", programs));
                }
            }
            return CloudServer.json(CloudServer.obj("rcode", "0", "data", data));
        });
        s.on("set_favor_channel", f -> {
            String uid = CloudServer.nz(f.get("uid")), id = CloudServer.nz(f.get("channel_id"));
            if (s.find("accounts", "id", uid) == null || s.find("tv_channels", "id", id) == null) {
                return CloudServer.err("1", "no such account or channel");
            }
            synchronized (s) {
                for (Map<String, String> fav : s.findAll("tv_favors", "uid", uid)) {
                    if (fav.get("channel_id").equals(id)) {
                        s.table("tv_favors").remove(fav);
                        s.save();
                        return CloudServer.ok();
                    }
                }
                s.insert("tv_favors", CloudServer.rec("uid", uid, "channel_id", id));
            }
            return CloudServer.ok();
        });
    }

    /** A channel of a broadcaster's feed. */
    public static Map<String, String> addChannel(CloudServer s, String companyId, String number, String name, String logo) {
        return s.insert("tv_channels", CloudServer.rec("company_id", companyId, "number", number, "name", name, "logo", logo));
    }

    /** A programme of a channel; times as "yyyy-MM-dd HH:mm:ss". */
    public static Map<String, String> addProgram(CloudServer s, Map<String, String> channel, String start, String end, String name) {
        return s.insert("tv_programs", CloudServer.rec("channel_id", channel.get("id"), "start_time", start,
                "end_time", end, "program_name", name));
    }

    /** A weather service's report for a place: weather kind 1..8 as the lamp's weather list orders them. */
    public static Map<String, String> addWeather(CloudServer s, String city, double lat, double lon, int weather,
                                                 String now, String min, String max) {
        return s.insert("weather", CloudServer.rec("city", city, "lat", String.valueOf(lat), "lon", String.valueOf(lon),
                "weather", String.valueOf(weather), "now_temp", now, "min_temp", min, "max_temp", max));
    }

    private static String grade(CloudServer s, Map<String, String> f) {
        for (Map<String, String> m : s.findAll("station_members", "sid", CloudServer.nz(f.get("sid")))) {
            if (m.get("uid").equals(f.get("uid"))) return m.get("grade");
        }
        return null;
    }

    /** The asking member's station lamp, or null for a non-member. */
    private static Map<String, String> lamp(CloudServer s, Map<String, String> f) {
        return grade(s, f) == null ? null : lamp(s, f.get("sid"));
    }

    /** The lamp of station sid, made with the defaults on first use. */
    public static Map<String, String> lamp(CloudServer s, String sid) {
        synchronized (s) {
            Map<String, String> lamp = s.find("lamps", "sid", sid);
            if (lamp == null) {
                lamp = CloudServer.rec("sid", sid, "mode", "1", "lat", "", "lon", "", "city", "", "sensor_id", "");
                for (int i = 1; i <= 8; i++) lamp.put("w" + i, String.valueOf(DEFAULT_COLORS[i - 1]));
                s.insert("lamps", lamp);
            }
            return lamp;
        }
    }

    private static String put(CloudServer s, Map<String, String> lamp, String key, String value) {
        synchronized (s) {
            lamp.put(key, value);
            s.save();
        }
        return CloudServer.ok();
    }

    private static String notMember() {
        return CloudServer.err("9", "not a member of this station");
    }

    private static Map<String, String> nearestWeather(CloudServer s, double lat, double lon) {
        Map<String, String> best = null;
        double bestD = Double.MAX_VALUE;
        for (Map<String, String> w : new ArrayList<Map<String, String>>(s.table("weather"))) {
            double dLat = Double.parseDouble(w.get("lat")) - lat;
            double dLon = (Double.parseDouble(w.get("lon")) - lon) * Math.cos(Math.toRadians(lat));
            double d = dLat * dLat + dLon * dLon;
            if (d < bestD) {
                bestD = d;
                best = w;
            }
        }
        return best;
    }

    /** "rrggbb" (no '#', as the lamp screen parses it): blue at 0 °C and below, green at 15, red at 30 and above. */
    static String temperatureColor(String temp) {
        double t = Math.max(0, Math.min(30, Double.parseDouble(temp.replace("+", ""))));
        int up = (int) Math.round(255 * Math.min(t, 15) / 15), down = (int) Math.round(255 * Math.max(t - 15, 0) / 15);
        return String.format(Locale.US, "%02x%02x%02x", down, t <= 15 ? up : 255 - down, t <= 15 ? 255 - up : 0);
    }
}
