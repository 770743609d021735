/*
 * Stand-in for the sensor side of a Necon station: its ZigBee pairing mode, the sensors that join
 * it, deleting them, arming their alerts, the Cherish door lock, and the events sensors report.
 * Its sensors live in the station's sensor map (id -> attributes: type, name, status "1" working,
 * battery "0" good, armed "on"/"off" as ALERTON/ALERTOFF set it, value...), which the station
 * reports to its server; what happens to them (paired, deleted, opened...) goes to the server's
 * history (SensorApi).
 * - PAIR (uid, buyer code) opens pairing mode and answers nothing until a sensor joins: "00" it
 *   joined, "05" it belongs to another station, "07" it is made for another buyer. PAIRCANCEL
 *   closes the mode ("00").
 * - SENSORDEL (uid, id), ALERTON / ALERTOFF (id, uid), CDOORLOCK (id, 1, uid): "00", or "03" when
 *   the station has no such sensor (of that type).
 */
package standin;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class StationSensors {
    private final Station st;
    private final CloudServer cloud;
    private String pairingUid;

    StationSensors(Station station, CloudServer server) {
        st = station;
        cloud = server;
        st.on("PAIR", a -> {
            pairingUid = a[0];
            return null;
        });
        st.on("PAIRCANCEL", a -> {
            pairingUid = null;
            return "00";
        });
        st.on("SENSORDEL", a -> {
            if (!st.sensors.containsKey(a[1])) return "03";
            SensorApi.history(cloud, st.sid, a[1], "del", a[0]);
            st.sensors.remove(a[1]);
            SensorApi.forget(cloud, st.sid, a[1]);
            return "00";
        });
        st.on("ALERTON", a -> alert(a[0], "on"));
        st.on("ALERTOFF", a -> alert(a[0], "off"));
        st.on("CDOORLOCK", a -> {
            Map<String, String> s = st.sensors.get(a[0]);
            if (s == null || !"15".equals(s.get("type"))) return "03";
            SensorApi.history(cloud, st.sid, a[0], "1", a[2]);
            return "00";
        });
    }

    /**
     * The sensor id (type as Sensor.TYPE_*, made for buyerCode) is put in pairing mode near the
     * station. Returns what the station tells the app, or null when the station is not pairing.
     */
    public String join(String id, String type, int buyerCode) {
        String result;
        synchronized (st) {
            if (pairingUid == null) return null;
            Map<String, String> other = cloud.find("sensors", "sensor_id", id);
            if (other != null && !st.sid.equals(other.get("sid"))) {
                result = "05";
            } else if (buyerCode != st.buyerCode) {
                result = "07";
            } else {
                st.sensors.put(id, sensor(type, String.format(Locale.US, "Sensor%s_%s", type, id.substring(id.length() - 4))));
                st.report();
                SensorApi.history(cloud, st.sid, id, "reg", pairingUid);
                result = "00";
            }
            pairingUid = null;
        }
        st.push("PAIR", result);
        return result;
    }

    /** A sensor's attributes as it reports them when it joins: working, good battery, no value yet. */
    public static Map<String, String> sensor(String type, String name) {
        Map<String, String> s = new LinkedHashMap<String, String>();
        s.put("type", type);
        s.put("name", name);
        s.put("status", "1");
        s.put("battery", "0");
        s.put("value", "");
        int lines = type.equals("8") ? 3 : type.equals("22") ? 2 : type.equals("23") || type.equals("24") ? 3 : 0;
        if (lines > 0) s.put("lines", String.valueOf(lines));
        for (int i = 1; i <= lines; i++) s.put("s" + i, "0");
        return s;
    }

    /**
     * The sensor id reports value: "1"/"0" a door opened/closed or motion seen, "hum:temp" (e.g.
     * "45:+23") a temperature sensor's reading, "low" a weak battery. The station keeps it and its
     * server logs it.
     */
    public void event(String id, String value) {
        synchronized (st) {
            Map<String, String> s = st.sensors.get(id);
            if (s == null) return;
            if (value.equals("low")) {
                s.put("battery", "1");
            } else {
                s.put("value", value);
            }
            st.report();
            SensorApi.history(cloud, st.sid, id, value, "");
        }
    }

    private String alert(String id, String onOff) {
        Map<String, String> s = st.sensors.get(id);
        if (s == null) return "03";
        s.put("armed", onOff);
        st.report();
        return "00";
    }
}
