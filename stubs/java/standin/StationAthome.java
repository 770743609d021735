/*
 * Stand-in for the at-home mode of a Necon station: the door and motion sensors it watches while
 * people are at home, and the mode itself (security mode "3").
 * - ATHOMEON / ATHOMEOFF (sensorId, uid): the sensor's "athome" becomes "on" / "off" ("00"), "03"
 *   when the station has no such door or motion sensor.
 * - ATHOME (uid): "11" while security mode is on; "08" + NN + the NN open watched doors' 10-char
 *   ids when a watched door is open ("open" = "1"); else the mode becomes "3" ("00").
 * The station reports its sensors and mode to its server, which AthomeApi answers from.
 */
package standin;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class StationAthome {
    /** The sensor types the mode watches: motion ("1") and door ("2"). */
    static final List<String> WATCHED = Arrays.asList("1", "2");

    private StationAthome() {
    }

    static void register(final Station st) {
        st.on("ATHOMEON", a -> watch(st, a[0], "on"));
        st.on("ATHOMEOFF", a -> watch(st, a[0], "off"));
        st.on("ATHOME", a -> {
            synchronized (st) {
                if (st.secuMode.equals("on")) return "11";
                StringBuilder open = new StringBuilder();
                int n = 0;
                for (Map.Entry<String, Map<String, String>> s : st.sensors.entrySet()) {
                    if ("on".equals(s.getValue().get("athome")) && "1".equals(s.getValue().get("open"))) {
                        open.append(s.getKey());
                        n++;
                    }
                }
                if (n > 0) return String.format(Locale.US, "08%02d", n) + open;
                st.secuMode = "3";
                st.report();
                return "00";
            }
        });
    }

    private static String watch(Station st, String id, String onOff) {
        synchronized (st) {
            Map<String, String> s = st.sensors.get(id);
            if (s == null || !WATCHED.contains(s.get("type"))) return "03";
            s.put("athome", onOff);
            st.report();
            return "00";
        }
    }
}
