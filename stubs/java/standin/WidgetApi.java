/*
 * Stand-in for the cloud server's get_station_info.php (part of CloudServer), which the widgets'
 * security toggle and remote ask before they connect: where a station the caller is a member of
 * is reached, from the "stations" table that the stations report to.
 */
package standin;

import java.util.Map;

public final class WidgetApi {
    private WidgetApi() {
    }

    static void register(final CloudServer s) {
        s.on("get_station_info", f -> {
            synchronized (s) {
                Map<String, String> st = StationApi.station(s, CloudServer.nz(f.get("sid")));
                if (st == null || !HomeApi.member(s, st.get("sid"), f.get("uid"))) return CloudServer.err("1", "no such station");
                return CloudServer.json(CloudServer.obj("rcode", "0", "data", CloudServer.obj("sid", st.get("sid"),
                        "name", st.get("name"), "ip", st.get("ip"), "port", st.get("port"),
                        "internal_ip", st.get("internal_ip"), "router_mac", st.get("router_mac"))));
            }
        });
    }
}
