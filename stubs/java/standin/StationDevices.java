/*
 * Stand-in for what hangs off a Necon station: its IR blaster and learner, and the ZigBee devices
 * paired to it (gas breaker, smart plug, light switches, pet feeder, motion bed, recliner sofa,
 * smart door lock). It adds their commands to the station's table (frames as in
 * stubs/native/connNecon.c) and keeps each device's state in the station's sensor map
 * (id -> attributes), which the station then reports to its server.
 * - IR code: "00" (the blaster sends the code). STUDYIR: the learner waits for a remote control
 *   pointed at the station (pointRemote) and answers the code it hears; nothing is heard, nothing
 *   is answered.
 * - Device commands name a paired sensor of the right type, else they answer "03" (data error).
 */
package standin;

import java.util.Map;

public class StationDevices {
    private final Station st;
    private boolean learning;

    StationDevices(Station station) {
        st = station;
        st.on("IR", a -> "00");
        st.on("STUDYIR", a -> {
            learning = true;
            return null;
        });
        st.on("GCB", a -> set(a[0], "7", "timer", "0").equals("00") ? set(a[0], "7", "valve", "0") : "03");
        st.on("GCBTIMER", a -> set(a[0], "7", "timer", String.valueOf(System.currentTimeMillis() / 1000 + 60L * Integer.parseInt(a[2]))));
        st.on("GCBTEMP", a -> set(a[0], "7", "set_temp", a[2]));
        st.on("SPLUG", a -> set(a[0], "6", "power", a[2]));
        st.on("LSWITCH", a -> lights(a, "8"));
        st.on("LSWITCH2", a -> lights(a, "22"));
        st.on("PETFEED", a -> set(a[0], "18", "fed", a[1]));
        st.on("MOTIONBED", a -> {
            set(a[0], "20", "motion", a[1]);
            return null;
        });
        st.on("SOFA", a -> set(a[0], "21", "step", a[1]));
        st.on("SDOORLOCK", a -> set(a[0], "19", "lock", a[1]));
    }

    /** A remote control held at the station sends code; a learner that waits for one answers it. */
    public void pointRemote(String code) {
        synchronized (st) {
            if (!learning) return;
            learning = false;
        }
        st.push("STUDYIR", code);
    }

    private Map<String, String> sensor(String id, String type) {
        Map<String, String> s = st.sensors.get(id);
        return s != null && type.equals(s.get("type")) ? s : null;
    }

    private String set(String id, String type, String key, String value) {
        Map<String, String> s = sensor(id, type);
        if (s == null) return "03";
        s.put(key, value);
        st.report();
        return "00";
    }

    /** Channel "00" switches every line ("lines" of them), else line NN; the state is "s<line>". */
    private String lights(String[] a, String type) {
        Map<String, String> s = sensor(a[0], type);
        // blinds and curtains take the three-line switch command on their channels
        if (s == null && type.equals("8")) s = sensor(a[0], "24") != null ? sensor(a[0], "24") : sensor(a[0], "23");
        if (s == null) return "03";
        int lines = Integer.parseInt(s.get("lines"));
        int ch = Integer.parseInt(a[1]);
        if (ch > lines) return "03";
        for (int i = 1; i <= lines; i++) {
            if (ch == 0 || ch == i) s.put("s" + i, a[2]);
        }
        st.report();
        return "00";
    }
}
