/*
 * Stand-in for Google's geocoding web service (GET http://maps.google.com/maps/api/geocode/json
 * ?address=...&sensor=false, answering status, results[].formatted_address and
 * results[].geometry.location {lat, lng}). The app names that host itself, so the phone reaches this
 * stand-in as its HTTP proxy (http.proxyHost/http.proxyPort = 127.0.0.1 and this port): requests
 * for any other host or path are refused here, so nothing goes out. It looks addresses up in its
 * own gazetteer: a place matches when every word of the address is part of one of its names.
 * reverse() is the lookup the phone's own geocoder makes (PhoneGeocoder in the tests).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GeocodeService {
    /** Name (several names split by '|'), latitude, longitude. */
    private final List<Object[]> places = new ArrayList<Object[]>();
    private HttpServer server;

    public static GeocodeService start(int port) throws IOException {
        GeocodeService g = new GeocodeService();
        g.add("Seoul, South Korea|서울특별시", 37.5665, 126.9780);
        g.add("Busan, South Korea|부산광역시", 35.1796, 129.0756);
        g.add("Incheon, South Korea|인천광역시", 37.4563, 126.7052);
        g.add("Daegu, South Korea|대구광역시", 35.8714, 128.6014);
        g.add("Daejeon, South Korea|대전광역시", 36.3504, 127.3845);
        g.add("Gwangju, South Korea|광주광역시", 35.1595, 126.8526);
        g.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        g.server.createContext("/", g::serve);
        g.server.start();
        return g;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void add(String names, double lat, double lng) {
        places.add(new Object[] {names, lat, lng});
    }

    /**
     * What a reverse lookup finds at the point: the name of the nearest place within 30 km (its
     * Korean name when asked for), or null.
     */
    public synchronized String reverse(double lat, double lng, boolean korean) {
        Object[] best = null;
        double bestKm = 30;
        for (Object[] p : places) {
            double dLat = Math.toRadians((Double) p[1] - lat);
            double dLng = Math.toRadians((Double) p[2] - lng) * Math.cos(Math.toRadians(lat));
            double km = 6371 * Math.sqrt(dLat * dLat + dLng * dLng);
            if (km < bestKm) {
                bestKm = km;
                best = p;
            }
        }
        if (best == null) return null;
        String[] names = ((String) best[0]).split("\\|");
        return korean && names.length > 1 ? names[1] : names[0].split(",")[0];
    }

    private void serve(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : String.valueOf(ex.getRequestHeaders().getFirst("Host"));
        if (!host.equals("maps.google.com") || !uri.getPath().equals("/maps/api/geocode/json")) {
            CloudServer.reply(ex, 403, "text/plain", "not served here: " + uri);
            return;
        }
        Map<String, String> q = CloudServer.parseForm(uri.getRawQuery());
        String address = CloudServer.nz(q.get("address")).trim().toLowerCase(Locale.ROOT);
        List<Object> results = new ArrayList<Object>();
        synchronized (this) {
            for (Object[] p : places) {
                for (String name : ((String) p[0]).split("\\|")) {
                    if (!address.isEmpty() && matches(name.toLowerCase(Locale.ROOT), address)) {
                        results.add(CloudServer.obj("formatted_address", ((String) p[0]).split("\\|")[0],
                                "geometry", CloudServer.obj("location", CloudServer.obj("lat", p[1], "lng", p[2]))));
                        break;
                    }
                }
            }
        }
        String status = address.isEmpty() ? "INVALID_REQUEST" : results.isEmpty() ? "ZERO_RESULTS" : "OK";
        CloudServer.reply(ex, 200, "application/json", CloudServer.json(CloudServer.obj("results", results, "status", status)));
    }

    private static boolean matches(String name, String address) {
        for (String word : address.split("[\\s,]+")) {
            if (!word.isEmpty() && !name.contains(word)) return false;
        }
        return true;
    }
}
