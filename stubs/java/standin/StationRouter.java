/*
 * Stand-in for the port forwarding a Necon station sets up on its home router for a NeconCam
 * (command CAMPORT, argument the camera's LAN address as 8 hex digits). Like a router's forwarded
 * ports, it relays three TCP ports of 127.0.0.1 to the camera's web (80), RTSP (554) and talk
 * (38401) ports and answers "00" + the three ports (4 hex digits each). A router that refuses
 * (upnp = false) gives "10" (the camera then works only on the LAN); a camera that does not answer
 * on port 80 gives "01".
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StationRouter {
    /** Whether the home router lets the station forward ports. */
    public volatile boolean upnp = true;
    private final List<java.io.Closeable> forwarded = new ArrayList<java.io.Closeable>();
    private final List<Socket> links = java.util.Collections.synchronizedList(new ArrayList<Socket>());

    StationRouter(Station st) {
        st.on("CAMPORT", a -> {
            if (!upnp) return "10000000000000";
            String ip = Station.hexToIp(a[0]);
            try (Socket probe = new Socket()) {
                probe.connect(new InetSocketAddress(ip, 80), 1000);
            } catch (IOException e) {
                return "01000000000000";
            }
            return String.format(Locale.US, "00%04X%04X%04X", forward(ip, 80), forward(ip, 554), forward(ip, 38401));
        });
    }

    /** Opens a port on 127.0.0.1 that relays each connection to ip:port; returns the opened port. */
    private synchronized int forward(final String ip, final int port) throws IOException {
        final ServerSocket ss = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        forwarded.add(ss);
        daemon(() -> {
            while (!ss.isClosed()) {
                Socket in = null;
                try {
                    in = ss.accept();
                    links.add(in);
                    Socket out = new Socket(ip, port);
                    links.add(out);
                    Socket from = in;
                    daemon(() -> pipe(from, out));
                    daemon(() -> pipe(out, from));
                } catch (IOException e) {
                    // closed, or the camera is gone: the connection is dropped
                    close(in);
                }
            }
        });
        return ss.getLocalPort();
    }

    private static void pipe(Socket from, Socket to) {
        try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // one side hung up
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "station-router");
        t.setDaemon(true);
        t.start();
    }

    synchronized void stop() {
        for (java.io.Closeable c : forwarded) close(c);
        forwarded.clear();
        synchronized (links) {
            for (Socket c : links) close(c);
            links.clear();
        }
    }
}
