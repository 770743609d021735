/*
 * Stand-in for the MQTT broker that the app's mqttURL names: Moquette (io.moquette:moquette-broker,
 * MQTT 3.1.1) on 127.0.0.1, keeping sessions and retained messages in memory. It lets every
 * client in (it checks no user names or passwords).
 */
package standin;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.IOException;
import java.util.Properties;

public final class MqttBroker {
    private final Server server = new Server();

    private MqttBroker() {
    }

    /** Starts a broker on 127.0.0.1:port (0 = a free port). */
    public static MqttBroker start(int port) throws IOException {
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(port));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("netty.epoll", "false");
        MqttBroker b = new MqttBroker();
        b.server.startServer(new MemoryConfig(p));
        // Netty binds on a thread of its own: until it has, the broker tells port 0
        try {
            for (long end = System.currentTimeMillis() + 10000; b.port() == 0; Thread.sleep(10)) {
                if (System.currentTimeMillis() > end) throw new IOException("the MQTT broker did not bind");
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return b;
    }

    public int port() {
        return server.getPort();
    }

    /** The broker's address as the app's mqttURL gives it, e.g. "tcp://127.0.0.1:1883". */
    public String url() {
        return "tcp://127.0.0.1:" + port();
    }

    public void stop() {
        server.stopServer();
    }
}
