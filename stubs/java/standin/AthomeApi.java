/*
 * Stand-in for the cloud server's at-home endpoints (part of CloudServer), answered from what the
 * stations report (HomeApi): a station's door and motion sensors with the at-home watch that its
 * ATHOMEON / ATHOMEOFF set ("athome" of the sensor's row, "off" until set; see StationAthome), its
 * security mode ("3" = at-home mode), and sensors' names by their ids.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AthomeApi {
    private AthomeApi() {
    }

    static void register(final CloudServer s) {
        s.on("get_sensor_alert_list_athome", f -> {
            synchronized (s) {
                Map<String, String> st = StationApi.station(s, CloudServer.nz(f.get("sid")));
                if (st == null) return CloudServer.err("1", "no such station");
                List<Object> data = new ArrayList<Object>();
                for (Map<String, String> r : HomeApi.sensors(s, st.get("sid"))) {
                    if (StationAthome.WATCHED.contains(r.get("stype"))) {
                        data.add(CloudServer.obj("name", r.get("name"), "sensor_id", r.get("sensor_id"),
                                "alert", r.get("athome") == null ? "off" : r.get("athome")));
                    }
                }
                return CloudServer.json(CloudServer.obj("rcode", "0", "secu_mode", st.get("secu_mode"), "data", data));
            }
        });
        s.on("get_sensor_name_list", f -> {
            List<Object> data = new ArrayList<Object>();
            synchronized (s) {
                for (String id : CloudServer.nz(f.get("sensor_id")).split(",")) {
                    Map<String, String> r = s.find("sensors", "sensor_id", id);
                    if (r != null) data.add(CloudServer.obj("name", r.get("name")));
                }
            }
            if (data.isEmpty()) return CloudServer.err("1", "no such sensor");
            return CloudServer.json(CloudServer.obj("rcode", "0", "data", data));
        });
    }
}
